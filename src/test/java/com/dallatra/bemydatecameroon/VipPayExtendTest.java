/*
 * Tests the Flutterwave VIP screens, the Play Billing VIP screens and the screens that extend an
 * existing VIP plan. Every test starts signed in with a stored user, and @After clears
 * RaveNonUIManager.testPaid, the static switch that makes Flutterwave checkouts succeed. Checkouts
 * a screen starts for a result are run by checkout or mpesaCheckout, and their results are handed
 * back. paidPlan checks a new subscription and the ProcessPhoenix restart. extend holds the
 * payment request, then extended and assertExpiry check the expiry moved by the plan plus the 5
 * days vip seeded.
 */
package com.dallatra.bemydatecameroon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.dallatra.bemydatecameroon.payments.VIPPaymentRequestExtend;
import com.dallatra.bemydatecameroon.payments.VIPPaymentRequestMpesa;
import com.dallatra.bemydatecameroon.ui.MainActivity;
import com.flutterwave.raveandroid.rave_presentation.RaveNonUIManager;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J19 VIP through Flutterwave, J20 VIP through Play Billing, J22 VIP extension. */
public class VipPayExtendTest extends AppTest {

    /**
     * Milliseconds in one day, 24 × 60 × 60 × 1000, used to turn plan lengths into expiry offsets.
     */
    private static final long DAY = 86400000L;

    @Before
    public void registered() throws Exception {
        signIn(PHONE);
        put("Users/" + UID, user(UID, "Ama", "Woman"));
    }

    @After
    public void unpaid() {
        // testPaid is static, so if it were not cleared here, a test that set it would make the
        // next test's checkouts succeed.
        RaveNonUIManager.testPaid = false;
    }

    // ---- J19 ----

