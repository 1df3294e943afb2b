/*
 * Drives UpdateProfile_Old1 under Robolectric with an intent carrying the profile extras, after
 * signIn has set up the signed-in user. The first test reads back the form that the extras
 * prefilled. The second walks a save. An empty gender stops it with a toast. A picked date and a
 * generated PNG then let it proceed, and a directory placed where the thumbnail file goes makes
 * one save fail. A last save, with that directory gone, writes the user document that the test
 * then reads from Firestore.
 */
package com.dallatra.bemydatecameroon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.dallatra.bemydatecameroon.SearchableSpinner.SearchableSpinner;
import com.google.firebase.firestore.FirebaseFirestore;
import com.karumi.dexter.Dexter;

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
import java.util.Map;

import javax.imageio.ImageIO;

/** J25: UpdateProfile_Old1, opened by an explicit intent with the extras ViewUserProfile gives UpdateProfile, shows the form prefilled. */
public class UpdateProfileOld1Test extends AppTest {

    @Test
    public void opensWithItsFormPrefilled() throws Exception {
        signIn(PHONE);
        Intent intent = new Intent().putExtra("name", "Ama").putExtra("dob", "2000-1-1").putExtra("gender", "Woman")
                .putExtra("email", "ama@example.org").putExtra("about_me", "About Ama").putExtra("altnumber", "670000009")
                .putExtra("district", "Douala").putExtra("seek", "Dating").putExtra("color", "Brown").putExtra("image_url", "");
        UpdateProfile_Old1 screen = Robolectric.buildActivity(UpdateProfile_Old1.class, intent).setup().get();
        idle();
        assertEquals("Ama", ((EditText) screen.findViewById(R.id.name)).getText().toString());
        assertEquals("ama@example.org", ((EditText) screen.findViewById(R.id.email)).getText().toString());
        assertEquals("About Ama", ((EditText) screen.findViewById(R.id.about_you)).getText().toString());
        // The gender extra "Woman" is shown by checking radioFemale, not as text.
        assertEquals(R.id.radioFemale, ((RadioGroup) screen.findViewById(R.id.radioSex)).getCheckedRadioButtonId());
        // Each SearchableSpinner selects the entry equal to its extra, so getSelectedItem returns
        // that same string.
        assertEquals("Douala", ((SearchableSpinner) screen.findViewById(R.id.searchDistrict)).getSelectedItem());
        assertEquals("Dating", ((SearchableSpinner) screen.findViewById(R.id.searchSeek)).getSelectedItem());
        assertEquals("Brown", ((SearchableSpinner) screen.findViewById(R.id.searchColor)).getSelectedItem());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveAsksForAGenderAndClosesTheOverlayOnAFailedThumbnail() throws Exception {
        // Storage permissions are granted before the screen opens, so tapping uploadpic goes
        // straight to a picker started for a result, which the test answers below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Dexter's static instance is set to null by reflection, so the permission check is built
        // anew for this activity rather than reusing one left by an earlier test.
        Field dexter = Dexter.class.getDeclaredField("instance");
        dexter.setAccessible(true);
        dexter.set(null, null);
        signIn(PHONE);
        // The stored user has an empty gender, matching the empty gender extra, so no radio is
        // checked and the first Save must stop.
        put("Users/" + UID, user(UID, "Ama", ""));
        Intent intent = new Intent().putExtra("name", "Ama").putExtra("dob", "2000-1-1").putExtra("gender", "")
                .putExtra("district", "Douala").putExtra("seek", "Dating").putExtra("color", "Brown").putExtra("image_url", "");
        UpdateProfile_Old1 screen = Robolectric.buildActivity(UpdateProfile_Old1.class, intent).setup().get();
        idle();
        screen.findViewById(R.id.register).performClick();
        assertEquals("Select Your Gender", ShadowToast.getTextOfLatestToast());

        ((RadioGroup) screen.findViewById(R.id.radioSex)).check(R.id.radioFemale);
        // Thirty years and ten days back puts the birthday just past, so the whole years come to
        // 30, the age checked at the end; the ten extra days keep the date off the birthday
        // itself.
        LocalDate born = LocalDate.now().minusYears(30).minusDays(10);
        screen.findViewById(R.id.dob).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0, so the 1-based month value is lowered by one.
        dialog.updateDate(born.getYear(), born.getMonthValue() - 1, born.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.findViewById(R.id.uploadpic).performClick();
        idle();
        File png = new File("target/pick.png");
        // A blank 64x48 RGB image is enough to pass as the picked picture; its file URI comes back
        // as the result data.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        // A folder where the thumbnail goes makes its upload fail.
        File thumb = new File("target/storage/profile_images/thumbs/" + UID + ".jpg");
        // Any leftover is removed first, so mkdirs returns true only when it creates the directory
        // now.
        thumb.delete();
        assertTrue(thumb.mkdirs());
        // Clearing toasts lets waitFor wake on this save's toast rather than on the earlier gender
        // toast.
        ShadowToast.reset();
        screen.findViewById(R.id.register).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Removing the directory again lets the next save write the thumbnail; the assertions that
        // follow still check the failed attempt.
        thumb.delete();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("IMAge Error"));
        // The failure dismisses the progress dialog instead of leaving the screen covered.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        screen.findViewById(R.id.register).performClick();
        // Finishing marks the successful save; only then is the stored document read.
        waitFor(() -> screen.isFinishing());
        Map<String, Object> saved = await(FirebaseFirestore.getInstance().collection("Users").document(UID).get()).getData();
        assertEquals("Woman", saved.get("gender"));
        // The age is stored as a string of whole years, here "30" from the date picked above.
        assertEquals("30", saved.get("age"));
        // The expected picture URL is the absolute file URI of profile_images/UID.jpg under
        // target/storage, beside the thumbs folder used above.
        assertEquals(Uri.fromFile(new File("target/storage/profile_images/" + UID + ".jpg").getAbsoluteFile()).toString(), saved.get("image_url"));
    }
}
