/*
 * Drives the welcome screen and each registration-fee screen through a payment and checks what
 * gets recorded. Every asynchronous backend request is captured instead of run, so a test can mark
 * the screen's reference paid on the backend first and then release the requests with send().
 * Afterwards the paid fee is looked for in the PaidUsers document, the session preference
 * "subscribed", a start of MainActivity and the screen finishing. Flutterwave screens go through a
 * checkout activity built from the intent they started. The Flutterwave test switch is reset after
 * each test.
 */
package com.dallatra.bemydatecameroon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dallatra.bemydatecameroon.payments.PaymentRequest;
import com.dallatra.bemydatecameroon.ui.MainActivity;
import com.flutterwave.raveandroid.rave_presentation.RaveNonUIManager;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.jakewharton.processphoenix.ProcessPhoenix;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J23: WelcomeActivity and the registration-fee screens, paid and unpaid. */
public class RegistrationFeeTest extends AppTest {

    /** The screens' backend requests, held so that a test can mark the ref paid before they go. */
    private final List<Runnable> requests = new ArrayList<>();
    /**
     * The last reference marked paid. assertPaid compares it with the recorded transaction_id.
     */
    private String paidRef;

    @Before
    public void signedInWithRequestsHeld() throws Exception {
        // Every AsyncTask the screens run is queued in requests instead of executing, until send()
        // runs it.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        signIn(PHONE);
    }

    @After
    public void flutterwaveUnpaid() {
        // A static switch, so it is cleared after every test to keep a paid answer from carrying
        // over.
        RaveNonUIManager.testPaid = false;
    }

