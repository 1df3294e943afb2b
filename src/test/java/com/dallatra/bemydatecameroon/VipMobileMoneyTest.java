/*
 * Covers the six mobile-money VIP screens that share one payment layout. Before each test the
 * AsyncTask executor is replaced, so every payment request is parked in requests. A test fills the
 * form with pay and reads the reference the screen keeps. When it wants success it marks that
 * reference paid on backend.BackendServer, and only then runs the parked request with answer.
 * Results are read from the signed-in user's VIPPaidSubscribers document, and the delayed app
 * restart is checked through the intents left on the shadow application.
 */
package com.dallatra.bemydatecameroon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dallatra.bemydatecameroon.payments.PaymentView;
import com.dallatra.bemydatecameroon.ui.MainActivity;
import com.google.firebase.firestore.FirebaseFirestore;
import com.jakewharton.processphoenix.ProcessPhoenix;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** J18: the six mobile-money VIP screens (layout activity_requesttopay_vip). */
public class VipMobileMoneyTest extends AppTest {

    /** Payment requests wait here until the test has read the reference the screen sent. */
    private final List<Runnable> requests = new ArrayList<>();

    @Before
    public void holdRequests() throws Exception {
        // Each AsyncTask is added to requests instead of run, so a payment cannot reach the
        // backend before the test has marked its reference; @After resets this so other tests run
        // tasks normally.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        signIn(PHONE);
        put("Users/" + UID, user(UID, "Ama", "Woman"));
    }

    @After
    public void releaseRequests() {
        ShadowPausedAsyncTask.reset();
    }

    private static Activity open(Class<? extends Activity> screen) {
        // An empty intent is enough, since these screens are opened here without extras.
        Activity activity = Robolectric.buildActivity(screen, new Intent()).setup().get();
        idle();
        return activity;
    }

    /** The user picks the network (when the screen asks) and the plan, types the number, pays. */
    private static void pay(Activity screen, int network, int plan, String phone) {
        // A network of -1 leaves the spinner alone, for screens that ask for none. A plan of 0
        // clicks no radio, so the amount already in the form stays, which
        // inputChecksStopTheRequest uses to send a typed amount.
        if (network >= 0) ((Spinner) screen.findViewById(R.id.rave_networkSpinner)).setSelection(network);
        if (plan != 0) screen.findViewById(plan).performClick();
        EditText phoneField = screen.findViewById(R.id.rave_phoneTil);
        phoneField.setText(phone);
        shadowOf(screen).setCurrentFocus(phoneField); // where typing leaves the focus (Robolectric keeps none)
        idle();
        screen.findViewById(R.id.btnSave).performClick();
    }

    private void answer() throws Exception {
        // The parked tasks run one by one on the test thread; the list is then emptied so the next
        // screen starts from none.
        for (Runnable request : requests) request.run();
        requests.clear();
        // Fifty rounds of idle with a 10 ms sleep, about half a second, give callbacks that finish
        // off the main thread time to be posted and run on the main looper.
        for (int i = 0; i < 50; i++) {
            idle();
            Thread.sleep(10);
        }
    }

