/*
 * Checks the subscriber status screen against a stored subscription. The subscription document is
 * written for the signed-in user, and the screen is built with Flutterwave enabled. Its paid,
 * expiry, days-left and last-login fields are then compared with strings formatted from the same
 * timestamps. The renew button must start the extend screen and pass the flag on unchanged. A
 * second test stores no subscription and expects dashes in the fields.
 */
package com.dallatra.bemydatecameroon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dallatra.bemydatecameroon.payments.PaymentView;
import com.google.firebase.Timestamp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** J21: the VIP status screen of a subscriber, and its renew button. */
public class PaymentViewTest extends AppTest {

    /**
     * A day in milliseconds. The long literal makes this and every multiple of it, such as 30 *
     * DAY, long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** As MainActivity's "VIP status" item opens it for a subscriber. */
    private static Activity status() {
        Activity activity = Robolectric.buildActivity(PaymentView.class,
                new Intent().putExtra("flutterwave_enabled", "true")).setup().get();
        // The screen's reads are asynchronous and may chain. Repeated idling lets each answer and
        // the view updates it posts run before the fields are read.
        for (int i = 0; i < 20; i++) idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheSubscriptionAndRenews() throws Exception {
        signIn(PHONE);
        // Paid 18 days ago and last seen 17 days after that, one day ago. The 30-day expiry
        // therefore lies 12 days ahead.
        long paid = System.currentTimeMillis() - 18 * DAY;
        Map<String, Object> subscription = new HashMap<>();
        subscription.put("user_id", UID);
        subscription.put("paid_timestamp", new Timestamp(new Date(paid)));
        subscription.put("last_login", new Timestamp(new Date(paid + 17 * DAY)));
        // The expiry goes in as a plain millisecond long, unlike the two Timestamp fields. The
        // expected expiry date is formatted from this same long.
        subscription.put("expiry_timestamp", paid + 30 * DAY);
        subscription.put("days_left", 13);
        put("VIPPaidSubscribers/" + UID, subscription);

        Activity activity = status();
        // The same pattern and default time zone are used for every expected date, so the
        // comparison holds only if the screen formats dates this way.
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy");
        assertEquals(day.format(new Date(paid)), text(activity, R.id.paid_date));
        assertEquals(day.format(new Date(paid + 30 * DAY)), text(activity, R.id.expiry_date));
        assertEquals("13", text(activity, R.id.days_left));
        assertEquals(day.format(new Date(paid + 17 * DAY)), text(activity, R.id.last_login));

        activity.findViewById(R.id.pay_renew).performClick();
        // Started activities queue on the application's shadow. The first one queued after the
        // click is the renew target.
        Intent renew = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WelcomeActivityVIPExtend.class.getName(), renew.getComponent().getClassName());
        assertEquals("true", renew.getStringExtra("flutterwave_enabled"));
    }

    @Test
    public void withoutSubscriptionTheFieldsStayEmpty() throws Exception {
        signIn(PHONE);
        Activity activity = status();
        // With no subscription document the fields keep a dash. Only the paid date and day count
        // are checked.
        assertEquals("-", text(activity, R.id.paid_date));
        assertEquals("-", text(activity, R.id.days_left));
    }
}
