/*
 * An activity that edits an existing user profile. It fills the form from the launching intent's
 * extras, checks it when the register button is pressed, and then writes the values to the
 * signed-in user's document in the Firestore Users collection. If a new picture was picked on this
 * screen, it is first compressed and uploaded to Cloud Storage twice, once as a full-size image
 * and once as a thumbnail, and both download URLs go into the same map. Otherwise only the text
 * fields are written. The listeners share state through instance fields: the picker sets
 * `mainimageUri`, `imageSelected` and `age`, and the submit handler reads them later. On success
 * it opens MainActivity with a "profile" extra and finishes.
 */
package com.dallatra.bemydatecameroon;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bruce.pickerview.popwindow.DatePickerPopWin;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.hbb20.CountryCodePicker;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.dallatra.bemydatecameroon.SearchableSpinner.SearchableSpinner;
import com.dallatra.bemydatecameroon.connectivity.InternetChecker;
import com.dallatra.bemydatecameroon.session.SessionManager;
import com.dallatra.bemydatecameroon.ui.MainActivity;
import com.theartofdev.edmodo.cropper.CropImage;

import es.dmoral.toasty.Toasty;
import id.zelory.compressor.Compressor;
import com.github.dhaval2404.imagepicker.ImagePicker;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen state is kept in fields, not locals, because the anonymous listeners built in onCreate
 * read and write it long after onCreate returns. The final write goes through the protected
 * saveUser, so a subclass can send the same map somewhere else.
 */
public class UpdateProfile extends AppCompatActivity {
    /**
     * The image picker is started with this request code, and onActivityResult matches the same
     * value to pick up the chosen file. Changing only one of the two would drop every picked
     * image.
     */
    private static final int CAMERA_GALLERY_IMAGE_REQ_CODE = 991;
    CircleImageView imageProfile;
    private EditText edtname, edtemail, edtdob, edtlocation, edtinterests,
            edtabout_you;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    private StorageReference storageReference;
    private RadioGroup radioSexGroup;
    private RadioButton radioSexButton;
    ImageView uploadPicView;
    /**
     * The strings ending in _p hold values from the launching intent and are used to prefill the
     * form. The unsuffixed ones are read from the form on submit and go into the Firestore map.
     * check is shared scratch text that each watcher and hasValidName overwrite.
     */
    private String password, txtreg_phonenumber, mobile, email,
            check, gender, dob, name, color,interests,about_u,
            country, image_downloadUri, imagethumb_downloadUri, location,
            image_p, seek, seek_p, color_p, about_u_p, interests_p, gender_p, name_p,
            dob_p, email_p, location_p, altnumber_p, district_p, district,
            profile, home_district;
    /**
     * Stays null until a date is picked in this screen's popup. While null, the age key is left
     * out of the map, so the stored age keeps its previous value.
     */
    String age = null;
    /**
     * Set true after a pick, and also when extras exist, since the stored picture is then shown.
     * That is why a profile that already has a picture passes hasProfilePicture without a new
     * pick.
     */
    boolean imageSelected = false;
    private SessionManager session;
    /**
     * Both compression steps reuse this field, so after a full upload it holds the 100x100
     * thumbnail bitmap.
     */
    private Bitmap compressedImageFile;
    /**
     * Non-null only after a pick in this screen. It decides which submit branch runs: upload and
     * then write, or write the text fields only.
     */
    private Uri mainimageUri = null;
    private EditText edtnumber, edtcode;
    private CountryCodePicker ccp;
    /**
     * searchableSpinner is the district list, titled "Select District" in onCreate. The other two
     * hold the seek and color choices.
     */
    private SearchableSpinner searchableSpinner,searchableSpinner_seek, searchableSpinner_color;

    TextWatcher nameWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The shared check field is overwritten here, so after typing its value belongs to
            // whichever watched field changed last.
            check = s.toString();

