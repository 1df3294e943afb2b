/*
 * Drives MainActivity and its home fragments under Robolectric against seeded Firestore documents.
 * It checks the swipe card stack, likes, the free-user limit and upgrade dialogs, paging for
 * subscribers and VIPs, the profile and report screens, and the offline notice. Each test seeds
 * users through women or vipAndWomen, then builds MainActivity through home, which also stores it
 * in main. Buttons are then driven by id with click, and dialogs are answered with press. Started
 * activities are read off the application shadow in order, and each next call consumes one intent.
 * So clearStarted must run before any action whose launches are asserted.
 */
package com.dallatra.bemydatecameroon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dallatra.bemydatecameroon.Fragment.HomeFragmentNewAlgo;
import com.dallatra.bemydatecameroon.Fragment.HomeFragmentNewAlgoDemo;
import com.dallatra.bemydatecameroon.Fragment.HomeFragmentNewAlgoFree;
import com.dallatra.bemydatecameroon.connections.SaveSharedPreference;
import com.dallatra.bemydatecameroon.ui.MainActivity;
import com.geniusforapp.fancydialog.FancyAlertDialog;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** J7-J10, J24: the home card stack, its cards, the profile and report screens, the offline notice. */
public class HomeFeedTest extends AppTest {

    /**
     * Milliseconds in a day, 86,400,000. Being long makes daysAgo * DAY and 10 * DAY long
     * products, so 40 days (3,456,000,000 ms) does not overflow int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * The application whose shadow records every started activity; next, nextScreen and
     * assertRestart read from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by home(), or directly by a test, and read by click(). Calling click before it is set
     * throws NullPointerException.
     */
    private MainActivity main;


    /**
     * A woman's user map with last_login set daysAgo days before now. For example, daysAgo 3 gives
     * now minus 259,200,000 ms.
     */
    static Map<String, Object> seen(String uid, String name, int daysAgo) {
        Map<String, Object> user = user(uid, name, "Woman");
        user.put("last_login", new Timestamp(new Date(System.currentTimeMillis() - daysAgo * DAY)));
        return user;
    }

    /** The signed-in man Kofi and the women W1..Wn, Wi last seen i days ago. */
    void women(int n) throws Exception {
        signIn(PHONE);
        put("Users/" + UID, user(UID, "Kofi", "Man"));
        // Uid wi is named Wi and seen i days ago, so a larger i is older. The tests expect W1 on
        // top, which means the newest is shown first.
        for (int i = 1; i <= n; i++) put("Users/w" + i, seen("w" + i, "W" + i, i));
    }