    @Test
    public void mpesaScreenChecksNumberAnswersUnpaidThenWritesWeek() throws Exception {
        tap2paypdtnActivityVIPKe a = open(tap2paypdtnActivityVIPKe.class);
        EditText phone = a.findViewById(R.id.rave_phoneTil);
        // Five digits fail the number check: the field gets an error and no request starts.
        phone.setText("12345");
        a.findViewById(R.id.btnSave).performClick();
        assertEquals("Enter a valid Mpesa number", String.valueOf(phone.getError()));
        phone.setText("0712345678");
        a.findViewById(R.id.btnSave).performClick();
        // The default plan, with its reference not marked paid, comes back failed, and no
        // subscriber document is written.
        waitFor(() -> "FAILED; Insufficient Mpesa balance or request canceled".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(subscriber().exists());
        // txRef is read after the click that starts this payment, and paidPlan waits until the
        // subscriber document appears; code 2 with 7 days is the week plan.
        a.findViewById(R.id.radioWeek).performClick();
        a.findViewById(R.id.btnSave).performClick();
        backend.BackendServer.markPaid(a.txRef);
        paidPlan(a, 2, 7);
    }

    @Test
    public void ghanaScreenNeedsNetworkThenWritesMonth() throws Exception {
        tap2paypdtnActivityVIPGh a = open(tap2paypdtnActivityVIPGh.class);
        ((EditText) a.findViewById(R.id.rave_phoneTil)).setText("0241234567");
        a.findViewById(R.id.btnSave).performClick();
        // The number alone is not enough here: with no network chosen, the screen stops with a
        // toast.
        assertEquals("Select a network", ShadowToast.getTextOfLatestToast());
        ((Spinner) a.findViewById(R.id.rave_networkSpinner)).setSelection(1);
        a.findViewById(R.id.radioMonth).performClick();
        a.findViewById(R.id.btnSave).performClick();
        // This first payment is not marked paid and fails. The second tap starts a new one whose
        // reference is then marked paid, giving the month plan, code 1 with 30 days.
        waitFor(() -> "FAILED".equals(ShadowToast.getTextOfLatestToast()));
        a.findViewById(R.id.btnSave).performClick();
        backend.BackendServer.markPaid(a.txRef);
        paidPlan(a, 1, 30);
    }

    @Test
    public void cardCheckoutCancelledThenPaidWritesFortnight() throws Exception {
        tap2paypdtnActivityVIPKeCard1 a = open(tap2paypdtnActivityVIPKeCard1.class);
        a.findViewById(R.id.radiofortnight).performClick();
        a.findViewById(R.id.btnSave).performClick();
        // With testPaid false the checkout ends cancelled. Setting it and tapping again lets the
        // second checkout succeed, giving code 3 with 14 days, the fortnight plan.
        checkout(a);
        assertEquals("CANCELLED", ShadowToast.getTextOfLatestToast());
        RaveNonUIManager.testPaid = true;
        a.findViewById(R.id.btnSave).performClick();
        backend.BackendServer.markPaid(a.txRef);
        checkout(a);
        paidPlan(a, 3, 14);
    }

    @Test
    public void chooserFlutterwaveRouteOpensMpesaCheckout() throws Exception {
        // With the flutterwave_enabled extra set to "true", the chooser's airtel_button opens
        // VIPPaymentRequestMpesa, which is then built from that same intent.
        Activity chooser = Robolectric.buildActivity(WelcomeActivityVIP.class,
                new Intent().putExtra("flutterwave_enabled", "true")).setup().get();
        chooser.findViewById(R.id.airtel_button).performClick();
        Intent next = shadowOf(chooser).getNextStartedActivity();
        assertEquals(VIPPaymentRequestMpesa.class.getName(), next.getComponent().getClassName());
        VIPPaymentRequestMpesa a = Robolectric.buildActivity(VIPPaymentRequestMpesa.class, next).setup().get();
        idle();
        mpesaCheckout(a);
        // Without testPaid, the checkout's answer is an error toast.
        assertEquals("ERROR", ShadowToast.getTextOfLatestToast());
        EditText email = a.findViewById(R.id.emailEt);
        // A malformed email sets an error on the field and starts no checkout, as the null pending
        // result shows.
        email.setText("not-an-email");
        a.findViewById(R.id.startPaymentBtn).performClick();
        assertEquals("A valid email is required", String.valueOf(email.getError()));
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        email.setText("payments@example.org");
        a.findViewById(R.id.startPaymentBtn).performClick();
        // testPaid is set after the tap but before mpesaCheckout builds the checkout activity,
        // which is when its answer is produced.
        RaveNonUIManager.testPaid = true;
        mpesaCheckout(a);
        paidPlan(a, 1, 30);
    }

    // ---- J20 ----

    @Test
    public void playBillingUnavailableThenStorePurchaseWritesWeek() throws Exception {
        tap2paypdtnActivityVIPGoogleCard1 none = open(tap2paypdtnActivityVIPGoogleCard1.class);
        // No billing service is bound yet, so the tap hides btnSave and nothing is written.
        none.findViewById(R.id.btnSave).performClick();
        idle();
        assertEquals(View.GONE, none.findViewById(R.id.btnSave).getVisibility());
        assertFalse(subscriber().exists());
        // With the fake store bound, a new screen shows btnSave once billing connects.
        playStore();
        tap2paypdtnActivityVIPGoogleCard1 a = open(tap2paypdtnActivityVIPGoogleCard1.class);
        waitFor(() -> a.findViewById(R.id.btnSave).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.radioWeek).performClick();
        // The purchase broadcast for vip_week gives the week plan, code 2 with 7 days.
        purchase("vip_week");
        paidPlan(a, 2, 7);
    }

    // ---- J22 ----

    @Test
    public void extendChooserOpensEachRoute() throws Exception {
        Activity c = open(WelcomeActivityVIPExtend.class);
        // Without the extra, these three buttons open, in order, the three mobile-money extend
        // screens.
        int[] buttons = {R.id.mtn_button, R.id.airtel_button, R.id.mpesa_button};
        Class<?>[] screens = {tap2paypdtnActivityVIPExtend.class, tap2paypdtnActivityVIPExtendAirtel.class, tap2paypdtnActivityVIPExtendCmNew3.class};
        for (int i = 0; i < buttons.length; i++) {
            c.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        }
        c.findViewById(R.id.visa_button).performClick();
        // With no support/email document carrying gcard_status, the card button only shows a
        // toast.
        assertEquals("Gpay not available", ShadowToast.getTextOfLatestToast());
        c.findViewById(R.id.contact_button).performClick();
        assertEquals("mailto", shadowOf(c).getNextStartedActivity().getData().getScheme());
        c.findViewById(R.id.close_button).performClick();
        assertTrue(c.isFinishing());
        // Setting gcard_status to "true" and passing the flutterwave_enabled extra change the
        // routes. airtel_button then opens VIPPaymentRequestExtend, and visa_button opens the Play
        // Billing extend screen, after which the chooser finishes.
        Map<String, Object> card = new HashMap<>();
        card.put("gcard_status", "true");
        put("support/email", card);
        Activity f = Robolectric.buildActivity(WelcomeActivityVIPExtend.class, new Intent().putExtra("flutterwave_enabled", "true")).setup().get();
        idle();
        f.findViewById(R.id.airtel_button).performClick();
        assertEquals(VIPPaymentRequestExtend.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
        f.findViewById(R.id.visa_button).performClick();
        assertEquals(tap2paypdtnActivityVIPExtendGoogleCard1.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
        assertTrue(f.isFinishing());
    }

    @Test
    public void mobileMoneyExtensionsMoveExpiryByThePlan() throws Exception {
        // Each extension starts from the seeded VIP with 5 days left.
        vip();
        tap2paypdtnActivityVIPExtend mtn = open(tap2paypdtnActivityVIPExtend.class);
        ((EditText) mtn.findViewById(R.id.rave_phoneTil)).setText("0701234567");
        mtn.findViewById(R.id.btnSave).performClick();
        // This screen rejects a 0701 number with a toast before any request.
        assertEquals("Please Enter a Valid MTN Phone Number", ShadowToast.getTextOfLatestToast());
        ((EditText) mtn.findViewById(R.id.rave_phoneTil)).setText("0771234567");
        mtn.findViewById(R.id.btnSave).performClick();
        // This first valid payment is not marked paid, so it ends pending; each extend call below
        // marks its own.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Payment pending"));
        // radionintydays adds 90 days; KeNew3 runs once with network 1 for a week and once with
        // network 2 for a month.
        extend(mtn, "0771234567", -1, R.id.radionintydays, 90);
        extend(open(tap2paypdtnActivityVIPExtendAirtel.class), "0701234567", -1, R.id.radioMonth, 30);
        extend(open(tap2paypdtnActivityVIPExtendCmNew3.class), "650000000", 1, R.id.radiofortnight, 14);
        extend(open(tap2paypdtnActivityVIPExtendKeNew2.class), "0712345678", -1, R.id.radioDay, 1);
        extend(open(tap2paypdtnActivityVIPExtendKeNew3.class), "0712345678", 1, R.id.radioWeek, 7);
        extend(open(tap2paypdtnActivityVIPExtendKeNew3.class), "0712345678", 2, R.id.radioMonth, 30);
        extend(open(tap2paypdtnActivityVIPExtendZmNew3.class), "0971234567", 2, R.id.radioMonth, 30);
    }

    @Test
    public void flutterwaveExtensionsMoveExpiryByThePlan() throws Exception {
        vip();
        // testPaid makes the Flutterwave checkouts inside extend succeed.
        RaveNonUIManager.testPaid = true;
        extend(open(tap2paypdtnActivityVIPExtendKe.class), "0712345678", -1, R.id.radiofortnight, 14);
        extend(open(tap2paypdtnActivityVIPExtendGh.class), "0241234567", 2, R.id.radioWeek, 7);
        extend(open(tap2paypdtnActivityVIPExtendKeCard1.class), "0712345678", -1, R.id.radioMonth, 30);
        // VIPPaymentRequestExtend goes straight to its checkout; the expected 30 days show that
        // its plan is a month.
        VIPPaymentRequestExtend month = open(VIPPaymentRequestExtend.class);
        mpesaCheckout(month);
        waitFor(() -> "VIP Subscription extended successfully!".equals(ShadowToast.getTextOfLatestToast()));
        assertExpiry(30);
        // The restart comes after a delay, so six seconds of main-looper time pass before its
        // intent is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(shadowOf(month).getNextStartedActivity().hasExtra("phoenix_restart_intents"));
    }

    @Test
    public void cardExtensionThroughPlayBilling() throws Exception {
        vip();
        playStore();
        tap2paypdtnActivityVIPExtendGoogleCard1 a = open(tap2paypdtnActivityVIPExtendGoogleCard1.class);
        waitFor(() -> a.findViewById(R.id.btnSave).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.radiofortnight).performClick();
        // The tap starts billing against the fake store; the broadcast for extend_vip_fortnight
        // then completes it, adding 14 days.
        a.findViewById(R.id.btnSave).performClick();
        idle();
        purchase("extend_vip_fortnight");
        extended(a, 14);
    }

    // ---- helpers ----

    /** A VIP with 5 days left. */
    private static void vip() throws Exception {
        // The plan was paid 25 days ago with 5 days left. expiry_timestamp holds 1, the month code
        // that paidPlan also checks, so 25 plus 5 days make up the month.
        Map<String, Object> vip = new HashMap<>();
        vip.put("user_id", UID);
        vip.put("paid_timestamp", new Timestamp(new java.util.Date(System.currentTimeMillis() - 25 * DAY)));
        vip.put("expiry_timestamp", 1);
        vip.put("days_left", 5);
        vip.put("status", "active");
        put("VIPPaidSubscribers/" + UID, vip);
    }

    /** Set by a test: extend() turns the screen while the request runs. */
    private static boolean turnWhileRunning;

    /** Picks the plan, pays with the request held until its reference is marked paid, checks the extension. */
    private static void extend(Activity a, String phone, int network, int plan, long days) throws Exception {
        ((EditText) a.findViewById(R.id.rave_phoneTil)).setText(phone);
        // The network is chosen before the plan, and idle delivers the selection to the screen
        // before the plan is clicked.
        if (network >= 0) {
            ((Spinner) a.findViewById(R.id.rave_networkSpinner)).setSelection(network);
            idle();
        }
        a.findViewById(plan).performClick();
        List<Runnable> held = new ArrayList<>();
        // Only tasks started by this click are held; clearing the override right after lets later
        // tasks run as usual.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        a.findViewById(R.id.btnSave).performClick();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The reference exists only after the click, so it is read and marked paid before the held
        // task runs.
        backend.BackendServer.markPaid(ref(a));
        if (turnWhileRunning) a.recreate(); // the phone turns while the request runs: this screen is destroyed
        // When turnWhileRunning is set, the held task runs after its screen was recreated, so its
        // answer reaches a destroyed instance.
        held.forEach(Runnable::run);
        // Flutterwave screens start a checkout for a result, and peek leaves it queued for
        // checkout; mobile-money screens start none.
        if (shadowOf(a).peekNextStartedActivityForResult() != null) {
            checkout(a);
        }
        extended(a, days);
    }

    private static String ref(Activity a) throws Exception {
        // Names are tried in order, and the first field declared on the screen's own class wins;
        // getDeclaredField ignores superclasses.
        for (String name : new String[] {"refId", "referenceId", "txRef", "transactionRef"}) {
            try {
                Field field = a.getClass().getDeclaredField(name);
                field.setAccessible(true);
                return (String) field.get(a);
            } catch (NoSuchFieldException e) {
                // the screen names it otherwise
            }
        }
        // Reaching this point means none of the four names exists on this screen class.
        throw new AssertionError("no payment reference in " + a);
    }

    /** MainActivity opens and expiry_timestamp is the new paid_timestamp plus the 5 days left plus the plan. */
    private static void extended(Activity a, long days) throws Exception {
        // peek waits without consuming, so get can then take the intent and check that it is
        // MainActivity.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertExpiry(days);
    }

    private static void assertExpiry(long days) throws Exception {
        // Worked example: a 30-day plan with 5 days left expects expiry_timestamp exactly 35 ×
        // 86,400,000 = 3,024,000,000 ms after the new paid_timestamp.
        DocumentSnapshot doc = subscriber();
        long paid = doc.getTimestamp("paid_timestamp").toDate().getTime();
        assertEquals((days + 5) * DAY, ((Number) doc.get("expiry_timestamp")).longValue() - paid);
    }

    /** A Play Store billing service on this device for the served client: every call answers OK. */
    private static void playStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The component sits in com.android.vending and answers the BIND filter, so the billing
        // client's bindService resolves to it.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForService(store, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        Class<?> service = Class.forName("com.google.android.gms.internal.play_billing.zze");
        Binder binder = new Binder();
        // The proxy implements zze. Methods returning int answer 0, those returning Bundle an
        // empty Bundle, asBinder the binder, and anything else null.
        Object ok = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service}, (proxy, method, args) ->
                method.getReturnType() == int.class ? (Object) 0 : method.getReturnType() == Bundle.class ? new Bundle()
                        : method.getName().equals("asBinder") ? binder : null);
        // attachInterface lets a lookup of that descriptor on this binder return the proxy
        // directly, with no parceling.
        binder.attachInterface((IInterface) ok, "com.android.vending.billing.IInAppBillingService");
        // Binding to the store component then yields this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(store, binder);
    }

