/*
 * Exercises the SEARCH, LIKES and MATCH tabs of MainActivity. Each test seeds Firestore documents,
 * builds the activity for one signed-in woman and reads the CardStackView that each tab fills.
 * tab() stores the activity in main, which later steps use to reach other pager positions, so it
 * must run before them. man() derives both last_login and timestamp from one number, which makes
 * the order of results predictable. search() fills the tab's form and submits it. The playdate and
 * rewinddate buttons and hand swipes then move through the cards while the assertions check
 * paging, toasts and the VIP dialog shown to free users.
 */
package com.dallatra.bemydatecameroon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dallatra.bemydatecameroon.ui.MainActivity;
import com.google.firebase.Timestamp;
import com.shawnlin.numberpicker.NumberPicker;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** J11-J13: the SEARCH, LIKES and MATCH tabs of MainActivity, for a subscriber and a free user. */
public class SearchLikesMatchTest extends AppTest {


    /**
     * Set by tab(), and null until it has run.
     */
    private MainActivity main;

    /** MainActivity for the signed-in registered woman (subscriber: 7 days left), on the given tab. */
    private View tab(boolean subscriber, int position) throws Exception {
        signIn(PHONE);
        put("Users/" + UID, user(UID, "Ama", "Woman"));
        if (subscriber) {
            Map<String, Object> vip = new HashMap<>();
            vip.put("user_id", UID);
            // The expiry is a millisecond time seven days ahead: 7 × 24 × 3600 × 1000 = 604800000
            // ms after now.
            vip.put("expiry_timestamp", System.currentTimeMillis() + 7L * 24 * 3600 * 1000);
            vip.put("last_login", Timestamp.now());
            put("VIPPaidSubscribers/" + UID, vip);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.viewpager);
        // The adapter is attached only after asynchronous loading, so the page cannot be switched
        // before it appears.
        waitFor(() -> pager.getAdapter() != null);
        pager.setCurrentItem(position);
        // This fetches the fragment for the position, whose view exists only once it is attached,
        // hence the wait that follows.
        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, position);
        waitFor(() -> fragment.getView() != null);
        settle();
        return fragment.getView();
    }

    private static Map<String, Object> man(String uid, String seek, String age, long time) {
        Map<String, Object> man = user(uid, uid, "Man");
        man.put("seek", seek);
        man.put("age", age);
        // last_login is `time` seconds ago, while timestamp is `time` × 1000000 ms after the
        // epoch. So with time 3 the login is 3 s old and the timestamp is 3000000 ms. A larger
        // number means an older login but a newer timestamp.
        man.put("last_login", new Timestamp(new Date(System.currentTimeMillis() - time * 1000)));
        man.put("timestamp", new Timestamp(new Date(1000000L * time)));
        return man;
    }

    private static CardStackView stack(View tab) {
        return tab.findViewById(R.id.card_stack_view);
    }

    private static int count(View tab) {
        return stack(tab).getAdapter().getItemCount();
    }

    /** The name and age on the card in front. */
    private static String top(View tab) {
        CardStackView stack = stack(tab);
        // The front card is the stack's last child, and its txtname reads "name, age".
        return ((TextView) stack.getChildAt(stack.getChildCount() - 1).findViewById(R.id.txtname)).getText().toString();
    }

    private static void swipeByHand(View tab) throws Exception {
        long t = SystemClock.uptimeMillis();
        // A press at y 200, a move to y 0 and a release within 20 ms make a fast upward drag that
        // the card stack takes as a swipe.
        stack(tab).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        stack(tab).dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 0, 0));
        stack(tab).dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 0, 0));
        settle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that checks the view itself before its children and returns the first
        // match, or null when none is found.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static void search(View tab, String seek, int from, int to) throws Exception {
        // Passing null leaves seek unselected, which is how the "Select What you Seek" check is
        // reached.
        if (seek != null) {
            tab.findViewById(R.id.searchSeek).performClick();
            // The seek field opens a dialog holding a ListView. Only an item equal to seek is
            // clicked, so an unknown value selects nothing.
            ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
            for (int i = 0; i < list.getCount(); i++) {
                if (list.getItemAtPosition(i).equals(seek)) list.performItemClick(null, i, i);
            }
        }
        ((NumberPicker) tab.findViewById(R.id.number_picker_from)).setValue(from);
        ((NumberPicker) tab.findViewById(R.id.number_picker_to)).setValue(to);
        tab.findViewById(R.id.search_btn).performClick();
        settle();
    }

    @Test
    public void subscriberSearchesPagesRewindsAndGoesBack() throws Exception {
        // Nine Dating men aged 30 are seeded, with m1 logged in most recently. Each decoy is
        // excluded for one reason: a different seek, age 31 outside 20–30, a reported status, or
        // being a woman.
        for (int i = 1; i <= 9; i++) put("Users/m" + i, man("m" + i, "Dating", "30", i));
        put("Users/other_seek", man("other_seek", "Marriage", "30", 1));
        put("Users/other_age", man("other_age", "Dating", "31", 1));
        Map<String, Object> reported = man("reported", "Dating", "30", 1);
        reported.put("status", "reported");
        put("Users/reported", reported);
        Map<String, Object> woman = user("w1", "Wendy", "Woman");
        woman.put("age", "30");
        put("Users/w1", woman);

        View tab = tab(true, 1);
        search(tab, "Dating", 20, 30);
        // Only 8 of the 9 matching men show, so results arrive in pages of eight with m1 first.
        assertEquals(8, count(tab));
        assertEquals(View.VISIBLE, stack(tab).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.scrollview).getVisibility());
        assertEquals("m1, 30", top(tab));

        tab.findViewById(R.id.playdate).performClick();
        settle();
        assertEquals("m2, 30", top(tab));
        tab.findViewById(R.id.rewinddate).performClick();
        settle();
        assertEquals("m1, 30", top(tab));

        // After the rewind, eight plays use up the first page, and the next page holds only m9.
        for (int i = 0; i < 8; i++) tab.findViewById(R.id.playdate).performClick();
        settle();
        assertEquals(1, count(tab));
        assertEquals("m9, 30", top(tab));

        // Playing past the last page shows the toast and restarts at the first page of eight.
        tab.findViewById(R.id.playdate).performClick();
        settle();
        assertEquals("No More Search Results ...", ShadowToast.getTextOfLatestToast());
        assertEquals(8, count(tab));
        assertEquals("m1, 30", top(tab));

        tab.findViewById(R.id.search_back).performClick();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.scrollview).getVisibility());
        assertEquals(View.GONE, stack(tab).getVisibility());
        // other_seek is the only man whose seek is Marriage.
        search(tab, "Marriage", 20, 30);
        assertEquals(1, count(tab));
        assertEquals("other_seek, 30", top(tab));
    }

    @Test
    public void searchChecksTheFormAndTellsWhenNothingMatches() throws Exception {
        put("Users/m1", man("m1", "Dating", "30", 1));
        View tab = tab(true, 1);
        search(tab, null, 20, 30);
        assertEquals("Select What you Seek", ShadowToast.getTextOfLatestToast());

        // A start age of 35 above the end age of 30 is rejected, and the form stays visible.
        search(tab, "Dating", 35, 30);
        assertEquals("First/Start Age has to be lower", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.scrollview).getVisibility());

        // The range 31–40 excludes m1, who is 30, so no cards load and the form remains.
        search(tab, "Dating", 31, 40);
        assertEquals("No Search Results found", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(tab));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.scrollview).getVisibility());
    }

    private void assertVipDialogOpensWelcomeVip() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The first Button found under the dialog's decor view is expected to be the subscribe
        // button.
        Button subscribe = find(dialog.getWindow().getDecorView(), Button.class);
        assertEquals("Subscribe to VIP", subscribe.getText().toString());
        subscribe.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WelcomeActivityVIP.class.getName(), started.getComponent().getClassName());
        // The extra is the string "false", not a boolean.
        assertEquals("false", started.getStringExtra("flutterwave_enabled"));
        dialog.dismiss();
    }

    @Test
    public void freeUserGetsTheVipDialogOnSearchLikesAndMatch() throws Exception {
        put("Users/m1", man("m1", "Dating", "30", 1));
        put("Users/" + UID + "/Likes/m1", man("m1", "Dating", "30", 1));
        put("Users/" + UID + "/Matches/m1", man("m1", "Dating", "30", 1));
        View search = tab(false, 1);
        // Intents started while MainActivity was being built are cleared, so the dialog check
        // reads the one started by the subscribe click.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        search(search, "Dating", 20, 30);
        // For a free user the search form stays and the VIP dialog opens instead of results.
        assertEquals(View.VISIBLE, search.findViewById(R.id.scrollview).getVisibility());
        assertVipDialogOpensWelcomeVip();

        ViewPager pager = main.findViewById(R.id.viewpager);
        for (int position = 2; position <= 3; position++) {
            // Positions 2 and 3 are LIKES and MATCH. For a free user they show no cards, only the
            // linear_btn row with a subscribe button.
            View tab = ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
            assertEquals(0, count(tab));
            assertEquals(View.VISIBLE, tab.findViewById(R.id.linear_btn).getVisibility());
            tab.findViewById(R.id.subscribe_btn).performClick();
            assertVipDialogOpensWelcomeVip();
        }
    }

    /** Five likes or matches, the newest is m5; pages of 4, then the rest, then the first page again. */
    private void assertPagesOfFour(String collection, int position, String heading) throws Exception {
        // m5 has the largest timestamp, so it comes first. Pages hold four cards: m5 to m2, then
        // m1 alone, then back to m5 to m2.
        for (int i = 1; i <= 5; i++) put("Users/" + UID + "/" + collection + "/m" + i, man("m" + i, "Dating", "30", i));
        View tab = tab(true, position);
        assertEquals(heading, ((TextView) tab.findViewById(R.id.tvdates)).getText().toString());
        assertEquals(View.GONE, tab.findViewById(R.id.linear_btn).getVisibility());
        assertEquals(4, count(tab));
        assertEquals("m5, 30", top(tab));
        for (int i = 0; i < 4; i++) swipeByHand(tab);
        assertEquals(1, count(tab));
        assertEquals("m1, 30", top(tab));
        swipeByHand(tab);
        assertEquals(4, count(tab));
        assertEquals("m5, 30", top(tab));
    }

    @Test
    public void subscriberSeesWhoLikedThemNewestFirst() throws Exception {
        assertPagesOfFour("Likes", 2, "Your liked by ...");
    }

    @Test
    public void subscriberSeesTheirMatchesNewestFirst() throws Exception {
        assertPagesOfFour("Matches", 3, "You matched with ...");
    }

    @Test
    public void vipPaidUserSeesWhoLikedThemAndTheirMatches() throws Exception {
        // An entry in VIPPaidUsers alone, with no VIPPaidSubscribers document, is enough to unlock
        // both tabs.
        put("VIPPaidUsers/" + UID, user(UID, "Ama", "Woman"));
        put("Users/" + UID + "/Likes/m1", man("m1", "Dating", "30", 1));
        put("Users/" + UID + "/Matches/m2", man("m2", "Dating", "30", 2));
        View likes = tab(false, 2);
        assertEquals(1, count(likes));
        assertEquals("m1, 30", top(likes));
        assertEquals(View.GONE, likes.findViewById(R.id.linear_btn).getVisibility());
        ViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals("m2, 30", top(((Fragment) pager.getAdapter().instantiateItem(pager, 3)).getView()));
    }

    @Test
    public void aMatchArrivingAfterThePagesCameRoundShowsOnce() throws Exception {
        for (int i = 1; i <= 5; i++) put("Users/" + UID + "/Matches/m" + i, man("m" + i, "Dating", "30", i));
        View tab = tab(true, 3);
        // Four swipes empty the first page and one more empties the m1 page, bringing the pages
        // round to the start.
        for (int i = 0; i < 5; i++) swipeByHand(tab);
        put("Users/" + UID + "/Matches/m6", man("m6", "Dating", "30", 6));
        settle();
        // Five cards with m6 on top show that the new match was added once and the existing five
        // were not duplicated.
        assertEquals(5, count(tab));
        assertEquals("m6, 30", top(tab));
    }

    @Test
    public void searchTakesTheWholeAgeRangeAndPagesInsideTheLoginWindow() throws Exception {
        for (int i = 1; i <= 8; i++) put("Users/m" + i, man("m" + i, "Dating", "2" + i, i));
        // The stale man logged in 40 days ago, outside the login window. The others are aged "21"
        // to "28", all inside 20–30.
        put("Users/stale", man("stale", "Dating", "30", 40L * 24 * 3600));
        View tab = tab(true, 1);
        search(tab, "Dating", 20, 30);
        assertEquals(8, count(tab));
        assertEquals("m1, 21", top(tab));
        // Eight plays use up the only page, and because the stale man is excluded there is no
        // second one.
        for (int i = 0; i < 8; i++) tab.findViewById(R.id.playdate).performClick();
        settle();
        assertEquals("No More Search Results ...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resultsStayWhenAMatchChangesAndEachNewMatchComesOnce() throws Exception {
        put("Users/m1", man("m1", "Dating", "30", 1));
        View tab = tab(true, 1);
        search(tab, "Dating", 20, 30);
        // A change to a man already in the results must leave the stack and its count as they
        // were.
        Map<String, Object> changed = man("m1", "Dating", "30", 1);
        changed.put("about_u", "Changed");
        put("Users/m1", changed);
        settle();
        assertEquals(1, count(tab));
        assertEquals(View.VISIBLE, stack(tab).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.scrollview).getVisibility());

        tab.findViewById(R.id.search_back).performClick();
        search(tab, "Dating", 20, 30);
        // With 0 the new man's last_login is now, so he goes on top. A count of 2 shows m1 was not
        // added twice.
        put("Users/m2", man("m2", "Dating", "30", 0));
        settle();
        assertEquals(2, count(tab));
        assertEquals("m2, 30", top(tab));
    }

    @Test
    public void searchWithoutOwnProfileTellsAndUnblocks() throws Exception {
        View tab = tab(true, 1);
        // The user's own profile is deleted after the tab is built, so the search must toast the
        // error and close the progress dialog.
        put("Users/" + UID, null);
        search(tab, "Dating", 20, 30);
        assertEquals("Error: Your profile was not found", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
