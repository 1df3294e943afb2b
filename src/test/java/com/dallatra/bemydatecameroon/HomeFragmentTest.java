/*
 * Hosts HomeFragment and HomeFragmentaprilu directly in an AppCompatActivity and checks the
 * profile grid they fill from Firestore. Covered are the wait overlay going when nothing comes,
 * page order across loadNextPage and loadMoreDates, earlier pages no longer feeding the grid, one
 * first page after the view is recreated, and no crash when the host dies mid-load. Seeded women
 * are numbered so the latest seen has the highest number. names reads the adapter's private
 * profiles list, so a grid compares as a string built by range.
 */
package com.dallatra.bemydatecameroon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dallatra.bemydatecameroon.Fragment.HomeFragment;
import com.dallatra.bemydatecameroon.Fragment.HomeFragmentaprilu;
import com.dallatra.bemydatecameroon.adapter.ProfileListAdapter;
import com.dallatra.bemydatecameroon.models.UserProfile;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J25: HomeFragment and HomeFragmentaprilu hosted in a plain activity. */
public class HomeFragmentTest extends AppTest {

    /**
     * Holds the latest host's controller, so a test can drive that host through pause, stop and
     * destroy.
     */
    private ActivityController<AppCompatActivity> host;

    private AppCompatActivity host() {
        host = Robolectric.buildActivity(AppCompatActivity.class);
        // The AppCompat theme is set before setup; an AppCompatActivity refuses to create its
        // views without one.
        host.get().setTheme(R.style.AppTheme);
        return host.setup().get();
    }

    /** The fragment's grid once its data has come (or failed to). */
    private RecyclerView show(Fragment fragment) throws Exception {
        // settle() lets the fragment's reads answer. The grid is returned whether they succeeded
        // or failed.
        host().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        settle();
        return fragment.getView().findViewById(R.id.list);
    }

    /** The signed-in man Kofi and the women W10..W(9+n), the higher the number the later seen, the earlier joined. */
    private void women(int n, String vipDoc) throws Exception {
        signIn(PHONE);
        put("Users/" + UID, user(UID, "Kofi", "Man"));
        // A VIP document with days_left 5 goes into the given collection, or nowhere when vipDoc
        // is null.
        Map<String, Object> vip = new HashMap<>();
        vip.put("days_left", 5);
        if (vipDoc != null) put(vipDoc + "/" + UID, vip);
        for (int i = 10; i < 10 + n; i++) {
            Map<String, Object> w = user("w" + i, "W" + i, "Woman");
            // last_login grows with i while timestamp shrinks. With n 16 this gives W10..W25,
            // where W25 is seen latest but joined earliest.
            w.put("last_login", new Timestamp(new Date(1_000_000_000_000L + i * 1000L)));
            w.put("timestamp", new Timestamp(new Date(1_000_000_000_000L - i * 1000L)));
            put("Users/w" + i, w);
        }
    }

    /** The names the grid holds, e.g. "W37 W36". */
    private static String names(RecyclerView list) throws Exception {
        // Reads ProfileListAdapter's private profiles list by reflection and joins the names with
        // single spaces.
        Field profiles = ProfileListAdapter.class.getDeclaredField("profiles");
        profiles.setAccessible(true);
        StringBuilder names = new StringBuilder();
        for (Object u : (List<?>) profiles.get(list.getAdapter())) names.append(' ').append(((UserProfile) u).getName());
        return names.toString().trim();
    }

    private static String range(int from, int to) {
        StringBuilder names = new StringBuilder();
        // Counts down from from to to inclusive, so range(25, 18) gives the eight names "W25 W24
        // ... W18".
        for (int i = from; i >= to; i--) names.append(" W").append(i);
        return names.toString().trim();
    }

