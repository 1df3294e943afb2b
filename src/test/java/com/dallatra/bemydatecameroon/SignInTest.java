/*
 * Drives Register_Code through both sign-in paths. The Firebase phone path is used for a
 * non-Cameroon number or when local_verify is off. The local passcode path reads its code back
 * from the outbox file written by backend.BackendServer. open() rebuilds the activity into screen,
 * which text() and click() read, so it comes first in each test. Changes to payments/constants are
 * made before open() so the screen reads them when it loads.
 */
package com.dallatra.bemydatecameroon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.hbb20.CountryCodePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** J2 and J3: Register_Code's Firebase and local passcode sign-in, ending on GenderActivity. */
public class SignInTest extends AppTest {

    /**
     * Replaced by every call to open().
     */
    private Register_Code screen;

    private void open(String number) {
        screen = Robolectric.buildActivity(Register_Code.class).setup().get();
        idle();
        text(R.id.number).setText(number);
    }

    private TextView text(int id) {
        return screen.findViewById(id);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        idle();
    }


    private static boolean toasted(String text) {
        // String.valueOf turns a missing toast into the text "null", so the prefix check returns
        // false instead of throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(text);
    }

    private static void assertSignedInOnGender(String uid) {
        Intent next;
        do {  // past Dexter's permission screen
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next.getComponent().getClassName().startsWith("com.karumi"));
        assertEquals(GenderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    /** The passcode the backend stand-in last "texted" to the number. */
    private static String sms(String number) throws Exception {
        // Outbox lines are appended in order, so reversing them makes the first line found for the
        // number the most recent one. Its last six characters are the code, and null is returned
        // when the number has no line.
        List<String> lines = Files.readAllLines(Paths.get(backend.BackendServer.outbox()));
        Collections.reverse(lines);
        for (String line : lines) {
            if (line.startsWith(number + "\t")) return line.substring(line.length() - 6);
        }
        return null;
    }

    @Test
    public void firebasePathSignsInWithTheTestNumbersCode() throws Exception {
        open("");
        ((CountryCodePicker) screen.findViewById(R.id.ccp)).setCountryForPhoneCode(254);
        text(R.id.number).append("700000001");
        click(R.id.sendcode_button);
        assertEquals(View.VISIBLE, text(R.id.next_button).getVisibility());
        // 000000 is rejected here, and 111111 is the code accepted later.
        text(R.id.code).setText("000000");
        click(R.id.next_button);
        assertTrue(toasted("Incorrect Verification Code"));
        ((CheckBox) screen.findViewById(R.id.cbConsent)).setChecked(false);
        text(R.id.code).setText("111111");
        click(R.id.next_button);
        assertTrue(toasted("Ensure that you read our Terms"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        ((CheckBox) screen.findViewById(R.id.cbConsent)).setChecked(true);
        click(R.id.next_button);
        assertSignedInOnGender("uid254700000001");
    }

    @Test
    public void aCameroonNumberTakesTheFirebasePathWhenLocalVerifyIsOff() throws Exception {
        // local_verify set to the string "false" sends a +237 number down the Firebase path.
        await(FirebaseFirestore.getInstance().collection("payments").document("constants")
                .update(Collections.singletonMap("local_verify", "false")));
        open("+237670000001");
        click(R.id.sendcode_button);
        text(R.id.code).setText("123456");
        click(R.id.next_button);
        assertSignedInOnGender("uid237670000001");
    }

    @Test
    public void localPathSignsInWithTheBackendsPasscodeAndResends() throws Exception {
        open("+237670000001");
        click(R.id.sendcode_button);
        waitFor(() -> text(R.id.next_button).getVisibility() == View.VISIBLE);
        // Picks a code that is certain to differ from the one just sent.
        text(R.id.code).setText(sms("+237670000001").equals("000000") ? "000001" : "000000");
        click(R.id.next_button);
        waitFor(() -> toasted("Incorrect Verification Code"));
        // After a failed check the screen clears its verify task and nobody is signed in.
        assertNull(screen.verifyPasscodeTask);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        assertEquals(View.GONE, text(R.id.resendcode_button).getVisibility());
        // Resend stays hidden until a timer runs. Idling the main looper for 61 s lets it fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, text(R.id.resendcode_button).getVisibility());
        click(R.id.resendcode_button);
        waitFor(() -> toasted("Code Sent"));
        // The resend writes a new outbox line, and sms() returns the latest code.
        text(R.id.code).setText(sms("+237670000001"));
        click(R.id.next_button);
        waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        idle();
        assertSignedInOnGender("uid237670000001");
    }

    @Test
    public void constantsReadEndsTheSpinnerAndLeavesConsentToTheUser() throws Exception {
        // With local_tos "false", the terms block shows and consent is left unchecked for the user
        // to tick.
        await(FirebaseFirestore.getInstance().collection("payments").document("constants")
                .update(Collections.singletonMap("local_tos", "false")));
        open("+237670000001");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.relativeTOS).getVisibility());
        assertFalse(((CheckBox) screen.findViewById(R.id.cbConsent)).isChecked());

        // Deleting the constants document checks that the progress HUD still ends.
        put("payments/constants", null);
        open("+237670000001");
        assertFalse(screen.progressHud.isShowing());
    }

    @Test
    public void aFailedSendEndsTheSpinnerWithTheReason() throws Exception {
        await(FirebaseFirestore.getInstance().collection("payments").document("constants")
                .update(Collections.singletonMap("local_verify", "false")));
        // With local verify off, this number fails to send, and the HUD must close with the
        // error's reason in the toast.
        open("+237670000009");
        click(R.id.sendcode_button);
        assertFalse(screen.progressHud.isShowing());
        assertTrue(toasted("Error: Not a test phone number"));
    }
}
