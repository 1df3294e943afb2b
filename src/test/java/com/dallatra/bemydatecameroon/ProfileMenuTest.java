/*
 * Drives the main activity's toolbar menu, the own-profile screen and the profile update screen
 * against stored documents. Each test signs in, seeds user, support or VIP documents, builds the
 * screen and idles until its reads have answered. Clicks are observed through the intents they
 * queue on the application and through the latest toast or dialog. Documents written by a save are
 * read back through a blocking Firestore get. The update tests also write and check picture files
 * under target/storage, so tests that create or delete those files must leave the paths as they
 * found them.
 */
package com.dallatra.bemydatecameroon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dallatra.bemydatecameroon.payments.PaymentRequest;
import com.dallatra.bemydatecameroon.payments.PaymentView;
import com.dallatra.bemydatecameroon.ui.MainActivity;
import com.dallatra.bemydatecameroon.ui.ViewUserProfile;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.karumi.dexter.Dexter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.Period;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** J14 main menu, J15 own profile, J16 update profile. */
public class ProfileMenuTest extends AppTest {

    @Before
    public void permissionsGranted() throws Exception {
        // Granting these up front keeps permission prompts from opening in place of the screens
        // under test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // A permission request left open by an earlier test (its DexterActivity never created) blocks Dexter.
        Field instance = Dexter.class.getDeclaredField("instance");
        // getDeclaredField also returns non-public fields. setAccessible lets the static field be
        // cleared with a null target.
        instance.setAccessible(true);
        instance.set(null, null);
    }


    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Map<String, Object> doc(String path) throws Exception {
        // Splits a document path at its last slash. For example, "Users/uid1" becomes collection
        // "Users" and document "uid1". A path without a slash would fail on substring(0, -1).
        int slash = path.lastIndexOf('/');
        // getData returns null when the document does not exist, which main relies on to seed a
        // user only once.
        return await(FirebaseFirestore.getInstance().collection(path.substring(0, slash)).document(path.substring(slash + 1)).get()).getData();
    }

    /** MainActivity of a registered user, its reads answered and its menu built. */
    private static MainActivity main(String phone) throws Exception {
        signIn(phone);
        // Derives the user id from the phone by dropping its first character. For example,
        // "+237670000002" gives "uid237670000002", the id used for the second subscriber below.
        String uid = "uid" + phone.substring(1);
        if (doc("Users/" + uid) == null) put("Users/" + uid, user(uid, "Ama", "Woman"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu is built only after MainActivity's reads have answered, so a non-empty menu is
        // the sign it is ready.
        waitFor(() -> ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().size() > 0);
        // Further idling with short sleeps lets reads still running on other threads post their
        // results.
        for (int i = 0; i < 10; i++) { idle(); Thread.sleep(20); }
        // Drains every intent queued during start-up, so later next() calls see only what a click
        // started.
        while (next() != null) { }
        return main;
    }

    private static Intent click(MainActivity main, int item) {
        // The shadow fires the menu item as if it were selected, and next() returns what that
        // selection started, or null if nothing started.
        shadowOf(main).clickMenuItem(item);
        return next();
    }

    private static void assertView(String link, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(link, intent.getDataString());
    }

    @Test
    public void menuOpensLinksAndScreens() throws Exception {
        MainActivity main = main(PHONE);
        // Privacy and terms items are visible while the support document carries no "false"
        // status.
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.app_privacy).isVisible());
        assertView("https://example.org/terms", click(main, R.id.app_tos));
        assertView("https://example.org/privacy", click(main, R.id.app_privacy));
        Intent share = click(main, R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith("https://example.org/app"));
        assertView("https://example.org/facebook-group", click(main, R.id.action_join_fb_group));
        // The rate item is expected to open the same link as the group item.
        assertView("https://example.org/facebook-group", click(main, R.id.action_rate));
        assertView("https://example.org/telegram", click(main, R.id.action_subscribe_telegram));
        Intent mail = click(main, R.id.action_contact_us);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Only the prefix is checked, because the mailto string goes on after the address.
        assertTrue(mail.getDataString().startsWith("mailto:support@example.org"));
        assertEquals(ViewUserProfile.class.getName(), click(main, R.id.action_profile).getComponent().getClassName());
        Intent vip = click(main, R.id.action_vip_status);
        assertEquals(WelcomeActivityVIP.class.getName(), vip.getComponent().getClassName());
        // A user with no VIP document is sent to the VIP welcome screen with Flutterwave off.
        assertEquals("false", vip.getStringExtra("flutterwave_enabled"));
        assertEquals(PaymentRequest.class.getName(), click(main, R.id.action_donate).getComponent().getClassName());
        // Reset starts MainActivity afresh and finishes the current instance.
        assertEquals(MainActivity.class.getName(), click(main, R.id.action_reset).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuFollowsSupportAndVipDocuments() throws Exception {
        // Starts from the stored support document so its other fields are kept. Only the privacy
        // status is flipped, to the string "false".
        Map<String, Object> email = doc("support/email");
        email.put("privacy_policy_status", "false");
        put("support/email", email);
        put("VIPPaidUsers/" + UID, user(UID, "Ama", "Woman"));
        MainActivity main = main(PHONE);
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.app_privacy).isVisible());
        // The terms item is hidden as well, although only the privacy status was changed.
        assertFalse(menu.findItem(R.id.app_tos).isVisible());
        // A user listed in VIPPaidUsers gets a toast and no screen, so next() is null.
        assertNull(click(main, R.id.action_vip_status));
        assertEquals("Your a VIP member", ShadowToast.getTextOfLatestToast());

        Map<String, Object> sub = new HashMap<>();
        // A second user, without a VIPPaidUsers entry but with a subscription expiring in five
        // days, is sent to the status screen instead.
        sub.put("expiry_timestamp", System.currentTimeMillis() + 5L * 24 * 3600 * 1000);
        sub.put("paid_timestamp", Timestamp.now());
        sub.put("last_login", Timestamp.now());
        put("VIPPaidSubscribers/uid237670000002", sub);
        Intent view = click(main("+237670000002"), R.id.action_vip_status);
        assertEquals(PaymentView.class.getName(), view.getComponent().getClassName());
    }