    /** Play's answer to a purchase of the product: the purchase broadcast the client listens for. */
    private static void purchase(String product) {
        // One unacknowledged purchase in state 0, whose token is built from the product id, for
        // example token-vip_week.
        String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.dallatra.bemydatecameroon\",\"productId\":\"" + product
                + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token-" + product + "\",\"acknowledged\":false}";
        // RESPONSE_CODE 0 with single-entry data and signature lists forms the broadcast, and idle
        // delivers it to the receiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED")
                .putExtra("RESPONSE_CODE", 0)
                .putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Collections.singletonList(json)))
                .putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.singletonList("signature"))));
        idle();
    }

    private <T extends Activity> T open(Class<T> type) {
        T a = Robolectric.buildActivity(type).setup().get();
        idle();
        return a;
    }


    private static DocumentSnapshot subscriber() throws Exception {
        // Unlike getData, the snapshot is returned even for a missing document, so callers can ask
        // exists.
        return await(FirebaseFirestore.getInstance().collection("VIPPaidSubscribers").document(UID).get());
    }

    /** The plan written to VIPPaidSubscribers, then the app restarts into MainActivity. */
    private static void paidPlan(Activity a, long code, long days) throws Exception {
        waitFor(() -> {
            try {
                return subscriber().exists();
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so a failed read is rethrown as
                // AssertionError.
                throw new AssertionError(e);
            }
        });
        DocumentSnapshot doc = subscriber();
        // A new plan's code is stored in expiry_timestamp and its length in days_left.
        assertEquals(code, ((Number) doc.get("expiry_timestamp")).longValue());
        assertEquals(days, ((Number) doc.get("days_left")).longValue());
        assertEquals("active", doc.getString("status"));
        // Six seconds let the delayed restart fire. It is started from the payment screen with
        // phoenix_restart_intents, the first being MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        ArrayList<Intent> restart = shadowOf(a).getNextStartedActivity().getParcelableArrayListExtra("phoenix_restart_intents");
        assertEquals(MainActivity.class.getName(), restart.get(0).getComponent().getClassName());
    }

    /** Runs the Flutterwave checkout the screen opened and hands its answer back. */
    private static void checkout(Activity a) {
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        // Clearing the started list means later peeks on this screen see only activities started
        // after the checkout.
        shadowOf(a).clearNextStartedActivities();
        // Building RavePayActivity with the request runs the checkout at once. Its result code and
        // intent, which depend on testPaid, go back to the screen as if the checkout had returned.
        Activity rave = Robolectric.buildActivity(com.flutterwave.raveandroid.RavePayActivity.class, request).setup().get();
        shadowOf(a).receiveResult(request, shadowOf(rave).getResultCode(), shadowOf(rave).getResultIntent());
        idle();
    }

    /** The M-Pesa checkout VIPRavePayManagerMpesa opened: a number, Pay, its answer handed back. */
    private static void mpesaCheckout(Activity a) {
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).clearNextStartedActivities();
        Activity mpesa = Robolectric.buildActivity(com.dallatra.payments.VIPRavePayActivityMpesa.class, request).setup().get();
        // The form is reached by position under the content view: its first child takes the
        // number, and its second is clicked to pay.
        ViewGroup form = (ViewGroup) ((ViewGroup) mpesa.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("0712345678");
        form.getChildAt(1).performClick();
        idle();
        shadowOf(a).receiveResult(request, shadowOf(mpesa).getResultCode(), shadowOf(mpesa).getResultIntent());
        idle();
    }

    // ---- the screen turned, the fees missing, no answer ----

    @Test
    public void extensionPaidAfterTheScreenTurnedIsStillWritten() throws Exception {
        vip();
        RaveNonUIManager.testPaid = true;
        // The flag is static, so the finally block clears it before any other test calls extend.
        turnWhileRunning = true;
        try {
            extend(open(tap2paypdtnActivityVIPExtend.class), "0771234567", -1, R.id.radioMonth, 30);
            extend(open(tap2paypdtnActivityVIPExtendAirtel.class), "0701234567", -1, R.id.radioMonth, 30);
            extend(open(tap2paypdtnActivityVIPExtendCmNew3.class), "650000000", 1, R.id.radioMonth, 30);
            extend(open(tap2paypdtnActivityVIPExtendKeNew2.class), "0712345678", -1, R.id.radioMonth, 30);
            extend(open(tap2paypdtnActivityVIPExtendKeNew3.class), "0712345678", 1, R.id.radioMonth, 30);
            extend(open(tap2paypdtnActivityVIPExtendZmNew3.class), "0971234567", 2, R.id.radioMonth, 30);
            extend(open(tap2paypdtnActivityVIPExtendKe.class), "0712345678", -1, R.id.radioMonth, 30);
            extend(open(tap2paypdtnActivityVIPExtendGh.class), "0241234567", 2, R.id.radioMonth, 30);
        } finally {
            turnWhileRunning = false;
        }
    }

    @Test
    public void pricesScreensClearTheirOverlayWhenNoFeeCanBeRead() throws Exception {
        // The mobile-money and card extend screens, plus the two card VIP screens, go through the
        // same check.
        assertOverlayGoesWithoutFees(tap2paypdtnActivityVIPExtend.class, tap2paypdtnActivityVIPExtendAirtel.class,
                tap2paypdtnActivityVIPExtendCmNew3.class, tap2paypdtnActivityVIPExtendKeNew2.class, tap2paypdtnActivityVIPExtendKeNew3.class,
                tap2paypdtnActivityVIPExtendZmNew3.class, tap2paypdtnActivityVIPExtendKeCard1.class, tap2paypdtnActivityVIPExtendGoogleCard1.class,
                tap2paypdtnActivityVIPKeCard1.class, tap2paypdtnActivityVIPGoogleCard1.class);
    }

    @Test
    public void noAnswerFromThePaymentServerIsShown() throws Exception {
        vip();
        // Each row holds the screen, the phone and the network index or -1.
        Object[][] screens = {
            {tap2paypdtnActivityVIPExtend.class, "0771234567", -1},
            {tap2paypdtnActivityVIPExtendAirtel.class, "0701234567", -1},
            {tap2paypdtnActivityVIPExtendCmNew3.class, "650000000", 1},
            {tap2paypdtnActivityVIPExtendKeNew2.class, "0712345678", -1},
            {tap2paypdtnActivityVIPExtendKeNew3.class, "0712345678", 1},
            {tap2paypdtnActivityVIPExtendZmNew3.class, "0971234567", 2},
            {tap2paypdtnActivityVIPExtendKe.class, "0712345678", -1},
            {tap2paypdtnActivityVIPExtendGh.class, "0241234567", 2},
            {tap2paypdtnActivityVIPKe.class, "0712345678", -1},
            {tap2paypdtnActivityVIPGh.class, "0241234567", 1},
        };
        Object server = backendAt("http://127.0.0.1:1/api/v1/"); // nothing listens there
        try {
            for (Object[] s : screens) {
                @SuppressWarnings("unchecked") Activity a = open((Class<? extends Activity>) s[0]);
                ((EditText) a.findViewById(R.id.rave_phoneTil)).setText((String) s[1]);
                if ((int) s[2] >= 0) {
                    ((Spinner) a.findViewById(R.id.rave_networkSpinner)).setSelection((int) s[2]);
                    idle();
                }
                // Clearing toasts keeps waitFor from matching the previous row's error.
                ShadowToast.reset();
                a.findViewById(R.id.btnSave).performClick();
                waitFor(() -> "Error: no answer from the payment server".equals(ShadowToast.getTextOfLatestToast()));
                assertFalse(s[0].toString(), overlayShown(a));
            }
        } finally {
            backendAt(server);
        }
        // days_left is still the seeded 5, so no failed request extended the plan.
        assertEquals(5L, ((Number) subscriber().get("days_left")).longValue());
    }

    @Test
    public void vipPaidWhileTheScreenTurnsIsStillWrittenAndRestarts() throws Exception {
        Object[][] screens = {{tap2paypdtnActivityVIPKe.class, "0712345678", -1}, {tap2paypdtnActivityVIPGh.class, "0241234567", 1}};
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked") Activity a = open((Class<? extends Activity>) s[0]);
            ((EditText) a.findViewById(R.id.rave_phoneTil)).setText((String) s[1]);
            if ((int) s[2] >= 0) ((Spinner) a.findViewById(R.id.rave_networkSpinner)).setSelection((int) s[2]);
            a.findViewById(R.id.radioMonth).performClick();
            List<Runnable> held = new ArrayList<>();
            // Tasks started during the click and the idle below are held, so the verification
            // waits until after the recreate.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            a.findViewById(R.id.btnSave).performClick();
            idle(); // Flutterwave's answer starts the verification
            ShadowPausedAsyncTask.overrideExecutor(null);
            backend.BackendServer.markPaid(ref(a));
            a.recreate(); // the phone turns while the verification runs
            held.forEach(Runnable::run);
            // The write and the restart still happen although the screen that started them was
            // destroyed.
            paidPlan(a, 1, 30);
        }
        // A third run, on the default plan, is marked paid and recorded before the rotation.
        tap2paypdtnActivityVIPKe a = open(tap2paypdtnActivityVIPKe.class);
        ((EditText) a.findViewById(R.id.rave_phoneTil)).setText("0712345678");
        a.findViewById(R.id.btnSave).performClick();
        backend.BackendServer.markPaid(a.txRef);
        // waitFor ends once the subscriber document carries this payment's reference, so the
        // rotation falls between the write and the restart.
        waitFor(() -> a.txRef.equals(subscriber().getString("transaction_id")));
        a.recreate(); // the phone turns while the app waits to restart
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // After the delay, the restart intent is still started from the destroyed instance.
        assertTrue(shadowOf(a).getNextStartedActivity().hasExtra("phoenix_restart_intents"));
    }
}
