/*
 * Shows a fixed list of eight reasons for reporting one profile and writes the chosen reason to
 * that profile's Firestore record. The profile id, name and number arrive as intent extras, and
 * onCreate reads them before the click listener is set, because every branch of the listener
 * targets the document named by profile_id_p. Tapping a row matches its label to one branch. That
 * branch shows a warning toast and, when a user is signed in, updates the "Users" document with a
 * status, the reporter's uid and the reason. Once the update succeeds, a handler waits 3000 ms and
 * ProcessPhoenix restarts the whole process into MainActivity. A failed update only shows the
 * Firestore error message.
 */
package com.dallatra.bemydatecameroon;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.dallatra.bemydatecameroon.connectivity.InternetChecker;
import com.dallatra.bemydatecameroon.ui.MainActivity;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportProfile extends AppCompatActivity
{
    /**
     * Fetched once in onCreate. It supplies the signed-in user, whose presence gates every write
     * and whose uid is stored as the reporter.
     */
    private FirebaseAuth firebaseAuth;
    /**
     * Target of every update; all writes go to the "Users" collection.
     */
    private FirebaseFirestore firebaseFirestore;
    /**
     * Stays null when the activity is started without extras; the header text and the three
     * profile fields are then never set.
     */
    Bundle intentExtras=null;
    private TextView reasontxt;
    private ListView lv;


    /**
     * Filled from the extras "profile_id_p", "name_p" and "pnumber_p". Only profile_id_p reaches
     * Firestore, as the document id; the other two only build the header text.
     */
    private String profile_id_p, name_p ,pnumber_p;

    /**
     * Each label here is matched again, ignoring case, by the click listener. Renaming an entry
     * without changing its branch leaves that row doing nothing when tapped.
     */
    List<String> reasons;

    /**
     * Keeps a reference to the same list, so the rows show the labels in the order they are added
     * below.
     */
    ArrayAdapter<String> reasonAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reportprofile);
        new InternetChecker(this).showNoInternetDialog();

        firebaseAuth= FirebaseAuth.getInstance();
        firebaseFirestore= FirebaseFirestore.getInstance();

        reasontxt= findViewById(R.id.txtreason);

        lv = findViewById(R.id.settingslv);

        intentExtras=getIntent().getExtras();
        if(intentExtras!=null)
        {
            // Bundle.getString returns null when a key is absent, so a launch without this key
            // leaves the document id null.
            profile_id_p =intentExtras.getString("profile_id_p");
            name_p =intentExtras.getString("name_p");
            pnumber_p =intentExtras.getString("pnumber_p");
            // The name and number are placed as given; the header keeps its layout text when
            // extras are missing.
            reasontxt.setText("Select a reason to report "+name_p+" of ("+pnumber_p+")");
        }

        reasons = new ArrayList<>();

        reasons.add("Fake Profile/spam");
        reasons.add("User is underage");
        reasons.add("User has no profile photo");
        reasons.add("User is RUDE");
        reasons.add("User sends sexual content");
        reasons.add("User asked for money");
        reasons.add("User has hate speech");
        reasons.add("User threatens me");

        // simple_list_item_1 renders each string as a single text row.
        reasonAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,reasons);

        lv.setAdapter(reasonAdapter);

        // Each reason marks the reported profile and restarts the app once the update succeeds
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter returns the label String at this position, so toString yields the
                // same text that was added to reasons.
                String clickname = lv.getItemAtPosition(position).toString();
                // The branches below are separate ifs, not else-ifs, but the eight labels differ,
                // so at most one matches a tap. The branches differ only in the reported_reason
                // value they store.
                if(clickname.equalsIgnoreCase("Fake Profile/spam"))
                {
                    // This toast appears on every tap of this row, before the signed-in check and
                    // before the write has completed.
                    Toasty.warning(ReportProfile.this, "User Report Logged and User Blocked; Refreshing App.", Toast.LENGTH_LONG, true).show();
                    // With nobody signed in, the toast still shows but nothing is written and no
                    // restart follows.
                    if(firebaseAuth.getCurrentUser()!=null)
                    {
                        // update merges only these three keys into the existing document and
                        // leaves its other fields as they are. Firestore's update fails, rather
                        // than creating the document, when no document has that id; that failure
                        // ends up in the else branch below.
                        Map<String, Object> updatestatus = new HashMap<>();
                        updatestatus.put("status","reported");
                        // Concatenating with an empty string turns the uid into a plain String
                        // value for the map.
                        updatestatus.put("reported_by",""+firebaseAuth.getCurrentUser().getUid());
                        // The stored reason uses "Spam" with a capital S, while the list label
                        // uses lowercase "spam".
                        updatestatus.put("reported_reason", "Fake Profile/Spam");

                        // The completion listener runs once, after the server accepts or rejects
                        // the write.
                        firebaseFirestore.collection("Users").document(profile_id_p).update(updatestatus).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> statustask) {
                                if(statustask.isSuccessful())
                                {
                                    // A no-argument Handler posts to the looper of the current
                                    // thread. Completion listeners run on the main thread by
                                    // default, so the restart runs there 3000 ms after a
                                    // successful write.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent restart = new Intent(ReportProfile.this, MainActivity.class);
                                            // triggerRebirth ends the current process and starts a
                                            // fresh one that opens MainActivity. All in-memory
                                            // state is dropped, including this activity and the
                                            // list.
                                            ProcessPhoenix.triggerRebirth(ReportProfile.this,restart);
                                        }
                                    },3000);

                                }else {
                                    // getException is set whenever the task did not succeed. Its
                                    // message is shown through the application context, so it does
                                    // not depend on this activity.
                                    String errorMsg = statustask.getException().getMessage();
                                    Toast.makeText(getApplicationContext(), "Firestore Error: " + errorMsg, Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                    }
                }

                // Same flow as above; the stored reason is the label text unchanged.
                if(clickname.equalsIgnoreCase("User is underage"))
                {
                    Toasty.warning(ReportProfile.this, "User Report Logged and User Blocked; Refreshing App.", Toast.LENGTH_LONG, true).show();
                    if(firebaseAuth.getCurrentUser()!=null)
                    {
                        Map<String, Object> updatestatus = new HashMap<>();
                        updatestatus.put("status","reported");
                        updatestatus.put("reported_by",""+firebaseAuth.getCurrentUser().getUid());
                        // Stored with the same capitalisation as the list label.
                        updatestatus.put("reported_reason", "User is underage");

                        firebaseFirestore.collection("Users").document(profile_id_p).update(updatestatus).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> statustask) {
                                if(statustask.isSuccessful())
                                {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent restart = new Intent(ReportProfile.this, MainActivity.class);
                                            ProcessPhoenix.triggerRebirth(ReportProfile.this,restart);
                                        }
                                    },3000);

                                }else {
                                    String errorMsg = statustask.getException().getMessage();
                                    Toast.makeText(getApplicationContext(), "Firestore Error: " + errorMsg, Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                    }
                }

                // Same flow; the stored reason equals the label.
                if(clickname.equalsIgnoreCase("User has no profile photo"))
                {
                    Toasty.warning(ReportProfile.this, "User Report Logged and User Blocked; Refreshing App.", Toast.LENGTH_LONG, true).show();
                    if(firebaseAuth.getCurrentUser()!=null)
                    {
                        Map<String, Object> updatestatus = new HashMap<>();
                        updatestatus.put("status","reported");
                        updatestatus.put("reported_by",""+firebaseAuth.getCurrentUser().getUid());
                        updatestatus.put("reported_reason", "User has no profile photo");

                        firebaseFirestore.collection("Users").document(profile_id_p).update(updatestatus).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> statustask) {
                                // Only a successful write schedules the restart. A failed write
                                // leaves the user on this screen, where another reason can be
                                // tapped.
                                if(statustask.isSuccessful())
                                {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent restart = new Intent(ReportProfile.this, MainActivity.class);
                                            ProcessPhoenix.triggerRebirth(ReportProfile.this,restart);
                                        }
                                    },3000);

                                }else {
                                    String errorMsg = statustask.getException().getMessage();
                                    Toast.makeText(getApplicationContext(), "Firestore Error: " + errorMsg, Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                    }
                }

                // Same flow; the label's capitals are kept in the stored reason, although the
                // match itself ignores case.
                if(clickname.equalsIgnoreCase("User is RUDE"))
                {
                    Toasty.warning(ReportProfile.this, "User Report Logged and User Blocked; Refreshing App.", Toast.LENGTH_LONG, true).show();
                    if(firebaseAuth.getCurrentUser()!=null)
                    {
                        Map<String, Object> updatestatus = new HashMap<>();
                        updatestatus.put("status","reported");
                        updatestatus.put("reported_by",""+firebaseAuth.getCurrentUser().getUid());
                        updatestatus.put("reported_reason", "User is RUDE");

                        firebaseFirestore.collection("Users").document(profile_id_p).update(updatestatus).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> statustask) {
                                if(statustask.isSuccessful())
                                {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent restart = new Intent(ReportProfile.this, MainActivity.class);
                                            ProcessPhoenix.triggerRebirth(ReportProfile.this,restart);
                                        }
                                    },3000);

                                }else {
                                    String errorMsg = statustask.getException().getMessage();
                                    Toast.makeText(getApplicationContext(), "Firestore Error: " + errorMsg, Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                    }
                }

                // Same flow; the stored reason equals the label.
                if(clickname.equalsIgnoreCase("User sends sexual content"))
                {
                    Toasty.warning(ReportProfile.this, "User Report Logged and User Blocked; Refreshing App.", Toast.LENGTH_LONG, true).show();
                    if(firebaseAuth.getCurrentUser()!=null)
                    {
                        Map<String, Object> updatestatus = new HashMap<>();
                        updatestatus.put("status","reported");
                        updatestatus.put("reported_by",""+firebaseAuth.getCurrentUser().getUid());
                        updatestatus.put("reported_reason", "User sends sexual content");

                        firebaseFirestore.collection("Users").document(profile_id_p).update(updatestatus).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> statustask) {
                                if(statustask.isSuccessful())
                                {
                                    // Each successful tap posts its own delayed restart. Two quick
                                    // successful reports therefore schedule two rebirth calls,
                                    // 3000 ms after each write.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent restart = new Intent(ReportProfile.this, MainActivity.class);
                                            ProcessPhoenix.triggerRebirth(ReportProfile.this,restart);
                                        }
                                    },3000);

                                }else {
                                    String errorMsg = statustask.getException().getMessage();
                                    Toast.makeText(getApplicationContext(), "Firestore Error: " + errorMsg, Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                    }
                }

                // Same flow; the stored reason equals the label.
                if(clickname.equalsIgnoreCase("User asked for money"))
                {
                    Toasty.warning(ReportProfile.this, "User Report Logged and User Blocked; Refreshing App.", Toast.LENGTH_LONG, true).show();
                    if(firebaseAuth.getCurrentUser()!=null)
                    {
                        Map<String, Object> updatestatus = new HashMap<>();
                        updatestatus.put("status","reported");
                        updatestatus.put("reported_by",""+firebaseAuth.getCurrentUser().getUid());
                        updatestatus.put("reported_reason", "User asked for money");

                        firebaseFirestore.collection("Users").document(profile_id_p).update(updatestatus).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> statustask) {
                                if(statustask.isSuccessful())
                                {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent restart = new Intent(ReportProfile.this, MainActivity.class);
                                            ProcessPhoenix.triggerRebirth(ReportProfile.this,restart);
                                        }
                                    },3000);

                                }else {
                                    String errorMsg = statustask.getException().getMessage();
                                    Toast.makeText(getApplicationContext(), "Firestore Error: " + errorMsg, Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                    }
                }

                // Same flow; the stored reason equals the label.
                if(clickname.equalsIgnoreCase("User has hate speech"))
                {
                    Toasty.warning(ReportProfile.this, "User Report Logged and User Blocked; Refreshing App.", Toast.LENGTH_LONG, true).show();
                    if(firebaseAuth.getCurrentUser()!=null)
                    {
                        Map<String, Object> updatestatus = new HashMap<>();
                        updatestatus.put("status","reported");
                        updatestatus.put("reported_by",""+firebaseAuth.getCurrentUser().getUid());
                        updatestatus.put("reported_reason", "User has hate speech");

                        firebaseFirestore.collection("Users").document(profile_id_p).update(updatestatus).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> statustask) {
                                if(statustask.isSuccessful())
                                {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent restart = new Intent(ReportProfile.this, MainActivity.class);
                                            ProcessPhoenix.triggerRebirth(ReportProfile.this,restart);
                                        }
                                    },3000);

                                }else {
                                    String errorMsg = statustask.getException().getMessage();
                                    Toast.makeText(getApplicationContext(), "Firestore Error: " + errorMsg, Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                    }
                }

                // Same flow, but the stored reason is worded differently from the label.
                if(clickname.equalsIgnoreCase("User threatens me"))
                {
                    Toasty.warning(ReportProfile.this, "User Report Logged and User Blocked; Refreshing App.", Toast.LENGTH_LONG, true).show();
                    if(firebaseAuth.getCurrentUser()!=null)
                    {
                        Map<String, Object> updatestatus = new HashMap<>();
                        updatestatus.put("status","reported");
                        updatestatus.put("reported_by",""+firebaseAuth.getCurrentUser().getUid());
                        // Stored in the past tense, "User threatened me", while the row reads
                        // "User threatens me". Code that reads reported_reason sees this text, not
                        // the label.
                        updatestatus.put("reported_reason", "User threatened me");

                        firebaseFirestore.collection("Users").document(profile_id_p).update(updatestatus).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> statustask) {
                                if(statustask.isSuccessful())
                                {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent restart = new Intent(ReportProfile.this, MainActivity.class);
                                            ProcessPhoenix.triggerRebirth(ReportProfile.this,restart);
                                        }
                                    },3000);

                                }else {
                                    String errorMsg = statustask.getException().getMessage();
                                    Toast.makeText(getApplicationContext(), "Firestore Error: " + errorMsg, Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                    }
                }
            }
        });


    }
}
