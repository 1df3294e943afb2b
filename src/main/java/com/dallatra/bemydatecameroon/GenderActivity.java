/*
 * Lets a user pick their own gender and the gender they are interested in from two spinners, then
 * sends them to a registration screen chosen by their own gender. The choice button is enabled
 * only when the two picks differ. Both spinner listeners write the shared selection fields, and
 * the button handler reads them. Meanwhile, for a signed-in user, a Firestore read of a constants
 * document runs behind an overlay the user cannot cancel, and the setup dialog appears when that
 * document exists.
 */
package com.dallatra.bemydatecameroon;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class GenderActivity extends AppCompatActivity {

    private Spinner interest_spinner,gender_spinner;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    private TextView tvDates;
    /**
     * Created in onCreate, dismissed when the constants read ends or at once with no signed-in
     * user, and set to null in onDestroy.
     */
    KProgressHUD progressHud;

    Boolean setupCompleted = false;

    /**
     * The codes hold IdNamePair ids, "1" for Man and "2" for Woman. The labels fill the
     * confirmation text, and supportEmail comes from the constants document.
     */
    String supportEmail,selectedGenderCode,selectedGenderLabel,selectedInterestCode,selectedInterestLabel;

    private Button choice_btn;

    /**
     * getButton returns the button only after show(), so the colour is set after the dialog is
     * displayed.
     */
    private void showSetupCompleteDialog(){

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Done!");
        alertDialog.setMessage("App setup completed successfully ... ");
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                "OKAY",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();
        Button btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnPositive.setBackgroundColor(Color.GREEN);
    }


    /**
     * ArrayAdapter shows each IdNamePair by its toString; the ids are what the listeners compare.
     */
    private void populateGenderSpinner(){

        List<IdNamePair> lables = new ArrayList<IdNamePair>();

        lables.add(new IdNamePair("1","Man"));
        lables.add(new IdNamePair("2","Woman"));


        ArrayAdapter<IdNamePair> spinnerAdapter = new ArrayAdapter<IdNamePair>(this,
                android.R.layout.simple_spinner_dropdown_item, lables );
        gender_spinner.setAdapter(spinnerAdapter);
    }
    /**
     * Uses the same ids as the gender list, so a gender code and an interest code can be compared
     * directly.
     */
    private void populateInterestSpinner(){

        List<IdNamePair> lables = new ArrayList<IdNamePair>();

        lables.add(new IdNamePair("1","Man"));
        lables.add(new IdNamePair("2","Woman"));


        ArrayAdapter<IdNamePair> spinnerAdapter = new ArrayAdapter<IdNamePair>(this,
                android.R.layout.simple_spinner_dropdown_item, lables );
        interest_spinner.setAdapter(spinnerAdapter);
    }

    /**
     * CLEAR_TOP together with finish() keeps this screen out of the back stack, so Back from
     * registration does not return here.
     */
    private void openMaleRegistration(){
        es.dmoral.toasty.Toasty.normal(getApplicationContext(), "Please Wait ..." , Toast.LENGTH_LONG).show();
        Intent intent = new Intent(this, Register.class);
        intent.putExtra("genderx","male");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        this.finish();
    }

    private void openFemaleRegistration(){

        es.dmoral.toasty.Toasty.normal(getApplicationContext(), "Please Wait ..." , Toast.LENGTH_LONG).show();
        Intent intent = new Intent(this, RegisterFemale.class);
        intent.putExtra("genderx","female");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        this.finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gender_activity);
        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        choice_btn = findViewById(R.id.choice_button);
        // Stays disabled until a spinner listener finds two differing codes.
        choice_btn.setEnabled(false);

        gender_spinner = findViewById(R.id.gender_spinner);
        interest_spinner = findViewById(R.id.interest_spinner);

        // This overlay cannot be cancelled by the user. It is dismissed when the constants read
        // below ends (with the setup dialog only when the document exists), or at once when no
        // user is signed in and that read does not run.
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Sit back and relax as we complete setting up your App ...  \n\n\n * This takes around 30s or less on a good network ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();

        // Both codes start at "1", matching the first entry in each list. Whichever listener fires
        // first can then compare against a non-null code for the other spinner.
        selectedInterestCode = "1";
        selectedGenderCode = "1";

        populateGenderSpinner();
        populateInterestSpinner();

        // With codes limited to "1" and "2", exactly one of the four checks matches. Differing
        // codes enable the button with the green background; equal codes disable it. For example,
        // gender 1 with interest 2 hits the second check and enables it.
        gender_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                IdNamePair element = (IdNamePair) parent.getSelectedItem();
                selectedGenderCode = element.getId();
                selectedGenderLabel = element.getName();


                if ((selectedInterestCode.equalsIgnoreCase("1")) && (selectedGenderCode.equalsIgnoreCase("2") )) {
                    choice_btn.setEnabled(true);
                    choice_btn.setBackgroundResource(R.drawable.bkcorners_green);
                }

                if ((selectedInterestCode.equalsIgnoreCase("2")) && (selectedGenderCode.equalsIgnoreCase("1") )) {
                    choice_btn.setEnabled(true);
                    choice_btn.setBackgroundResource(R.drawable.bkcorners_green);
                }

                if ((selectedInterestCode.equalsIgnoreCase("1")) && (selectedGenderCode.equalsIgnoreCase("1") )) {
                    choice_btn.setEnabled(false);
                    choice_btn.setBackgroundResource(R.drawable.bkcorners_cti_disabled);
                }

                if ((selectedInterestCode.equalsIgnoreCase("2")) && (selectedGenderCode.equalsIgnoreCase("2") )) {
                    choice_btn.setEnabled(false);
                    choice_btn.setBackgroundResource(R.drawable.bkcorners_cti_disabled);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Mirrors the gender listener but updates the interest side. Both are needed because
        // either spinner may be the last one changed.
        interest_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                IdNamePair element = (IdNamePair) parent.getSelectedItem();
                selectedInterestCode = element.getId();
                selectedInterestLabel = element.getName();

                if ((selectedInterestCode.equalsIgnoreCase("1")) && (selectedGenderCode.equalsIgnoreCase("2") )) {
                    choice_btn.setEnabled(true);
                    choice_btn.setBackgroundResource(R.drawable.bkcorners_green);
                }

                if ((selectedInterestCode.equalsIgnoreCase("2")) && (selectedGenderCode.equalsIgnoreCase("1") )) {
                    choice_btn.setEnabled(true);
                    choice_btn.setBackgroundResource(R.drawable.bkcorners_green);
                }

                if ((selectedInterestCode.equalsIgnoreCase("1")) && (selectedGenderCode.equalsIgnoreCase("1") )) {
                    choice_btn.setEnabled(false);
                    choice_btn.setBackgroundResource(R.drawable.bkcorners_cti_disabled);
                }

                if ((selectedInterestCode.equalsIgnoreCase("2")) && (selectedGenderCode.equalsIgnoreCase("2") )) {
                    choice_btn.setEnabled(false);
                    choice_btn.setBackgroundResource(R.drawable.bkcorners_cti_disabled);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        firebaseFirestore = FirebaseFirestore.getInstance();
        firebaseAuth = FirebaseAuth.getInstance();


        // The constants and support reads run only for a signed-in user. Without one, the overlay
        // is dismissed at once in the else branch.
        if(firebaseAuth.getCurrentUser() != null ){
            firebaseAuth.getCurrentUser().getUid();

            firebaseFirestore.collection("payments").document("constants")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            // A read that ends after the screen is gone (e.g. rotated) has no
                            // window for the dialog and no overlay left to dismiss.
                            if (isFinishing() || isDestroyed()) return;
                            // On failure the overlay is dismissed and the exception message is
                            // shown in an error toast.
                            if (task.isSuccessful()) {

                                DocumentSnapshot document = task.getResult();
                                // The overlay is dismissed on all three paths, but the setup
                                // dialog appears only when the document exists.
                                if (document.exists()) {

                                    Map<String, Object> finalMap = document.getData();

                                    // String.valueOf turns a missing email field into the text
                                    // "null" rather than throwing.
                                    supportEmail  = String.valueOf(finalMap.get("email"));
                                    showSetupCompleteDialog();
                                    progressHud.dismiss();

                                } else {
                                    progressHud.dismiss();
                                }
                            } else {
                                progressHud.dismiss();
                                es.dmoral.toasty.Toasty.error(getApplicationContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_LONG, true).show();
                            }
                        }
                    });

            firebaseFirestore.collection("support").document("email")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {

                                DocumentSnapshot document = task.getResult();
                                document.exists();
                            }
                        }
                    });


        } else {
            progressHud.dismiss();
        }


        // The query window runs from 90 days before now to 360 days after now on last_login. For
        // example, opened on day 0, it matches logins from day -90 to day 360.
        Calendar futureDate = Calendar.getInstance();
        futureDate.add(Calendar.DATE, 360);

        Log.d("DATEDXo9",futureDate.getTime().toString());

        Calendar pastDate = Calendar.getInstance();
        pastDate.add(Calendar.DATE, -90);

        Log.d("DATEDXo99",pastDate.getTime().toString());

        // Runs whether or not a user is signed in, combining the last_login range with status
        // equal to "active".
        firebaseFirestore.collection("Users")
                .whereGreaterThanOrEqualTo("last_login", pastDate.getTime())
                .whereLessThanOrEqualTo("last_login",futureDate.getTime())
                .whereEqualTo("status","active")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {

                            int active = task.getResult().size();

                        }
                    }
                });

        choice_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The text is built from the current labels, e.g. "Are you a Man who is interested
                // in finding a Woman?". The dialog cannot be cancelled, so the user must answer
                // YES or NO.
                AlertDialog alertDialog = new AlertDialog.Builder(GenderActivity.this).create();
                alertDialog.setTitle("Choice Made!");
                alertDialog.setMessage("Are you a " + selectedGenderLabel + " who is interested in finding a " + selectedInterestLabel+ "?");
                alertDialog.setCancelable(false);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        "YES",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Gender code "1" opens Register and "2" opens RegisterFemale.
                                // Since the codes come only from the two-entry list, exactly one
                                // branch runs.
                                if(selectedGenderCode.equalsIgnoreCase("1")){
                                    openMaleRegistration();
                                }

                                if(selectedGenderCode.equalsIgnoreCase("2")){
                                    openFemaleRegistration();
                                }

                            }
                        });

                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        "NO",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
                // The buttons are fetched after show(), because before that they are not available
                // to colour.
                Button btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button btnNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                btnNegative.setBackgroundColor(Color.RED);
                btnPositive.setBackgroundColor(Color.GREEN);


            }
        });
    }

    @Override
    protected void onDestroy() {

        // Dismissing the overlay before super.onDestroy keeps its window from outliving the
        // activity. Setting it to null is matched by the isDestroyed check in the read callback,
        // which returns before touching it.
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
        progressHud = null;

        super.onDestroy();
    }
}