            // Length is counted in Java chars. A 16-character name gets this error, and so does a
            // 2-character one, which hasValidName still accepts.
            if ((check.length() < 3 || check.length() > 15)) {
                edtname.setError("Your Display Name Must consist of 3 to 15 characters");
            }
        }


    };

    TextWatcher emailWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            check = s.toString();

            if ((check.length() < 4 || check.length() > 40)) {
                edtemail.setError("Email Must consist of 4 to 20 characters");
            } else if (!check.matches("^[A-Za-z0-9.@]+")) {
                // matches() needs the whole string to consist of letters, digits, dots and @, so a
                // space or a plus sign anywhere lands here.
                edtemail.setError("Only . and @ characters allowed");

            } else if (!check.contains("@") || !check.contains(".")) {
                // Example: "abcd" passes the length and character rules but has no @, so it gets
                // this message. The rule only checks that both characters appear somewhere, not
                // where.
                edtemail.setError("Enter Valid Email");

            }

        }

    };
    TextWatcher numberWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Exactly 10 characters is the only length that sets no error. Example: "67712345" has
            // 8 characters and gets the "should be 10 digits" message.
            check = s.toString();

            if (check.length() > 10) {
                edtnumber.setError("Number cannot be great than 10 digits");
            } else if (check.length() < 10) {
                edtnumber.setError("Number should be 10 digits");
            }

        }

    };

    /**
     * month is counted from 1, as the picker gives it; Calendar.set counts from 0, so one is taken
     * off. The result is the year difference, less one if today's month and day are still before
     * the birth month and day. Example: born 2000-7-18, today is 2024-5-29, so 24 - 1 = 23.
     */
    private String calculateAge(int day, int month, int year) {
        // Both values come from getInstance, so dob keeps the current time of day. Only year,
        // month and day take part in the comparison below.
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        dob.set(year, month - 1, day);

        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

        // Month and day are compared after the year difference (not the day-of-year, which a leap
        // year shifts by one after February), so a birthday later in the year has not been reached.
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }

        return Integer.toString(age);
    }

    //Utilities
    private boolean hasProfilePicture(){
        // The toast shows only when the check fails. The register handler calls this check first
        // in its && chain.
        if (!imageSelected) {
            Toasty.normal(this, "Select A Profile Picture", Toast.LENGTH_LONG).show();
        }
        return imageSelected;
    }

    private boolean hasDateOfBirth(){
        // Besides checking, this fills the dob field. The submit handler reads the field again
        // right after.
        dob = edtdob.getText().toString();
        // A picked date such as "1995-3-7" is always longer than 3 characters, so in practice this
        // catches an empty field.
        if (dob.length() < 3) {
            Toasty.normal(this, "Select Date of Birth", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private boolean hasSeekSelected(){
        // getSelectedItem is null when no row is selected. That happens when the spinner has no
        // adapter, which is the case when no extras arrived.
        if (searchableSpinner_seek.getSelectedItem() ==null) {
            Toasty.normal(this, "Select What you seek for", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private boolean hasColorSelected(){
        // Same rule as the seek check: a spinner with no adapter, or with no row selected, fails
        // here.
        if (searchableSpinner_color.getSelectedItem() ==null) {
            Toasty.normal(this, "Select Your Color", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    // No button is checked when the stored gender is neither "Man" nor "Woman"; findViewById then
    // gives null for the group's -1.
    private boolean hasGenderSelected(){
        if (radioSexButton == null) {
            Toasty.normal(this, "Select Your Gender", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private boolean hasValidName(){
        //Checks if the user has entered a valid name
        check = edtname.getText().toString();
        // Accepts 2 to 15 characters inclusive. It shows no toast, so a failing name stops the
        // submit with only the error the name watcher may have set.
        if (!(check.length() >= 2 && check.length() <= 15)) {
            return false;
        }
        return true;
    }

    public void hideKeyboard() {
        // getCurrentFocus is null when no view has focus. The guard avoids calling getWindowToken
        // on null.
        if (getCurrentFocus() != null) {

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Both request codes lead to the same three assignments. Whichever path supplied the image,
     * the submit handler sees the same state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles results from the crop library's own activity. Only RESULT_OK changes the
        // picture; the error case reads the error and changes nothing.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                mainimageUri = result.getUri();
                imageProfile.setImageURI(mainimageUri);
                imageSelected = true;
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
            }
        }
        if (requestCode == CAMERA_GALLERY_IMAGE_REQ_CODE) {
            if (resultCode == RESULT_OK) {
                // The picker returns the file it cropped and compressed. Its path is later opened
                // by Compressor through mainimageUri.getPath() in the upload branch.
                mainimageUri = data.getData();
                imageProfile.setImageURI(mainimageUri);
                imageSelected = true;
            } else if (resultCode == ImagePicker.RESULT_ERROR) {
                Toast.makeText(UpdateProfile.this, ImagePicker.getError(data), Toast.LENGTH_SHORT).show();
            } else {
                // Any other result code, including a cancel when the user backs out, keeps the
                // previous picture and flags.
                Toast.makeText(UpdateProfile.this, "Task Cancelled", Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updateprofile2);

        // The same check runs again in onResume, so it repeats each time the screen comes back.
        new InternetChecker(this).showNoInternetDialog();
        firebaseAuth = FirebaseAuth.getInstance();
        storageReference = FirebaseStorage.getInstance().getReference();
        firebaseFirestore = FirebaseFirestore.getInstance();

        session = new SessionManager(getApplicationContext());
        uploadPicView = findViewById(R.id.uploadpic);
        imageProfile = findViewById(R.id.profilepic);
        edtname = findViewById(R.id.name);
        edtemail = findViewById(R.id.email);
        edtdob = findViewById(R.id.dob);
        edtlocation = findViewById(R.id.location);
        edtinterests = findViewById(R.id.interests);
        edtabout_you = findViewById(R.id.about_you);

        ccp = findViewById(R.id.ccp);
        radioSexGroup = findViewById(R.id.radioSex);


        searchableSpinner = findViewById(R.id.searchDistrict);
        searchableSpinner_seek = findViewById(R.id.searchSeek);
        searchableSpinner_color = findViewById(R.id.searchColor);
        searchableSpinner.setTitle("Select District");


        edtnumber = findViewById(R.id.number);
        edtcode = findViewById(R.id.code);

        // The watchers are attached before the extras block below. Its setText calls therefore run
        // them, and a prefilled name, email or number that breaks a rule shows an error as soon as
        // the screen opens.
        edtname.addTextChangedListener(nameWatcher);
        edtemail.addTextChangedListener(emailWatcher);
        edtnumber.addTextChangedListener(numberWatcher);

        // All prefilling, including the spinner adapters, happens only here. Without extras the
        // spinners stay empty, so the seek and color checks fail and no submit is possible.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            txtreg_phonenumber = extras.getString("reg_phonenumber");
            name_p = extras.getString("name");
            edtname.setText(name_p);
            dob_p = extras.getString("dob");
            edtdob.setText(dob_p);
            gender_p = extras.getString("gender");
            // Compared without case. Any other stored value leaves both buttons unchecked.
            if (gender_p.equalsIgnoreCase("Man")) {
                radioSexGroup.check(R.id.radioMale);
            } else if (gender_p.equalsIgnoreCase("Woman")) {
                radioSexGroup.check(R.id.radioFemale);
            }
            email_p = extras.getString("email");
            // TextUtils.isEmpty treats null and "" alike, so a missing extra leaves the layout's
            // own text in place.
            if(!TextUtils.isEmpty(email_p)){edtemail.setText(email_p);};
            location_p = extras.getString("location");
            if(!TextUtils.isEmpty(location_p)){edtlocation.setText(location_p);};
            interests_p = extras.getString("interests");
            if(!TextUtils.isEmpty(interests_p)){edtinterests.setText(interests_p);};
            about_u_p = extras.getString("about_me");
            if(!TextUtils.isEmpty(about_u_p)){edtabout_you.setText(about_u_p);};

            altnumber_p = extras.getString("altnumber");
            edtnumber.setText(altnumber_p);
            district_p = extras.getString("district");
            color_p = extras.getString("color");
            seek_p = extras.getString("seek");
            // ArrayAdapter.getPosition finds an entry by equals and gives -1 when the stored
            // district is not in the resource array. The seek and color lists follow the same
            // pattern.
            String[] districts = getResources().getStringArray(R.array.districts);
            List<String> list = Arrays.asList(districts);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.districtviewtext, list);
            adapter.setDropDownViewResource(R.layout.districtviewtext);
            searchableSpinner.setAdapter(adapter);
            if(district_p != null){
            int spinnerPosition = adapter.getPosition( district_p);
            searchableSpinner.setSelectionM(spinnerPosition);}

            String[] seek = getResources().getStringArray(R.array.seek);
            List<String> listSeek = Arrays.asList(seek);

            ArrayAdapter<String> adapterSeek = new ArrayAdapter<String>(this, R.layout.districtviewtext, listSeek);
            adapterSeek.setDropDownViewResource(R.layout.districtviewtext);
            searchableSpinner_seek.setAdapter(adapterSeek);
            if(seek_p != null){
                int spinnerPositionSeek = adapterSeek.getPosition( seek_p);
                searchableSpinner_seek.setSelectionM(spinnerPositionSeek);}

            String[] colors = getResources().getStringArray(R.array.color);
            List<String> listColor = Arrays.asList(colors);

            ArrayAdapter<String> adapterColor = new ArrayAdapter<String>(this, R.layout.districtviewtext, listColor);
            adapter.setDropDownViewResource(R.layout.districtviewtext);
            searchableSpinner_color.setAdapter(adapterColor);
            if(color_p != null){
                int spinnerPositionColor = adapterColor.getPosition( color_p);
                searchableSpinner_color.setSelectionM(spinnerPositionColor);}

            // Glide loads the stored picture asynchronously. mainimageUri stays null, so a submit
            // without a new pick takes the text-only branch.
            image_p = extras.getString("image_url");
            Glide.with(UpdateProfile.this)
                    .load(image_p)
                    .into(imageProfile);
            imageSelected = true;
        }


        // The picker callback gets year, month and day, in that order. The field text
        // becomes "year-month-day", and the same numbers feed calculateAge as day, month, year.
        DatePickerPopWin pv = new DatePickerPopWin.Builder(UpdateProfile.this, new DatePickerPopWin.OnDatePickedListener() {
            // Numbers are not zero-padded. Picking 7 March 1995 sets "1995-3-7", and if today is
            // after 7 March 2024, age becomes "29".
            @Override
            public void onDatePickCompleted(int year, int month, int day, String dateDesc) {
                String tx = year + "-" + month + "-" + day;
                age = calculateAge(day, month, year);
                edtdob.setText(tx);
            }
        }).textConfirm("SET [YYYY-MM-DD]").textCancel("X").btnTextSize(18).viewTextSize(32).colorCancel(Color.parseColor("#999999")).colorConfirm(Color.parseColor("#009900")).minYear(1920).maxYear(2050).dateChose(dob_p).build();
        // The popup is built once in onCreate, with dob_p as its starting date and years 1920 to
        // 2050. Each click shows that same instance.
        edtdob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The keyboard is hidden first, because the field may still hold focus from typing
                // when the popup opens.
                hideKeyboard();
                pv.showPopWin(UpdateProfile.this);
            }
        });


        final Button register = findViewById(R.id.register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The checked button is looked up again on each click, so a gender change made
                // after onCreate is picked up.
                int selectedId = radioSexGroup.getCheckedRadioButtonId();
                radioSexButton = findViewById(selectedId);

                // && stops at the first false check, so at most one toast appears per click, in
                // this order: picture, name, date, color, seek, gender.
                if (hasProfilePicture() && hasValidName() && hasDateOfBirth()
                        && hasColorSelected() && hasSeekSelected() && hasGenderSelected() ){
                    // The stored gender is the button's visible label, not its id, so changing the
                    // label text changes the value written.
                    gender = radioSexButton.getText().toString();
                    dob = edtdob.getText().toString();
                    name = edtname.getText().toString();
                    email = edtemail.getText().toString();
                    mobile = edtnumber.getText().toString();
                    about_u= edtabout_you.getText().toString();
                    seek = searchableSpinner_seek.getSelectedItem().toString();
                    color = searchableSpinner_color.getSelectedItem().toString();
                    // No district chosen (none stored, or one not in the list) is saved as "".
                    district = searchableSpinner.getSelectedItem() == null ? "" : searchableSpinner.getSelectedItem().toString();
                    location = edtlocation.getText().toString();
                    interests = edtinterests.getText().toString();


                // The HUD cannot be cancelled by the user. Every outcome below, success or
                // failure, dismisses it.
                final KProgressHUD progress = KProgressHUD.create(UpdateProfile.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Updating ... ")
                        .setCancellable(false)
                        .setAnimationSpeed(1)
                        .setDimAmount(0.5f)
                        .show();
                // This needs a signed-in user. The uid names both Storage objects and the
                // Firestore document.
                final String userID = firebaseAuth.getCurrentUser().getUid();
                if (mainimageUri != null) {
                    // Compress the selected image file into JPEG bytes

                    File imagefile = new File(mainimageUri.getPath());

                // Compressor reads the file, scales it to fit 720x720 at quality 50, and returns a
                // Bitmap. On IOException the HUD is closed and nothing is uploaded.
                try {
                    compressedImageFile = new Compressor(UpdateProfile.this)
                            .setMaxWidth(720)
                            .setMaxHeight(720)
                            .setQuality(50)
                            .compressToBitmap(imagefile);
                } catch (IOException e) {
                    e.printStackTrace();
                    progress.dismiss();
                    Toast.makeText(UpdateProfile.this.getApplicationContext(), "IMAge Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The bitmap is encoded again as JPEG at quality 100 in memory. These bytes, not
                // the file, are what gets uploaded.
                compressedImageFile.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] data = baos.toByteArray();
                // The object name depends only on the uid, so each new upload replaces that user's
                // previous image.
                final StorageReference reference = storageReference.child("profile_images").child(userID + ".jpg");
                reference.putBytes(data)
                        .addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> uploadTask) {

                                // This URL arrives on its own task. The thumbnail's URL callback
                                // waits for both before it builds the map.
                                final Task<Uri> imageUrl = reference.getDownloadUrl();

                                // The thumbnail is built and uploaded only after the full-size
                                // upload succeeds. The Firestore update waits for both download
                                // URLs, so a failed thumbnail upload means the profile fields are
                                // not saved either.
                                if (uploadTask.isSuccessful()) {

                                    // The thumbnail is made from the original file, not from the
                                    // 720-pixel bitmap, scaled to fit 100x100 at quality 1.
                                    File imagefile = new File(mainimageUri.getPath());

                                    try {
                                        compressedImageFile = new Compressor(UpdateProfile.this)
                                                .setMaxWidth(100)
                                                .setMaxHeight(100)
                                                .setQuality(1)
                                                .compressToBitmap(imagefile);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        progress.dismiss();
                                        Toast.makeText(UpdateProfile.this.getApplicationContext(), "IMAge Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                        return;
                                    }


                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    compressedImageFile.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                    byte[] thumbData = baos.toByteArray();

                                    // Under a separate thumbs prefix, with the same
                                    // one-object-per-user naming as the full image.
                                    final StorageReference thumbReference = storageReference.child("profile_images/thumbs").child(userID + ".jpg");
                                    UploadTask thumbUploadTask = thumbReference.putBytes(thumbData);
                                    thumbUploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                        @Override
                                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                                            // Tasks.whenAllSuccess returns results in the order
                                            // the tasks were passed, so index 0 is the full image
                                            // URL and index 1 the thumbnail URL. If either lookup
                                            // fails, the failure listener below runs instead.
                                            Tasks.whenAllSuccess(imageUrl, thumbReference.getDownloadUrl()).addOnSuccessListener(new OnSuccessListener<List<Object>>() {
                                                @Override
                                                public void onSuccess(List<Object> uris) {
                                                    image_downloadUri = uris.get(0).toString();
                                                    imagethumb_downloadUri = uris.get(1).toString();

                                                    Map<String, Object> map = new HashMap<String, Object>();
                                                    map.put("image_url", image_downloadUri);
                                                    map.put("image_thumb", imagethumb_downloadUri);
                                                    map.put("name", name);
                                                    map.put("dob", dob);
                                                    // Present only when a date was picked in this
                                                    // session; otherwise the stored age is left as it
                                                    // was.
                                                    if (age != null) {
                                                        map.put("age", age);
                                                    }
                                                    map.put("gender", gender);
                                                    map.put("email", email);
                                                    map.put("phonenumber", mobile);
                                                    map.put("reg_phonenumber", txtreg_phonenumber);
                                                    map.put("district", district);

                                                    // Taken from the country picker's selection at save
                                                    // time. No extra prefills it in the code shown.
                                                    country = ccp.getSelectedCountryName();
                                                    map.put("country", country);
                                                    // FieldValue.serverTimestamp is filled in by
                                                    // Firestore when the write is applied, not from the
                                                    // device clock.
                                                    map.put("timestamp", FieldValue.serverTimestamp());
                                                    map.put("user_id", userID);
                                                    map.put("interests", interests);
                                                    map.put("about_u", about_u);
                                                    map.put("seek", seek);
                                                    map.put("color", color);
                                                    map.put("status", "active");

                                                    map.put("location", location);

                                                    saveUser(userID, map)
                                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<Void> task) {

                                                                   // The HUD is closed before navigating. The "profile"
                                                                   // extra goes to MainActivity, and finish removes
                                                                   // this screen from the back stack.
                                                                   if (task.isSuccessful()) {
                                                                    progress.dismiss();
                                                                    Toasty.success(UpdateProfile.this, "Updated Succesfully", Toast.LENGTH_SHORT, true).show();
                                                                    Intent profIntent = new Intent(UpdateProfile.this, MainActivity.class);
                                                                    profIntent.putExtra("profile", "profile");
                                                                    startActivity(profIntent);
                                                                    UpdateProfile.this.finish();

                                                                } else {
                                                                    progress.dismiss();
                                                                    String error = task.getException().getMessage();
                                                                    Toast.makeText(UpdateProfile.this.getApplicationContext(), "Firestore Error: " + error, Toast.LENGTH_LONG).show();
                                                                }
                                                                }
                                                            });
                                                }
                                            }).addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    // Reached when either download-URL lookup fails
                                                    // after both uploads finished. The HUD is closed and
                                                    // the map is never built.
                                                    progress.dismiss();
                                                    Toast.makeText(UpdateProfile.this.getApplicationContext(), "IMAge Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                                }
                                            });

                                        }
                                    })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    //Error Uploading Image Thumbnail
                                                    progress.dismiss();
                                                    Toast.makeText(UpdateProfile.this.getApplicationContext(), "IMAge Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                                }
                                            });

                                } else {
                                    // The full-size upload failed, so no thumbnail is made.
                                    // getException is set for a failed task.
                                    progress.dismiss();
                                    String error = uploadTask.getException().getMessage();
                                    Toast.makeText(UpdateProfile.this.getApplicationContext(), "IMAge Error: " + error, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
            }else{
                    // No image keys are put here. Because update changes only the keys it is
                    // given, the stored image_url and image_thumb stay as they were.
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("name", name);
                    map.put("dob", dob);
                    if (age != null) {
                        map.put("age", age);
                    }
                    map.put("gender", gender);
                    map.put("email", email);
                    map.put("phonenumber", mobile);
                    map.put("district", district);
                    map.put("timestamp", FieldValue.serverTimestamp());
                    map.put("reg_phonenumber", txtreg_phonenumber);
                    map.put("user_id", userID);
                    country = ccp.getSelectedCountryName();
                    map.put("country", country);
                    map.put("timestamp", FieldValue.serverTimestamp());
                    map.put("interests", interests);
                    map.put("about_u", about_u);
                    map.put("seek", seek);
                    map.put("color", color);
                    map.put("status", "active");

                    map.put("location", location);

                    // Here the HUD is dismissed after the if/else, not inside each branch, so it
                    // closes after navigation starts on success too.
                    saveUser(userID, map)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {

                                    if (task.isSuccessful()) {
                                        Toasty.success(UpdateProfile.this, "Updated Succesfully", Toast.LENGTH_SHORT, true).show();
                                        Intent profIntent = new Intent(UpdateProfile.this, MainActivity.class);
                                        profIntent.putExtra("profile", "profile");
                                        startActivity(profIntent);
                                        UpdateProfile.this.finish();

                                    } else {
                                        String error = task.getException().getMessage();
                                        Toast.makeText(UpdateProfile.this.getApplicationContext(), "Firestore Error: " + error, Toast.LENGTH_LONG).show();
                                        }
                                        progress.dismiss();
                                }
                            });

            }


            }
        }
        });

        // This field sits on R.id.login_now and returns to MainActivity. signup_now below sits on
        // R.id.forgot_pass and opens Register_Code.
        final TextView login_now = findViewById(R.id.login_now);
        login_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UpdateProfile.this, MainActivity.class));
                finish();
            }
        });

        final TextView signup_now = findViewById(R.id.forgot_pass);
        signup_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UpdateProfile.this, Register_Code.class));
                finish();
            }
        });

        // This view and imageProfile below run the same permission-then-pick sequence, so a tap on
        // either opens the picker.
        uploadPicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Dexter.withActivity(UpdateProfile.this)
                        .withPermissions(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                // The picker starts only when both storage permissions are
                                // granted. Its result arrives in onActivityResult under
                                // CAMERA_GALLERY_IMAGE_REQ_CODE.
                                if (report.areAllPermissionsGranted()) {
                                    ImagePicker.with(UpdateProfile.this)
                                            .crop()
                                            .compress(256)
                                            .maxResultSize(1080, 1920)
                                            .galleryMimeTypes(new String[]{"image/png","image/jpg","image/jpeg"})
                                            .start(CAMERA_GALLERY_IMAGE_REQ_CODE);
                                }
                                // Shown in addition to the branch above. It only informs the user,
                                // because the passed action listener is null.
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    Snackbar.make(view, "Kindly grant Required Permission", Snackbar.LENGTH_LONG).setAction("Allow", null).show();
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                                // Continuing the request lets the system permission prompt appear
                                // without a custom explanation first.
                                permissionToken.continuePermissionRequest();
                            }
                        })
                        .onSameThread()
                        .check();
            }
        });

        // Tapping the picture itself does the same as tapping uploadPicView.
        imageProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Dexter.withActivity(UpdateProfile.this)
                        .withPermissions(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    ImagePicker.with(UpdateProfile.this)
                                            .crop()
                                            .compress(256)
                                            .maxResultSize(1080, 1920)
                                            .galleryMimeTypes(new String[]{"image/png","image/jpg","image/jpeg"})
                                            .start(CAMERA_GALLERY_IMAGE_REQ_CODE);
                                }
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    Snackbar.make(view, "Kindly grant Required Permission", Snackbar.LENGTH_LONG).setAction("Allow", null).show();
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                                permissionToken.continuePermissionRequest();
                            }
                        })
                        .onSameThread()
                        .check();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the connectivity check again each time the activity returns to the foreground, not
        // only on first creation.
        new InternetChecker(this).showNoInternetDialog();
    }

    @Override
    protected void onStop() {
        // Only calls super. The screen keeps no resources that need releasing when stopped.
        super.onStop();
    }
    public void showSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(getApplicationContext().INPUT_METHOD_SERVICE);
        // Focus is requested first, because the input method opens for the focused view. Flag 0
        // asks for no special show mode.
        view.requestFocus();
        imm.showSoftInput(view, 0);
    }

    /**
     * Both save branches write the profile map through here. Register overrides it to create the
     * Users document instead.
     */
    protected Task<Void> saveUser(String userID, Map<String, Object> map) {
        // Firestore's update writes only the keys in the map and fails if the document does not
        // exist. The returned task is what both submit branches listen on.
        return firebaseFirestore.collection("Users").document(userID).update(map);
    }
}