    private static boolean overlayUp() {
        // Only the latest dialog is considered the overlay.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    /** No profile (and no counts in support/available), or no woman to show: the wait overlay goes. */
    @Test
    public void overlayGoesWhenNothingComes() throws Exception {
        // There is no Users document for UID, and the available count is zero.
        signIn(PHONE);
        Map<String, Object> counts = new HashMap<>();
        counts.put("all_available_new", 0);
        put("support/available", counts);
        show(new HomeFragment());
        assertFalse("no profile, no counts: HomeFragment's overlay goes", overlayUp());
        // The second case seeds the profile but no women, so aprilu's read comes back empty.
        women(0, "VIPPaidUsers");
        show(new HomeFragmentaprilu());
        assertFalse("no woman: aprilu's overlay goes", overlayUp());
    }

    /** First visit (aprilu), then coming back (HomeFragment): the first page is in the next pages' order. */
    @Test
    public void nextPageFollowsFirstPageOrder() throws Exception {
        // Sixteen women fill exactly two pages of eight, so the third load is empty and leaves the
        // grid with no names.
        women(16, "VIPPaidUsers");
        HomeFragmentaprilu aprilu = new HomeFragmentaprilu();
        RecyclerView list = show(aprilu);
        assertEquals("first visit", range(25, 18), names(list));
        aprilu.loadNextPage();
        settle();
        assertEquals(range(17, 10), names(list));
        aprilu.loadNextPage();
        settle();
        assertEquals("", names(list));
        assertFalse("an empty next page lets the overlay go", overlayUp());
        HomeFragment home = new HomeFragment();
        list = show(home);
        // Coming back through HomeFragment shows the same first page in the same newest-first
        // order, and loadMoreDates then continues it.
        assertEquals("coming back", range(25, 18), names(list));
        home.loadMoreDates();
        settle();
        assertEquals(range(17, 10), names(list));
    }

    /** On page 3, a change on page 2 neither adds to the grid nor moves the cursor back. */
    @Test
    public void earlierPagesStopFeedingTheGrid() throws Exception {
        // There are 24 women, W10..W33, so the pages are W33..W26, W25..W18 and W17..W10.
        women(24, "VIPPaidSubscribers");
        HomeFragment home = new HomeFragment();
        HomeFragmentaprilu aprilu = new HomeFragmentaprilu();
        RecyclerView homeList = show(home);
        RecyclerView apriluList = show(aprilu);
        home.loadMoreDates();
        aprilu.loadNextPage();
        settle();
        // After this second load both grids are on page 3.
        home.loadMoreDates();
        aprilu.loadNextPage();
        settle();
        Map<String, Object> gone = new HashMap<>();
        gone.put("status", "inactive");
        // w25 sits on page 2. Its change must neither add to the page-3 grid nor move the cursor
        // back to page 2.
        await(FirebaseFirestore.getInstance().collection("Users").document("w25").update(gone));
        settle();
        assertEquals(range(17, 10), names(homeList));
        assertEquals(range(17, 10), names(apriluList));
    }

    /** Back from the back stack: the first page in order, and a newcomer added once. */
    @Test
    public void recreatedViewLoadsOneFirstPage() throws Exception {
        women(10, "VIPPaidUsers");
        Fragment[] fragments = {new HomeFragment(), new HomeFragmentaprilu()};
        for (int i = 0; i < 2; i++) {
            show(fragments[i]);
            // Replacing the fragment and then popping the back stack destroys and recreates its
            // view.
            fragments[i].getParentFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
            settle();
            fragments[i].getParentFragmentManager().popBackStack();
            settle();
            RecyclerView list = fragments[i].getView().findViewById(R.id.list);
            // Iteration 1 shows W20..W13 because W20, the newcomer added in iteration 0, is still
            // stored.
            assertEquals(range(19 + i, 12 + i), names(list));
            // The newcomer must appear once, at the front, not again in a second first page.
            put("Users/w" + (20 + i), user("w" + (20 + i), "W" + (20 + i), "Woman"));
            settle();
            assertEquals("W" + (20 + i) + " " + range(19 + i, 12 + i), names(list));
        }
    }

    /** The host goes before the reads answer. */
    @Test
    public void leavingBeforeTheLoadsEndIsNoCrash() throws Exception {
        women(8, "VIPPaidSubscribers");
        HomeFragment home = new HomeFragment();
        host().getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        // The host is destroyed before settle() lets the reads answer, so their callbacks reach a
        // detached fragment and must not throw.
        host.pause().stop().destroy();
        settle();
        HomeFragmentaprilu aprilu = new HomeFragmentaprilu();
        host().getSupportFragmentManager().beginTransaction().add(android.R.id.content, aprilu).commitNow();
        host.pause().stop().destroy();
        settle();
    }
}
