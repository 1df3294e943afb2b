/*
 * Renders a list of UserProfile records as cards and wires each card to Firestore. Binding fills
 * the texts and photo, refetches the signed-in user's own profile into adapter fields, and opens
 * two live listeners per holder: one for the shown user's like count and one for whether the
 * signed-in user already liked them. Taps on the photo or the view-more button open ViewProfile
 * for VIP users and an upgrade dialog otherwise. A like tap copies the cached own-profile fields
 * into a like document, and the two listeners then update the card. onCreateViewHolder must run
 * before any bind, because it sets the context and the Firebase handles that binding uses.
 */
package com.dallatra.bemydatecameroon.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.geniusforapp.fancydialog.FancyAlertDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.dallatra.bemydatecameroon.R;
import com.dallatra.bemydatecameroon.ViewProfile;
import com.dallatra.bemydatecameroon.WelcomeActivityVIP;
import com.dallatra.bemydatecameroon.models.UserProfile;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Declared on the raw RecyclerView.Adapter type, so the overridden callbacks receive
 * RecyclerView.ViewHolder and cast it to ProfileViewHolder; only holders built by
 * onCreateViewHolder ever reach them.
 */
public class ProfileListAdapter extends RecyclerView.Adapter {

    /**
     * Kept as the list passed in and read directly by getItemCount and every bind and tap.
     */
    public List<UserProfile> profiles;
    /**
     * Null until the first holder is created; each creation overwrites it with that parent's
     * context, which the dialog, the intents and Glide all use.
     */
    public Context context;
    /**
     * Fixed at construction; both full-profile tap handlers read it to choose between the dialog
     * and ViewProfile.
     */
    public Boolean isVip;
    private FirebaseFirestore firebaseFirestore;
    private FirebaseAuth firebaseAuth;
    /**
     * The g-suffixed fields that are assigned hold the signed-in user's own profile, written by
     * the fetch in each bind and read when a like document is built; they stay null until a fetch
     * succeeds.
     */
    private String dobg, nameg, ageg, genderg, emailg, phonenumberg, altnumberg, districtg, locationg, mobileg, colorg, seekg, about_meg, interestsg, imageg, image_thumbg, profileg, checkg, passwordg ;

    /**
     * Shared by both tap handlers and rewritten on every tap, so it always holds the country of
     * the last tapped profile, or an empty string when that profile has none.
     */
    private String country;


    /**
     * The Firebase handles are not obtained here but in buildViewHolder, which RecyclerView always
     * calls before the first bind.
     */
    public ProfileListAdapter(List<UserProfile> all_profiles, Boolean isVipStatus) {
        this.profiles = all_profiles;
        this.isVip = isVipStatus;
    }

