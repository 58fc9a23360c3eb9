/*
 * Sends a reply to the conversation partner whose id arrives in the "from" intent extra. On start
 * it applies the saved language, picks the sender id from the "wallet" preference or the signed-in
 * user, reads the credit balance, and loads ads unless the "ads" preference is 1. A text watcher
 * keeps SMSSegments in step with the typed text. The send button pushes a SentMessage under the
 * recipient's node and fires one SendNotification per token under tokens/<from>. If SMS is ticked
 * and credits cover SMSSegments, it also writes an SMS request under sms/<phone>, then shows the
 * interstitial and leaves.
 */
package com.welrera.xmsg;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Fade;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

public class Reply extends AppCompatActivity {

 private boolean adLoaded=false;

 private SharedPreferences shp;


 @IgnoreExtraProperties
 public class SentMessage {

    public String from;
    /**
     * Seconds since the epoch, filled from the UTC calendar's millisecond time divided by 1000.
     */
    public long time;
    public String txt;

    public SentMessage(){}

    public SentMessage(String from, long time, String txt) {
       this.from = from;
       this.time = time;
       this.txt = txt;
    }

 }
 /**
  * SMS request written under sms/<phone>. It holds the recipient, the sender, the text, the
  * segment count from the text watcher, the type "user" and the "token" preference (default "0").
  */
 @IgnoreExtraProperties
 public class SMS {
   public String to;
   public String currentUser;
   public String txt;
   public int segments;
   public String type;
   public String token;

   public SMS(){}

   public SMS(String to, String currentUser, String txt, int segments, String type, String token) {
      this.to = to;
      this.currentUser = currentUser;
      this.txt = txt;
      this.segments=segments;
      this.type = type;
      this.token = token;
   }

 }

   private Button reply;
   private TextView counter;
   private FirebaseAuth mAuth;
   private ProgressBar progress;
   private CheckBox sms_box;

  private String TAG="Ad";
  private InterstitialAd mInterstitialAd;

   private FirebaseDatabase mDb;
   private DatabaseReference mDatabase;

   /**
    * Characters per SMS segment: 142 when every character is in the GSM set, 49 otherwise. For
    * example, 150 GSM characters give ceil(150/142) = 2 segments.
    */
   private static final int limitNonGSM=49;
  private static final int limitGSM=142;

  private EditText replyTxt;
   private TextView creditsView;
   private String username;

  private String phone;
  private static int credits;

  /**
   * Starts at 1 and is recomputed on each text change. An empty text makes it 0.
   */
  private int SMSSegments=1;

  private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
          getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

