/*
 * Robolectric tests that build WelcomeActivityVIP with a flutterwave_enabled extra, click one of
 * its buttons and read which screen the application was asked to start next. Each click gets a
 * fresh chooser, and click asserts that the chooser is finishing before it returns the started
 * component's class name. The card case runs first with no support/email data, then again after
 * gcard_status "true" is stored there.
 */
package com.dallatra.bemydatecameroon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dallatra.bemydatecameroon.payments.VIPPaymentRequestMpesa;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** J17: the VIP chooser opens each payment screen, the e-mail to support, and closes. */
public class WelcomeActivityVIPTest extends AppTest {

    /** The chooser as the app's screens start it, with payments/constants.flutterwave_enabled. */
    private static Activity chooser(String flutterwaveEnabled) {
        Activity activity = Robolectric.buildActivity(WelcomeActivityVIP.class,
                new Intent().putExtra("flutterwave_enabled", flutterwaveEnabled)).setup().get();
        idle();
        return activity;
    }

    private static String click(int button, String flutterwaveEnabled) {
        Activity activity = chooser(flutterwaveEnabled);
        activity.findViewById(button).performClick();
        assertTrue(activity.isFinishing());
        // getNextStartedActivity takes the intent off the application's queue, so each call reads
        // only the start made by this click; if nothing was started it returns null and the test
        // fails here.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void eachButtonOpensItsScreen() throws Exception {
        signIn(PHONE);
        assertEquals(tap2paypdtnActivityVIP.class.getName(), click(R.id.mtn_button, "false"));
        assertEquals(tap2paypdtnActivityVIPCmNew3.class.getName(), click(R.id.mpesa_button, "false"));
        assertEquals(tap2paypdtnActivityVIPAirtel.class.getName(), click(R.id.airtel_button, "false"));
        // The airtel button goes to VIPPaymentRequestMpesa only when the extra is "true"; an extra
        // put as null behaves like "false" in the next check.
        assertEquals(VIPPaymentRequestMpesa.class.getName(), click(R.id.airtel_button, "true"));
        assertEquals(tap2paypdtnActivityVIPAirtel.class.getName(), click(R.id.airtel_button, null));

        Activity activity = chooser("false");
        activity.findViewById(R.id.contact_button).performClick();
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The data string is passed as the failure message, so a wrong address shows in the
        // report.
        assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:support@example.org"));
        activity.findViewById(R.id.close_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cardOnlyWhenGcardStatusIsTrue() throws Exception {
        signIn(PHONE);
        Activity activity = chooser("false");
        activity.findViewById(R.id.visa_button).performClick();
        assertEquals("Gpay not available", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Map<String, Object> support = new HashMap<>();
        support.put("email", "support@example.org");
        support.put("gcard_status", "true");
        // This is stored before click builds its own new chooser, so the earlier chooser, created
        // without this data, is not reused.
        put("support/email", support);
        assertEquals(tap2paypdtnActivityVIPGoogleCard1.class.getName(), click(R.id.visa_button, "false"));
    }
}