    private static Map<String, Object> subscription() throws Exception {
        // getData is null when no document exists, which the unpaid and no-answer tests assert.
        return await(FirebaseFirestore.getInstance().collection("VIPPaidSubscribers").document(UID).get()).getData();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void paidPlanIsWrittenThenTheAppRestartsSubscribed() throws Exception {
        // Each row holds the screen class, the network index or -1, the plan radio, the phone, the
        // price text expected in phone_verification, the transaction_type, the plan code, the days
        // left, and a reader for the field where that screen keeps its reference.
        Object[][] screens = {
            {tap2paypdtnActivityVIP.class, -1, R.id.radioWeek, "0771234567", "UGX 10000", "MTN", 2L, 7L,
                (Function<Activity, String>) a -> ((tap2paypdtnActivityVIP) a).referenceId},
            {tap2paypdtnActivityVIPAirtel.class, -1, R.id.radiofortnight, "0701234567", "UGX 18000", "AIRTEL", 3L, 14L,
                (Function<Activity, String>) a -> ((tap2paypdtnActivityVIPAirtel) a).referenceId},
            {tap2paypdtnActivityVIPCmNew3.class, 1, R.id.radioMonth, "650000000", "XAF 3000", "XAF", 1L, 30L,
                (Function<Activity, String>) a -> ((tap2paypdtnActivityVIPCmNew3) a).refId},
            {tap2paypdtnActivityVIPKeNew2.class, -1, R.id.radioDay, "0712345678", "KES 50", "KES", 4L, 1L,
                (Function<Activity, String>) a -> ((tap2paypdtnActivityVIPKeNew2) a).transactionRefId},
            {tap2paypdtnActivityVIPKeNew3.class, 1, R.id.radioWeek, "0712345678", "KES 250", "KES", 2L, 7L,
                (Function<Activity, String>) a -> ((tap2paypdtnActivityVIPKeNew3) a).transactionRef},
            {tap2paypdtnActivityVIPZmNew3.class, 2, R.id.radioMonth, "0961234567", "ZMW Kwacha 75", "ZMW", 1L, 30L,
                (Function<Activity, String>) a -> ((tap2paypdtnActivityVIPZmNew3) a).refId},
        };
        Intent restart = null;
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked") Class<? extends Activity> type = (Class<? extends Activity>) s[0];
            Activity screen = open(type);
            pay(screen, (int) s[1], (int) s[2], (String) s[3]);
            assertTrue(type + ": " + text(screen, R.id.phone_verification), text(screen, R.id.phone_verification).contains((String) s[4]));
            @SuppressWarnings("unchecked") String ref = ((Function<Activity, String>) s[8]).apply(screen);
            // Exactly one parked request shows that pay started a single payment and that no check
            // stopped it.
            assertEquals(type.getName(), 1, requests.size());
            // Marking the reference before its parked request runs makes the backend answer paid.
            backend.BackendServer.markPaid(ref);
            answer();

            Map<String, Object> paid = subscription();
            assertEquals(type.getName(), s[5], paid.get("transaction_type"));
            assertEquals(ref, paid.get("transaction_id"));
            // The stored amount is the price's digits only: "UGX 10000" gives "10000" and "ZMW
            // Kwacha 75" gives "75".
            assertEquals(((String) s[4]).replaceAll("\\D", ""), paid.get("amount"));
            // expiry_timestamp holds the plan code rather than a time: 4 for a day, 2 for a week,
            // 3 for a fortnight and 1 for a month, per the rows above.
            assertEquals(s[6], paid.get("expiry_timestamp"));
            assertEquals(s[7], paid.get("days_left"));

            // Six seconds of main-looper time let the delayed restart run. Its ProcessPhoenix
            // intent carries the intents to restart with, the first being MainActivity. restart
            // keeps the last row's intent, from the monthly ZmNew3 screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            Intent phoenix = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(ProcessPhoenix.class.getName(), phoenix.getComponent().getClassName());
            restart = phoenix.<Intent>getParcelableArrayListExtra("phoenix_restart_intents").get(0);
            assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        }

        // The restarted app turns the plan code into an expiry date, then counts the user subscribed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // Up to 100 rounds of 20 ms let the first MainActivity do its work and finish; the
        // activity it started is then opened in turn.
        for (int i = 0; i < 100 && !main.isFinishing(); i++) {
            idle();
            Thread.sleep(20);
        }
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, again).setup().get();
        // days_left is compared as a Long because Firestore returns whole numbers as Long; the
        // loop waits until the plan code 1 has become 30 days.
        for (int i = 0; i < 100 && !Long.valueOf(30).equals(subscription().get("days_left")); i++) {
            idle();
            Thread.sleep(20);
        }
        // For a subscribed user, the VIP status menu item opens PaymentView.
        shadowOf(main).clickMenuItem(R.id.action_vip_status);
        assertEquals(PaymentView.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unpaidShowsTheAnswerAndWritesNothing() throws Exception {
        Activity mtn = open(tap2paypdtnActivityVIP.class);
        // The reference is never marked paid, so the answer is pending and the toast names the
        // reference.
        pay(mtn, -1, R.id.radioMonth, "0781234567");
        answer();
        String shown = ShadowToast.getTextOfLatestToast().toString();
        assertTrue(shown, shown.contains("Payment pending") && shown.contains(((tap2paypdtnActivityVIP) mtn).referenceId));

        // KeNew3's network spinner takes index 3 here; its pending toast carries no reference.
        pay(open(tap2paypdtnActivityVIPKeNew3.class), 3, R.id.radioWeek, "0733123456");
        answer();
        assertEquals("Payment pending", ShadowToast.getTextOfLatestToast());

        assertEquals(null, subscription());
        // Even after the restart delay nothing is started, because no payment was recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void inputChecksStopTheRequest() throws Exception {
        Activity mtn = open(tap2paypdtnActivityVIP.class);
        ((EditText) mtn.findViewById(R.id.rave_amountTil)).setText("100");
        pay(mtn, -1, 0, "0771234567");
        assertEquals("Please Enter amount greater than or equal to 500", ShadowToast.getTextOfLatestToast());
        // With the week plan the amount is valid, but a 0701 number is not one this screen
        // accepts.
        pay(mtn, -1, R.id.radioWeek, "0701234567");
        assertEquals("Please Enter a Valid MTN Phone Number", ShadowToast.getTextOfLatestToast());
        pay(open(tap2paypdtnActivityVIPAirtel.class), -1, 0, "0771234567");
        assertEquals("Please Enter a Valid AIRTEL Phone Number", ShadowToast.getTextOfLatestToast());
        // CmNew3 needs a network; without one it stops with a toast.
        pay(open(tap2paypdtnActivityVIPCmNew3.class), -1, 0, "650000000");
        assertEquals("Select a payment mobile network", ShadowToast.getTextOfLatestToast());

        Activity ke = open(tap2paypdtnActivityVIPKeNew2.class);
        // The Ke and Zm screens report a bad number as an error on the phone field rather than a
        // toast; ZmNew3 rejects a number missing its leading 0.
        pay(ke, -1, 0, "0812345678");
        assertEquals("Enter a valid Mpesa number", ((EditText) ke.findViewById(R.id.rave_phoneTil)).getError().toString());
        Activity zm = open(tap2paypdtnActivityVIPZmNew3.class);
        pay(zm, 1, 0, "961234567");
        assertEquals("Enter a valid Mobile money number", ((EditText) zm.findViewById(R.id.rave_phoneTil)).getError().toString());
        // None of the failed checks parked a request.
        assertEquals(0, requests.size());
    }

    /** The six screens: network (or -1), number, the field with the reference sent. */
    private static final Object[][] SCREENS = {
        {tap2paypdtnActivityVIP.class, -1, "0771234567", "referenceId"},
        {tap2paypdtnActivityVIPAirtel.class, -1, "0701234567", "referenceId"},
        {tap2paypdtnActivityVIPCmNew3.class, 1, "650000000", "refId"},
        {tap2paypdtnActivityVIPKeNew2.class, -1, "0712345678", "transactionRefId"},
        {tap2paypdtnActivityVIPKeNew3.class, 1, "0712345678", "transactionRef"},
        {tap2paypdtnActivityVIPZmNew3.class, 2, "0961234567", "refId"},
    };

    @Test
    public void paidAnswerAfterTheScreenTurnedIsStillWritten() throws Exception {
        for (Object[] s : SCREENS) {
            @SuppressWarnings("unchecked") Activity screen = open((Class<? extends Activity>) s[0]);
            pay(screen, (int) s[1], 0, (String) s[2]);
            // The reference field is read by reflection because the six screens name it
            // differently.
            java.lang.reflect.Field ref = screen.getClass().getDeclaredField((String) s[3]);
            ref.setAccessible(true);
            // The reference is marked paid before the rotation, so the paid answer arrives after
            // the screen that started it was destroyed.
            backend.BackendServer.markPaid((String) ref.get(screen));
            screen.recreate(); // the phone turns while the request runs: this screen is destroyed
            answer();
            // The reference is read from the old, destroyed instance, which is the one that sent
            // it.
            assertEquals(s[0].toString(), ref.get(screen), subscription().get("transaction_id"));
        }
    }

    @Test
    public void pricesScreensClearTheirOverlayWhenNoFeeCanBeRead() throws Exception {
        // assertOverlayGoesWithoutFees runs the same check on each of the six screens.
        assertOverlayGoesWithoutFees(tap2paypdtnActivityVIP.class, tap2paypdtnActivityVIPAirtel.class, tap2paypdtnActivityVIPCmNew3.class,
                tap2paypdtnActivityVIPKeNew2.class, tap2paypdtnActivityVIPKeNew3.class, tap2paypdtnActivityVIPZmNew3.class);
    }

    @Test
    public void noAnswerFromThePaymentServerIsShown() throws Exception {
        Object server = backendAt("http://127.0.0.1:1/api/v1/"); // nothing listens there
        // backendAt returns the setting it replaces, and the finally block puts it back so later
        // tests reach the working backend.
        try {
            for (Object[] s : SCREENS) {
                @SuppressWarnings("unchecked") Activity screen = open((Class<? extends Activity>) s[0]);
                pay(screen, (int) s[1], 0, (String) s[2]);
                answer();
                assertEquals("Error: no answer from the payment server", ShadowToast.getTextOfLatestToast());
                // The overlay is gone after the error, leaving the screen usable.
                assertFalse(s[0].toString(), overlayShown(screen));
            }
        } finally {
            backendAt(server);
        }
        // No screen wrote a subscription.
        assertEquals(null, subscription());
    }
}
