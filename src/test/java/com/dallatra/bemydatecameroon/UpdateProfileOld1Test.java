package com.dallatra.bemydatecameroon;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.dallatra.bemydatecameroon.SearchableSpinner.SearchableSpinner;

import org.junit.Test;
import org.robolectric.Robolectric;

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
        assertEquals(R.id.radioFemale, ((RadioGroup) screen.findViewById(R.id.radioSex)).getCheckedRadioButtonId());
        assertEquals("Douala", ((SearchableSpinner) screen.findViewById(R.id.searchDistrict)).getSelectedItem());
        assertEquals("Dating", ((SearchableSpinner) screen.findViewById(R.id.searchSeek)).getSelectedItem());
        assertEquals("Brown", ((SearchableSpinner) screen.findViewById(R.id.searchColor)).getSelectedItem());
    }
}