    /**
     * Besides inflating the card, this stores the parent's context and the Firestore and Auth
     * instances in adapter fields, and sets Glide's memory category to LOW before the holder is
     * returned.
     */
    public ProfileViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hook_list_layout_advanced, parent, false);

        context = parent.getContext();

        firebaseFirestore = FirebaseFirestore.getInstance();
        firebaseAuth = FirebaseAuth.getInstance();

        Glide.get(context).setMemoryCategory(MemoryCategory.LOW);
        return new ProfileViewHolder(view);
    }


    /**
     * The positive button opens the VIP upgrade screen and the negative button only dismisses the
     * dialog; setCancelable(true) also lets a back press or an outside tap close it.
     */
    public void showVipDialog() {

        new FancyAlertDialog.Builder(context)
                .setBackgroundColor(com.dallatra.bemydatecameroon.R.color.colorAccent)
                .setImageRecourse(com.dallatra.bemydatecameroon.R.drawable.ic_update_black_24dp)
                .setTextTitle("VIP Subscription")
                .setTextSubTitle("This is a Free Account. You need to upgrade to a VIP package to access WhatsApp Phone numbers of all dating profiles. ")
                .setBody("Example Dating Team")
                .setPositiveButtonText("Upgrade")
                .setPositiveColor(com.dallatra.bemydatecameroon.R.color.colorPrimaryDark)
                .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                    @Override
                    public void OnClick(View v, Dialog dialog) {
                        Intent intent = new Intent(context, WelcomeActivityVIP.class);
                        // Passed as the string "false", not a boolean, so the receiving screen has
                        // to read it as a string extra.
                        intent.putExtra("flutterwave_enabled", "false");
                        context.startActivity(intent);

                    }
                })
                .setNegativeButtonText("Later")
                .setNegativeColor(com.dallatra.bemydatecameroon.R.color.colorPrimaryDark)
                .setOnNegativeClicked(new FancyAlertDialog.OnNegativeClicked() {
                    @Override
                    public void OnClick(View v, Dialog dialog) {
                        dialog.dismiss();
                        Log.d("MANO", "Your missing goodies");
                    }
                })
                .setTitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setSubtitleGravity(FancyAlertDialog.TextGravity.CENTER)
                .setBodyGravity(FancyAlertDialog.TextGravity.CENTER)
                .setCancelable(true).build()
                .show();

    }


    /**
     * Reached from onViewRecycled. It passes the holder to the base class, puts Glide back to the
     * LOW memory category and requests a garbage collection.
     */
    public void recycleHolder(ProfileViewHolder holder) {
        super.onViewRecycled(holder);
        Glide.get(context).setMemoryCategory(MemoryCategory.LOW);
        System.gc();
    }


    public void bindViewHolder(final ProfileViewHolder holder, final int position) {

        // A holder marked non-recyclable is not reused for another position, so the position
        // captured by the click listeners below stays the one this card was built for.
        holder.setIsRecyclable(false);


        final String user_id = profiles.get(position).getUser_id();
        // Requires a signed-in user; the uid keys both the own-profile fetch and the like
        // document.
        final String current_user_id = firebaseAuth.getCurrentUser().getUid();


        holder.setNameAndAge(profiles.get(position).getName(), profiles.get(position).getAge());
        holder.setPhoneNumber(profiles.get(position).getReg_phonenumber());
        holder.setSeek(profiles.get(position).getSeek());
        holder.setInterests(profiles.get(position).getInterests());
        holder.setAboutText(profiles.get(position).getAbout_u());

        String city1 = profiles.get(position).getDistrict();
        String shownCountry = profiles.get(position).getCountry();
        // A null or empty country is shown as "Cameroon"; for example, a profile with country ""
        // displays Cameroon. The value goes into the view that setDistrict fills.
        if (shownCountry == null || shownCountry.isEmpty()) shownCountry = "Cameroon";
        holder.setDistrict(shownCountry);
        holder.setLastSeen(profiles.get(position).getLast_login());


        // Must run before the photo's click listener is set below, because hookimageView is only
        // looked up inside loadImages.
        holder.loadImages(profiles.get(position).getImage_url(), profiles.get(position).getImage_thumb());


        long millisecond = profiles.get(position).getTimestamp().getTime();
        String dateString = DateFormat.format("dd/MM/yyyy", new Date(millisecond)).toString();

        // Caches the signed-in user's own profile, copied into the like document later
        firebaseFirestore.collection("Users").document(current_user_id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {

                // Only a successful fetch of an existing document updates the cached fields. A
                // missing document or a failure leaves whatever an earlier bind stored, or null.
                if (task.isSuccessful()) {

                    if (task.getResult().exists()) {

                        nameg = task.getResult().getString("name");
                        dobg = task.getResult().getString("dob");
                        ageg = task.getResult().getString("age");
                        genderg = task.getResult().getString("gender");
                        emailg = task.getResult().getString("email");
                        phonenumberg = task.getResult().getString("reg_phonenumber");
                        altnumberg = task.getResult().getString("phonenumber");
                        districtg = task.getResult().getString("district");
                        locationg = task.getResult().getString("location");
                        colorg = task.getResult().getString("color");
                        seekg = task.getResult().getString("seek");
                        about_meg = task.getResult().getString("about_u");
                        interestsg = task.getResult().getString("interests");
                        imageg = task.getResult().getString("image_url");
                        image_thumbg = task.getResult().getString("image_thumb");


                    }

                } else {

                    String e = task.getException().getMessage();

                }
            }
        });


        //USER DATA FROM WHERE PHONE USERS CAN VIEW FULL PROFILE
        holder.view_morehere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The profile is read again at tap time from the position captured at bind.
                UserProfile myprofile = profiles.get(position);

                final String userprofile_id = myprofile.getUser_id();
                final String myname = myprofile.getName();
                final String myage = myprofile.getAge();
                final String mylocation = myprofile.getLocation();
                final String mycity = myprofile.getDistrict();
                // The raw value is logged first, then normalised to an empty string, so
                // ViewProfile always receives a non-null country.
                country = myprofile.getCountry();
                Log.e("COUNTRY", "" + country);
                if (country == null || country.isEmpty()) country = "";
                final String myseek = myprofile.getSeek();
                final String myaboutu = myprofile.getAbout_u();

                final String myphone = myprofile.getPhonenumber();
                final String myregphone = myprofile.getReg_phonenumber();
                final String myinterests = myprofile.getInterests();


                final String my_url = myprofile.getImage_url();
                final String my_thumb = myprofile.getImage_thumb();

                // A non-VIP user only gets the upgrade dialog and no profile data leaves this
                // card; a VIP user gets every field as an intent extra.
                if (isVip == false) {

                    showVipDialog();

                } else {

                    Intent fullpage = new Intent(context, ViewProfile.class);
                    fullpage.putExtra("profile_id", userprofile_id);
                    fullpage.putExtra("name", myname);
                    fullpage.putExtra("age", myage);
                    fullpage.putExtra("location", mylocation);
                    fullpage.putExtra("district", mycity);
                    fullpage.putExtra("country", country);
                    fullpage.putExtra("about_u", myaboutu);
                    fullpage.putExtra("seek", myseek);
                    // The registered number goes under "phonenumber" and the profile's phonenumber
                    // field goes under "altphonenumber", so these keys do not match the getter
                    // names.
                    fullpage.putExtra("phonenumber", myregphone);
                    fullpage.putExtra("altphonenumber", myphone);
                    fullpage.putExtra("interests", myinterests);
                    fullpage.putExtra("image_thumb", my_thumb);
                    fullpage.putExtra("image_url", my_url);
                    context.startActivity(fullpage);
                }

            }
        });

        //USER DATA FROM WHERE PHONE USERS CAN VIEW FULL PROFILE
        holder.hookimageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same data gathering and VIP gate as the view-more button.
                UserProfile myprofile = profiles.get(position);

                final String userprofile_id = myprofile.getUser_id();
                final String myname = myprofile.getName();
                final String myage = myprofile.getAge();
                final String mylocation = myprofile.getLocation();
                final String mycity = myprofile.getDistrict();
                country = myprofile.getCountry();
                Log.e("COUNTRY", "" + country);
                if (country == null || country.isEmpty()) country = "";
                final String myseek = myprofile.getSeek();
                final String myaboutu = myprofile.getAbout_u();

                final String myphone = myprofile.getPhonenumber();
                final String myregphone = myprofile.getReg_phonenumber();
                final String myinterests = myprofile.getInterests();


                final String my_url = myprofile.getImage_url();
                final String my_thumb = myprofile.getImage_thumb();

                if (isVip == false) {

                    showVipDialog();

                } else {

                    Intent fullpage = new Intent(context, ViewProfile.class);
                    fullpage.putExtra("profile_id", userprofile_id);
                    fullpage.putExtra("name", myname);
                    fullpage.putExtra("age", myage);
                    fullpage.putExtra("location", mylocation);
                    fullpage.putExtra("district", mycity);
                    fullpage.putExtra("country", country);
                    fullpage.putExtra("about_u", myaboutu);
                    fullpage.putExtra("seek", myseek);
                    fullpage.putExtra("phonenumber", myregphone);
                    fullpage.putExtra("altphonenumber", myphone);
                    fullpage.putExtra("interests", myinterests);
                    fullpage.putExtra("image_thumb", my_thumb);
                    fullpage.putExtra("image_url", my_url);
                    context.startActivity(fullpage);
                }

            }
        });


        // A holder bound again drops the listeners of its earlier bind.
        holder.removeListeners();
        // Live query over every document in the shown user's Likes subcollection; each change
        // resends the whole set. With three like documents the card reads "3 Likes". On an error
        // the callback returns and the last count stays shown.
        holder.likeCountListener = firebaseFirestore.collection("Users/" + user_id + "/Likes").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {

                if (e != null) {
                    return;
                }
                // An empty subcollection shows "0 Likes" instead of keeping an older count.
                if (!documentSnapshots.isEmpty()) {

                    int count = documentSnapshots.size();
                    holder.setUserLikeCount(count);

                } else {

                    holder.setUserLikeCount(0);
                }
            }
        });

        // The like document is keyed by the signed-in user's uid, so its existence alone means
        // this user already liked the profile. The icon and is_liked follow it on every change.
        holder.likedListener = firebaseFirestore.collection("Users/" + user_id + "/Likes").document(current_user_id).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot documentSnapshot, FirebaseFirestoreException e) {

                if (e != null) {
                    return;
                }
                if (documentSnapshot.exists()) {

                    holder.userLikeBtn.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.action_like_accent));
                    holder.is_liked = true;

                } else {

                    holder.userLikeBtn.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.action_like_gray));
                    holder.is_liked = false;

                }

            }
        });


        // Only adds a like, because a tap while is_liked is true does nothing. The document is
        // read again first because is_liked may lag behind the server, and the fixed document id
        // means repeated taps can only ever write the same document.
        holder.userLikeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!holder.is_liked) {

                    firebaseFirestore.collection("Users/" + user_id + "/Likes").document(current_user_id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(Task<DocumentSnapshot> task) {


                            // If the read fails or the document already exists, nothing is
                            // written.
                            if (task.isSuccessful() && !task.getResult().exists()) {

                                Map<String, Object> likesMap = new HashMap<>();
                                // Both timestamps are filled by the server at write time, not from
                                // the device clock.
                                likesMap.put("timestamp", FieldValue.serverTimestamp());
                                likesMap.put("last_login", FieldValue.serverTimestamp());
                                // user_id_me is the liked profile and user_id_likes and user_id
                                // are the liker. The profile fields that follow come from the
                                // cached own-profile fetch and are stored as null if that fetch
                                // has not completed yet.
                                likesMap.put("user_id_me", user_id);
                                likesMap.put("user_id_likes", current_user_id);

                                likesMap.put("user_id", current_user_id);
                                likesMap.put("age", ageg);
                                likesMap.put("name", nameg);
                                likesMap.put("location", locationg);
                                likesMap.put("district", districtg);
                                likesMap.put("image_url", imageg);
                                likesMap.put("image_thumb", image_thumbg);
                                likesMap.put("about_u", about_meg);
                                likesMap.put("color", colorg);
                                likesMap.put("dob", dobg);
                                likesMap.put("email", emailg);
                                likesMap.put("interests", interestsg);
                                likesMap.put("seek", seekg);
                                likesMap.put("reg_phonenumber", phonenumberg);
                                likesMap.put("gender", genderg);
                                likesMap.put("phonenumber", altnumberg);

                                likesMap.put("status", "active");


                                // set replaces the whole document. The card is not updated here:
                                // the two snapshot listeners above see the new document and then
                                // refresh the count and the icon.
                                firebaseFirestore.collection("Users/" + user_id + "/Likes").document(current_user_id).set(likesMap);


                            }


                        }
                    });


                }


            }
        });


    }


    @Override
    public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return buildViewHolder(parent, viewType);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindViewHolder((ProfileViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((ProfileViewHolder) holder);
    }

    /**
     * Bound holders are never recycled (setIsRecyclable(false)), so a card leaving the stack is
     * dropped here and its listeners go with it.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        ((ProfileViewHolder) holder).removeListeners();
    }

    @Override
    public int getItemCount() {
        // The size of the live list, with no header or footer rows.
        return profiles.size();
    }


    /**
     * Most views are looked up with findViewById inside each setter when it is called, so those
     * fields stay null until their setter has run once.
     */
    public class ProfileViewHolder extends RecyclerView.ViewHolder {

        private View mView;

        private TextView phonenumber_txt, name_txt, userLikeCount, district_txt, aboutu_txt, lastlogin_txt, seek_txt, interests_txt;
        private ImageView userLikeBtn;
        // Not liked until the like listener reports otherwise, so a tap before it does not crash.
        private Boolean is_liked = false;
        /**
         * Assigned by bindViewHolder and released by removeListeners on rebind or detach.
         */
        private ListenerRegistration likeCountListener, likedListener;
        private CircleImageView hookimageView;
        private Button view_morehere;
        private CardView cardView;


        /**
         * Only the like button, the view-more button and the card are found up front, because bind
         * attaches listeners to the buttons before any setter runs.
         */
        public ProfileViewHolder(View itemView) {

            super(itemView);

            mView = itemView;
            userLikeBtn = mView.findViewById(R.id.user_like_btn);
            view_morehere = mView.findViewById(R.id.viewmorebtn);

            cardView = mView.findViewById(R.id.card_view);
        }

        /**
         * The null checks cover a holder that was never bound. Removing the registrations stops
         * Firestore callbacks that would otherwise keep writing into this card's views.
         */
        public void removeListeners() {
            if (likeCountListener != null) {
                likeCountListener.remove();
            }
            if (likedListener != null) {
                likedListener.remove();
            }
        }

        /**
         * A count of 1 reads "1 Likes", because the suffix never changes.
         */
        public void setUserLikeCount(int counter) {

            userLikeCount = mView.findViewById(R.id.user_like_count);
            userLikeCount.setText(counter + " Likes");

        }

        public void setPhoneNumber(String number) {
            phonenumber_txt = mView.findViewById(R.id.txtphonenumber);
            phonenumber_txt.setText(number);
        }


        /**
         * Joined with a comma, so name "X" and age "27" give "X, 27"; a null age is printed as the
         * text "null".
         */
        public void setNameAndAge(String name, String age) {

            name_txt = mView.findViewById(R.id.txtname);
            name_txt.setText(name + ", " + age);
        }


        /**
         * A null date leaves the text view as inflated. Otherwise the pattern "EEE, dd MMM" gives
         * a weekday abbreviation, a two-digit day and a month abbreviation in the default locale,
         * with no year or time.
         */
        public void setLastSeen(Date date) {

            SimpleDateFormat simpledateformat = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm:ss Z");

            lastlogin_txt = mView.findViewById(R.id.txtlastseen);

            if (date != null) {

                SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM");
                String myDate = sdf.format(date);
                lastlogin_txt.setText("Last Seen: " + myDate);

            }

        }

        public void setAboutText(String text) {

            aboutu_txt = mView.findViewById(R.id.txtaboutu);
            aboutu_txt.setText(text);

        }


        /**
         * Uses RGB_565 decoding, which takes two bytes per pixel where ARGB_8888 takes four, skips
         * the memory cache, caches every stage on disk and shows the user drawable until an image
         * arrives.
         */
        public void loadImages(String image_url, String image_thumb) {

            hookimageView = mView.findViewById(R.id.profilepic);

            RequestOptions requestOptions = new RequestOptions();
            requestOptions = requestOptions.format(DecodeFormat.PREFER_RGB_565).placeholder(R.drawable.user).skipMemoryCache(true);
            requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);


            // The options become the defaults of the request manager for this context, so the
            // thumbnail request built from the same context gets them too. The thumbnail is
            // displayed until the full image replaces it.
            Glide.with(context).applyDefaultRequestOptions(requestOptions).load(image_url)
                    .thumbnail(Glide.with(context).load(image_thumb)).into(hookimageView);

        }


        public void setSeek(String seek) {

            seek_txt = mView.findViewById(R.id.txtseek);
            seek_txt.setText(seek);

        }


        public void setInterests(String interests) {

            interests_txt = mView.findViewById(R.id.txtinterests);
            interests_txt.setText(interests);

        }

        /**
         * Bind passes the country, not the district, and it is shown in the view with id
         * txtlocation.
         */
        public void setDistrict(String district) {

            district_txt = mView.findViewById(R.id.txtlocation);
            district_txt.setText(district);

        }

    }

}
