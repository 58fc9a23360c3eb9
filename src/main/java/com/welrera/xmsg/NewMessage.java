/*
 * Lets the user compose a message to a phone number or to a username, store it in Firebase
 * Realtime Database under the receiver's phone number, and notify the receiver's registered
 * devices. When the SMS box is ticked and the user has enough credit, it also writes an SMS
 * request. onCreate wires the whole screen: locale, ads, a one-time credits read, deep-link or
 * stashed-username prefill, and text watchers. The watchers keep SMSSegments and toUserSMSSegments
 * current against the static credits value, and the two send handlers read those values. The
 * contact button goes through checkPermissions and the system picker, then to onActivityResult,
 * which normalises the picked number into the country picker and the receiver field. The sender
 * identity lives in phone and username and is resolved once in onCreate.
 */
package com.welrera.xmsg;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Fade;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import bolts.AppLinks;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.hbb20.CountryCodePicker;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

/**
 * Both send handlers depend on state filled in earlier by onCreate: phone and username for
 * identity, credits for the SMS check, and the segment counts kept by the text watchers.
 */
public class NewMessage extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult by checkPermissions and
     * onRequestPermissionsResult; onActivityResult ignores results that carry any other code.
     */
    private static final int PICK_CONTACT = 1;
    private TextView title;
    private TextView creditsView_phone;
    private TextView creditsView_user;
    private BottomNavigationView navigation;
    private ConstraintLayout userLayout;
    private ConstraintLayout phoneLayout;
    private FirebaseAuth mAuth;
    private Button contact;
    private Button send, send_to_user;
    private TextView counter, counter_user;
    private String selected_country_code;
    /**
     * The "pref" store supplies wallet, ads, language and token, and receives used_sms after an
     * SMS request is written.
     */
    private SharedPreferences shp;
    /**
     * Kept as a field so the click handlers can record used_sms without opening a new editor.
     */
    private SharedPreferences.Editor editor;
    private LinearLayout numberLayout;
    private CountryCodePicker ccp;
    private ProgressBar progress;
    private EditText txt, txt_to_user;
    private CheckBox sms_phone, sms_user;
    /**
     * phone is the key for the credits read and the "sms" node, and username becomes the from
     * field of each SentMessage. Both take the wallet value when it isn't "0", otherwise the
     * signed-in user's phone number and uid, and stay null when neither exists.
     */
    private String phone;
    private String username;
    private String lang;
    private FirebaseDatabase mDb;
    private DatabaseReference mDatabase;
    private EditText receiver, receiver_user;
    /**
     * Dialing code used to preselect the country picker and to reset it for local contact numbers;
     * falls back to 1 when getCountryZipCode finds nothing.
     */
    private int countryCode = 1;
    /**
     * Static, so a new instance starts with whatever an earlier instance loaded (0 on first use)
     * until the credits listener in onCreate overwrites it.
     */
    private static int credits;
    private AdView mAdView;
    /**
     * Characters per SMS segment when every character is in the allowed set; the next constant is
     * used when any character falls outside it.
     */
    private static final int limitGSM = 142;
    private static final int limitNonGSM = 49;
    private InterstitialAd mInterstitialAd;
    private boolean adLoaded = false;
    /**
     * Recomputed by the text watchers on every edit; the send handlers compare them to credits, so
     * they must reflect the current text.
     */
    private int SMSSegments = 1, toUserSMSSegments = 1;
    private String credits_txt, credits_title, not_enough_credits;


    /**
     * Filled in onCreate from the language preference, English or Arabic, and reused for field
     * errors and toasts.
     */
    private String required_error, message_sent, error, doesnt_exist_error, no_special_chars_error, no_special_chars_error_user;
    /**
     * Log tag for the interstitial callbacks; showInterstitial logs under the literal "TAG"
     * instead.
     */
    private String TAG = "Ad";

    /**
     * Switches between the two compose layouts; only one is visible at a time. Returning true
     * marks the tapped item as selected, and an unknown id returns false so the selection stays
     * unchanged.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_phone:
                    userLayout.setVisibility(View.GONE);
                    phoneLayout.setVisibility(View.VISIBLE);
                    return true;
                case R.id.navigation_user:
                    phoneLayout.setVisibility(View.GONE);
                    userLayout.setVisibility(View.VISIBLE);
                    return true;
            }
            return false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is why this runs first;
        // the fades apply to activity transitions on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setExitTransition(new Fade());
            getWindow().setEnterTransition(new Fade());
        }
        //load shared pref
        shp  = getSharedPreferences("pref", MODE_PRIVATE);
        editor = shp.edit();
        // Forces the resource configuration to English no matter which language is chosen. The
        // Arabic texts are set directly on the views further down instead of coming from localized
        // resources.
        Locale locale = new Locale("en");

        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        // Done before setContentView so the layout inflates with the forced configuration.
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());

        setContentView(R.layout.activity_new_message);

        final ImageView background = findViewById(R.id.imageView3);

        Glide.with(this)
                .load(R.drawable.main_bg)
                .apply(new RequestOptions().fitCenter())
                .into(background);


        // Result ignored; the inbound intent is read again later by handleIntent for deep-link
        // usernames.
        FacebookSdk.sdkInitialize(this);

        AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
        navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        contact = findViewById(R.id.contact_btn);
        // Removing the transformation method shows the button text exactly as set, without the
        // default all-caps styling.
        contact.setTransformationMethod(null);
        send = findViewById(R.id.send);
        send.setTransformationMethod(null);
        receiver = findViewById(R.id.receiver_number);
        txt = findViewById(R.id.txt);
        counter = findViewById(R.id.counter);
        send_to_user = findViewById(R.id.send_to_user);
        send_to_user.setTransformationMethod(null);
        counter_user = findViewById(R.id.counter_by_user);

        // Counters appear only while the matching SMS checkbox is ticked; see the checkbox
        // listeners below.
        counter.setVisibility(View.INVISIBLE);
        counter_user.setVisibility(View.INVISIBLE);

        txt_to_user = findViewById(R.id.to_user_txt);
        receiver_user = findViewById(R.id.receiver_user);
        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();
        mDb = FirebaseDatabase.getInstance();
        mDatabase = mDb.getReference();
        progress = findViewById(R.id.progressBar);
        phoneLayout = findViewById(R.id.by_phone_layout);
        userLayout = findViewById(R.id.by_user_layout);
        // Selecting the item runs the navigation listener, which touches phoneLayout and
        // userLayout, so it has to come after both are assigned just above.
        navigation.setSelectedItemId(R.id.navigation_phone);

        // getCountryZipCode returns "" when no entry matches, and parseInt of "" throws, so the
        // catch also covers the no-match case and leaves 1.
        try {
            countryCode = Integer.parseInt(getCountryZipCode());
        } catch (Exception e) {
            countryCode = 1;
        }


        numberLayout =findViewById(R.id.number_layout);
        title = findViewById(R.id.textView_newmessage);

        // A stored wallet takes priority over the Firebase account, and then serves as both the
        // phone key and the username.
        String wallet = shp.getString("wallet", "0");
        if (!wallet.equals("0")){
            this.phone = wallet;
            this.username = wallet;
        } else if (mAuth.getCurrentUser() != null) {

            this.phone = mAuth.getCurrentUser().getPhoneNumber();
            this.username = mAuth.getCurrentUser().getUid();
        }



        // An ads value of 1 turns ads off; any other value, including the default 0, loads the
        // interstitial.
        if(shp.getInt("ads", 0) != 1) {
            AdRequest adRequest = new AdRequest.Builder().build();

            InterstitialAd.load(this, getString(R.string.new_message_ad), adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    // Stored for showInterstitial. Each callback below that ends the ad nulls the
                    // field, so one loaded ad is shown at most once.
                    mInterstitialAd = interstitialAd;
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdClicked() {
                            // Called when a click is recorded for an ad.
                            Log.d(TAG, "Ad was clicked.");
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when ad is dismissed.
                            // Set the ad reference to null so you don't show the ad a second time.
                            Log.d(TAG, "Ad dismissed fullscreen content.");
                            mInterstitialAd = null;
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Called when ad fails to show.
                            Log.e(TAG, "Ad failed to show fullscreen content.");
                            mInterstitialAd = null;
                        }

                        @Override
                        public void onAdImpression() {
                            // Called when an impression is recorded for an ad.
                            Log.d(TAG, "Ad recorded an impression.");
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when ad is shown.
                            Log.d(TAG, "Ad showed fullscreen content.");
                        }
                    });
                    Log.i(TAG, "onAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.d(TAG, loadAdError.toString());
                    mInterstitialAd = null;
                }
            });
        }

        mAdView = findViewById(R.id.banner1);


        AdRequest adRequest = null;
        // The banner loads under the same ads preference as the interstitial; when ads are off,
        // the banner view stays empty.
        if(shp.getInt("ads", 0) != 1) {
            adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        ccp = findViewById(R.id.ccp);

        // Only "en" gets English; every other stored value falls through to the Arabic texts.
        lang = shp.getString("language", "en");
        if (lang.equals("en")) {
            ccp.changeDefaultLanguage(CountryCodePicker.Language.ENGLISH);
            title.setText("New Message");
            contact.setText("Select Contact");
            receiver.setHint("Receiver Number");
            receiver_user.setHint("Receiver Username");
            txt.setHint("Write your message here!");
            txt_to_user.setHint("Write your message here!");
            send.setText("Send Message");
            send_to_user.setText("Send Message");

            // set Errors
            required_error = "Required";
            message_sent = "Message Sent";
            error = "An error occurred";
            doesnt_exist_error = "User does not exist";
            no_special_chars_error = "Numbers Only";
            no_special_chars_error_user = "No Special Characters";
            credits_txt = "Your credits: ";
            credits_title = "Credits";
            not_enough_credits = "You do not have enough credits to send SMS, so it is sent in XMessage app only!";


            navigation.getMenu().findItem(R.id.navigation_phone).setTitle("By Phone");
            navigation.getMenu().findItem(R.id.navigation_user).setTitle("By User");

        }
        else{
            title.setText("رسالة جديدة");
            contact.setText("جهات الاتصال");
            receiver.setHint("رقم المتلقي");
            receiver_user.setHint("اسم المستخدم المتلقي");
            txt.setHint("اكتب رسالتك هنا!");
            txt_to_user.setHint("اكتب رسالتك هنا!");
            send.setText("ارسل");
            send_to_user.setText("ارسل");

            //Set Errors
            required_error = "مطلوب";
            message_sent = "تم الارسال";
            error = "حدث خطأ";
            doesnt_exist_error = "المستخدم غير موجود";
            no_special_chars_error = "ارقام فقط";
            no_special_chars_error_user = "بدون احرف مميزة";
            credits_txt = "رصيدك: ";
            credits_title = "الرصيد";
            not_enough_credits = "ليس لديك رصيد كافي لأرسال SMS, الرسالة ارسلت عبر التطبيق فقط!";


            navigation.getMenu().findItem(R.id.navigation_phone).setTitle(" الى رقم");
            navigation.getMenu().findItem(R.id.navigation_user).setTitle("الى اسم مستخدم");
            ccp.changeDefaultLanguage(CountryCodePicker.Language.ARABIC);

        }

        // Preselects the country detected from the SIM or locale; the user can still change it.
        ccp.setCountryForPhoneCode(countryCode);
        ccp.showNameCode(false);
        ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                // Once a country is chosen, its code supplies the prefix, so one leading trunk
                // zero is stripped from the typed number: "0791234567" becomes "791234567". Only a
                // single zero is removed.
                selected_country_code = ccp.getSelectedCountryCodeWithPlus();
                if (receiver.getText().toString().startsWith("0")){
                    receiver.setText(receiver.getText().toString().substring(1));
                }
            }
        });
        sms_phone = findViewById(R.id.sms_phone);
        // Both checkboxes stay disabled until the credits read below finishes, so no SMS can be
        // requested before credits is known.
        sms_phone.setChecked(false);
        sms_phone.setEnabled(false);

        sms_user = findViewById(R.id.sms_user);
        sms_user.setChecked(false);
        sms_user.setEnabled(false);

        // Ticking shows the segment counter; unticking hides it again. The segment count keeps
        // updating either way.
        sms_user.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton cb, boolean isChecked){
                if (!isChecked){
                    counter_user.setVisibility(View.INVISIBLE);
                }

                else{
                    counter_user.setVisibility(View.VISIBLE);
                }
            }
        });

        sms_phone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton cb, boolean isChecked){
                if (!isChecked){
                    counter.setVisibility(View.INVISIBLE);
                }
                else{
                    counter.setVisibility(View.VISIBLE);
                }
            }
        });

        sms_phone.setText(getString(R.string.sms_box));
        sms_user.setText(getString(R.string.sms_box));
        creditsView_phone = findViewById(R.id.creditsView_phone);
        creditsView_user = findViewById(R.id.creditsView_user);

        // Reads credits/<phone> once. Both branches enable the checkboxes, so the SMS option is
        // offered even with zero credit; the send handlers then compare segments to credits and
        // show the not-enough-credits dialog.
        mDatabase.child("credits/" + phone).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild("credits")){
                    // The node is read as a map and its credits child is parsed through toString,
                    // so a stored value such as 12 or "12" both give 12.
                    int value = Integer.parseInt(((HashMap) dataSnapshot.getValue()).get("credits").toString());
                    creditsView_phone.setText(credits_txt + value);
                    credits = value;
                    sms_phone.setEnabled(true);
                    creditsView_user.setText(credits_txt + value);
                    sms_user.setEnabled(true);
                }
                else {
                    // A missing credits child counts as zero credit instead of leaving the
                    // previous static value.
                    credits = 0;
                    creditsView_phone.setText(credits_txt + credits);
                    sms_phone.setEnabled(true);
                    creditsView_user.setText(credits_txt + credits);
                    sms_user.setEnabled(true);

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On failure the checkboxes stay disabled, so this screen can only send through
                // the app.
                Toast.makeText(getApplicationContext(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
                // Loading credits failed, log a message
                Log.w("XMsg", "loadMessages:onCancelled", databaseError.toException());
            }
        });





        // A dynamic link's last path segment is taken as the receiver username. Without a link, a
        // previously stashed username or the launching intent is used instead.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        try {
                            // Get deep link from result (may be null if no link is found)
                            if (pendingDynamicLinkData != null) {
                                String deepLink = pendingDynamicLinkData.getLink().getLastPathSegment();
                                handleDynamicLink(deepLink);
                            } else {

                                // Consumes a username stashed by PhoneAuthActivity and clears it
                                // so it prefills only once. handleIntent runs afterwards and sees
                                // the cleared value.
                                if (!PhoneAuthActivity.receiving_user.equals("")){

                                    navigation.setSelectedItemId(R.id.navigation_user);
                                    receiver_user.setText(PhoneAuthActivity.receiving_user);
                                    PhoneAuthActivity.receiving_user = "";
                                }
                                handleIntent(getIntent());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w("Dynamic Links", "getDynamicLink:onFailure", e);
                    }
                });


        txt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after){

            }

            // Recomputes the phone-tab segment count on every edit. If all characters are in the
            // set, 150 characters give ceil(150/142) = 2 and the counter shows "150/2". If one
            // character is outside the set, 50 characters give ceil(50/49) = 2. Empty text gives
            // "0/0" and 0 segments. The counter turns red when the count exceeds credits.
            public void onTextChanged(CharSequence s, int start, int before, int count){
                //check if text message id GSM
                int count_chars = s.length();
                boolean isGSM = true;
                // Membership is tested one character at a time with contains. There is no newline
                // in this set, so a multi-line message is counted at the smaller segment size.
                String chars = "@£$¥èéùìòÇØøÅåΔ_ΦΓΛΩΠΨΣΘΞ^{}\\[~]|€ÆæßÉ! \" #¤%&'()*+,-./0123456789:;<=>?¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";
                // The loop does not stop at the first miss; the result is the same, it only scans
                // the rest of the text.
                for (int i=0; i<count_chars; ++i) {
                    if (!chars.contains(s.charAt(i)+"")) {
                        isGSM = false;
                    }
                }

                if (isGSM){

                    counter.setText(s.length() + "/" + (int)Math.ceil((double)s.length()/limitGSM));
                    SMSSegments = (int)Math.ceil((double)s.length()/limitGSM);

                    if (SMSSegments > credits){
                        counter.setTextColor(Color.RED);
                    }
                    else {
                        counter.setTextColor(Color.BLACK);
                    }
                }
                else{
                    counter.setText(s.length() + "/" + (int)Math.ceil((double)s.length()/limitNonGSM));
                    SMSSegments = (int)Math.ceil((double)s.length()/limitNonGSM);

                    if (SMSSegments > credits){
                        counter.setTextColor(Color.RED);
                    }
                    else {
                        counter.setTextColor(Color.BLACK);
                    }
                }
            }
        });

        receiver.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after){

            }

            public void onTextChanged(CharSequence s, int start, int before, int count){
                // Only digits are allowed. An empty field matches [0-9]* and so gets the required
                // error instead. The send handler treats any remaining error as invalid, so the
                // error state must be cleared with null here.
                if (!s.toString().matches("[0-9]*")) {
                    receiver.setError(no_special_chars_error);
                } else {
                    if (s.toString().equals("")) {
                        receiver.setError(required_error);
                    } else {
                        receiver.setError(null);
                    }
                }
            }
        });

        // Opens the contact picker right away if READ_CONTACTS is granted; otherwise it asks for
        // the permission first.
        contact.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                checkPermissions();
            }
        });

        txt_to_user.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after){

            }

            // Same segment calculation as the phone tab, but it writes toUserSMSSegments and
            // counter_user, which the username send handler reads.
            public void onTextChanged(CharSequence s, int start, int before, int count){
                //check if text message id GSM
                int count_chars = s.length();
                boolean isGSM = true;
                String chars = "@£$¥èéùìòÇØøÅåΔ_ΦΓΛΩΠΨΣΘΞ^{}\\[~]|€ÆæßÉ! \" #¤%&'()*+,-./0123456789:;<=>?¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";
                for (int i=0; i<count_chars; ++i) {
                    if (!chars.contains(s.charAt(i)+"")) {
                        isGSM = false;
                    }
                }

                if (isGSM){
                    counter_user.setText(s.length() + "/" + (int)Math.ceil((double)s.length()/limitGSM));
                    toUserSMSSegments = (int)Math.ceil((double)s.length()/limitGSM);
                    if (toUserSMSSegments > credits){
                        counter_user.setTextColor(Color.RED);
                    }
                    else {
                        counter_user.setTextColor(Color.BLACK);
                    }
                }
                else{
                    counter_user.setText(s.length() + "/" + (int)Math.ceil((double)s.length()/limitNonGSM));
                    toUserSMSSegments = (int)Math.ceil((double)s.length()/limitNonGSM);
                    if (toUserSMSSegments > credits){
                        counter_user.setTextColor(Color.RED);
                    }
                    else {
                        counter_user.setTextColor(Color.BLACK);
                    }
                }
            }
        });

        receiver_user.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after){

            }

            public void onTextChanged(CharSequence s, int start, int before, int count){
                // Usernames may hold only ASCII letters, digits, underscore and hyphen. This field
                // also stores a username prefilled from a link, so a link segment with other
                // characters is flagged here and blocks sending.
                if (!s.toString().matches("[a-zA-Z0-9_-]*")) {
                    receiver_user.setError(no_special_chars_error_user);
                } else {
                    if (s.toString().equals("")) {
                        receiver_user.setError(required_error);
                    } else {
                        receiver_user.setError(null);
                    }
                }
            }
        });


        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown before validation and hidden on every synchronous exit below; the token
                // lookup that follows keeps running after it is hidden.
                progress.setVisibility(View.VISIBLE);
                // Sends only when both fields have text and the receiver field carries no error
                // from the watcher above.
                if (!receiver.getText().toString().equals("") && !txt.getText().toString().equals("") && receiver.getError() == null){
                    try {
                        // The full number is "+", the picker's code and the national digits: code
                        // 44 with "7911123456" gives "+447911123456". That string is the database
                        // key for the message list and for tokens.
                        String receiverPhone = "+" +ccp.getSelectedCountryCode()+receiver.getText().toString();
                        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        // Seconds since the epoch. The epoch value is the same whatever the
                        // Calendar's time zone.
                        SentMessage msg = new SentMessage(username, c.getTime().getTime() / 1000, txt.getText().toString());

                        // push() adds the message under a new unique child of the receiver's node.
                        // The toast that follows does not wait for the write to finish.
                        mDatabase.child(receiverPhone).push().setValue(msg);
                        Toast.makeText(NewMessage.this, message_sent, Toast.LENGTH_LONG).show();


                        mDatabase.child("tokens").child(receiverPhone).addListenerForSingleValueEvent(
                                new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // Each child of tokens/<receiver> holds one device token.
                                        // Its key is passed as the notification type, so a key of
                                        // "web" selects the web payload.
                                        for (DataSnapshot snapshot: dataSnapshot.getChildren()) {
                                            String token = (String) snapshot.getValue();
                                            SendNotification task = new SendNotification(token, snapshot.getKey());
                                            task.execute();
                                        }

                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        progress.setVisibility(View.GONE);
                                        Toast.makeText(NewMessage.this, error, Toast.LENGTH_LONG).show();
                                    }
                                });

                        // Whether or not the SMS box is ticked, the in-app message has already
                        // been written above; this branch only decides on the SMS request and how
                        // the screen is left.
                        if (sms_phone.isChecked()){
                            if (SMSSegments <= credits){

                                // setValue replaces whatever sits at sms/<phone>, so the node
                                // holds only the latest request from this sender. The count
                                // written is the one the watcher last computed.
                                mDatabase.child("sms").child(phone).setValue(
                                        new SMS(receiverPhone, phone, txt.getText().toString(), SMSSegments, "phone", shp.getString("token", "0"))
                                );
                                showInterstitial();
                                editor.putBoolean("used_sms", true);
                                editor.apply();

                                // Leaves the screen through the base-class back handling, which
                                // finishes the activity after the interstitial has been asked to
                                // show.
                                NewMessage.super.onBackPressed();
                            }
                            else {
                                // Not enough credit: the dialog cannot be dismissed by back or
                                // outside taps, so OK is the only way out, and it shows the ad and
                                // leaves.
                                AlertDialog.Builder builder = new AlertDialog.Builder(NewMessage.this);
                                builder.setMessage(not_enough_credits)
                                        .setTitle(credits_title)
                                        .setCancelable(false)
                                        .setPositiveButton("OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        showInterstitial();
                                                        NewMessage.super.onBackPressed();
                                                    }
                                                });
                                AlertDialog alert = builder.create();
                                alert.setCanceledOnTouchOutside(false);
                                alert.show();
                            }

                        }
                        else {
                            showInterstitial();
                            NewMessage.super.onBackPressed();
                        }
                        progress.setVisibility(View.GONE);



                    } catch (Exception e){
                        // Any exception while building or writing the message ends in a generic
                        // error toast; the user stays on the screen.
                        Toast.makeText(NewMessage.this, error, Toast.LENGTH_LONG).show();
                        progress.setVisibility(View.GONE);
                    }
                }
                else{
                    // Marks each empty field. When a field is non-empty but carries a pattern
                    // error, that error stays as it is and only the progress bar is hidden.
                    if (txt.getText().toString().equals("")){
                        txt.setError(required_error);
                    }
                    if (receiver.getText().toString().equals("")){
                        receiver.setError(required_error);
                    }
                    progress.setVisibility(View.GONE);
                }
            }
        });

        send_to_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progress.setVisibility(View.VISIBLE);
                if (!receiver_user.getText().toString().equals("") && !txt_to_user.getText().toString().equals("") && receiver_user.getError() == null){
                    try {

                        // Resolves the username through users/<name> in one read. The message is
                        // then stored under the phone number found there, just like the phone tab.
                        mDatabase.child("users").child(receiver_user.getText().toString()).addListenerForSingleValueEvent(
                                new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // Get user value
                                        if(dataSnapshot.exists()){

                                            Iterable<DataSnapshot> data = dataSnapshot.getChildren();
                                            for (DataSnapshot snapshot: data){
                                                String  key = snapshot.getKey();

                                                // Only the child named "phone" starts sending; other
                                                // children of the user node are skipped.
                                                if (key.equals("phone")) {
                                                    String receiverPhone = (String) snapshot.getValue();

                                                    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                                    SentMessage msg = new SentMessage(username, c.getTime().getTime() / 1000, txt_to_user.getText().toString());

                                                    mDatabase.child(receiverPhone).push().setValue(msg);
                                                    Toast.makeText(NewMessage.this, message_sent, Toast.LENGTH_LONG).show();


                                                    mDatabase.child("tokens").child(receiverPhone).addListenerForSingleValueEvent(
                                                            new ValueEventListener() {
                                                                @Override
                                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                                    for (DataSnapshot snapshot: dataSnapshot.getChildren()) {
                                                                        String token = (String) snapshot.getValue();
                                                                        SendNotification task = new SendNotification(token, snapshot.getKey());
                                                                        task.execute();
                                                                    }
                                                                }

                                                                // A failed token lookup is ignored here; the message
                                                                // itself was already written.
                                                                @Override
                                                                public void onCancelled(DatabaseError databaseError) {
                                                                }
                                                            });

                                                    // Same credit check as the phone tab, but using
                                                    // toUserSMSSegments and marking the request type as
                                                    // "user".
                                                    if (sms_user.isChecked()){
                                                        if (toUserSMSSegments <= credits){

                                                            mDatabase.child("sms").child(phone).setValue(
                                                                    new SMS(receiverPhone, phone, txt_to_user.getText().toString(), toUserSMSSegments, "user", shp.getString("token", "0"))
                                                            );

                                                            showInterstitial();
                                                            editor.putBoolean("used_sms", true);
                                                            editor.apply();

                                                            NewMessage.super.onBackPressed();
                                                        }
                                                        else {
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(NewMessage.this);
                                                            builder.setMessage(not_enough_credits)
                                                                    .setTitle(credits_title)
                                                                    .setCancelable(false)
                                                                    .setPositiveButton("OK",
                                                                            new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int id) {
                                                                                    showInterstitial();
                                                                                    NewMessage.super.onBackPressed();
                                                                                }
                                                                            });
                                                            AlertDialog alert = builder.create();
                                                            alert.setCanceledOnTouchOutside(false);
                                                            alert.show();
                                                        }

                                                    }
                                                    else {
                                                        showInterstitial();
                                                        NewMessage.super.onBackPressed();
                                                    }
                                                    progress.setVisibility(View.GONE);
                                                }
                                            }


                                        } else {
                                            // No node for that username: the error appears on the
                                            // field, which also blocks further sends until the
                                            // text changes.
                                            receiver_user.setError(doesnt_exist_error);
                                            progress.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        progress.setVisibility(View.GONE);
                                        Toast.makeText(NewMessage.this, error, Toast.LENGTH_LONG).show();
                                    }
                                });




                    } catch (Exception e){
                        Toast.makeText(NewMessage.this, error, Toast.LENGTH_LONG).show();
                        progress.setVisibility(View.GONE);
                    }
                }

                else{
                    if (txt_to_user.getText().toString().equals("")){
                        txt_to_user.setError(required_error);
                    }
                    if (receiver_user.getText().toString().equals("")){
                        receiver_user.setError(required_error);
                    }
                    progress.setVisibility(View.GONE);
                }
            }
        });



    }


    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        if (reqCode == PICK_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                Uri contactData = data.getData();
                Cursor c =  managedQuery(contactData, null, null, null, null);
                // An empty cursor shows the generic error; a contact without a phone number
                // changes nothing.
                if (c.moveToFirst()) {


                    String id =c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                    String hasPhone =c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                    if (hasPhone.equalsIgnoreCase("1")) {
                        Cursor phones = getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                        // Only the first phone row is used when a contact has several numbers.
                        phones.moveToFirst();
                        String contactNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        phones.close();

                        //keep an international prefix and strip non-digit characters from the number
                        boolean starts_with_plus = contactNumber.startsWith("+") || contactNumber.startsWith("00");
                        // Removes everything except digits and dots: "+1 (555) 123-4567" becomes
                        // "15551234567".
                        contactNumber = contactNumber.replaceAll("[^\\d.]", "").replaceAll(" ", "");

                        if (starts_with_plus){
                            // Restores the international form: "15551234567" becomes
                            // "+15551234567", and "004420..." becomes "+4420...".
                            contactNumber = '+' + contactNumber.replaceFirst("^00", "");

                        }
                        else if (contactNumber.startsWith("0")){
                            // A local number loses its trunk zero and keeps the detected home
                            // country in the picker; "0791234567" becomes "791234567".
                            contactNumber = contactNumber.substring(1);
                            ccp.setCountryForPhoneCode(countryCode);

                        }

                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        Phonenumber.PhoneNumber numberProto = null;
                        try {
                            // With an empty region, parse succeeds only for numbers starting with
                            // "+". "+15551234567" gives national 5551234567 and code 1, which
                            // moves the picker.
                            numberProto = phoneUtil.parse(contactNumber, "");
                            receiver.setText(String.valueOf(numberProto.getNationalNumber()));
                            int ccode = numberProto.getCountryCode();
                            ccp.setCountryForPhoneCode(ccode);
                        } catch (NumberParseException e) {
                            // Numbers that don't parse, including local numbers without "+", go
                            // into the field as cleaned digits, and the picker keeps its current
                            // country.
                            receiver.setText(contactNumber);
                            System.err.println("NumberParseException was thrown: " + e.toString());
                        }
                    }

                } else {
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Dialing code for the SIM country (or the locale country), looked up in the CountryCodes array
    private String getCountryZipCode() {
        String countryId;
        try {
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // With no SIM the ISO value is typically empty; it then matches no entry and the
            // method returns "".
            countryId = manager.getSimCountryIso().toUpperCase();
        } catch (Exception e) {
            countryId = getResources().getConfiguration().locale.getCountry().toUpperCase();
        }
        String[] countryCodes = getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < countryCodes.length; i++) {
            String[] parts = countryCodes[i].split(",");
            if (parts[1].trim().equals(countryId.trim())) {
                return parts[0];
            }
        }
        return "";
    }

    /**
     * Returns true only when the picker was launched. Otherwise it requests READ_CONTACTS, and the
     * picker opens from onRequestPermissionsResult once the user grants it.
     */
    private boolean checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), PICK_CONTACT);
            return true;
        }
        requestPermissions();
        return false;
    }

    private void requestPermissions() {
        // 125 is the request code that onRequestPermissionsResult matches to reopen the picker.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 125);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 125) {
            try {
                // An empty result array, which happens when the request is interrupted, throws
                // here and is caught, so the picker simply doesn't open.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), PICK_CONTACT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks for a view intent whose last path segment names a receiver. mAuth is already set in
     * onCreate, so whether username is null decides between prefilling and sign-in.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        Uri linkData = intent.getData();
        if (Intent.ACTION_VIEW.equals(action) && linkData != null) {
            String user = linkData.getLastPathSegment();
            if (mAuth != null && username != null) {
                navigation.setSelectedItemId(R.id.navigation_user);
                receiver_user.setText(user);
            } else {
                // Not signed in: the username is stashed for after sign-in, PhoneAuthActivity is
                // started and this screen is closed.
                PhoneAuthActivity.receiving_user = user;
                startActivity(new Intent(this, PhoneAuthActivity.class));
                super.onBackPressed();
            }
        } else if (!PhoneAuthActivity.receiving_user.equals("")) {
            navigation.setSelectedItemId(R.id.navigation_user);
            receiver_user.setText(PhoneAuthActivity.receiving_user);
            PhoneAuthActivity.receiving_user = "";
        }
    }

    private void handleDynamicLink(String user) {
        // Same decision as handleIntent. It also clears the stash when the link's username is
        // applied, so a stale stash cannot later overwrite it.
        if (mAuth != null && username != null) {
            navigation.setSelectedItemId(R.id.navigation_user);
            receiver_user.setText(user);
            PhoneAuthActivity.receiving_user = "";
        } else {
            PhoneAuthActivity.receiving_user = user;
            startActivity(new Intent(this, PhoneAuthActivity.class));
            super.onBackPressed();
        }
    }

    /**
     * Shows the interstitial only if one has loaded and not yet been shown; the full-screen
     * callback nulls the field after dismissal or failure.
     */
    private void showInterstitial() {
        InterstitialAd ad = this.mInterstitialAd;
        if (ad != null) {
            ad.show(this);
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.");
        }
    }


    /**
     * In-app message written under the receiver's phone node: from is the sender's username
     * (wallet value or uid), time is in epoch seconds and txt is the body. Public fields and the
     * empty constructor let Firebase map it to and from the database.
     */
    @IgnoreExtraProperties
    public class SentMessage{
        public String from;
        public long time;
        public String txt;

        public SentMessage() {
        }

        public SentMessage(String from, long time, String txt) {
            this.from = from;
            this.time = time;
            this.txt = txt;
        }

    }

    /**
     * Background task that POSTs one notification for one device token to the FCM HTTP endpoint.
     * type is the token's key in the database: "web" gets a URL click action, and any other key
     * gets the click action string the app handles. The response code is only printed, and
     * failures are printed and swallowed, so sending never reports back to the screen.
     */
    public class SendNotification extends AsyncTask<Void, Void, Void> {

        private String token;
        private String type;

        public SendNotification(String token, String type) {
            this.token = token;
            this.type = type;
        }

        @Override
        protected Void doInBackground(Void... urls) {
            try {
                URL url = new URL("https://fcm.googleapis.com/fcm/send");
                String json = "";

                // Both payloads differ only in click_action; the title, body and icon are the
                // same.
                if (type.equals("web")){
                    json = "              {" +
                            "\"notification\": {" +
                            "\"title\": \"XMessage\"," +
                            "\"body\": \"You have a new message!\"," +
                            "\"click_action\": \"https://messenger.example/\"," +
                            "\"icon\": \"https://messenger.example/img/logo.png\"" +
                            "},"+
                            "\"to\": \""+this.token + "\"" +
                            "}";
                }
                else {
                    json = "              {" +
                            "\"notification\": {" +
                            "\"title\": \"XMessage\"," +
                            "\"body\": \"You have a new message!\"," +
                            "\"click_action\": \"Respond_to_notification\"," +
                            "\"icon\": \"https://messenger.example/img/logo.png\"" +
                            "},"+
                            "\"to\": \""+this.token + "\"" +
                            "}";
                }

                // getOutputStream opens the connection while the body is written, so the explicit
                // connect afterwards has no further effect, and getResponseCode then waits for the
                // server's reply.
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setRequestProperty("Accept-Charset", "ISO-8859-1");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Authorization", "key=YOUR_FCM_SERVER_KEY");
                BufferedOutputStream wr = new BufferedOutputStream(connection.getOutputStream());
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(wr));
                out.write(json);
                out.flush();
                out.close();
                wr.close();

                connection.connect();
                // The code is logged together with the full JSON, including the token.
                int responseCode = connection.getResponseCode();
                connection.disconnect();
                System.out.println("\nSending 'POST' request to URL : " + url.toString() +"with data"+ json);
                System.out.println("Response Code : " + responseCode);
            } catch (Exception e) {
                e.printStackTrace();

            }
            return null;
        }
    }

    @IgnoreExtraProperties
    public class SMS{
        public String to;
        public String currentUser;
        public String txt;
        public int segments;
        public String type;
        public String token;

        public SMS() {
        }

        public SMS(String to, String currentUser, String txt, int segments, String type, String token) {
            this.to = to;
            this.currentUser = currentUser;
            this.txt = txt;
            this.segments = segments;
            this.type = type;
            this.token = token;
        }


    }

    /**
     * Background task that POSTs the SMS details as JSON to an HTTPS function and returns the
     * response code as text, or "0" when an exception occurs. onPostExecute treats only "200" as
     * success.
     */
    private class sendMessage extends AsyncTask<String , Void ,String> {
        String currentUser;
        String text;
        int segments;
        String to;
        String type;

        public sendMessage(String to, String currentUser, String text, int segments, String type) {
            this.to = to;
            this.currentUser = currentUser;
            this.text = text;
            this.segments = segments;
            this.type = type;
        }

        protected void onPreExecute() {
        }

        protected String doInBackground(String... params) {

            try {
                URL url = new URL("https://functions.example/sendMessage");

                // segments is sent as a quoted string, not a JSON number.
                String json = "{\"to\": \"" + this.to + "\"," +
                        "\"user\": \"" + this.currentUser + "\"," +
                        "\"text\": \"" + this.text + "\"," +
                        "\"segments\":\"" + this.segments + "\"," +
                        "\"type\": \"" + this.type + "\"}";

                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setRequestProperty("Accept-Charset", "ISO-8859-1");
                connection.setRequestProperty("Content-Type", "application/json");
                BufferedOutputStream wr = new BufferedOutputStream(connection.getOutputStream());
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(wr));
                out.write(json);
                out.flush();
                out.close();
                wr.close();

                connection.connect();
                int responseCode = connection.getResponseCode();
                System.out.println("\nSending 'POST' request to URL : " + url.toString() +"with data"+ json);
                System.out.println("Response Code : " + responseCode);
                return responseCode+"";
            } catch (Exception e) {
                e.printStackTrace();
                return "0";
            }

        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread: "200" shows the sent toast, and any other code, including
            // the "0" from a failure, shows the error toast.
            if (result.equals("200")){
                Toast.makeText(NewMessage.this, getString(R.string.sms_sent), Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(NewMessage.this, getString(R.string.sms_err), Toast.LENGTH_LONG).show();
            }
        }


        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

}
