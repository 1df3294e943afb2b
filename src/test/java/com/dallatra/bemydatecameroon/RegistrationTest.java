/*
 * Drives GenderActivity and the two registration screens under Robolectric for a signed-in phone
 * user, then reads the stored user document back from Firestore. choose() sets both spinners,
 * confirms the dialog and returns the intent that was started. register() builds the activity
 * named in that intent, fills the form, picks a date and a generated picture, and saves. Every
 * test relies on the @Before hook having granted permissions and signed in first. nextScreen()
 * skips started intents that have no component, such as the image picker's.
 */
package com.dallatra.bemydatecameroon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dallatra.bemydatecameroon.SearchableSpinner.SearchableSpinner;
import com.dallatra.bemydatecameroon.ui.MainActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Map;

/** J4 GenderActivity's choice and J5 registration through Register / RegisterFemale. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistrationTest extends AppTest {

    @Before
    public void signedInWithPermissions() throws Exception {
        // Permissions are granted on the application shadow before any activity is built, so the
        // screens' permission checks pass without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        signIn(PHONE);
    }

    /** The next screen of the app started, past the system picker's intent. */
    private static Intent nextScreen() {
        Intent next;
        // Implicit intents have a null component and are skipped. Once the queue is empty this
        // returns null, which the last assertion of the man's test relies on.
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    /** Picks the two spinner positions on GenderActivity, answers YES and returns what it opened. */
    private static Intent choose(int gender, int interest) {
        GenderActivity screen = Robolectric.buildActivity(GenderActivity.class).setup().get();
        idle();
        Button choice = screen.findViewById(R.id.choice_button);
        // With both spinners at their starting positions, the button must stay disabled.
        assertFalse(choice.isEnabled());
        ((Spinner) screen.findViewById(R.id.gender_spinner)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.interest_spinner)).setSelection(1);
        idle();
        // Position 1 on both spinners is the pair named in the message, which must leave the
        // button disabled.
        assertFalse("Woman seeking Woman", choice.isEnabled());
        ((Spinner) screen.findViewById(R.id.gender_spinner)).setSelection(gender);
        ((Spinner) screen.findViewById(R.id.interest_spinner)).setSelection(interest);
        idle();
        assertTrue(choice.isEnabled());
        choice.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return nextScreen();
    }

    @Test
    public void genderChoiceOpensTheMatchingRegistration() {
        Intent man = choose(0, 1);
        // Spinner positions (0, 1) lead to Register with genderx "male". Positions (1, 0) lead to
        // RegisterFemale with "female".
        assertEquals(Register.class.getName(), man.getComponent().getClassName());
        assertEquals("male", man.getStringExtra("genderx"));
        Intent woman = choose(1, 0);
        assertEquals(RegisterFemale.class.getName(), woman.getComponent().getClassName());
        assertEquals("female", woman.getStringExtra("genderx"));
    }

    /** Fills Register's form as a user does and saves; waits until it has finished. */
    private static void register(Intent intent, Calendar born) throws Exception {
        // The class is resolved from the intent's component name, so the same form filling serves
        // both Register and RegisterFemale.
        Activity screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        idle();
        ((TextView) screen.findViewById(R.id.name)).setText("Kofi");
        ((TextView) screen.findViewById(R.id.email)).setText("kofi@example.org");
        ((SearchableSpinner) screen.findViewById(R.id.searchSeek)).setSelectionM(3);
        ((SearchableSpinner) screen.findViewById(R.id.searchColor)).setSelectionM(1);
        screen.findViewById(R.id.dob).performClick();
        // Clicking dob must leave a DatePickerDialog as the latest dialog, otherwise this cast
        // throws.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based like Calendar.MONTH, so the fields pass through
        // unchanged.
        picker.updateDate(born.get(Calendar.YEAR), born.get(Calendar.MONTH), born.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The first save has no picture yet and must be refused with the toast asserted below.
        screen.findViewById(R.id.register).performClick();
        assertEquals("Select A Profile Picture", ShadowToast.getTextOfLatestToast());

        // A blank 300x300 PNG written under target/ becomes the picked image, and its file URI is
        // handed back as the picker's result.
        File png = new File("target/picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        screen.findViewById(R.id.uploadpic).performClick();
        idle();
        // The upload click started an activity for result, and receiveResult answers that same
        // intent with RESULT_OK and the file URI.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        screen.findViewById(R.id.register).performClick();
        // Saving completes asynchronously. The loop polls up to 100 times with 10 ms sleeps, about
        // one second, before the assertion.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(screen.isFinishing());
    }

    @Test
    public void registeringAManCreatesTheUserAndMainShowsTheTabs() throws Exception {
        Calendar born = Calendar.getInstance();
        // Twenty years and ten more days back keeps the stored age at 20 on whatever day the test
        // runs.
        born.add(Calendar.YEAR, -20);
        born.add(Calendar.DATE, -10);
        register(choose(0, 1), born);
        Map<String, Object> user = await(FirebaseFirestore.getInstance().collection("Users").document(UID).get()).getData();
        // The expected dob is year-month-day with a one-based month and no zero padding, for
        // example 2004-3-5.
        String dob = born.get(Calendar.YEAR) + "-" + (born.get(Calendar.MONTH) + 1) + "-" + born.get(Calendar.DAY_OF_MONTH);
        String[] expected = {"gender", "Man", "age", "20", "dob", dob, "user_id", UID, "reg_phonenumber", PHONE,
                "status", "active", "name", "Kofi", "seek", "Dating", "color", "Brown"};
        // Keys sit at even indices and values at odd ones, and each key doubles as the assertion
        // message.
        for (int i = 0; i < expected.length; i += 2) assertEquals(expected[i], expected[i + 1], user.get(expected[i]));
        assertTrue(user.get("timestamp") instanceof Timestamp && user.get("last_login") instanceof Timestamp);
        // image_thumb holds a URI string whose path must name an existing file.
        assertTrue(new File(Uri.parse((String) user.get("image_thumb")).getPath()).isFile());

        Intent main = nextScreen();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        idle();
        assertEquals(4, ((TabLayout) home.findViewById(R.id.tablayout)).getTabCount());
        // After MainActivity, no further activity with a component may have been started.
        assertNull(nextScreen());
    }

    @Test
    public void registerFemaleCreatesAWoman() throws Exception {
        // A birth date of today is enough here, because only the stored gender is checked.
        register(choose(1, 0), Calendar.getInstance());
        assertEquals("Woman", await(FirebaseFirestore.getInstance().collection("Users").document(UID).get()).getData().get("gender"));
    }

    @Test
    public void setupOverlayEndsSignedOutWithoutConstantsAndAfterTheScreen() throws Exception {
        // While signed out, the screen must not leave its progress HUD showing.
        FirebaseAuth.getInstance().signOut();
        GenderActivity screen = Robolectric.buildActivity(GenderActivity.class).setup().get();
        idle();
        assertFalse(screen.progressHud.isShowing());

        signIn(PHONE);
        // The activity is destroyed straight after create, so any setup work that finishes
        // afterwards runs with the screen gone and must not fail while idling.
        Robolectric.buildActivity(GenderActivity.class).create().destroy();
        idle();

        // Deleting payments/constants checks that the HUD is still dismissed when the document is
        // absent.
        put("payments/constants", null);
        screen = Robolectric.buildActivity(GenderActivity.class).setup().get();
        idle();
        assertFalse(screen.progressHud.isShowing());
    }
}