          getWindow().setExitTransition(new Fade());
          getWindow().setEnterTransition(new Fade());
       }
      shp = getSharedPreferences("pref", MODE_PRIVATE);
      Locale locale = new Locale(shp.getString("language","en"));
      Locale.setDefault(locale);
      android.content.res.Configuration config = new android.content.res.Configuration();
      config.locale = locale;
      getResources().updateConfiguration(config,getResources().getDisplayMetrics());
        setContentView(R.layout.activity_reply);


        setTitle("Reply");
        ImageView iv = findViewById(R.id.imageView3);
        Glide.with(this).load(R.drawable.main_bg).apply(new RequestOptions().fitCenter()).into(iv);

        Toolbar my_toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(my_toolbar);


       reply = findViewById(R.id.reply);
       reply.setTransformationMethod(null);
       replyTxt=findViewById(R.id.replyTxt);
       counter=findViewById(R.id.counterr);
       counter.setVisibility(View.INVISIBLE);

       mAuth = FirebaseAuth.getInstance();

       mDb = FirebaseDatabase.getInstance();
       mDatabase = mDb.getReference();
       progress=findViewById(R.id.progressBarr);

       sms_box=findViewById(R.id.sms_reply);
       creditsView=findViewById(R.id.creditsView);

        // A stored wallet value other than "0" serves as both the phone key and the sender name.
        // Otherwise the Firebase user's phone number and uid are used, which requires a signed-in
        // user.
        String wallet=shp.getString("wallet","0");
        if(!wallet.equals("0")){
          phone=wallet;
          username=wallet;
        }else {
          phone = mAuth.getCurrentUser().getPhoneNumber();

          username = mAuth.getCurrentUser().getUid();
        }
       // The SMS option stays disabled until the credits read resolves, so it cannot be ticked
       // before the balance is known. If that read is cancelled, the box stays disabled.
       sms_box.setChecked(false);
       sms_box.setEnabled(false);
       sms_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
             if(!isChecked){
                counter.setVisibility(View.INVISIBLE);
             }else{
                counter.setVisibility(View.VISIBLE);
             }
          }
       });

       sms_box.setText(getString(R.string.sms_box));
       // One-time read of credits/<phone>. The value is converted with toString and then parseInt,
       // so it parses whether stored as a number or a numeric string. A missing "credits" child
       // counts as 0.
       mDatabase.child("credits/"+phone).addListenerForSingleValueEvent(
               new ValueEventListener() {
                  @Override
                  public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                     if(dataSnapshot.hasChild("credits")) {
                       Map<String,Object> value = (HashMap<String,Object>)dataSnapshot.getValue();
                       int c=Integer.parseInt((value.get("credits")).toString());
                       creditsView.setText(Reply.this.getString(R.string.credits_txt)+c);
                       credits=c;
                       sms_box.setEnabled(true);
                     }else{
                       credits=0;
                       creditsView.setText(Reply.this.getString(R.string.credits_txt)  +credits);
                       sms_box.setEnabled(true);
                     }
                  } @Override
                  public void onCancelled(@NonNull DatabaseError databaseError) {
                     Toast.makeText(getApplicationContext(),R.string.error_try_again,Toast.LENGTH_SHORT).show();
                     Log.w("XMsg", "loadMessages:onCancelled", databaseError.toException());
                  }
               }
       );

     // Interstitial and banner ads are requested only when the "ads" preference is not 1.
     if (shp.getInt("ads",0) != 1) {
       AdRequest adRequest = new AdRequest.Builder().build();

       InterstitialAd.load(this,getString(R.string.reply_ad), adRequest,
               new InterstitialAdLoadCallback() {
                 @Override
                 public void onAdLoaded(InterstitialAd interstitialAd) {
                   // The mInterstitialAd reference will be null until
                   // an ad is loaded.
                   mInterstitialAd = interstitialAd;
                   // Both the dismiss and the failed-to-show callbacks clear the reference, so
                   // showInterstitial never tries to show an ad that was already used or could not
                   // be shown.
                   mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                     @Override
                     public void onAdClicked() {
                       Log.d(TAG, "Ad was clicked.");
                     }

                     @Override
                     public void onAdDismissedFullScreenContent() {
                       // Called when fullscreen content is dismissed.
                       Log.d(TAG, "Ad dismissed fullscreen content.");
                       mInterstitialAd = null;
                     }

                     @Override
                     public void onAdFailedToShowFullScreenContent(AdError adError) {
                       // Called when fullscreen content failed to show.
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

    if (shp.getInt("ads",0) != 1) {
      mAdView = findViewById(R.id.banner2);
      AdRequest adRequest = new AdRequest.Builder().build();
      mAdView.loadAd(adRequest);
    }

       replyTxt.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }
          @Override
          public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
             // Counts UTF-16 chars, so a character outside the Basic Multilingual Plane adds 2 to
             // the length.
             int length=charSequence.length();
             boolean isGSM=true;
             String gsm_alphabet = "@£$¥èéùìòÇØøÅåΔ_ΦΓΛΩΠΨΣΘΞ^{}\\[~]|€ÆæßÉ! \"#¤%&'()*+,-./0123456789:;<=>?¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";

             for (int i = 0; i < length; i++) {
                // A single character missing from gsm_alphabet marks the whole text non-GSM. For
                // example, 100 characters with one Cyrillic letter give ceil(100/49) = 3, and the
                // counter shows "100/3".
                if(!gsm_alphabet.contains(charSequence.charAt(i)+"")){
                   isGSM=false;
                }
             }

             if(isGSM){
                counter.setText(charSequence.length()+"/"+(int)Math.ceil((double)length/limitGSM));
                SMSSegments=(int)Math.ceil((double)length/limitGSM);
             }else{
                counter.setText(charSequence.length()+"/"+(int)Math.ceil((double)length/limitNonGSM));
                SMSSegments=(int)Math.ceil((double)length/limitNonGSM);
             }

          }

          @Override
          public void afterTextChanged(Editable s) {
          }
       });

      reply.setOnClickListener( new View.OnClickListener(){
         public void onClick(View v) {
            // The progress bar is shown first and hidden again on every exit path: after the send,
            // in the catch block, and in the empty-text branch.
            progress.setVisibility(View.VISIBLE);


            // An empty reply is rejected with a field error, and nothing is written.
            if (!(replyTxt.getText().toString()).equals("")) {
               try {

                  Intent intent = getIntent();
                  Bundle b = intent.getExtras();
                  // A missing extras bundle throws inside the try, which ends in the error toast
                  // instead of a crash.
                  final String from = b.getString("from");
                  Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                  // The Date's millisecond value does not depend on the calendar's zone, so
                  // dividing by 1000 gives epoch seconds.
                  SentMessage msg = new SentMessage(username, calendar.getTime().getTime()/1000, replyTxt.getText().toString());

                  // push() makes a new unique child key, so each reply is stored as a separate
                  // entry under the recipient's node instead of replacing the last one.
                  mDatabase.child(from).push().setValue(msg);
                  Toast.makeText(Reply.this,R.string.message_sent_toast,Toast.LENGTH_LONG).show();


                  // Each child of tokens/<from> is keyed by device type and holds a token. Every
                  // child gets its own SendNotification, and the "web" type chooses the web click
                  // action.
                  Query tokensQuery = mDatabase.child("tokens").child(from);
                  tokensQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                     @Override
                     public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                           String token=(String) postSnapshot.getValue();
                           String type=postSnapshot.getKey();
                           new SendNotification(token,type).execute();

                        }
                     }

                     @Override
                     public void onCancelled(@NonNull DatabaseError databaseError) {
                     }
                  });


                  // The SMS branch compares the segment count with the credits loaded at start.
                  // The in-app message has already been written at this point whatever happens
                  // here.
                  if(sms_box.isChecked()) {
                    if (SMSSegments <= credits) {
                      // Recipients whose id starts with "0x" in any letter case are treated as
                      // wallet addresses. No SMS is written for them, but the screen still closes.
                      if (from.toLowerCase().startsWith("0x")) {
                        Toast.makeText(Reply.this, "Sender is using wallet address (SMS not supported)", Toast.LENGTH_LONG).show();
                      } else {
                        // setValue replaces whatever was stored at sms/<phone>, so a newer request
                        // from the same sender overwrites an older one.
                        mDatabase.child("sms").child(phone).setValue(new SMS(from, phone, replyTxt.getText().toString(), SMSSegments, "user",shp.getString("token","0")));
                      }
                      // The interstitial is shown only if one finished loading. Otherwise the call
                      // just logs and the screen closes.
                      showInterstitial();
                      onBackPressed();
                    } else {
                      // Not enough credits: a dialog that cannot be dismissed by touch or back
                      // explains the shortfall, and its OK shows the ad and leaves.
                      AlertDialog.Builder builder = new AlertDialog.Builder(Reply.this);
                      builder.setMessage(Reply.this.getString(R.string.not_enough_credits))
                              .setTitle(Reply.this.getString(R.string.credits_title))
                              .setCancelable(false)
                              .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int id) {
                                   showInterstitial();
                                    onBackPressed();
                                 }
                              });
                      AlertDialog alert = builder.create();
                      alert.setCanceledOnTouchOutside(false);
                      alert.show();
                    }
                  }else{
                    showInterstitial();
                    onBackPressed();
                  }
                  progress.setVisibility(View.GONE);
               } catch (Exception e) {
                  Toast.makeText(Reply.this, R.string.error_try_again, Toast.LENGTH_LONG).show();
                  progress.setVisibility(View.GONE);
               }

            } else {
               replyTxt.setError("Required");
               progress.setVisibility(View.GONE);
            }

         }
      });




    }

 /**
  * Posts a JSON body built by string concatenation to a cloud function. doInBackground returns the
  * HTTP status as a string, or "0" on any exception, and onPostExecute shows the sent toast only
  * for "200".
  */
 private class sendMessage extends AsyncTask<String, Void, String> {

    String to;
    String currentUser;
    String text;
    int segments;
    String type;
    @Override
    protected void onPreExecute() {

    }

    public sendMessage(String to, String currentUser, String text, int segments, String type) {
       this.to = to;
       this.currentUser = currentUser;
       this.text = text;
       this.segments = segments;
       this.type = type;
    }

    @Override
    protected String doInBackground(String... params) {
       try {

          String url = "https://cloud-functions.example/sendMessage";
          URL obj = new URL(url);

          String urlParameters = "{\"to\": \""+to+"\",\"user\": \""+currentUser+"\",\"text\": \""+text+"\",\"segments\":\""+segments+"\",\"type\": \""+type+"\"}";

          HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

          //add request header
          con.setRequestMethod("POST");
          con.setRequestProperty("User-Agent", "Mozilla/5.0");
          con.setRequestProperty("Accept-Charset", "ISO-8859-1");
          con.setRequestProperty("Content-Type", "application/json");

          OutputStream os = new BufferedOutputStream(con.getOutputStream());
          BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
          writer.write(urlParameters);
          writer.flush();
          writer.close();
          os.close();
          con.connect();

          int responseCode = con.getResponseCode();

          System.out.println("\nSending 'POST' request to URL : " + url.toString() + "with data" +urlParameters);
          System.out.println("Response Code : " + responseCode);

          return String.valueOf(responseCode);

       } catch (Exception ex) {
          ex.printStackTrace();
       }
       return "0";
    }

    @Override
    protected void onPostExecute(String result) {
       // Every result other than "200", including the "0" from a failed request, shows the SMS
       // error toast.
       if (result.equals("200")) {
          Toast.makeText(Reply.this, Reply.this.getString(R.string.sms_sent), Toast.LENGTH_LONG).show();
       } else {
          Toast.makeText(Reply.this, Reply.this.getString(R.string.sms_err), Toast.LENGTH_LONG).show();
       }

    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }
 }

 /**
  * Sends one notification through FCM to a single device token on a background thread. The
  * response code is only printed, and errors are printed and swallowed.
  */
 public class SendNotification extends AsyncTask<Void, Void, Void> {
    private String token,type;
    public SendNotification(String token,String type){
       this.token = token;
       this.type = type;
    }
    protected Void doInBackground(Void... params) {
       try {


          String urlRouteString = "https://fcm.googleapis.com/fcm/send";


          String urlParameters="";
          URL url = new URL(urlRouteString);
          // Web tokens get a web page as the click action, while every other type gets the
          // "Respond_to_notification" action.
          if(this.type.equals("web")){
             urlParameters  = "              {\"notification\": {\"title\": \"XMessage\",\"body\": \"You have a new message!\",\"click_action\": \"https://messenger.example/\",\"icon\": \"https://messenger.example/img/logo.png\"},\"to\": " +
                     "\"" + token + "\"}";
          }else{
              urlParameters  = "              {\"notification\": {\"title\": \"XMessage\",\"body\": \"You have a new message!\",\"click_action\": \"Respond_to_notification\",\"icon\": \"https://messenger.example/img/logo.png\"},\"to\": " +
                     "\"" + token + "\"}";
          }


          HttpURLConnection con = (HttpURLConnection) url
                  .openConnection();
          con.setRequestMethod("POST");
          con.setRequestProperty("User-Agent", "Mozilla/5.0");
          con.setRequestProperty("Accept-Charset", "ISO-8859-1");
          con.setRequestProperty("Content-Type", "application/json");
          con.setRequestProperty("Authorization","key=YOUR_FCM_SERVER_KEY");


          OutputStream os = new BufferedOutputStream(con.getOutputStream());
          BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
          writer.write(urlParameters);
          writer.flush();
          writer.close();
          os.close();

          con.connect();


          int responseCode = con.getResponseCode();
          con.disconnect();

          System.out.println("\nSending 'POST' request to URL : " + url.toString());
          System.out.println("Response Code : " + responseCode);

       } catch (Exception e) {
          e.printStackTrace();
       }
       return null;
    }
 }

  /**
   * Safe to call when no ad is loaded. It only shows an ad that is ready and is called just before
   * leaving the screen.
   */
  private void showInterstitial() {
    if (mInterstitialAd != null) {
      mInterstitialAd.show(Reply.this);
    } else {
      Log.d("TAG", "The interstitial ad wasn't ready yet.");
    }

  }


}