    /** ViewUserProfile as the menu opens it, for a user whose e-mail and location are empty. */
    private static ViewUserProfile profile() throws Exception {
        signIn(PHONE);
        Map<String, Object> user = user(UID, "Ama", "Woman");
        // An empty e-mail and a missing location are the two rows the profile must hide.
        user.put("email", "");
        user.remove("location");
        put("Users/" + UID, user);
        // ViewUserProfile reads its user asynchronously. The name appearing marks the read as
        // answered.
        ViewUserProfile profile = Robolectric.buildActivity(ViewUserProfile.class).setup().get();
        waitFor(() -> text(profile, R.id.name).equals("Ama"));
        return profile;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void ownProfileHidesEmptyRowsAndOpensUpdate() throws Exception {
        ViewUserProfile profile = profile();
        assertEquals(View.GONE, profile.findViewById(R.id.lemail).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.llocation).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.lseek).getVisibility());
        // The seek and district values come from the fixture user.
        assertEquals("Dating", text(profile, R.id.seek));
        assertEquals("Cameroon", text(profile, R.id.district));
        profile.findViewById(R.id.updateprofile).performClick();
        Intent update = next();
        assertEquals(UpdateProfile.class.getName(), update.getComponent().getClassName());
        // The update screen receives the profile's current values as string extras.
        assertEquals("Ama", update.getStringExtra("name"));
        assertEquals("Woman", update.getStringExtra("gender"));
        assertEquals("About Ama", update.getStringExtra("about_me"));
        assertEquals("Brown", update.getStringExtra("color"));
    }

    /** UpdateProfile opened through ViewUserProfile's button. */
    private static UpdateProfile update() throws Exception {
        profile().findViewById(R.id.updateprofile).performClick();
        // Builds UpdateProfile from the intent the button queued, so it starts with the profile's
        // extras.
        UpdateProfile update = Robolectric.buildActivity(UpdateProfile.class, next()).setup().get();
        idle();
        return update;
    }

    private static void pick(Activity a, int spinner, String item) {
        // Clicking the spinner opens its choices in a dialog whose window holds a ListView.
        a.findViewById(spinner).performClick();
        // The dialog's list is found by walking its decor view, since the list has no id to look
        // it up by.
        ListView list = find((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < list.getCount(); i++) {
            // The loop does not stop after a match, so every entry equal to the item gets clicked.
            if (list.getItemAtPosition(i).equals(item)) list.performItemClick(null, i, i);
        }
    }

    /**
     * Depth-first search returning the first ListView in child order, or null when the tree has
     * none.
     */
    private static ListView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            ListView found = child instanceof ListView ? (ListView) child
                    : child instanceof ViewGroup ? find((ViewGroup) child) : null;
            if (found != null) return found;
        }
        return null;
    }

    private static String save(UpdateProfile update) {
        // Returns the latest toast, which a test may first reset to null to show that a save
        // toasted nothing.
        update.findViewById(R.id.register).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void updateWithNewPictureAndBirthDate() throws Exception {
        UpdateProfile update = update();
        assertEquals("Ama", text(update, R.id.name));
        assertEquals(R.id.radioFemale, ((RadioGroup) update.findViewById(R.id.radioSex)).getCheckedRadioButtonId());
        assertEquals("Dating", ((Spinner) update.findViewById(R.id.searchSeek)).getSelectedItem());

        pickPicture(update);

        // Thirty years and ten days ago, so Period gives exactly 30 years whatever today's date
        // is.
        LocalDate born = LocalDate.now().minusYears(30).minusDays(10);
        update.findViewById(R.id.dob).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, hence the minus one.
        dialog.updateDate(born.getYear(), born.getMonthValue() - 1, born.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        pick(update, R.id.searchColor, "Dark");

        File image = new File("target/storage/profile_images/" + UID + ".jpg");
        File thumb = new File("target/storage/profile_images/thumbs/" + UID + ".jpg");
        // Deleting the files first means the length checks below can pass only if this save wrote
        // them.
        image.delete();
        thumb.delete();
        save(update);
        // The save is asynchronous, and the screen finishes once the upload and write are done.
        waitFor(() -> update.isFinishing());
        assertEquals("Updated Succesfully", ShadowToast.getTextOfLatestToast());
        Map<String, Object> user = doc("Users/" + UID);
        // The stored URLs are the file URIs of the absolute paths the upload wrote to.
        assertEquals(Uri.fromFile(image.getAbsoluteFile()).toString(), user.get("image_url"));
        assertEquals(Uri.fromFile(thumb.getAbsoluteFile()).toString(), user.get("image_thumb"));
        assertTrue(image.length() > 0 && thumb.length() > 0);
        assertEquals(String.valueOf(Period.between(born, LocalDate.now()).getYears()), user.get("age"));
        // Expects the date of birth stored with unpadded month and day. For example, March 7 of
        // 1995 would read "1995-3-7".
        assertEquals(born.getYear() + "-" + born.getMonthValue() + "-" + born.getDayOfMonth(), user.get("dob"));
        assertEquals("Dark", user.get("color"));
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void eachMissingFieldHasItsMessageAndSaveKeepsPicture() throws Exception {
        Map<String, Object> user = user(UID, "Ama", "Woman");
        // Empty dob and color plus a missing seek make each of those checks fail in turn. The
        // stored image URL should survive the save untouched.
        user.put("dob", "");
        user.put("color", "");
        user.remove("seek");
        user.put("image_url", "https://example.org/ama.jpg");
        signIn(PHONE);
        put("Users/" + UID, user);
        ViewUserProfile profile = Robolectric.buildActivity(ViewUserProfile.class).setup().get();
        waitFor(() -> text(profile, R.id.name).equals("Ama"));
        profile.findViewById(R.id.updateprofile).performClick();
        UpdateProfile update = Robolectric.buildActivity(UpdateProfile.class, next()).setup().get();

        // Each save reports the first missing field. The fields are then filled one at a time, so
        // the messages come in order: date of birth, colour, then seek.
        assertEquals("Select Date of Birth", save(update));
        ((EditText) update.findViewById(R.id.dob)).setText("1999-2-3");
        assertEquals("Select Your Color", save(update));
        pick(update, R.id.searchColor, "Light");
        assertEquals("Select What you seek for", save(update));
        pick(update, R.id.searchSeek, "Marriage");
        ((EditText) update.findViewById(R.id.name)).setText("A");
        // A one-letter name is flagged on the field itself rather than by a toast.
        assertNotNull(((EditText) update.findViewById(R.id.name)).getError());
        // Clears the earlier toast so the null below proves that this save showed none.
        ShadowToast.reset();
        assertNull(save(update));
        ((EditText) update.findViewById(R.id.name)).setText("Amara");
        save(update);
        waitFor(() -> update.isFinishing());
        Map<String, Object> saved = doc("Users/" + UID);
        assertEquals("Amara", saved.get("name"));
        assertEquals("Marriage", saved.get("seek"));
        assertEquals("25", saved.get("age"));
        // No new picture was picked, so the existing image URL is written back unchanged.
        assertEquals("https://example.org/ama.jpg", saved.get("image_url"));
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());

        // Built without the profile's intent, so there is no picture, and saving asks for one
        // before anything else.
        UpdateProfile bare = Robolectric.buildActivity(UpdateProfile.class).setup().get();
        assertEquals("Select A Profile Picture", save(bare));
        // The forgot-pass view leads to the code registration screen.
        bare.findViewById(R.id.forgot_pass).performClick();
        assertEquals(Register_Code.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void leavingOwnProfileBeforeItLoads() throws Exception {
        signIn(PHONE);
        put("Users/" + UID, user(UID, "Ama", "Woman"));
        // Destroys the screen before its read answers. The idle then lets that read finish with no
        // screen alive, and the test passes only if nothing throws.
        Robolectric.buildActivity(ViewUserProfile.class).create().destroy();
        idle();
    }

    @Test
    public void saveAsksForAGenderAndKeepsTheDistrict() throws Exception {
        signIn(PHONE);
        // The stored gender is empty, so no radio button starts checked.
        put("Users/" + UID, user(UID, "Ama", ""));
        ViewUserProfile profile = Robolectric.buildActivity(ViewUserProfile.class).setup().get();
        waitFor(() -> text(profile, R.id.name).equals("Ama"));
        profile.findViewById(R.id.updateprofile).performClick();
        UpdateProfile update = Robolectric.buildActivity(UpdateProfile.class, next()).setup().get();
        assertEquals("Select Your Gender", save(update));
        ((RadioGroup) update.findViewById(R.id.radioSex)).check(R.id.radioFemale);
        save(update);
        waitFor(() -> update.isFinishing());
        Map<String, Object> saved = doc("Users/" + UID);
        assertEquals("Woman", saved.get("gender"));
        // The district comes through from the stored user even though the update screen was never
        // asked to change it.
        assertEquals("Douala", saved.get("district"));
    }

    /** Picks a new picture through the upload button, as the picker answers it. */
    private static void pickPicture(UpdateProfile update) throws Exception {
        // Idles after the click so anything the button posts runs before the picker request is
        // read.
        update.findViewById(R.id.uploadpic).performClick();
        idle();
        Intent picker = shadowOf(update).getNextStartedActivityForResult().intent;
        File png = new File("target/pick.png");
        // Writes a real 64 by 48 PNG, black since the buffer is never drawn on, for the screen to
        // decode.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        // Answers the picker request with RESULT_OK and the file's URI, as a gallery app would.
        shadowOf(update).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thumbnailUploadFailureClosesTheOverlayWithAMessage() throws Exception {
        UpdateProfile update = update();
        pickPicture(update);
        // A folder where the thumbnail goes makes its upload fail.
        File thumb = new File("target/storage/profile_images/thumbs/" + UID + ".jpg");
        thumb.delete();
        // mkdirs fails if anything is still at the path, so the assertion also proves the delete
        // cleared it.
        assertTrue(thumb.mkdirs());
        try {
            ShadowToast.reset();
            save(update);
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            // The save shows a toast beginning with this text and leaves no overlay dialog
            // showing.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("IMAge Error"));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Removes the folder so later tests can write the thumbnail file at this path.
            thumb.delete();
        }
    }
}
