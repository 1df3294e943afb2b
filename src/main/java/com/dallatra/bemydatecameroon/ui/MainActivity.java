/*
 * Runs the main screen for a signed-in user. It shows a blocking spinner, asks for storage and
 * phone permissions, compares a Remote Config version number with the installed build, and loads a
 * banner ad. It then starts asynchronous Firestore reads for support links, payment flags and the
 * user's own records. Their callbacks fill shared fields (links, isVIP_, isVIP_Subscribed) that
 * the options menu reads later. A signed-out user is sent to Register_Code and a user without a
 * Users document to GenderActivity. For everyone else, the VIPPaidSubscribers record decides
 * isVIP_Subscribed, and setUpPager then builds the tabs with that flag in the fragment arguments.
 */
package com.dallatra.bemydatecameroon.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import es.dmoral.toasty.Toasty;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.onesignal.OneSignal;
import com.dallatra.bemydatecameroon.Fragment.HomeFragment;
import com.dallatra.bemydatecameroon.Fragment.HomeFragmentNewAlgo;
import com.dallatra.bemydatecameroon.Fragment.HomeFragmentNewAlgoDemo;
import com.dallatra.bemydatecameroon.Fragment.HomeFragmentNewAlgoFree;
import com.dallatra.bemydatecameroon.Fragment.LikesFragment;
import com.dallatra.bemydatecameroon.Fragment.MatchFragment;
import com.dallatra.bemydatecameroon.Fragment.SearchFragment;
import com.dallatra.bemydatecameroon.GenderActivity;
import com.dallatra.bemydatecameroon.R;
import com.dallatra.bemydatecameroon.Register_Code;
import com.dallatra.bemydatecameroon.WelcomeActivityVIP;
import com.dallatra.bemydatecameroon.connectivity.InternetChecker;
import com.dallatra.bemydatecameroon.payments.PaymentRequest;
import com.dallatra.bemydatecameroon.payments.PaymentView;
import com.dallatra.bemydatecameroon.session.SessionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the home, search, likes and match fragments and implements each of their listener
 * interfaces, so those fragments can call back into this activity.
 */
