/*
 * Base for Robolectric tests with the main looper paused; before each test the backend starts and
 * the Firestore and Auth instances are reset. Main-thread callbacks run only when the looper is
 * idled, so settle, waitFor and await idle and sleep in bounded loops. The other helpers seed
 * documents, sign in, find a screen's KProgressHUD fields by reflection and repoint ApiClient.
 */
package com.dallatra.bemydatecameroon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dallatra.bemydatecameroon.connections.ApiClient;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.kaopiz.kprogresshud.KProgressHUD;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.Map;

/** What the app's tests share: fresh stand-ins, a signed-in user, the main looper run to rest. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {

    protected static final String PHONE = "+237670000001";
    protected static final String UID = "uid237670000001";

    @Before
    public void freshStandIns() throws Exception {
        backend.BackendServer.start();
        // Both instances are reset before every test, so each subclass signs in and seeds the data
        // it needs itself.
        FirebaseFirestore.resetForTests();
        FirebaseAuth.resetForTests();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper a while, for work that posts more work. */
    protected static void settle() throws Exception {
        // Fifteen rounds of idling with 20 ms pauses, roughly 300 ms, so callbacks from other
        // threads can arrive between rounds.
        for (int i = 0; i < 15; i++) {
            idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the condition holds, six seconds at most. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 300 rounds of 20 ms give the six seconds. The condition is checked before each round, so
        // one that is already true costs no wait.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            idle();
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a condition that turns true during the last round
        // still passes.
        assertTrue("condition not met in time", condition.call());
    }

    /** Runs the main looper until the task is done, and answers its result. */
    protected static <T> T await(Task<T> task) throws Exception {
        // At most 100 rounds of 10 ms, about one second.
        for (int i = 0; i < 100 && !task.isComplete(); i++) {
            idle();
            Thread.sleep(10);
        }
        // A task still unfinished after the loop also counts as failed, with a null cause.
        if (!task.isSuccessful()) throw new AssertionError("task failed", task.getException());
        return task.getResult();
    }

    protected static void signIn(String phone) throws Exception {
        // The phone number itself goes in as the custom token.
        await(FirebaseAuth.getInstance().signInWithCustomToken(phone));
    }

    /** A registered user as Register writes one. */
    protected static Map<String, Object> user(String uid, String name, String gender) {
        // Every field is a String except the two timestamps. All values are fixed apart from
        // user_id, name, gender and the email derived from name.
        Map<String, Object> user = new HashMap<>();
        user.put("user_id", uid);
        user.put("name", name);
        user.put("gender", gender);
        user.put("age", "25");
        user.put("dob", "2000-01-01");
        user.put("phonenumber", "+237670000009");
        user.put("reg_phonenumber", "+237670000009");
        user.put("email", name.toLowerCase() + "@example.org");
        user.put("district", "Douala");
        user.put("country", "Cameroon");
        user.put("location", "Akwa");
        user.put("seek", "Dating");
        user.put("color", "Brown");
        user.put("about_u", "About " + name);
        user.put("interests", "Music");
        user.put("image_url", "");
        user.put("image_thumb", "");
        user.put("status", "active");
        user.put("timestamp", com.google.firebase.Timestamp.now());
        user.put("last_login", com.google.firebase.Timestamp.now());
        return user;
    }

    protected static void put(String path, Map<String, Object> fields) throws Exception {
        // Splits at the last slash: "payments/constants" gives collection "payments" and document
        // "constants", and "a/b/c/d" gives collection "a/b/c" and document "d". A path with no
        // slash throws, since lastIndexOf then answers -1.
        String collection = path.substring(0, path.lastIndexOf('/'));
        await(FirebaseFirestore.getInstance().collection(collection).document(path.substring(path.lastIndexOf('/') + 1)).set(fields));
    }

    /** Whether a progress overlay (a KProgressHUD field of the screen) is still up. */
    protected static boolean overlayShown(Activity screen) throws Exception {
        // getDeclaredFields sees only the screen's own class, so a KProgressHUD declared in a
        // superclass is not checked.
        for (Field field : screen.getClass().getDeclaredFields()) {
            if (field.getType() == KProgressHUD.class) {
                field.setAccessible(true);
                KProgressHUD hud = (KProgressHUD) field.get(screen);
                if (hud != null && hud.isShowing()) return true;
            }
        }
        return false;
    }

    /**
     * The fee screens' overlay goes in each case where no fee can be shown: the screen left before the
     * fees came, no payments/constants document, nobody signed in.
     */
    protected static void assertOverlayGoesWithoutFees(Class<?>... screens) throws Exception {
        for (Class<?> type : screens) {
            // Each screen is destroyed before the looper idles, so its fee lookup can only answer
            // after the screen is gone.
            Robolectric.buildActivity(type.asSubclass(Activity.class)).create().destroy();
            idle();
        }
        // From here on the screens are expected to find no fee details, as the toast check below
        // asserts.
        put("payments/constants", null);
        for (Class<?> type : screens) {
            assertFalse(type.getName(), overlayShown(Robolectric.buildActivity(type.asSubclass(Activity.class)).setup().get()));
            assertEquals("Error: payment details not found", ShadowToast.getTextOfLatestToast());
        }
        // With nobody signed in, each screen is built once more and must again end without the
        // overlay.
        FirebaseAuth.getInstance().signOut();
        for (Class<?> type : screens) {
            assertFalse(type.getName(), overlayShown(Robolectric.buildActivity(type.asSubclass(Activity.class)).setup().get()));
        }
    }

    /** Points the app's backend client at the given base address; answers the one it had. */
    protected static Object backendAt(Object base) throws Exception {
        Field field = ApiClient.class.getDeclaredField("apiBaseUrl");
        field.setAccessible(true);
        // The previous value is returned so a test can put it back afterwards. The field is
        // static, so the change holds for the whole process until then.
        Object was = field.get(null);
        field.set(null, base);
        return was;
    }
}
