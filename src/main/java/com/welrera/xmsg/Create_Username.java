/*
 * Lets the signed-in account claim a unique username in Firebase Realtime Database, under the tree
 * users/. The account key is either the stored wallet value or the Firebase uid. A tap first reads
 * users/<name> once. If that node is empty, it writes a pair of nodes: users/<name> holds {phone:
 * key} and users/<key> holds {user: name}. Any previously stored username node is then removed,
 * and the new name is saved in the shared preferences file "pref".
 */
package com.welrera.xmsg;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ValueEventListener;

import java.util.Locale;

public class Create_Username extends AppCompatActivity {

    private EditText username;
    private Button createBtn;
    private ProgressBar progress;
    private FirebaseAuth mAuth;
    private DatabaseReference mDatabase;
    private SharedPreferences shp;
    private SharedPreferences.Editor editor;
    private String phone;
    private AdView mAdView;
    private FirebaseDatabase mDb;
    private String user;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, because Android rejects
        // requestFeature once content has been added. The fade transitions only exist on Lollipop
        // and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(android.view.Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setExitTransition(new Fade());
            getWindow().setEnterTransition(new Fade());
        }
        shp = getSharedPreferences("pref", MODE_PRIVATE);

        // The saved language code, "en" by default, is applied to the resources before the layout
        // is inflated, so the layout's strings come out in that language.
        String language = shp.getString("language", "en");
        Locale myLocale = new Locale(language);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        setContentView(R.layout.activity_create__username);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ImageView imageView = findViewById(R.id.imageView3);
        Glide.with(this)
                .load(R.drawable.main_bg)
                .apply(new RequestOptions().fitCenter())
                .into(imageView);
        username = findViewById(R.id.username);
        createBtn = findViewById(R.id.create_user_btn);
        createBtn.setTransformationMethod(null);
        progress = findViewById(R.id.progressBarrr);
        mAuth = FirebaseAuth.getInstance();
        mDb = FirebaseDatabase.getInstance();
        mDatabase = mDb.getReference();
        editor = shp.edit();
        // The banner loads unless the "ads" preference is exactly 1. Any other value, including a
        // missing key (read as 0), shows ads.
        if (shp.getInt("ads", 0) != 1) {

            mAdView = findViewById(R.id.banner4);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
        }
        // A wallet value other than "0" is used both as the account key and as the phone value.
        // Without one, both come from the signed-in Firebase user.
        String wallet = shp.getString("wallet", "0");
        if (!wallet.equals("0")) {
            user = wallet;
            phone = wallet;
        } else {
            phone = mAuth.getCurrentUser().getPhoneNumber();
            user = mAuth.getCurrentUser().getUid();
        }

        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progress.setVisibility(View.VISIBLE);
                // The pattern allows only letters, digits, underscore and hyphen. Because "*"
                // also matches the empty string, the equals("") test is what rejects empty input.
                if (username.getText() == null || username.getText().toString().equals("") || !username.getText().toString().matches("[a-zA-Z0-9_-]*")) {
                    // Both failing cases reach this branch, so it tests the pattern again to pick
                    // the message. Input like "a b" fails the pattern and gets "No Special
                    // Characters"; an empty box passes the pattern and gets "Required".
                    if (!username.getText().toString().matches("[a-zA-Z0-9_-]*"))
                        username.setError("No Special Characters");
                    else
                        username.setError("Required");
                    progress.setVisibility(View.GONE);

                } else {
                    try {
                        // Reads the candidate node once instead of keeping a listener attached.
                        // Only an absent node counts as free.
                        mDatabase.child("users").child(username.getText().toString()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (!dataSnapshot.exists()) {
                                    ////////////// not exist  ////////////

                                    String old= shp.getString("username","");
                                    // When the account key is null or empty, nothing is written.
                                    if (user != null && !user.equals("")) {
                                        // The node stores the account key, which is the uid or the
                                        // wallet value, under the field name phone.
                                        mDatabase.child("users").child(username.getText().toString()).setValue(new PhoneNumber(user)).addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                // The reverse node is written only after the name
                                                // node succeeds, so users/<key> never points at a
                                                // name that was not stored.
                                                mDatabase.child("users").child(user).setValue(new Username(username.getText().toString())).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {
                                                        // Example: the stored name is "alice" and "bob" is
                                                        // entered. The node users/bob gets {phone: key},
                                                        // then users/<key> gets {user: "bob"}, then
                                                        // users/alice is deleted. An empty stored name skips
                                                        // the delete.
                                                        if(!old.equals("") && !old.equals(username.getText().toString())){
                                                            mDatabase.child("users").child(old).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                @Override
                                                                public void onSuccess(Void aVoid) {

                                                                }
                                                            });
  }
                                                    }
                                                });
                                                // The preference is saved once the first write
                                                // succeeds, without waiting for the reverse node or
                                                // the delete.
                                                editor.putString("username", username.getText().toString());
                                                editor.apply();
                                                Toast.makeText(Create_Username.this, "Username created", Toast.LENGTH_LONG).show();



                                            }
                                        })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(Exception e) {

                                                        Toast.makeText(Create_Username.this, R.string.error_try_again, Toast.LENGTH_LONG).show();

                                                    }
                                                });

                                        // Leaves the screen as soon as the first write is issued.
                                        // Its success and failure callbacks arrive afterwards.
                                        onBackPressed();
                                    }


                                } else { // if exists

                                    // The name is taken by someone, and this includes the
                                    // account's own current name. The progress bar is hidden so
                                    // the user can try another name.
                                    username.setError(getString(R.string.username_exists));
                                    progress.setVisibility(View.GONE);

                                } // close else


                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                // Runs when the read is refused or fails.
                                Toast.makeText(Create_Username.this, R.string.error_try_again, Toast.LENGTH_LONG).show();
                                progress.setVisibility(View.GONE);
                            }
                        });
                    }catch (Exception e){
                        // Catches only exceptions thrown while the query is being set up. Errors
                        // inside the later callbacks are not caught here.
                        Toast.makeText(Create_Username.this, R.string.error_try_again, Toast.LENGTH_LONG).show();
                        progress.setVisibility(View.GONE);
                    }




            }}
        });

    }

    /**
     * Firebase maps the public field to the child key "phone". The no-argument constructor lets
     * Firebase build the object when reading, and unknown keys are ignored when reading.
     */
    @IgnoreExtraProperties
    public class PhoneNumber {

        public String phone;

        public PhoneNumber() {
        }

        public PhoneNumber(String phone) {
            this.phone = phone;
        }

    }
    /**
     * Serialized as {user: name}. It has the same no-argument constructor and ignores unknown keys
     * in the same way.
     */
    @IgnoreExtraProperties
    public class Username {

        public String user;

        public Username() {
        }
        public Username(String user) {
            this.user = user;
        }
    }

}