public class MainActivity extends AppCompatActivity implements
        HomeFragment.OnFragmentInteractionListener,
        HomeFragmentNewAlgo.OnFragmentInteractionListener,
        HomeFragmentNewAlgoDemo.FragmentListener,
        HomeFragmentNewAlgoFree.OnFragmentInteractionListener,
        LikesFragment.FragmentListener,
        MatchFragment.FragmentListener,
        SearchFragment.SearchListener {

    /**
     * Log tag for the Remote Config fetch messages written in onCreate.
     */
    private static final String TAG = "MainActivity";
    private int[] tabIcons = {
            R.drawable.ic_home_white_24dp,
            R.drawable.ic_search,
            R.drawable.ic_favorite_white_24dp,
            R.drawable.ic_people_dismiss
    };
    /**
     * Assigned in onCreateOptionsMenu and read by the support-email callback to hide the privacy
     * and terms items; if that callback arrives before the menu exists, this is still null and the
     * items stay visible.
     */
    Menu optionsMenu;

    private Toolbar toolbar;
    private TabLayout tabLayout;
    /**
     * Created empty in onCreate and filled only when setUpPager sets an adapter after the account
     * checks finish.
     */
    private ViewPager viewPager;
    private SessionManager session;
    private StorageReference storageReference;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firebaseFirestore;
    /**
     * Both spinners are non-cancellable. verifyingHud stays up until the Users document is found,
     * and pleaseWaitHud covers the account checks. onPause and onDestroy dismiss both and set them
     * to null, which is why every later use checks for null first.
     */
    private KProgressHUD pleaseWaitHud, verifyingHud;
    private AdView mAdView;
    /**
     * These support and share values are filled by loadSupportInfo and stay null until their read
     * succeeds. A field missing from an existing document arrives as the text "null", because
     * String.valueOf turns a null value into that string.
     */
    private String whatsapp_contact;
    private String share_link;
    /**
     * Taken from the launching intent's "vip_paid" extra; when it equals "vip" (ignoring case),
     * the VIP menu item does not open WelcomeActivityVIP.
     */
    private String vip_paid;
    private String abanonya_email, fb_link, telegram_sub_link, privacy_policy_status, privacy_policy_link, tos_link;
    private String flutterwave_enabled;
    private String valid_call;
    private int search_counted_dates;
    /**
     * isVIP_ becomes true when a VIPPaidUsers document exists for the uid. isVIP_Subscribed
     * follows the day count of the VIPPaidSubscribers record. Both start false and are set only
     * from async callbacks, so a menu press before those reads return sees false.
     */
    private Boolean isVIP_ = false, isVIP_Subscribed = false, isUser_ = false;
    /**
     * These hold the fragments built by the latest setUpPager call; the demo layout creates no
     * search or free home fragment, so those two keep whatever they held before.
     */
    MatchFragment matchFragment;
    LikesFragment likesFragment;
    SearchFragment searchFragment;
    HomeFragmentNewAlgoDemo homeFragmentDemo;
    HomeFragmentNewAlgoFree homeFragmentFree;
    /**
     * One Bundle is shared by every fragment setUpPager creates, so all of them read the same
     * "isVIPx" value as it was when the pager was built.
     */
    Bundle fragmentArgs;
    Bundle intentExtras;

    /**
     * The Remote Config instance; onCreate sets its defaults and settings and fetches values
     * before checkAppVersion reads from it.
     */
    private FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    private HashMap<String, Object> firebaseDefaultMap;
    /**
     * Fetch cache lifetime in seconds: 3600 normally, 60 when developer mode is on.
     */
    private long cacheExpiration;

    /**
     * Parses both strings as dd/MM/yyyy and returns the whole days from dateFrom to dateTo, which
     * is negative when dateTo is earlier. Both dates parse to local midnight, so two dates a week
     * apart differ by 604,800,000 ms and give 7. If either string fails to parse, the exception is
     * logged and 0 is returned.
     */
    public static long daysBetween(String dateFrom, String dateTo) {
        SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        Date from = null, to = null;
        try {
            from = myFormat.parse(dateFrom);
            to = myFormat.parse(dateTo);
            // A zero from a parse failure looks the same to the caller as two dates on the same
            // day.
            return elapsedUnits(from, to, TimeUnit.DAYS);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * TimeUnit.convert truncates toward zero, so 36 hours gives 1 day and minus 36 hours gives -1;
     * callers pass local midnights, which keeps the result at whole days.
     */
    private static long elapsedUnits(Date start, Date end, TimeUnit unit) {
        return unit.convert(end.getTime() - start.getTime(), TimeUnit.MILLISECONDS);
    }

    /**
     * Renders epoch milliseconds as dd/MM/yyyy in the device's default time zone and drops the
     * time of day. Two instants on the same local day therefore format the same, and daysBetween
     * counts 0 between them.
     */
    private String formatDate(long dateVal) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(dateVal);
        return DateFormat.format("dd/MM/yyyy", cal).toString();
    }

    /**
     * Remote Config holds the latest version as a number, which is read as a double and truncated
     * to int. When that number is larger than this build's versionCode, a dialog the user cannot
     * dismiss by tapping outside either opens the force_update_store_url link or closes the
     * screen.
     */
    private void checkAppVersion() {
        final int latest_version = (int) mFirebaseRemoteConfig.getDouble("latest_app_version");
        final String force_update_url = mFirebaseRemoteConfig.getString("force_update_store_url");
        // The default for latest_app_version is the installed versionCode, so the dialog appears
        // only after a larger value has been fetched and activated. If getVersionCode fails it
        // returns -1, and then any fetched value of 0 or more triggers the dialog.
        if (latest_version > getVersionCode()) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle);
            builder.setTitle("New version available")
                    .setMessage("Please, update!")
                    .setCancelable(false)
                    .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Opens the store link from Remote Config through openLink; the dialog
                            // stays on screen because the click only launches another activity.
                            openLink(force_update_url);
                        }
                    })
                    .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Closes this screen; the next launch runs onCreate again and shows
                            // the prompt again while the version gap remains.
                            finish();
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Builds a new adapter on every call, so calling it again replaces all tabs with fresh
     * fragment instances. With no signed-in user, no adapter is set and the pager stays empty.
     */
    private void setUpPager(ViewPager viewPager) {
        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());

        if (firebaseAuth.getCurrentUser() != null) {

            // One fixed uid gets the demo home fragment and three tabs (HOME, LIKES, MATCH). Every
            // other signed-in user gets the free home fragment plus SEARCH, four tabs in all.
            if (firebaseAuth.getCurrentUser().getUid().equalsIgnoreCase("3WcDY8RiPMWjqGMSkHMtBGrwO9S2")) {
                // The flag is written into the shared Bundle before any fragment receives it, so
                // every fragment created in this call sees the current isVIP_Subscribed.
                fragmentArgs.putBoolean("isVIPx", isVIP_Subscribed);
                homeFragmentDemo = new HomeFragmentNewAlgoDemo();
                homeFragmentDemo.setArguments(fragmentArgs);
                likesFragment = new LikesFragment();
                likesFragment.setArguments(fragmentArgs);
                matchFragment = new MatchFragment();
                matchFragment.setArguments(fragmentArgs);
                adapter.addFragment(homeFragmentDemo, "HOME");
            } else {
                fragmentArgs.putBoolean("isVIPx", isVIP_Subscribed);
                homeFragmentFree = new HomeFragmentNewAlgoFree();
                homeFragmentFree.setArguments(fragmentArgs);
                searchFragment = new SearchFragment();
                searchFragment.setArguments(fragmentArgs);
                likesFragment = new LikesFragment();
                likesFragment.setArguments(fragmentArgs);
                matchFragment = new MatchFragment();
                matchFragment.setArguments(fragmentArgs);
                adapter.addFragment(homeFragmentFree, "HOME");
                adapter.addFragment(searchFragment, "SEARCH");
            }
            // LIKES and MATCH are added after the home tab, and after search when it is present,
            // so they sit at positions 1 and 2 in the demo layout and at 2 and 3 otherwise.
            adapter.addFragment(likesFragment, "LIKES");
            adapter.addFragment(matchFragment, "MATCH");


            // The adapter is set last, and the TabLayout linked in onCreate through
            // setupWithViewPager takes its tab titles from it.
            viewPager.setAdapter(adapter);
        }
    }

    /**
     * Starts an ACTION_VIEW intent for the link in a new task, so whichever app handles the URI
     * (for example a store or a browser) opens it.
     */
    private void openLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Reads this package's versionCode from PackageManager; if the lookup fails it logs the error
     * and returns -1.
     */
    private int getVersionCode() {
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * The order matters here. Views and spinners come first, then intent extras, permissions,
     * Remote Config and ads. Firebase handles and the session are set before loadSupportInfo,
     * which needs them, and the pager and tabs are wired last; their adapter only arrives later
     * from a Firestore callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // This spinner is shown first and stays until the Users document is confirmed, or until
        // onPause or onDestroy dismisses it.
        verifyingHud = KProgressHUD.create(MainActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Verifying ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();

        // The connectivity check from InternetChecker runs before any Firebase request is started.
        new InternetChecker(MainActivity.this).showNoInternetDialog();

        // The Bundle must exist before setUpPager runs; that happens only inside Firestore
        // callbacks, after onCreate has returned.
        fragmentArgs = new Bundle();

        intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            // get returns Object and the cast expects a String, so an extra of another type would
            // throw ClassCastException here.
            vip_paid = (String) intentExtras.get("vip_paid");
        }

        //Check for Permissions
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    // Only a permanently denied permission leads to the error toast; the screen
                    // goes on loading in every case.
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        report.areAllPermissionsGranted();

                        if (report.isAnyPermissionPermanentlyDenied()) {
                            Toasty.error(getApplicationContext(), "Please grant all required permissions to access app! ", Toast.LENGTH_LONG, true).show();

                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continues the request without showing a custom rationale, so the system
                        // permission dialog appears again.
                        token.continuePermissionRequest();
                    }
                }).onSameThread()
                .check();

        firebaseDefaultMap = new HashMap<>();
        // The default is the installed versionCode, so checkAppVersion sees no newer version
        // unless a higher value has been fetched.
        firebaseDefaultMap.put("latest_app_version", getVersionCode());
        mFirebaseRemoteConfig.setDefaults(firebaseDefaultMap);
        // Developer mode is enabled here, and that is what makes the check below pick the
        // 60-second cache.
        mFirebaseRemoteConfig.setConfigSettings(new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(true)
                .build());
        // The fetch cache defaults to an hour and drops to 60 seconds when developer mode is on,
        // as it is after the settings above.
        cacheExpiration = 3600;
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 60;
        }
        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Activation makes the fetched values visible to getDouble and
                            // getString, so it must come before checkAppVersion reads them.
                            mFirebaseRemoteConfig.activateFetched();
                            Log.d(TAG, "Fetched value: " + mFirebaseRemoteConfig.getString("latest_app_version"));
                            Log.d(TAG, "Fetched value2: " + mFirebaseRemoteConfig.getString("force_update_store_url"));
                            // Runs only after a successful fetch; when the fetch fails, this
                            // launch skips the version check.
                            checkAppVersion();
                        }
                    }
                });

        // Initializes the Mobile Ads SDK with the given app id before the banner loads its first
        // request.
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // Every listener callback is empty, so load failures and clicks on the banner do not
        // change the screen.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLoaded() {
            }
        });

        // A second spinner shows over the first; the final step of loadSupportInfo dismisses it.
        pleaseWaitHud = KProgressHUD.create(MainActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please Wait ... ")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();

        // These handles must be assigned before loadSupportInfo and the VIP check below, which
        // dereference firebaseAuth and firebaseFirestore.
        firebaseAuth = FirebaseAuth.getInstance();
        storageReference = FirebaseStorage.getInstance().getReference();
        firebaseFirestore = FirebaseFirestore.getInstance();
        session = new SessionManager(this);


        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // For a signed-in user whose session is not yet marked verified, the phone number and uid
        // are stored in SessionManager and a welcome toast appears.
        if (firebaseAuth.getCurrentUser() != null && !session.isVerified()) {

            session.saveVerification(user.getPhoneNumber(), user.getUid());
            Toast.makeText(getApplicationContext(), "Welcome back ...", Toast.LENGTH_LONG).show();

        }

        //Toolbar
        toolbar = findViewById(R.id.toolbar);
        // Making the toolbar the action bar lets onCreateOptionsMenu inflate menu_home into it.
        setSupportActionBar(toolbar);

        // Starts the async reads that route the user and, for registered users, later build the
        // pager.
        loadSupportInfo(); // Fetches support links and user state

        if (firebaseAuth.getCurrentUser() != null) {

            String string = firebaseAuth.getCurrentUser().getUid();

            Map<String, Object> map = new HashMap<>();
            // The server fills in the timestamp when it applies the write. update only succeeds
            // when the Users document already exists, and a failure is only caught in the listener
            // below.
            map.put("last_login", FieldValue.serverTimestamp());
            firebaseFirestore.collection("Users")
                    .document(string)
                    .update(map)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                Log.e("LOGG", "Logged in");
                            } else {
                                String error = task.getException().getMessage();
                            }
                        }
                    });
        }


        // Checks VIP status
        if (firebaseAuth.getCurrentUser() != null) {

            // A VIPPaidUsers document for this uid sets isVIP_ to true; otherwise the
            // VIPPaidSubscribers document is requested.
            String string = firebaseAuth.getCurrentUser().getUid();


            // First Fetch if is VIP_
            firebaseFirestore
                    .collection("VIPPaidUsers")
                    .document(string)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {
                                    isVIP_ = true;
                                } else {
                                    // The second read's callback only reports a failure with an
                                    // error toast; isVIP_Subscribed is set in loadSupportInfo.
                                    isVIP_ = false;
                                    // Fetch Is VIP Subscribed
                                    firebaseFirestore
                                            .collection("VIPPaidSubscribers")
                                            .document(string)
                                            .get()
                                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                    if (task.isSuccessful()) {
                                                        task.getResult().exists();
                                                    } else {
                                                        String error = task.getException().getMessage();
                                                        Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                    }
                                                }
                                            });
                                }
                            } else {
                                String error = task.getException().getMessage();
                                Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                            }
                        }
                    });
        }

        // Main Functions
        viewPager = findViewById(R.id.viewpager);
        // Keeping three pages on each side alive means that, with at most four tabs, every tab's
        // fragment stays created while any one is shown.
        viewPager.setOffscreenPageLimit(3);
        tabLayout = findViewById(R.id.tablayout);
        // The tabs take their titles from whichever adapter the pager has; until setUpPager runs
        // there is none, and no tabs show.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Sets the selected page again with smooth scrolling off, so it lands on the
                // position at once.
                viewPager.setCurrentItem(position, false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        // The menu is kept so the support-email callback can hide the privacy and terms items once
        // its read returns.
        optionsMenu = menu;
        return true;
    }

    @Override
    public void onDestroy() {
        // Releases the banner's resources before the activity is torn down.
        if (mAdView != null) {
            mAdView.destroy();
        }
        // Spinners still showing while the activity is destroyed are dismissed first, so their
        // windows are not leaked; the fields are then set to null.
        if (pleaseWaitHud != null && pleaseWaitHud.isShowing()) {
            pleaseWaitHud.dismiss();
        }
        pleaseWaitHud = null;

        if (verifyingHud != null && verifyingHud.isShowing()) {
            verifyingHud.dismiss();
        }
        verifyingHud = null;

        Log.d("LOGD", "destroyed");

        finish();

        super.onDestroy();
    }


    /**
     * Starts four independent reads (WhatsApp contact, share link, support email and links,
     * payment constants). Their callbacks can arrive in any order and only fill fields. A fifth
     * read of the user's Users document decides where the user goes next. With no signed-in user,
     * it opens Register_Code and closes this screen instead.
     */
    private void loadSupportInfo() {

        if (firebaseAuth.getCurrentUser() != null) {
            String uid = firebaseAuth.getCurrentUser().getUid();

            Log.e("USER_ID", uid);

            firebaseFirestore
                    .collection("support")
                    .document("whatsapp")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {
                                    // The value is stored as text; a missing phonenumber field
                                    // becomes "null".
                                    whatsapp_contact = String.valueOf(document.getData().get("phonenumber"));
                                }
                            }
                        }
                    });
            firebaseFirestore
                    .collection("share")
                    .document("applink")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {
                                    share_link = String.valueOf(document.getData().get("link"));
                                }
                            }
                        }
                    });
            firebaseFirestore
                    .collection("support")
                    .document("email")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {
                                    // One document supplies the contact email, the Facebook and
                                    // Telegram links, the privacy flag and the privacy and terms
                                    // links, which are read in the order shown.
                                    abanonya_email = String.valueOf(document.getData().get("email"));
                                    fb_link = String.valueOf(document.getData().get("fb_link"));
                                    telegram_sub_link = String.valueOf(document.getData().get("telegram_sub_link"));
                                    privacy_policy_status = String.valueOf(document.getData().get("privacy_policy_status"));
                                    privacy_policy_link = String.valueOf(document.getData().get("privacy_policy"));
                                    tos_link = String.valueOf(document.getData().get("tos"));

                                    // When privacy_policy_status reads "false" (ignoring case) and
                                    // the menu already exists, the privacy and terms items are
                                    // hidden; any other value leaves them visible.
                                    if (optionsMenu != null && (privacy_policy_status.equalsIgnoreCase("false"))) {
                                        optionsMenu.findItem(R.id.app_privacy).setVisible(false);
                                        optionsMenu.findItem(R.id.app_tos).setVisible(false);
                                    }
                                }
                            }
                        }
                    });
            firebaseFirestore
                    .collection("payments")
                    .document("constants")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {
                                    // Stored as text and passed as an extra to PaymentView or
                                    // WelcomeActivityVIP; it is null there if this read has not
                                    // succeeded yet.
                                    flutterwave_enabled = String.valueOf(document.getData().get("flutterwave_enabled"));
                                }
                            }
                        }
                    });

            // Whether this document exists decides the route: registered users go on to the
            // subscription check, others go to GenderActivity.
            firebaseFirestore
                    .collection("Users")
                    .document(uid)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot userDocument = task.getResult();
                                if (userDocument.exists()) {
                                    // A OneSignal tag "registered" = "true" is sent for this
                                    // device; put can only throw JSONException for invalid keys or
                                    // values, so the catch just logs.
                                    JSONObject metaData = new JSONObject();
                                    try {
                                        metaData.put("registered", "true");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    OneSignal.sendTags(metaData);
                                    //user exist
                                    isUser_ = true;

                                    // The verifying spinner comes down once the Users document is
                                    // confirmed; the subscription read then runs against
                                    // VIPPaidSubscribers.
                                    if (verifyingHud != null && verifyingHud.isShowing()) {
                                        verifyingHud.dismiss();
                                    }

                                    // Fetch VIP subscription
                                    firebaseFirestore
                                            .collection("VIPPaidSubscribers")
                                            .document(uid)
                                            .get()
                                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                    if (task.isSuccessful()) {
                                                        DocumentSnapshot document = task.getResult();
                                                        if (document.exists()) {

                                                            // user Logged in today !
                                                            Map<String, Object> map = new HashMap<>();
                                                            // The map always carries user_id and a server-side
                                                            // last_login, and it gains expiry_timestamp only
                                                            // when a plan code below matches.
                                                            String string = firebaseAuth.getCurrentUser().getUid();
                                                            long datetime;
                                                            map.put("user_id", string);
                                                            map.put("last_login", FieldValue.serverTimestamp());
                                                            // The cast needs the field stored as an integer,
                                                            // which Firestore returns as Long. A missing field
                                                            // throws NullPointerException when unboxed, and a
                                                            // double throws ClassCastException.
                                                            datetime = (long) document.getData().get("expiry_timestamp");
                                                            // Codes 1 to 4 in expiry_timestamp mark a plan that
                                                            // has no computed expiry yet. The expiry is set to
                                                            // paid_timestamp plus 30, 7, 14 or 1 days, and the
                                                            // activity restarts. Once a real millisecond time
                                                            // has been written, no code matches on later
                                                            // launches.
                                                            if (datetime == 1) {
                                                                Timestamp tmp = document.getTimestamp("paid_timestamp");

                                                                // The 1000L forces long arithmetic, because 30 days
                                                                // is 2,592,000,000 ms and would overflow int. The 7,
                                                                // 14 and 1-day products (604,800,000, 1,209,600,000
                                                                // and 86,400,000) fit in int.
                                                                long milliseconds = tmp.toDate().getTime() + (1000L * 60 * 60 * 24 * 30);

                                                                Log.d("TIMED", String.valueOf(tmp.toDate()));

                                                                map.put("expiry_timestamp", milliseconds);
                                                                // finish then startActivity(getIntent()) relaunches
                                                                // this screen with the same intent, and the two zero
                                                                // transitions suppress the exit and enter
                                                                // animations. The update below is still issued from
                                                                // this callback.
                                                                finish();
                                                                overridePendingTransition(0, 0);
                                                                startActivity(getIntent());
                                                                overridePendingTransition(0, 0);
                                                            }
                                                            // Code 2 gives a 7-day plan: paid at t ms, the
                                                            // expiry is t + 604,800,000.
                                                            if (datetime == 2) {
                                                                Timestamp tmp = document.getTimestamp("paid_timestamp");

                                                                long milliseconds = tmp.toDate().getTime() + (1000 * 60 * 60 * 24 * 7);

                                                                Log.d("TIMED", String.valueOf(tmp.toDate()));

                                                                map.put("expiry_timestamp", milliseconds);
                                                                finish();
                                                                overridePendingTransition(0, 0);
                                                                startActivity(getIntent());
                                                                overridePendingTransition(0, 0);
                                                            }
                                                            if (datetime == 3) {
                                                                Timestamp tmp = document.getTimestamp("paid_timestamp");

                                                                long milliseconds = tmp.toDate().getTime() + (1000 * 60 * 60 * 24 * 14);

                                                                Log.d("TIMED", String.valueOf(tmp.toDate()));

                                                                map.put("expiry_timestamp", milliseconds);
                                                                finish();
                                                                overridePendingTransition(0, 0);
                                                                startActivity(getIntent());
                                                                overridePendingTransition(0, 0);
                                                            }
                                                            if (datetime == 4) {
                                                                Timestamp tmp = document.getTimestamp("paid_timestamp");

                                                                long milliseconds = tmp.toDate().getTime() + (1000 * 60 * 60 * 24);

                                                                Log.d("TIMED", String.valueOf(tmp.toDate()));

                                                                map.put("expiry_timestamp", milliseconds);
                                                                finish();
                                                                overridePendingTransition(0, 0);
                                                                startActivity(getIntent());
                                                                overridePendingTransition(0, 0);
                                                            }
                                                            // Writes user_id, last_login and, when a code
                                                            // matched, the computed expiry_timestamp to this
                                                            // subscriber's document.
                                                            firebaseFirestore.collection("VIPPaidSubscribers")
                                                                    .document(string)
                                                                    .update(map)
                                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                            if (task.isSuccessful()) {

                                                                                // last_login and expiry_timestamp are both read from
                                                                                // the snapshot fetched before this update, not from
                                                                                // the values just written. A missing last_login
                                                                                // makes timestamp null here.
                                                                                Timestamp timestamp = document.getTimestamp("last_login");
                                                                                long last_login = timestamp.toDate().getTime();
                                                                                // Compare at day granularity via dd/MM/yyyy strings
                                                                                String l_one = formatDate(last_login);
                                                                                long expire_at = (long) document.getData().get("expiry_timestamp");
                                                                                String l_two = formatDate(expire_at);
                                                                                // Both instants are reduced to local dates first, so
                                                                                // only calendar days count. Expiry on the same day
                                                                                // as the last login gives 0, three days later gives
                                                                                // 3, and the day before gives -1.
                                                                                long daydiff = daysBetween(l_one, l_two);

                                                                                Map<String, Object> map = new HashMap<>();
                                                                                // Stores the day count as days_left; the spinner is
                                                                                // dismissed again once that write succeeds.
                                                                                map.put("days_left", daydiff);
                                                                                firebaseFirestore.collection("VIPPaidSubscribers")
                                                                                        .document(string)
                                                                                        .update(map)
                                                                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                            @Override
                                                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                                                if (task.isSuccessful()) {
                                                                                                    if (pleaseWaitHud != null && pleaseWaitHud.isShowing()) {
                                                                                                        pleaseWaitHud.dismiss();
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        });

                                                                                // A count of 0 means the plan ends on the last-login
                                                                                // day and still counts as subscribed; the pager is
                                                                                // built with "isVIPx" true.
                                                                                if (daydiff == 0) {
                                                                                    Log.d("DAYS LEFT", "DocumentSnapshot data: " + daydiff);
                                                                                    isVIP_Subscribed = true;
                                                                                    setUpPager(viewPager);

                                                                                    if (pleaseWaitHud != null && pleaseWaitHud.isShowing()) {
                                                                                        pleaseWaitHud.dismiss();
                                                                                    }
                                                                                }
                                                                                // A positive count means days remain, so the
                                                                                // subscription is active and the pager is built with
                                                                                // "isVIPx" true.
                                                                                if (daydiff > 0) {
                                                                                    Log.d("DAYS LEFT", "DocumentSnapshot data: " + daydiff);
                                                                                    isVIP_Subscribed = true;
                                                                                    setUpPager(viewPager);

                                                                                    if (pleaseWaitHud != null && pleaseWaitHud.isShowing()) {
                                                                                        pleaseWaitHud.dismiss();
                                                                                    }
                                                                                } else if (daydiff < 0) {
                                                                                    Log.d("DAYS LEFT", "DocumentSnapshot data: " + daydiff);
                                                                                    setUpPager(viewPager);
                                                                                    isVIP_Subscribed = false;
                                                                                    if (pleaseWaitHud != null && pleaseWaitHud.isShowing()) {
                                                                                        pleaseWaitHud.dismiss();
                                                                                    }
                                                                                }
                                                                            } else {
                                                                                // If the update fails, the spinner is dismissed and
                                                                                // the error message is shown as a toast; the pager
                                                                                // is not built on this path.
                                                                                if (pleaseWaitHud != null && pleaseWaitHud.isShowing()) {
                                                                                    pleaseWaitHud.dismiss();
                                                                                }
                                                                                String error = task.getException().getMessage();
                                                                                Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                                                                            }
                                                                        }
                                                                    });

                                                            // Logs the whole Users document, not the subscriber
                                                            // document.
                                                            Log.d("DATA", "DocumentSnapshot data: " + userDocument.getData());
                                                        } else {

                                                            // With no subscriber document, the user is not
                                                            // subscribed; the pager is built with "isVIPx"
                                                            // false.
                                                            isVIP_Subscribed = false;
                                                            if (pleaseWaitHud != null && pleaseWaitHud.isShowing()) {
                                                                pleaseWaitHud.dismiss();
                                                            }
                                                            setUpPager(viewPager);
                                                        }

                                                    } else {
                                                        if (pleaseWaitHud != null && pleaseWaitHud.isShowing()) {
                                                            pleaseWaitHud.dismiss();
                                                        }
                                                        String error = task.getException().getMessage();
                                                        Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();

                                                    }
                                                }
                                            });
                                } else {
                                    // An unregistered user gets the tag "registered" = "false" and
                                    // is sent to GenderActivity; this screen then closes.
                                    JSONObject metaData = new JSONObject();
                                    try {
                                        metaData.put("registered", "false");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    OneSignal.sendTags(metaData);
                                    //user does not exist
                                    if (pleaseWaitHud != null && pleaseWaitHud.isShowing()) {
                                        pleaseWaitHud.dismiss();
                                    }
                                    isUser_ = false;

                                    Intent intent = new Intent(MainActivity.this, GenderActivity.class);
                                    MainActivity.this.startActivity(intent);
                                    finish();

                                }

                                // Runs after either branch; the nested subscriber read may still
                                // be pending at this point.
                                if (pleaseWaitHud != null && pleaseWaitHud.isShowing()) {
                                    pleaseWaitHud.dismiss();
                                }


                            } else {
                                if (pleaseWaitHud != null && pleaseWaitHud.isShowing()) {
                                    pleaseWaitHud.dismiss();
                                }
                                String error = task.getException().getMessage();
                                Toasty.error(getApplicationContext(), "Error: " + error, Toast.LENGTH_LONG, true).show();
                            }
                        }
                    });
        } else {

            // With no signed-in user, none of the reads start; registration opens and this screen
            // closes.
            startActivity(new Intent(MainActivity.this, Register_Code.class));

            finish();
        }

        // Runs as soon as the reads are queued, before any callback fires, so pleaseWaitHud comes
        // down when loadSupportInfo returns while verifyingHud stays up.
        if (pleaseWaitHud != null && pleaseWaitHud.isShowing()) {
            pleaseWaitHud.dismiss();
        }

    }


    /**
     * Each handled id returns true to consume the click, and any other id goes to the superclass.
     * Link items do nothing while their field is still null, that is, until the matching Firestore
     * read has succeeded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {

            // Opens the terms link from the support-email document in a viewer app.
            case R.id.app_tos: {
                if (tos_link != null) {
                    Uri uri = Uri.parse(tos_link);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
                return true;
            }
            case R.id.app_privacy: {
                if (privacy_policy_link != null) {
                    Uri uri = Uri.parse(privacy_policy_link);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
                return true;
            }


            case R.id.action_vip_status: {

                // A VIPPaidUsers member only gets a toast. A subscriber whose day count is not
                // negative opens PaymentView. Anyone else opens WelcomeActivityVIP, unless the
                // launching intent carried vip_paid "vip", in which case nothing happens.
                if (isVIP_) {
                    Toasty.normal(getApplicationContext(), "Your a VIP member", Toast.LENGTH_LONG).show();
                } else {

                    if (isVIP_Subscribed) {

                        Intent intent = new Intent(MainActivity.this, PaymentView.class);
                        intent.putExtra("flutterwave_enabled", flutterwave_enabled);
                        startActivity(intent);
                    } else {

                        // A null, empty or non-"vip" extra all lead to WelcomeActivityVIP.
                        if (vip_paid == null || vip_paid.isEmpty() || !vip_paid.equalsIgnoreCase("vip")) {
                            Intent intent = new Intent(MainActivity.this, WelcomeActivityVIP.class);
                            intent.putExtra("flutterwave_enabled", flutterwave_enabled);
                            startActivity(intent);
                        }


                    }
                }
                return true;
            }

            case R.id.action_share: {
                if (share_link != null) {
                    // The text holds a fixed heading followed by the share link. Any exception
                    // from starting the chooser is caught and ignored, so a failure is silent.
                    try {
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "BeMyDate");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, "\nBeMyDate App Download link\n\n" + share_link);
                        startActivity(Intent.createChooser(intent, "Share Link Using"));
                    } catch (Exception e) {
                    }
                }

                return true;
            }
            case R.id.action_profile: {
                // Opens the user's profile screen; this needs no loaded data.
                startActivity(new Intent(MainActivity.this, ViewUserProfile.class));
                return true;
            }

            case R.id.action_join_fb_group: {
                if (fb_link != null) {
                    Uri uri = Uri.parse(fb_link);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }

                return true;
            }

            // Restarts this activity with the same intent and no animation, which reruns every
            // check in onCreate and the Firestore routing.
            case R.id.action_reset: {
                finish();
                overridePendingTransition(0, 0);
                startActivity(getIntent());
                overridePendingTransition(0, 0);
                return true;
            }

            // Opens fb_link, the same link as the join-group item.
            case R.id.action_rate: {
                if (fb_link != null) {
                    Uri uri = Uri.parse(fb_link);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }

                return true;
            }


            case R.id.action_contact_us: {
                if (abanonya_email != null) {
                    // Opens an email composer addressed to the support address, with a fixed
                    // subject and an empty body.
                    de.cketti.mailto.EmailIntentBuilder.from(this)
                            .to(abanonya_email)
                            .subject("BeMyDate App Response")
                            .body("")
                            .start();
                }
                return true;
            }

            case R.id.action_subscribe_telegram: {
                if (telegram_sub_link != null) {
                    Uri uri = Uri.parse(telegram_sub_link);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }

                return true;
            }

            // Opens PaymentRequest directly; no loaded field is needed.
            case R.id.action_donate: {

                Intent intent = new Intent(MainActivity.this, PaymentRequest.class);
                startActivity(intent);

                return true;
            }

        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Pauses the banner and then dismisses and drops both spinners. onResume does not recreate
     * them, so callbacks that arrive after a pause find them null and skip them.
     */
    @Override
    public void onPause() {

        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();

        if (pleaseWaitHud != null && pleaseWaitHud.isShowing()) {
            pleaseWaitHud.dismiss();
        }
        pleaseWaitHud = null;

        if (verifyingHud != null && verifyingHud.isShowing()) {
            verifyingHud.dismiss();
        }
        verifyingHud = null;
    }

    /**
     * An empty override; pointer-capture changes have no effect on this screen.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onResume() {
        // Resumes the banner paused in onPause; it is null only if onCreate never reached
        // findViewById.
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

}
