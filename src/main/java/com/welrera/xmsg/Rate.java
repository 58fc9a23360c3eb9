/*
 * Shows a rating screen. A rating above 3 offers to open the app's store page, a rating of 0 shows
 * an error toast, and any other rating shows a support message. Before the layout is inflated it
 * applies the fade transitions and the language saved in the "pref" preferences. Each dialog's OK
 * button closes the screen with onBackPressed.
 */
package com.welrera.xmsg;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class Rate extends AppCompatActivity {
   RatingBar mRatingBar;
   TextView mRatingScale;

   EditText mFeedback;
   Button mSendFeedback;
    private SharedPreferences shp;
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);

       if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
          getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

          getWindow().setExitTransition(new Fade());
          getWindow().setEnterTransition(new Fade());
       }
      // Reads the "language" preference, defaulting to "en". It sets it as the default locale and
      // pushes it into the resource configuration before the layout is inflated, so strings
      // resolve in that language.
      shp = getSharedPreferences("pref", MODE_PRIVATE);
      Locale locale = new Locale(shp.getString("language","en"));
      Locale.setDefault(locale);
      android.content.res.Configuration config = new android.content.res.Configuration();
      config.locale = locale;
      getResources().updateConfiguration(config,getResources().getDisplayMetrics());

       setContentView(R.layout.activity_rate);
       mRatingBar=findViewById(R.id.ratingBar);
       mSendFeedback=findViewById(R.id.btnSubmit);




       // Starts at zero so the user must pick a rating; otherwise the 0 branch below answers the
       // submit with an error toast.
       mRatingBar.setRating(0);
       mSendFeedback.setOnClickListener( new View.OnClickListener(){
          public void onClick(View v) {
             // Ratings are checked from the top down: above 3 goes to the store dialog, exactly 0
             // to the error, and anything greater than 0 up to 3 (for example 2.5) to the support
             // dialog.
             if (mRatingBar.getRating()>3) {

                AlertDialog.Builder builder = new AlertDialog.Builder(Rate.this);
                builder.setMessage(getString(R.string.thanks_rating))
                        .setTitle(getString(R.string.thanks_title))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                              Uri uri = Uri.parse("market://details?id=com.welrera.xmsg");
                              Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                              // Open the store in its own task without keeping it in the history.
                              goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                      Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                      Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                              // Tries the store app's link first. If no activity can handle it, it
                              // falls back to opening the store's web page with a plain
                              // ACTION_VIEW.
                              try {
                                 startActivity(goToMarket);
                              } catch (ActivityNotFoundException e) {
                                 startActivity(new Intent(Intent.ACTION_VIEW,
                                         Uri.parse("http://play.google.com/store/apps/details?id=com.welrera.xmsg")));
                              }
                              // Leaves the rating screen after the store has been launched, so
                              // returning does not land back here.
                              Rate.this.onBackPressed();
                           }
                        });
                AlertDialog alert = builder.create();
                alert.show();

             }  else if (mRatingBar.getRating()==0){
                Toast toast = Toast.makeText(Rate.this, getText(R.string.rate_error), Toast.LENGTH_LONG);
                toast.show();
             }
             else {


                AlertDialog.Builder builder = new AlertDialog.Builder(Rate.this);
                builder.setMessage(getString(R.string.contact_support))
                        .setTitle(getString(R.string.support_title))
                        .setCancelable(true)

                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int id) {
                                       Rate.this.onBackPressed();

                                   } });

                AlertDialog alert = builder.create();
                alert.show();

             }
          }
       });
    }
}
