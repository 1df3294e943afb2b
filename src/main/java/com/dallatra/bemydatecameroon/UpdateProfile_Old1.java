/*
 * Activity screen that edits a signed-in user's profile and writes the changes to the Firestore
 * Users document named by their Firebase uid. onCreate fills the form from intent extras, attaches
 * text watchers, a date picker, spinners and a picture chooser, and onActivityResult records the
 * picture the user picks. On submit, chained validators gate the save. If a new picture was
 * picked, it is compressed into a main image and a thumbnail, both are uploaded to Firebase
 * Storage, and their download URLs join the field map before the Firestore update; otherwise the
 * map without image fields is written directly. A non-cancellable progress overlay covers the
 * screen until the write finishes, and on success MainActivity is opened.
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
 * Keeps form views, values copied out at submit, and values from intent extras (the _p fields) as
 * instance state shared by the listeners and callbacks created in onCreate.
 */
public class UpdateProfile_Old1 extends AppCompatActivity {

      /**
       * Found in onCreate; name, email and number get text watchers, and dob is filled by the date
       * picker's callback or from the extras.
       */
      private EditText edtname, edtemail, edtdob, edtlocation, edtinterests, edtabout_you;
    ImageView uploadPicView;
    CircleImageView profileImage;
    /**
     * Tags the ImagePicker launch so onActivityResult can tell its result apart from the cropper's
     * request code.
     */
    private static final int CAMERA_GALLERY_IMAGE_REQ_CODE = 991;
    private RadioGroup radioSexGroup ;
    /**
     * Resolved again from the checked radio id on every submit click; it stays null when no button
     * is checked.
     */
    private RadioButton radioSexButton ;
    private SearchableSpinner searchableSpinner, searchableSpinner_seek,  searchableSpinner_color ;
    /**
     * Age in whole years as text, set only when a date is picked in this session; while it is null
     * the saved map leaves out the age key.
     */
    String age = null;
    private EditText edtnumber,edtcode;
    /**
     * Filled from the form at submit time and read later by the asynchronous upload and Firestore
     * callbacks.
     */
    private String interests,location,gender, email, password,  mobile,color,profile, seek, home_district,  dob,  name, about_u;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore ;
    private SessionManager session;
    /**
     * Values from the launching intent's extras, used to pre-fill the form and preselect the
     * spinner entries.
     */
    private String gender_p,  email_p, interests_p, about_u_p, altnumber_p,location_p;

    private StorageReference storageReference;
    private String image_downloadUri, imagethumb_downloadUri;
    /**
     * Holds the main image bitmap first and is then overwritten by the thumbnail bitmap during the
     * same upload.
     */
    private Bitmap compressedImageFile;
    private String district;
    private String seek_p;
    private String color_p;
    private String image_p;
    private String dob_p;
    private String name_p;
    private String district_p;

    /**
     * Set when a picture is chosen or an existing image_url is loaded, and read by validateImage.
     * mainimageUri is set only for a newly chosen picture, and only a non-null mainimageUri makes
     * submit upload new images.
     */
    boolean hasImage = false;
    private Uri mainimageUri = null;
    /**
     * Scratch string shared by the three watchers and validateName; each one overwrites it before
     * reading it, so no value carries over between them.
     */
    private String check;