    @Test
    public void welcomeShowsTheCountAndOpensEachPaymentScreen() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent()).setup().get();
        idle();
        // The count is read from the backend during setup. The idle lets its answer reach the
        // view.
        assertEquals("Number of Registered Dates with there WhatsApp Numbers: 2,730",
                ((TextView) welcome.findViewById(R.id.textViewDatesNumber)).getText().toString());
        assertOpens(welcome, R.id.mtn_button, tap2paypdtnActivity.class);
        assertOpens(welcome, R.id.mpesa_button, tap2paypdtnActivityCmNew3.class);
        assertOpens(welcome, R.id.airtel_button, tap2paypdtnActivityAirtel.class);
        welcome.findViewById(R.id.visa_button).performClick();
        // Without Flutterwave or the card status, the card button only shows a toast.
        assertEquals("Gpay not available", ShadowToast.getTextOfLatestToast());
        welcome.findViewById(R.id.contact_button).performClick();
        // Drops the query part of the mailto link so only the address is compared.
        assertEquals("mailto:support@example.org", next().getData().toString().replaceAll("\\?.*", ""));

        Map<String, Object> support = new HashMap<>();
        support.put("email", "support@example.org");
        support.put("gcard_status", "true");
        // With the card status "true" and Flutterwave on, the airtel and card buttons lead to the
        // Flutterwave and card screens instead.
        put("support/email", support);
        welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent().putExtra("flutterwave_enabled", "true")).setup().get();
        idle();
        assertOpens(welcome, R.id.airtel_button, PaymentRequest.class);
        assertOpens(welcome, R.id.visa_button, tap2paypdtnActivityGoogleCard1.class);
    }

    @Test
    public void mobileMoneyScreensRecordThePaidFee() throws Exception {
        // The arguments are the screen, the network spinner position (0 leaves it unchanged), the
        // phone, the private field holding the reference, and the fee the screen should record.
        assertPaid(pay(tap2paypdtnActivity.class, 0, "0771234567", "referenceId"), "10000");
        assertPaid(pay(tap2paypdtnActivityAirtel.class, 0, "0701234567", "transactionRef"), "10000");
        assertPaid(pay(tap2paypdtnActivityKeNew2.class, 0, "0712345678", "refId"), "100");
        assertPaid(pay(tap2paypdtnActivityKeNew3.class, 1, "0712345678", "transactionRef"), "100");
        assertPaid(pay(tap2paypdtnActivityKeNew3.class, 3, "0712345678", "transactionRef"), "100");
        assertPaid(pay(tap2paypdtnActivityCmNew3.class, 2, "691234567", "referenceId"), "1000");
        assertPaid(pay(tap2paypdtnActivityZmNew3.class, 2, "0961234567", "refId"), "20");
        // Flutterwave's charge fails here; both answers go on to the backend's verification.
        assertPaid(pay(tap2paypdtnActivityKe.class, 0, "0712345678", "transactionRef"), "100");
        assertPaid(pay(tap2paypdtnActivityGh.class, 1, "0241234567", "txRef"), "10");
    }

    @Test
    public void wrongInputOrUnpaidAnswerShowsTheMessageAndRecordsNothing() throws Exception {
        // A number this screen rejects makes no request, so no reference is ever set.
        tap2paypdtnActivity mtn = pay(tap2paypdtnActivity.class, 0, "0701234567", null);
        assertEquals("Please Enter a Valid MTN Phone Number", ShadowToast.getTextOfLatestToast());
        assertNull(mtn.referenceId);
        // A valid number whose reference was never marked paid gets a pending answer.
        pay(tap2paypdtnActivity.class, 0, "0771234567", null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Payment pending"));
        // Position 0 leaves the network unselected, and the screen refuses to go on.
        tap2paypdtnActivityCmNew3 cm = pay(tap2paypdtnActivityCmNew3.class, 0, "691234567", null);
        assertEquals("Select a payment mobile network", ShadowToast.getTextOfLatestToast());
        assertNull(cm.referenceId);
        pay(tap2paypdtnActivityZmNew3.class, 1, "0971234567", null);
        assertEquals("Payment pending", ShadowToast.getTextOfLatestToast());
        pay(tap2paypdtnActivityKe.class, 0, "0712345678", null);
        assertEquals("FAILED; Insufficient Mpesa balance or request canceled", ShadowToast.getTextOfLatestToast());
        tap2paypdtnActivityKeCard1 card = pay(tap2paypdtnActivityKeCard1.class, 0, "", null);
        checkout(card);
        assertEquals("CANCELLED", ShadowToast.getTextOfLatestToast());
        PaymentRequest rave = open(PaymentRequest.class);
        checkout(rave);
        assertEquals("ERROR", ShadowToast.getTextOfLatestToast());

        // None of these attempts may leave a paid record or a subscribed session.
        assertFalse(paidUser().exists());
        assertFalse(subscribed());
    }

    @Test
    public void cardScreenWithoutPlayStoreTakesNoPayment() throws Exception {
        tap2paypdtnActivityGoogleCard1 card = pay(tap2paypdtnActivityGoogleCard1.class, 0, "", null);
        assertEquals("One time payment of USD 2", ((TextView) card.findViewById(R.id.phone_verification)).getText().toString());
        // The save button is hidden, so no payment can begin.
        assertEquals(View.GONE, card.findViewById(R.id.btnSave).getVisibility());
        assertFalse(paidUser().exists());
    }

    @Test
    public void flutterwaveCheckoutsRecordThePaidFee() throws Exception {
        RaveNonUIManager.testPaid = true;
        tap2paypdtnActivityKeCard1 card = pay(tap2paypdtnActivityKeCard1.class, 0, "", null);
        // The reference is known before checkout, so it is marked paid before the checkout's
        // answer triggers verification.
        backend.BackendServer.markPaid(paidRef = card.txRef);
        checkout(card);
        assertPaid(card, "2");

        PaymentRequest rave = open(PaymentRequest.class);
        checkout(rave);
        assertEquals("Registration Fee received; You can register now!", ShadowToast.getTextOfLatestToast());
        // The fixed transaction reference from RaveConstants is what gets stored for this screen.
        assertEquals(com.dallatra.payments.RaveConstants.TX_REF, paidUser().getString("txRef"));
        assertTrue(subscribed());
        // The restart is scheduled on the main looper, so it appears only after the looper is
        // advanced six seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent restart = next();
        assertEquals(ProcessPhoenix.class.getName(), restart.getComponent().getClassName());
        // keySet() makes the Bundle unparcel its contents, so toString lists them and the class
        // name can be found.
        restart.getExtras().keySet();
        assertTrue(restart.getExtras().toString().contains(".ui.MainActivity"));
    }

    private <T extends Activity> T open(Class<T> type) throws Exception {
        // Clears the session preferences and the started-activity queue, so a subscription or
        // intent left by an earlier screen cannot satisfy this one's checks.
        RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE).edit().clear().commit();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        T screen = Robolectric.buildActivity(type, new Intent()).setup().get();
        idle();
        return screen;
    }

    /** Opens the screen, picks the network, types the phone and pays; a refField names the ref the backend then calls paid. */
    private <T extends Activity> T pay(Class<T> type, int network, String phone, String refField) throws Exception {
        T screen = open(type);
        if (network > 0) {
            ((Spinner) screen.findViewById(R.id.rave_networkSpinner)).setSelection(network);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        EditText phoneField = screen.findViewById(R.id.rave_phoneTil);
        shadowOf(screen).setCurrentFocus(phoneField);
        phoneField.setText(phone);
        screen.findViewById(R.id.btnSave).performClick();
        idle();
        if (refField != null) {
            // The reference is private to each screen and read by reflection after the click,
            // before send() lets the request reach the backend.
            java.lang.reflect.Field ref = type.getDeclaredField(refField);
            ref.setAccessible(true);
            backend.BackendServer.markPaid(paidRef = (String) ref.get(screen));
        }
        send();
        return screen;
    }

    /** Runs the held backend requests, then their answers. */
    private void send() throws Exception {
        // Loops until the queue is empty, because running one request and idling may queue further
        // ones.
        while (!requests.isEmpty()) {
            requests.remove(0).run();
            idle();
            // The sleep gives work on other threads time to post before the next idle.
            Thread.sleep(20);
            idle();
        }
    }

    /** Goes through the Flutterwave checkout the screen opened and hands its answer back. */
    private void checkout(Activity screen) throws Exception {
        ShadowActivity.IntentForResult sent = shadowOf(screen).getNextStartedActivityForResult();
        // Builds the checkout activity named in the intent the screen started for a result, with
        // that same intent.
        Activity checkout = Robolectric.buildActivity(Class.forName(sent.intent.getComponent().getClassName())
                .asSubclass(Activity.class), sent.intent).setup().get();
        // A checkout that finished during setup already has its result, so the form is skipped.
        if (!checkout.isFinishing()) {
            // The form has no ids, so it is reached by position: the phone field first, the submit
            // control second.
            ViewGroup form = (ViewGroup) ((ViewGroup) checkout.findViewById(android.R.id.content)).getChildAt(0);
            ((EditText) form.getChildAt(0)).setText("0712345678");
            form.getChildAt(1).performClick();
            idle();
        }
        // Hands the checkout's result code and intent back to the screen, then releases any
        // backend requests that answer queued.
        shadowOf(screen).receiveResult(sent.intent, shadowOf(checkout).getResultCode(), shadowOf(checkout).getResultIntent());
        idle();
        send();
    }

    private void assertPaid(Activity screen, String fee) throws Exception {
        DocumentSnapshot paid = paidUser();
        // The screen's class name labels a failed amount check, so the paying screen is
        // identified.
        assertEquals(screen.getClass().getSimpleName(), fee, paid.getString("amount"));
        assertEquals(paidRef, paid.getString("transaction_id"));
        assertTrue(subscribed());
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    private void assertOpens(Activity welcome, int button, Class<?> screen) {
        welcome.findViewById(button).performClick();
        assertEquals(screen.getName(), next().getComponent().getClassName());
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static DocumentSnapshot paidUser() throws Exception {
        return await(FirebaseFirestore.getInstance().collection("PaidUsers").document(UID).get());
    }

    private static boolean subscribed() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE).getBoolean("subscribed", false);
    }

    @Test
    public void paidAnswerAfterTheScreenTurnedIsStillRecorded() throws Exception {
        // Switches capture to a second list, so the send() inside pay finds nothing and the
        // requests stay pending across the recreate.
        List<Runnable> running = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        Object[][] screens = {
            {tap2paypdtnActivityGh.class, 1, "0241234567", "txRef", "10"},
            {tap2paypdtnActivityKeNew2.class, 0, "0712345678", "refId", "100"},
            {tap2paypdtnActivityAirtel.class, 0, "0701234567", "transactionRef", "10000"},
            {tap2paypdtnActivity.class, 0, "0771234567", "referenceId", "10000"},
            {tap2paypdtnActivityKeNew3.class, 1, "0712345678", "transactionRef", "100"},
            {tap2paypdtnActivityCmNew3.class, 2, "691234567", "referenceId", "1000"},
            {tap2paypdtnActivityZmNew3.class, 2, "0961234567", "refId", "20"},
            {tap2paypdtnActivityKe.class, 0, "0712345678", "transactionRef", "100"},
        };
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked") Activity screen = pay((Class<Activity>) s[0], (int) s[1], (String) s[2], (String) s[3]);
            // The requests are released only after recreate, so their answers arrive after the
            // original screen is gone, yet the payment must still be recorded.
            screen.recreate(); // the phone turns while the request runs: this screen is destroyed
            requests.addAll(running);
            running.clear();
            send();
            assertPaid(screen, (String) s[4]);
        }
    }

    @Test
    public void feeScreensClearTheirOverlayWhenNoFeeCanBeRead() throws Exception {
        assertOverlayGoesWithoutFees(tap2paypdtnActivityKeNew2.class, tap2paypdtnActivityAirtel.class, tap2paypdtnActivity.class,
                tap2paypdtnActivityCmNew3.class, tap2paypdtnActivityKe.class, tap2paypdtnActivityKeCard1.class,
                tap2paypdtnActivityKeNew3.class, tap2paypdtnActivityZmNew3.class, tap2paypdtnActivityGoogleCard1.class);
    }

    @Test
    public void noAnswerFromThePaymentServerIsShown() throws Exception {
        // backendAt returns the previous address, which the finally block restores so later tests
        // reach the working backend.
        Object server = backendAt("http://127.0.0.1:1/api/v1/"); // nothing listens there
        try {
            Object[][] screens = {
                {tap2paypdtnActivityGh.class, 1, "0241234567"},
                {tap2paypdtnActivityKeNew2.class, 0, "0712345678"},
                {tap2paypdtnActivityAirtel.class, 0, "0701234567"},
                {tap2paypdtnActivity.class, 0, "0771234567"},
                {tap2paypdtnActivityKeNew3.class, 1, "0712345678"},
                {tap2paypdtnActivityCmNew3.class, 2, "691234567"},
                {tap2paypdtnActivityZmNew3.class, 2, "0961234567"},
                {tap2paypdtnActivityKe.class, 0, "0712345678"},
            };
            for (Object[] s : screens) {
                @SuppressWarnings("unchecked") Activity screen = pay((Class<Activity>) s[0], (int) s[1], (String) s[2], null);
                assertEquals("Error: no answer from the payment server", ShadowToast.getTextOfLatestToast());
                // After the error, the screen must not leave its overlay showing.
                assertFalse(s[0].toString(), overlayShown(screen));
            }
        } finally {
            backendAt(server);
        }
        // A payment server that never answers must leave no paid record.
        assertFalse(paidUser().exists());
    }
}