    /** MainActivity for the signed-in user, up to its HOME fragment's card stack with cards. */
    RecyclerView home() throws Exception {
        // Full setup, from create through resume, so the pager attaches the home fragment and that
        // fragment starts its reads.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element holder lets the lambda hand out the stack it finds, since a lambda cannot
        // assign a local.
        final List<RecyclerView> stack = new ArrayList<>();
        waitFor(() -> {
            // Only the free and demo home fragments are searched. The subscriber test also goes
            // through here, so a subscriber's home is one of these two.
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if ((f instanceof HomeFragmentNewAlgoFree || f instanceof HomeFragmentNewAlgoDemo) && f.getView() != null) {
                    RecyclerView r = f.getView().findViewById(R.id.card_stack_view);
                    // The wait ends only once cards exist, not just the view, because the stack
                    // fills asynchronously. add returns true, which ends the wait.
                    if (r.getAdapter().getItemCount() > 0) return stack.add(r);
                }
            }
            return false;
        });
        // Lets posted layout work run so that top() finds a laid-out card.
        idle();
        return stack.get(0);
    }

    static View top(RecyclerView stack) {
        // Returns the card at CardStackLayoutManager's top position. It is null while that
        // position is not laid out, which pagesNewestFirst waits past.
        return stack.getLayoutManager().findViewByPosition(((CardStackLayoutManager) stack.getLayoutManager()).getTopPosition());
    }

    static String text(View parent, int id) {
        // Throws ClassCastException if id is not a TextView, and NullPointerException if no view
        // has that id under parent.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    void click(int id) {
        // Always looks in main's window; idle() then lets work posted by the click run before the
        // next assertion.
        main.findViewById(id).performClick();
        idle();
    }

    /**
     * A depth-first search for the first TextView whose text equals text exactly; buttons are
     * TextViews, so dialog buttons are found by label. It returns null when nothing matches, so
     * callers clicking the result fail on a missing label.
     */
    static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The FancyAlertDialog showing last, after its button "label" was pressed. */
    static Dialog press(String label) {
        // Only the latest dialog is examined, so a newer non-Fancy dialog on top fails the
        // assertion.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FancyAlertDialog && dialog.isShowing());
        find(dialog.getWindow().getDecorView(), label).performClick();
        idle();
        return dialog;
    }

    Intent next() {
        // Pops the oldest pending started intent, or returns null when none are left.
        return shadowOf(app).getNextStartedActivity();
    }

    String nextScreen() {
        Intent intent = next();
        // The short class name is relative to the package, for example ".WelcomeActivityVIP" or
        // ".ui.MainActivity".
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    void clearStarted() {
        // Drains every pending intent, so later next() calls see only launches caused after this
        // point.
        while (next() != null) { }
    }

    static DocumentSnapshot doc(String path) throws Exception {
        // Splits at the last slash. "Users/w1/Likes/uid" gives the collection "Users/w1/Likes" and
        // the document "uid"; await blocks on the read.
        int cut = path.lastIndexOf('/');
        return await(FirebaseFirestore.getInstance().collection(path.substring(0, cut)).document(path.substring(cut + 1)).get());
    }

    /** A ProcessPhoenix rebirth into MainActivity was started. */
    void assertRestart() {
        Intent phoenix = next();
        // ProcessPhoenix's own activity is started first. It carries the intents to relaunch in
        // the "phoenix_restart_intents" extra, and the first of those must open MainActivity.
        assertEquals("com.jakewharton.processphoenix.ProcessPhoenix", phoenix.getComponent().getClassName());
        Intent into = phoenix.<Intent>getParcelableArrayListExtra("phoenix_restart_intents").get(0);
        assertEquals(MainActivity.class.getName(), into.getComponent().getClassName());
    }

    @Test
    public void freeHomeLikesAndUpgrades() throws Exception {
        // Seeds w1 and w2 seen recently, w3 seen 40 days ago, w4 reported and m1 a man. Only two
        // cards result, so age, status and gender each keep one profile out.
        women(2);
        put("Users/w3", seen("w3", "Old", 40));
        Map<String, Object> reported = seen("w4", "Reported", 1);
        reported.put("status", "reported");
        put("Users/w4", reported);
        Map<String, Object> man = user("m1", "Kwame", "Man");
        put("Users/m1", man);
        RecyclerView stack = home();
        assertEquals(2, stack.getAdapter().getItemCount());
        assertEquals("W1, 25", text(top(stack), R.id.txtname));
        // The available count is compared as displayed text. It does not count the seeded users,
        // only two of whom are shown.
        assertEquals("Women Available: 1,480", text(main.getWindow().getDecorView(), R.id.tvdates));
        // An upgrade dialog is already up once home() returns. It is cancelable, and pressing
        // Upgrade starts WelcomeActivityVIP.
        clearStarted();
        assertTrue(shadowOf(press("Upgrade")).isCancelable());
        assertEquals(".WelcomeActivityVIP", nextScreen());

        // J8: a like copies my profile under theirs, once.
        View card = top(stack);
        card.findViewById(R.id.user_like_btn).performClick();
        waitFor(() -> doc("Users/w1/Likes/" + UID).exists());
        assertEquals("Kofi", doc("Users/w1/Likes/" + UID).getString("name"));
        // The like also updates the card itself: the count text and the accent drawable resource.
        assertEquals("1 Likes", text(card, R.id.user_like_count));
        assertEquals(R.mipmap.action_like_accent, shadowOf(((ImageView) card.findViewById(R.id.user_like_btn)).getDrawable()).getCreatedFromResId());
        // A second tap on the same card must not write again, so the Likes collection still holds
        // one document.
        card.findViewById(R.id.user_like_btn).performClick();
        idle();
        assertEquals(1, await(FirebaseFirestore.getInstance().collection("Users/w1/Likes").get()).size());
        // playdate advances to the next card, and rewinddate below brings the previous card back
        // on top.
        click(R.id.playdate);
        assertEquals("W2, 25", text(top(stack), R.id.txtname));
        top(stack).findViewById(R.id.user_like_btn).performClick();
        waitFor(() -> doc("Users/w2/Likes/" + UID).exists());
        click(R.id.rewinddate);
        assertEquals("W1, 25", text(top(stack), R.id.txtname));

        // J9 free: view more gives the upgrade dialog, not the profile.
        clearStarted();
        top(stack).findViewById(R.id.viewmorebtn).performClick();
        press("Upgrade");
        Intent welcome = next();
        // For a free user, view more leads only to WelcomeActivityVIP; the assertNull shows that
        // no ViewProfile was started as well.
        assertEquals(WelcomeActivityVIP.class.getName(), welcome.getComponent().getClassName());
        assertNull(next());

        // In the free flow, resetdates shows a dialog that cannot be cancelled, and Later starts
        // nothing.
        click(R.id.resetdates);
        assertFalse(shadowOf(press("Later")).isCancelable());
        assertNull(next());
        click(R.id.gohome);
        // gohome restarts the app through ProcessPhoenix.
        assertRestart();
        // Swiping past both cards finishes main and starts a fresh MainActivity, while a dialog
        // stays shown over it.
        click(R.id.playdate);
        click(R.id.playdate);
        assertEquals(".ui.MainActivity", nextScreen());
        assertTrue(main.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void freeLimitAtTheEighthCard() throws Exception {
        women(8);
        RecyclerView stack = home();
        // Seven swipes reach the eighth card and the free limit dialog. That dialog cannot be
        // cancelled, and after Later the stack shows W1 on top again.
        for (int i = 0; i < 7; i++) click(R.id.playdate);
        assertFalse(shadowOf(press("Later")).isCancelable());
        assertEquals("W1, 25", text(top(stack), R.id.txtname));
    }

    static void signInAs(String uid) throws Exception {
        // Replaces FirebaseAuth's current user by reflection with a FirebaseUser built from uid
        // and a fixed phone, so code reading the current uid sees uid. This depends on the field
        // currentUser and a (String, String) constructor existing on the test classpath.
        Constructor<FirebaseUser> user = FirebaseUser.class.getDeclaredConstructor(String.class, String.class);
        user.setAccessible(true);
        Field current = FirebaseAuth.class.getDeclaredField("currentUser");
        current.setAccessible(true);
        current.set(FirebaseAuth.getInstance(), user.newInstance(uid, "+237670000002"));
    }

    @Test
    public void subscriberPagesViewsAndReports() throws Exception {
        women(10);
        Map<String, Object> sub = new HashMap<>();
        // A VIPPaidSubscribers document expiring ten days from now (864,000,000 ms) makes UID a
        // subscriber.
        sub.put("expiry_timestamp", System.currentTimeMillis() + 10 * DAY);
        sub.put("last_login", Timestamp.now());
        put("VIPPaidSubscribers/" + UID, sub);
        RecyclerView stack = home();
        // Subscribers get pages of eight. Ten women give 8 cards now, and the remaining 2 once the
        // first eight are swiped.
        assertEquals(8, stack.getAdapter().getItemCount());
        assertEquals("W1, 25", text(top(stack), R.id.txtname));
        for (int i = 0; i < 8; i++) click(R.id.playdate);
        waitFor(() -> stack.getAdapter().getItemCount() == 2);
        assertEquals("W9, 25", text(top(stack), R.id.txtname));
        // No FancyAlertDialog was ever shown, so the subscriber met neither the upgrade dialog nor
        // the limit dialog.
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown instanceof FancyAlertDialog);

        clearStarted();
        top(stack).findViewById(R.id.viewmorebtn).performClick();
        Intent profile = next();
        assertEquals(ViewProfile.class.getName(), profile.getComponent().getClassName());
        // View more now starts ViewProfile with the card's uid in profile_id; that intent is
        // reused below to build the screen.
        assertEquals("w9", profile.getStringExtra("profile_id"));
        click(R.id.resetdates);
        // For a subscriber, resetdates restarts at once, with no dialog first.
        assertRestart();
        // Two swipes pass the last two cards. main finishes with a toast, and a fresh MainActivity
        // is started.
        click(R.id.playdate);
        click(R.id.playdate);
        waitFor(() -> main.isFinishing());
        assertEquals("Refreshing App with new Dates", ShadowToast.getTextOfLatestToast());
        assertEquals(".ui.MainActivity", nextScreen());

        // Built from the captured intent, so the screen shows W9's details.
        ViewProfile screen = Robolectric.buildActivity(ViewProfile.class, profile).setup().get();
        assertEquals("W9, 25", text(screen.getWindow().getDecorView(), R.id.txtname));
        // The report button stays hidden for a uid that is not the admin's.
        assertEquals(View.GONE, screen.findViewById(R.id.openreport).getVisibility());
        screen.findViewById(R.id.openchat).performClick();
        // openchat starts a WhatsApp send intent carrying the profile's phone number.
        assertEquals("whatsapp://send/?phone=+237670000009", next().getDataString());
        // Dexter holds one request at a time in a static; a MainActivity started before in this
        // JVM left its request open (no permission answer comes here), so start afresh.
        Field dexter = com.karumi.dexter.Dexter.class.getDeclaredField("instance");
        dexter.setAccessible(true);
        dexter.set(null, null);
        // With CALL_PHONE already granted, the permission request resolves straight away, so the
        // call is placed.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        screen.findViewById(R.id.opencall).performClick();
        idle();
        Intent call = next();
        // A direct ACTION_CALL with a tel: URI, not a dialer intent.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+237670000009", call.getDataString());
        screen.findViewById(R.id.close).performClick();
        assertTrue(screen.isFinishing());

        // J10: only the admin uid gets the report button.
        signInAs("YOUR_ADMIN_UID");
        // The same profile intent, rebuilt under the admin uid, hides the call button and shows
        // the report button.
        screen = Robolectric.buildActivity(ViewProfile.class, profile).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.opencall).getVisibility());
        screen.findViewById(R.id.openreport).performClick();
        assertTrue(screen.isFinishing());
        // Reporting finishes ViewProfile and starts ReportProfile; that intent builds the reasons
        // screen.
        Intent report = next();
        ReportProfile reasons = Robolectric.buildActivity(ReportProfile.class, report).setup().get();
        ListView list = reasons.findViewById(R.id.settingslv);
        // Eight reasons are listed, and position 1 is the underage reason stored as
        // reported_reason.
        assertEquals(8, list.getCount());
        shadowOf(list).performItemClick(1);
        // The report writes status, reported_by and reported_reason into the reported user's
        // document.
        waitFor(() -> "reported".equals(doc("Users/w9").getString("status")));
        assertEquals("YOUR_ADMIN_UID", doc("Users/w9").getString("reported_by"));
        assertEquals("User is underage", doc("Users/w9").getString("reported_reason"));
        // Nothing is started at once. Only after three seconds of main-looper time does the
        // ProcessPhoenix restart follow.
        assertNull(next());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertRestart();

        // A profile with no Users document: the error is shown and nothing restarts.
        report.putExtra("profile_id_p", "gone");
        // profile_id_p now names a uid with no Users document, so the report write fails.
        reasons = Robolectric.buildActivity(ReportProfile.class, report).setup().get();
        shadowOf((ListView) reasons.findViewById(R.id.settingslv)).performItemClick(0);
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Firestore Error"));
        // Even after the same three-second delay, a failed write starts no restart.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(next());
    }

    @Test
    public void offlineNoticeOpensSettings() throws Exception {
        // Its shadow sets the active network that each screen checks on start.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Class<? extends android.app.Activity> type : new Class[] {ViewProfile.class, ReportProfile.class}) {
            // With no active network, the screen shows its offline notice as soon as it starts.
            shadowOf(cm).setActiveNetworkInfo(null);
            Robolectric.buildActivity(type).setup();
            clearStarted();
            // Pressing Connect while still offline opens the system settings and leaves the notice
            // up.
            Dialog notice = press("Connect");
            assertEquals(android.provider.Settings.ACTION_SETTINGS, next().getAction());
            assertTrue(notice.isShowing());
            // Once a connected Wi-Fi network is active, Connect dismisses the notice and starts
            // nothing.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            find(notice.getWindow().getDecorView(), "Connect").performClick();
            assertFalse(notice.isShowing());
            assertNull(next());
        }
    }

    /** The spinner of a home fragment, a plain Dialog among the FancyAlertDialogs, is still up. */
    static boolean spinning() {
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // Any showing dialog that is not a FancyAlertDialog counts, so some other plain dialog
            // would also read as the spinner.
            if (!(shown instanceof FancyAlertDialog) && shown.isShowing()) return true;
        }
        return false;
    }

    /** HomeFragmentNewAlgo, which nothing in the app starts, hosted alone. */
    static FragmentActivity hostNewAlgo() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its view exists when this returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HomeFragmentNewAlgo()).commitNow();
        return host;
    }

    @Test
    public void anEmptyWindowTakesTheSpinnerDown() throws Exception {
        // women(0) seeds only the signed-in man, so the home read finds nobody to show.
        women(0);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home view must appear with its spinner down, even though no cards ever arrive.
        waitFor(() -> main.findViewById(R.id.card_stack_view) != null && !spinning());
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.card_stack_view)).getAdapter().getItemCount());
        // HomeFragmentNewAlgo raises its spinner on start and must lower it once its empty read
        // answers.
        hostNewAlgo();
        assertTrue(spinning());
        waitFor(() -> !spinning());
    }

    /** Woman i (1..17) last seen at newest - i * step, the signed-in man a VIP on his first start. */
    void vipAndWomen(String uid, long newest, long step) throws Exception {
        put("Users/" + uid, user(uid, "Kofi", "Man"));
        // The VIPPaidUsers document is what makes uid a VIP.
        put("VIPPaidUsers/" + uid, user(uid, "Kofi", "Man"));
        // Seventeen women give pages of 8, 8 and 1. With step DAY, woman 1 is one day before
        // newest and woman 17 seventeen days before.
        for (int i = 1; i <= 17; i++) {
            Map<String, Object> woman = user("w" + i, "W" + i, "Woman");
            woman.put("last_login", new Timestamp(new Date(newest - i * step)));
            put("Users/w" + i, woman);
        }
    }

    /** Pages newest first; a profile entering a page already left does not reach the stack. */
    void pagesNewestFirst(Activity screen, RecyclerView stack, long newest, long step) throws Exception {
        // The first page holds eight cards, with W1 (the newest) on top.
        waitFor(() -> stack.getAdapter().getItemCount() == 8);
        assertEquals("W1, 25", text(top(stack), R.id.txtname));
        // Eight swipes empty a page and load the next. Page 2 starts at W9 (8*2-7) and page 3 at
        // W17 (8*3-7).
        for (int page = 2; page <= 3; page++) {
            for (int i = 0; i < 8; i++) {
                screen.findViewById(R.id.playdate).performClick();
                idle();
            }
            // Waits for the next page's top card to be laid out and for the spinner to be down.
            waitFor(() -> top(stack) != null && !spinning());
            assertEquals("W" + (8 * page - 7) + ", 25", text(top(stack), R.id.txtname));
        }
        Map<String, Object> late = user("late", "Late", "Woman");
        // Late is seen 12.5 steps before newest, between W12 and W13, on page 2 which is already
        // left. It must not join the one-card third page.
        late.put("last_login", new Timestamp(new Date(newest - 12 * step - step / 2)));
        put("Users/late", late);
        idle();
        assertEquals(1, stack.getAdapter().getItemCount());
        assertEquals("W17, 25", text(top(stack), R.id.txtname));
        // Reporting late afterwards keeps it out when the same users are paged a second time, as
        // vipFirstStartPagesNewestFirst does.
        late.put("status", "reported");
        put("Users/late", late);
    }

    @Test
    public void vipFirstStartPagesNewestFirst() throws Exception {
        signIn(PHONE);
        long now = System.currentTimeMillis();
        vipAndWomen(UID, now, DAY);
        RecyclerView stack = home();
        pagesNewestFirst(main, stack, now, DAY);
        // Resets the coming-back preference before HomeFragmentNewAlgo is hosted on its own and
        // paged the same way.
        SaveSharedPreference.setPrefComingBack(app, false);
        FragmentActivity host = hostNewAlgo();
        pagesNewestFirst(host, host.findViewById(R.id.card_stack_view), now, DAY);
    }

    @Test
    public void demoVipFirstStartPagesNewestFirst() throws Exception {
        signInAs("3WcDY8RiPMWjqGMSkHMtBGrwO9S2");
        // The demo home's window: 23 to 27 March 2021.
        long newest = new GregorianCalendar(2021, Calendar.MARCH, 27, 12, 0).getTimeInMillis();
        vipAndWomen("3WcDY8RiPMWjqGMSkHMtBGrwO9S2", newest, DAY / 8);
        RecyclerView stack = home();
        pagesNewestFirst(main, stack, newest, DAY / 8);
    }

    static int watches() throws Exception {
        // Counts the entries in FirebaseFirestore's private watches list by reflection. It is
        // compared before and after to spot listeners left registered.
        Field watches = FirebaseFirestore.class.getDeclaredField("watches");
        watches.setAccessible(true);
        return ((List<?>) watches.get(FirebaseFirestore.getInstance())).size();
    }

    @Test
    public void cardsDropTheirLikeListenersAndTakeALikeBeforeTheirState() throws Exception {
        women(4);
        RecyclerView stack = home();
        int listeners = watches();
        // A swipe and a rewind rebind cards, and the watch count must return to its starting
        // value.
        click(R.id.playdate);
        click(R.id.rewinddate);
        assertEquals(listeners, watches());

        // J8: a card bound just now, tapped before its like state has arrived.
        RecyclerView.ViewHolder card = stack.getAdapter().onCreateViewHolder(stack, 0);
        stack.getAdapter().onBindViewHolder(card, 0);
        card.itemView.findViewById(R.id.user_like_btn).performClick();
        waitFor(() -> doc("Users/w1/Likes/" + UID).exists());
    }

    @Test
    public void profileShowsTownAndDistrict() throws Exception {
        // Only extras drive the location line, and no Firestore data is seeded.
        Intent profile = new Intent(app, ViewProfile.class).putExtra("phonenumber", "0670000009")
                .putExtra("location", "Akwa").putExtra("district", "Douala").putExtra("country", "Cameroon");
        ViewProfile screen = Robolectric.buildActivity(ViewProfile.class, profile).setup().get();
        // Location and district are joined with a comma. An empty country changes nothing.
        assertEquals("Akwa, Douala", text(screen.getWindow().getDecorView(), R.id.txtlocation));
        screen = Robolectric.buildActivity(ViewProfile.class, profile.putExtra("country", "")).setup().get();
        assertEquals("Akwa, Douala", text(screen.getWindow().getDecorView(), R.id.txtlocation));
    }
}
