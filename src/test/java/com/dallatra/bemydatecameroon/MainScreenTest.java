/*
 * Opens MainActivity for a registered user under Robolectric and checks what it derives from
 * Firestore and remote config. That covers subscription expiry and days left, the tabs and their
 * VIP flag, last_login, the demo uid's tabs and the update prompt. subscribed seeds the documents.
 * openAfterPlanCode runs the first MainActivity until it starts its relaunch, then opens the
 * relaunched one. tabs reads each page's title and its isVIPx argument from the ViewPager's
 * adapter.
 */
package com.dallatra.bemydatecameroon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dallatra.bemydatecameroon.ui.MainActivity;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** J6: MainActivity for a registered user. */
public class MainScreenTest extends AppTest {

    /**
     * Milliseconds in a day, 86,400,000, as a long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static MainActivity open(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    private static String tabs(MainActivity main) {
        FragmentPagerAdapter pages = (FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < pages.getCount(); i++) {
            // A trailing + marks a page whose fragment argument isVIPx is true, as in "HOME+
            // SEARCH+".
            titles.append(pages.getPageTitle(i)).append(pages.getItem(i).getArguments().getBoolean("isVIPx") ? "+ " : " ");
        }
        return titles.toString().trim();
    }

    private static Map<String, Object> doc(String collection) throws Exception {
        // UID's document in the given collection, as a map; getData returns null when the document
        // is absent.
        return await(FirebaseFirestore.getInstance().collection(collection).document(UID).get()).getData();
    }

    /** A signed-in user with a VIPPaidSubscribers document as the payment screens write it. */
    private static void subscribed(long plan, long paidDaysAgo) throws Exception {
        signIn(PHONE);
        Map<String, Object> user = user(UID, "Ama", "Woman");
        // last_login starts at epoch zero, so the later assertion can show it was updated.
        user.put("last_login", new Timestamp(new Date(0)));
        put("Users/" + UID, user);
        Map<String, Object> vip = new HashMap<>();
        vip.put("user_id", UID);
        // plan goes into expiry_timestamp as a code, not a time; MainActivity replaces it with a
        // real expiry.
        vip.put("expiry_timestamp", plan);
        vip.put("paid_timestamp", new Timestamp(new Date(System.currentTimeMillis() - paidDaysAgo * DAY)));
        vip.put("last_login", Timestamp.now());
        put("VIPPaidSubscribers/" + UID, vip);
    }

    /** The plan code's MainActivity writes the expiry date and restarts: the restarted one. */
    private static MainActivity openAfterPlanCode() {
        open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Intent restart;
        do {  // past Dexter's permission screen
            // Skips started intents, such as the permission screen, until one targets
            // MainActivity. If none comes, restart is null and the loop throws.
            restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!restart.getComponent().getClassName().equals(MainActivity.class.getName()));
        return open(restart);
    }

    private static boolean updatePrompted() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs are matched by the text of the standard message view.
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null && "Please, update!".contentEquals(message.getText())) return true;
        }
        return false;
    }

    @Test
    public void registeredUserGetsLastLoginTabsAndAMonthPlansDaysLeft() throws Exception {
        subscribed(1, 0);
        MainActivity main = openAfterPlanCode();
        Map<String, Object> vip = doc("VIPPaidSubscribers");
        // Code 1 paid just now becomes paid_timestamp plus 30 days (2,592,000,000 ms), with
        // days_left 30.
        assertEquals(((Timestamp) vip.get("paid_timestamp")).toDate().getTime() + 30 * DAY, vip.get("expiry_timestamp"));
        assertEquals(30L, vip.get("days_left"));
        assertEquals("HOME+ SEARCH+ LIKES+ MATCH+", tabs(main));
        // Only a last_login rewritten on open can exceed DAY after the epoch-zero seed.
        assertTrue(((Timestamp) doc("Users").get("last_login")).toDate().getTime() > DAY);
        assertEquals(false, updatePrompted());
    }

    @Test
    public void anExpiredDayPlanGivesFreeTabs() throws Exception {
        subscribed(4, 3);
        MainActivity main = openAfterPlanCode();
        // Code 4 paid three days ago leaves days_left at -2, and every tab lacks the +.
        assertEquals(-2L, doc("VIPPaidSubscribers").get("days_left"));
        assertEquals("HOME SEARCH LIKES MATCH", tabs(main));
    }

    @Test
    public void theDemoUidGetsNoSearchTab() throws Exception {
        String demo = "3WcDY8RiPMWjqGMSkHMtBGrwO9S2";
        // The same reflective sign-in as HomeFeedTest.signInAs, here with the demo uid.
        Constructor<FirebaseUser> user = FirebaseUser.class.getDeclaredConstructor(String.class, String.class);
        user.setAccessible(true);
        Field current = FirebaseAuth.class.getDeclaredField("currentUser");
        current.setAccessible(true);
        current.set(FirebaseAuth.getInstance(), user.newInstance(demo, "+237670000002"));
        put("Users/" + demo, user(demo, "Demo", "Man"));
        // The SEARCH tab is missing, and no tab is marked VIP.
        assertEquals("HOME LIKES MATCH", tabs(open(new Intent())));
    }

    @Test
    public void aNewerAppVersionInRemoteConfigPromptsAnUpdate() throws Exception {
        // Writes a remote config file with latest_app_version 2 and points the remoteconfig.file
        // property at it. The finally block clears that property so later tests do not see the
        // file.
        try (FileWriter config = new FileWriter("target/remote-config-newer.properties")) {
            config.write("latest_app_version=2\n");
        }
        System.setProperty("remoteconfig.file", "target/remote-config-newer.properties");
        try {
            signIn(PHONE);
            put("Users/" + UID, user(UID, "Ama", "Woman"));
            open(new Intent());
            assertTrue(updatePrompted());
        } finally {
            System.clearProperty("remoteconfig.file");
        }
    }
}
