/*
 * Turns UpdateProfile's edit form into first-time sign-up. onCreate seeds the intent extras the
 * form reads and then lets the form build; saveUser then sends the filled map to a new Users/{uid}
 * document stamped with server time.
 */
package com.dallatra.bemydatecameroon;

import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Map;

/**
 * The registration screen GenderActivity opens with the extra "genderx" ("male" or "female"). It is
 * UpdateProfile's form, but its save creates Users/{uid}, so MainActivity then finds the user
 * registered.
 */
public class Register extends UpdateProfile {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The form reads these as it does for an update: "gender" checks the Man or Woman radio
        // button, reg_phonenumber is the signed-in number, and with extras present the form fills
        // its spinners.
        getIntent().putExtra("gender", "female".equals(getIntent().getStringExtra("genderx")) ? "Woman" : "Man");
        // Needs a signed-in user. With none, getCurrentUser() is null and this line throws before
        // the form exists.
        getIntent().putExtra("reg_phonenumber", FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        // Must come after both putExtra calls, because the form reads the extras while it builds.
        super.onCreate(savedInstanceState);
        // The form counts a picture as chosen when it has extras; a new profile must pick one, so
        // that image_url and image_thumb are written.
        imageSelected = false;
    }

    @Override
    protected Task<Void> saveUser(String userID, Map<String, Object> map) {
        map.put("last_login", FieldValue.serverTimestamp());
        // set replaces any document already at Users/{uid} with this map instead of merging into
        // it.
        return FirebaseFirestore.getInstance().collection("Users").document(userID).set(map);
    }
}