    /**
     * The watchers are attached in onCreate before the extras are copied into the fields, so
     * pre-filled text is checked at once and may already show an error.
     */
    TextWatcher nameWatcher =  new TextWatcher() {
  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  @Override
  public void afterTextChanged(Editable s) {
   check = s.toString();
   // Accepts 3 to 15 characters. For example, 'Jo' (2) gets the error and 'Joan' (4) does not.
   // This only marks the field; submit applies validateName instead.
   if (   check.length() < 3 || check.length() >15)
   {
       edtname.setError("Your Display Name Must consist of 3 to 15 characters");
   }
  }
};
    /**
     * Errors from this watcher and the number watcher only mark the field; neither email nor
     * number is among the checks that gate submit.
     */
    TextWatcher emailWatcher =  new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            check = s.toString();
            if (   check.length() < 4 || check.length() >40)
            {
                edtemail.setError("Email Must consist of 4 to 20 characters");
            }
            else if  (!check.matches("^[A-Za-z0-9.@]+"))
            {
                edtemail.setError("Only . and @ characters allowed");
            }
            else if (  !check.contains("@") || !check.contains("."))
            {
                edtemail.setError("Enter Valid Email");
            }
        }
    };
    TextWatcher numberWatcher =  new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            check = s.toString();
           // Length counts characters, not digits, so any 10 characters pass. '12345' gets the
           // 'should be 10' error, and 11 characters get the other one.
           if (check.length() > 10) {
               edtnumber.setError("Number cannot be great than 10 digits");
           }
            else if (check.length() < 10) {
                edtnumber.setError("Number should be 10 digits");
            }
        }

    };

    /**
     * The year difference is reduced by one while today's month and day are still before the birth
     * month and day (a leap year shifts the day of year by one after February). For example, born
     * 2000-7-18 and today is 2024-5-29: 24 - 1 = 23.
     */
    private String calculateAge(int birthDay, int birthMonth, int birthYear) {


        // Both start at the current instant; only YEAR, MONTH and DAY_OF_MONTH are compared
        // afterwards, so the time-of-day fields left in dob do not matter.
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        // Calendar months start at 0, while birthMonth is taken as 1-based and reduced by one; for
        // example, 7 becomes 6, which is July.
        dob.set(birthYear, birthMonth - 1, birthDay);
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
         // The birthday has not come yet this year when the month is earlier, or the month is the
         // same and the day is earlier. On the birthday itself neither holds, so born 2000-5-29
         // and today 2024-5-29 gives 24.
         if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                 && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }

        return Integer.toString(age);

    }

    /**
     * Shows a toast only when no picture is set, and returns the flag so it can lead the submit
     * chain.
     */
    private boolean validateImage() {
        if (!hasImage) {
            es.dmoral.toasty.Toasty.normal(UpdateProfile_Old1.this, "Select A Profile Picture", Toast.LENGTH_LONG).show();
        }
        return hasImage;
    }


    private boolean validateDob() {
        // Also stores the field text in dob as a side effect. Any text of 3 or more characters
        // passes; the picker's shortest output, such as '2000-1-1', has 8.
        dob = edtdob.getText().toString();

        if (dob.length() < 3) {
            es.dmoral.toasty.Toasty.normal(UpdateProfile_Old1.this, "Select Date of Birth", Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }

    private boolean validateDistrict() {

        // getSelectedItem is null when the spinner has no adapter, no items or no valid selection.
        // The adapters are attached only when the screen was opened with extras.
        if (searchableSpinner.getSelectedItem() == null) {
            es.dmoral.toasty.Toasty.normal(UpdateProfile_Old1.this, "Select Residence District", Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }



    private boolean validateSeek() {

        // Same rule as validateDistrict, applied to the seek spinner.
        if (searchableSpinner_seek.getSelectedItem() == null) {
            es.dmoral.toasty.Toasty.normal(UpdateProfile_Old1.this, "Select What you seek for", Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }
    private boolean validateColor() {

        // Same rule as validateDistrict, applied to the color spinner.
        if (searchableSpinner_color.getSelectedItem() == null) {
            es.dmoral.toasty.Toasty.normal(UpdateProfile_Old1.this, "Select Your Color", Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }
    /**
     * No radio button is checked when the stored gender is neither Man nor Woman, and
     * findViewById then gives null.
     */
    private boolean validateGender() {

        if (radioSexButton == null) {
            es.dmoral.toasty.Toasty.normal(UpdateProfile_Old1.this, "Select Your Gender", Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }





    private boolean validateName() {
         check = edtname.getText().toString();
        // Accepts 2 to 15 characters and shows no message, so a rejected name makes the click do
        // nothing visible beyond any error the name watcher already set.
        if (check.length()< 2||check.length()> 15) {
            return false;
        }

        return true;


    }

    public void hideKeyboard()
    {
        // getCurrentFocus is null when no view in the window has focus, and then nothing is
        // hidden.
        View view = this.getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


        @Override
        protected void onActivityResult ( int requestCode, int resultCode, Intent data){
            super.onActivityResult(requestCode, resultCode, data);


            // 203: image cropper request
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

                // On success the cropped URI becomes the picture to upload and replaces the
                // preview.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {

                    mainimageUri = result.getUri();
                    profileImage.setImageURI(mainimageUri);
                    hasImage = true;
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {

                    result.getError();
                }

            }

            // ImagePicker applies its crop and compression before returning, and data.getData()
            // holds the resulting URI; submit later reads that URI's path as a local file. A
            // result that is neither OK nor an error, such as backing out, shows 'Task Cancelled'
            // and keeps the previous picture.
            if (requestCode == CAMERA_GALLERY_IMAGE_REQ_CODE) {
                if (resultCode == RESULT_OK) {
                    mainimageUri = data.getData();
                    profileImage.setImageURI(mainimageUri);
                    hasImage = true;
                } else if (resultCode == ImagePicker.RESULT_ERROR) {
                    Toast.makeText(this, ImagePicker.getError(data), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Task Cancelled", Toast.LENGTH_SHORT).show();

                }
            }
        }

        @Override
        protected void onCreate ( Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_updateprofile2_old);
            // Also called in onResume; since onResume follows onCreate, the check runs twice when
            // the screen first opens.
            new InternetChecker(UpdateProfile_Old1.this).showNoInternetDialog();
            firebaseAuth = FirebaseAuth.getInstance();
            // Root reference; uploads go under profile_images/ and profile_images/thumbs/.
            storageReference = FirebaseStorage.getInstance().getReference();
            firebaseFirestore = FirebaseFirestore.getInstance();
            session = new SessionManager(getApplicationContext());

            uploadPicView = findViewById(R.id.uploadpic);
            profileImage = findViewById(R.id.profilepic);

            edtname = findViewById(R.id.name);
            edtemail = findViewById(R.id.email);
            edtdob = findViewById(R.id.dob);
            edtlocation = findViewById(R.id.location);
            edtinterests = findViewById(R.id.interests);
            edtabout_you = findViewById(R.id.about_you);
            radioSexGroup =  findViewById(R.id.radioSex);
            searchableSpinner =  findViewById(R.id.searchDistrict);
            searchableSpinner_seek =  findViewById(R.id.searchSeek);
            searchableSpinner_color =  findViewById(R.id.searchColor);
            searchableSpinner.setTitle("Select District");

            edtnumber = findViewById(R.id.number);
            edtcode = findViewById(R.id.code);

            edtname.addTextChangedListener(nameWatcher);
            edtemail.addTextChangedListener(emailWatcher);
            edtnumber.addTextChangedListener(numberWatcher);


            Bundle bundle = getIntent().getExtras();
            // Without extras none of the pre-fill runs: the spinners get no adapters and no stored
            // picture is loaded.
            if (bundle != null) {
                name_p = bundle.getString("name");
                edtname.setText(name_p);
                dob_p = bundle.getString("dob");
                edtdob.setText(dob_p);
                gender_p = bundle.getString("gender");
                // Gender is matched ignoring case; any other value leaves both radio buttons
                // unchecked, which validateGender then rejects at submit.
                if(gender_p.equalsIgnoreCase("Man"))
                {
                    radioSexGroup.check(R.id.radioMale);

                }
                else if(gender_p.equalsIgnoreCase("Woman"))
                {
                    radioSexGroup.check(R.id.radioFemale);
                }
                email_p = bundle.getString("email");
                // Empty or absent strings are skipped, so the field keeps what the layout gives
                // it.
                if (!TextUtils.isEmpty(email_p)) {
                    edtemail.setText(email_p);
                }

                location_p = bundle.getString("location");
                if (!TextUtils.isEmpty(location_p)) {
                    edtlocation.setText(location_p);
                }
                interests_p = bundle.getString("interests");
                if (!TextUtils.isEmpty(interests_p)) {
                    edtinterests.setText(interests_p);
                }

                about_u_p = bundle.getString("about_me");
                if (!TextUtils.isEmpty(about_u_p)) {
                    edtabout_you.setText(about_u_p);
                }

                altnumber_p = bundle.getString("altnumber");

                // Set without the emptiness check used for the fields above.
                edtnumber.setText(altnumber_p);



                district_p = bundle.getString("district");

                color_p = bundle.getString("color");

                seek_p = bundle.getString("seek");

                //****DISTRICT CODE*********
                List<String> districts = Arrays.asList(getResources().getStringArray(R.array.districts));
                // The same row layout serves the closed spinner and its dropdown list.
                ArrayAdapter<String>dataAdapter = new ArrayAdapter<String>(this,R.layout.districtviewtext, districts);
                dataAdapter.setDropDownViewResource(R.layout.districtviewtext);
                searchableSpinner.setAdapter(dataAdapter);

                if(district_p != null){
                    // getPosition returns the index of the first item equal to district_p, or -1
                    // when the stored value is not in the districts resource array.
                    int spinnerPosition = dataAdapter.getPosition(district_p);
                    searchableSpinner.setSelectionM(spinnerPosition);
                }

                //****SEEK CODE*********
                List<String> seek = Arrays.asList(getResources().getStringArray(R.array.seek));
                ArrayAdapter<String>dataAdapter_seek  = new ArrayAdapter<String>(this,R.layout.districtviewtext, seek);
                dataAdapter_seek.setDropDownViewResource(R.layout.districtviewtext);
                searchableSpinner_seek.setAdapter(dataAdapter_seek);

                if(seek_p != null){
                    // Same preselection as for the district, against the seek array.
                    int spinnerPosition = dataAdapter_seek.getPosition(seek_p);
                    searchableSpinner_seek.setSelectionM(spinnerPosition);
                }


                //****COLOR CODE*********
                List<String> color = Arrays.asList(getResources().getStringArray(R.array.color));
                ArrayAdapter<String>dataAdapter_color = new ArrayAdapter<String>(this,R.layout.districtviewtext, color);
                dataAdapter.setDropDownViewResource(R.layout.districtviewtext);
                searchableSpinner_color.setAdapter(dataAdapter_color);

                if(color_p != null){
                    // Same preselection as for the district, against the color array.
                    int spinnerPosition = dataAdapter_color.getPosition(color_p);
                    searchableSpinner_color.setSelectionM(spinnerPosition);
                }

                image_p = bundle.getString("image_url");
                // Shows the stored picture URL in the round view. hasImage is set so submit passes
                // validateImage, and with mainimageUri still null the save keeps the stored image
                // fields.
                Glide.with(this).load(image_p).into(profileImage);
                hasImage = true;
            }

            final DatePickerPopWin picker = new DatePickerPopWin.Builder(this,new DatePickerPopWin.OnDatePickedListener() {
                @Override
                public void onDatePickCompleted(int year,int month,int day,String  dateDesc) {
                    // The parts are joined without zero padding, so year 1995, month 3 and day 7
                    // give '1995-3-7'. This string is shown in the field and saved as dob.
                    String dob_s = year + "-" + month + "-" + day;
                    // The arguments are reordered because the label reads YYYY-MM-DD, while
                    // calculateAge takes the day first and the year last.
                    age = calculateAge( day,month ,year );


                    edtdob.setText(dob_s);
                }

            })
                    .textConfirm("SET [YYYY-MM-DD]")
                    .textCancel("X")
                    .btnTextSize(18)
                    .viewTextSize(32)
                    .colorCancel(Color.parseColor("#999999"))
                    .colorConfirm(Color.parseColor("#009900"))
                    .minYear(1920)
                    .maxYear(2050)
                    .dateChose(dob_p)
                    .build();

            edtdob.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
// Hides the keyboard first so it does not stay over the popup.
hideKeyboard();
                    picker.showPopWin(UpdateProfile_Old1.this);
                }
            });

            Button register_btn = findViewById(R.id.register);
            register_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // getCheckedRadioButtonId returns -1 when nothing is checked, and
                    // findViewById(-1) finds no view, so radioSexButton is null for
                    // validateGender.
                    int selectedId = radioSexGroup.getCheckedRadioButtonId();
                    radioSexButton = findViewById(selectedId);



                    // && short-circuits, so only the first failing check runs and shows its
                    // message. Image, name, date, district, colour, seek and gender are checked in
                    // that order.
                    if(validateImage() && validateName() && validateDob() && validateDistrict() && validateColor() && validateSeek() && validateGender()){

                        // Every value is copied now, on the main thread, so the later callbacks
                        // save the form as it was at the click even if it changes meanwhile.
                        gender = radioSexButton.getText().toString();
                        dob = edtdob.getText().toString();
                        name = edtname.getText().toString();
                        email = edtemail.getText().toString();
                        mobile = edtnumber.getText().toString();
                        about_u = edtabout_you.getText().toString();
                        home_district = searchableSpinner.getSelectedItem().toString();
                        seek = searchableSpinner_seek.getSelectedItem().toString();
                        color = searchableSpinner_color.getSelectedItem().toString();
                        location = edtlocation.getText().toString();
                        interests = edtinterests.getText().toString();
                        // Not cancellable, so the user cannot dismiss it while the uploads or the
                        // write are pending. It is dismissed when the Firestore call completes or
                        // a picture step fails.
                        final KProgressHUD hud = KProgressHUD.create(UpdateProfile_Old1.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Updating ... ")
                                .setCancellable(false)
                                .setAnimationSpeed(1)
                                .setDimAmount(0.5f)
                                .show();

                        // The uid names both the Firestore document and the two storage files, so
                        // a new upload replaces the user's earlier pictures at the same paths. A
                        // signed-in user is required here.
                        final String uid = firebaseAuth.getCurrentUser().getUid();

                        if(mainimageUri !=null){


                            // The URI's path is read as a local file path for the compressor.
                            File actualImageFile = new File(mainimageUri.getPath());

                            // Compress image in main thread
                            try {
                                // The main image is scaled to fit within 720 by 720 at quality 50.
                                // On failure the overlay is closed and nothing is uploaded.
                                compressedImageFile = new id.zelory.compressor.Compressor(UpdateProfile_Old1.this)
                                        .setMaxWidth(720)
                                        .setMaxHeight(720)
                                        .setQuality(50)
                                        .compressToBitmap(actualImageFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                                hud.dismiss();
                                Toast.makeText(getApplicationContext(), "IMAge Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
                                return;
                            }
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // The compressed bitmap is encoded again as JPEG at quality 100, and
                            // those bytes are what gets uploaded.
                            compressedImageFile.compress(Bitmap.CompressFormat.JPEG,100,baos);
                            final byte[] imageData = baos.toByteArray();

                            // Stored at profile_images/<uid>.jpg.
                            final StorageReference reference =   storageReference.child("profile_images").child(uid + ".jpg");
                            reference.putBytes(imageData).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {

                                @Override
                                public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                                    // Waited for, with the thumbnail's URL, before the map is built.
                                    final Task<Uri> imageUrl = reference.getDownloadUrl();
                                    // The thumbnail is made and uploaded only after the main
                                    // upload succeeds.
                                    if(task.isSuccessful()){
                                        File actualthumbFile = new File(mainimageUri.getPath());

                                    // Compress thumbnail in main thread
                                try {
                                    // The thumbnail comes from the same source file, scaled to fit
                                    // within 100 by 100 at quality 1.
                                    compressedImageFile = new id.zelory.compressor.Compressor(UpdateProfile_Old1.this)
                                            .setMaxWidth(100)
                                            .setMaxHeight(100)
                                            .setQuality(1)
                                            .compressToBitmap(actualthumbFile);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    hud.dismiss();
                                    Toast.makeText(getApplicationContext(), "IMAge Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                ByteArrayOutputStream thumbbaos = new ByteArrayOutputStream();
                                compressedImageFile.compress(Bitmap.CompressFormat.JPEG,100,thumbbaos);
                                byte[] thumbdata = thumbbaos.toByteArray();

                                // Stored at profile_images/thumbs/<uid>.jpg.
                                final  StorageReference thumbReference = storageReference.child("profile_images/thumbs").child(uid + ".jpg");
                                // The Firestore write is nested here so it runs only after the
                                // thumbnail upload succeeds and both download URLs are known.
                                thumbReference.putBytes(thumbdata).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {


                                    @Override
                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                    // whenAllSuccess lists results in the order its tasks are
                                    // given, so index 0 is the main image URL and index 1 the
                                    // thumbnail URL. If either task fails, the failure listener
                                    // below runs instead and nothing is written.
                                    Tasks.whenAllSuccess(imageUrl, thumbReference.getDownloadUrl()).addOnSuccessListener(new OnSuccessListener<List<Object>>() {
                                        @Override
                                        public void onSuccess(List<Object> uris) {
                                            image_downloadUri = uris.get(0).toString();
                                            imagethumb_downloadUri = uris.get(1).toString();

                                            Map<String, Object> userMap = new HashMap<>();
                                            userMap.put("image_url", image_downloadUri);
                                            userMap.put("image_thumb", imagethumb_downloadUri);
                                            userMap.put("name", name);
                                            userMap.put("dob", dob);

                                            // age is present only if the picker was used in this
                                            // session.
                                            if(age !=null){
                                            userMap.put("age", age);
                                        }
                                            userMap.put("gender", gender);
                                            userMap.put("email", email);
                                            userMap.put("phonenumber", mobile);
                                            // Drops the first four characters of the account's
                                            // phone number and prefixes 0; for example,
                                            // '+123456789012' becomes '0456789012'. The account
                                            // must have a phone number.
                                            userMap.put("reg_phonenumber", "0" + firebaseAuth.getCurrentUser().getPhoneNumber().substring(4));
                                            userMap.put("district", home_district);
                                            userMap.put("timestamp", FieldValue.serverTimestamp());
                                            userMap.put("user_id", uid);
                                            userMap.put("interests",interests);
                                            userMap.put("about_u",about_u);
                                            userMap.put("seek",seek);
                                            userMap.put("color",color);

                                            // Every save also sets status to active.
                                            userMap.put("status","active");

                                            userMap.put("location",location);

                                            // update changes only the listed keys and fails if the
                                            // Users document does not exist yet; that failure
                                            // reaches the else branch below.
                                            firebaseFirestore.collection("Users").document(uid).update(userMap)
                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            if(task.isSuccessful()){


                                                                es.dmoral.toasty.Toasty.success(UpdateProfile_Old1.this, "Updated Succesfully", Toast.LENGTH_SHORT, true).show();
                                                                Intent intent = new Intent(UpdateProfile_Old1.this,MainActivity.class);
                                                                // MainActivity is started with a 'profile' extra,
                                                                // and this screen is finished so Back does not
                                                                // return to the form.
                                                                intent.putExtra("profile","profile");
                                                                startActivity(intent);
                                                                finish();
                                                            }

                                                            else {
                                                                hud.dismiss();
                                                                String error = task.getException().getMessage();
                                                                Toast.makeText(getApplicationContext(), "Firestore Error: "+error, Toast.LENGTH_LONG).show();
                                                            }
                                                            // Closes the overlay after either outcome.
                                                            hud.dismiss();
                                                        }
                                                    });

                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            // Runs when a download URL cannot be fetched; the
                                            // Firestore write is skipped.
                                            hud.dismiss();
                                            Toast.makeText(getApplicationContext(), "IMAge Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    });


                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // Runs when the thumbnail upload fails; nothing is written to
                                    // Firestore.
                                    hud.dismiss();
                                    Toast.makeText(getApplicationContext(), "IMAge Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            });

                        }

                        else {
                                        hud.dismiss();
                                        String error = task.getException().getMessage();
                                        Toast.makeText(getApplicationContext(), "IMAge Error: "+error, Toast.LENGTH_LONG).show();
                                    }

                                }
                            });
                        }


                        else {


                            // No new picture: the map is built without image_url and image_thumb,
                            // so the stored picture fields stay as they are.
                            Map<String, Object> userMap = new HashMap<>();
                            userMap.put("name", name);
                            userMap.put("dob", dob);
                            if(age !=null){
                            userMap.put("age", age);
                        }
                            userMap.put("gender", gender);
                            userMap.put("email", email);
                            userMap.put("phonenumber", mobile);
                            userMap.put("district", home_district);
                            userMap.put("timestamp", FieldValue.serverTimestamp());
                            userMap.put("reg_phonenumber", "0" + firebaseAuth.getCurrentUser().getPhoneNumber().substring(4));
                            userMap.put("user_id", uid);
                            userMap.put("timestamp", FieldValue.serverTimestamp());
                            userMap.put("interests",interests);
                            userMap.put("about_u",about_u);
                            userMap.put("seek",seek);
                            userMap.put("color",color);
                            userMap.put("status","active");
                            userMap.put("location",location);




                            // Same update and outcome handling as in the picture branch.
                            firebaseFirestore.collection("Users").document(uid).update(userMap)
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if(task.isSuccessful()){


                                                es.dmoral.toasty.Toasty.success(UpdateProfile_Old1.this, "Updated Succesfully", Toast.LENGTH_SHORT, true).show();
                                                Intent intent = new Intent(UpdateProfile_Old1.this, MainActivity.class);
                                                intent.putExtra("profile","profile");
                                                startActivity(intent);
                                                finish();

                                            }
                                            else {
                                                String error = task.getException().getMessage();
                                                Toast.makeText(getApplicationContext(), "Firestore Error: "+error, Toast.LENGTH_LONG).show();
                                            }
                                            hud.dismiss();
                                        }
                                    });
                        }
                    }
                }
            });

            // Returns to MainActivity without saving.
            TextView login_now = findViewById(R.id.login_now);
            login_now.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(UpdateProfile_Old1.this,  MainActivity.class );
                    startActivity(intent);
                    finish();
                }
            });

            TextView forgot_pass = findViewById(R.id.forgot_pass);
            forgot_pass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens Register_Code and closes this screen.
                    startActivity(new Intent(UpdateProfile_Old1.this, Register_Code.class));
                    finish();
                }
            });
            uploadPicView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {


                    // Asks for the storage read and write permissions before opening the picker.
                    Dexter.withActivity(UpdateProfile_Old1.this)

                            .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .withListener(new MultiplePermissionsListener() {
                                @Override public void onPermissionsChecked(MultiplePermissionsReport report) {




                                    if (report.areAllPermissionsGranted()) {
                                        // Opens the picker only when every requested permission is
                                        // granted. It crops, compresses with a limit of 256 and
                                        // caps the result at 1080 by 1920, and the gallery lists
                                        // only PNG and JPEG files. The result arrives in
                                        // onActivityResult under CAMERA_GALLERY_IMAGE_REQ_CODE.
                                        ImagePicker.with(UpdateProfile_Old1.this)
                                                .crop().compress(256)
                                                .maxResultSize(1080, 1920)
                                                .galleryMimeTypes(new String[]{"image/png", "image/jpg", "image/jpeg"})
                                                .start(CAMERA_GALLERY_IMAGE_REQ_CODE);
                                    }

                                    // Checked separately from the grant check above, so a
                                    // permanent denial leads to the Snackbar instead of the
                                    // picker.
                                    if (report.isAnyPermissionPermanentlyDenied()) {
                                        Snackbar.make(view, "Kindly grant Required Permission", Snackbar.LENGTH_LONG).setAction("Allow", null).show();


                                    }
                                }

                                // Continues the request without showing an explanation, so the
                                // system dialog appears again.
                                @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) { token.continuePermissionRequest(); }

                            })
                            .onSameThread()
                            .check();
                }
            });
        }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the connectivity check each time the screen returns to the foreground.
        new InternetChecker(UpdateProfile_Old1.this).showNoInternetDialog();
    }


    @Override
    protected void onStop() {
        super.onStop();

    }

    public void showSoftKeyboard(View view) {
        // Focus is requested before showSoftInput, which acts on the view that receives input.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        view.requestFocus();
        imm.showSoftInput(view, 0);
    }


}
