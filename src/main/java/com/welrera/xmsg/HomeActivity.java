package com.welrera.xmsg;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;

/**
 * The launcher. With nobody signed in (no stored wallet and no Firebase user) it opens the sign-in
 * screen and closes. Otherwise it shows the home grid and registers this device's push token
 * under tokens/<owner>/android (and tokens/<phone number>/android for a phone account) and as the
 * "token" preference.
 */
public class HomeActivity extends AppCompatActivity implements GridAdapter.onReplyButtonClickListener {
    /**
     * Shown by the grid's messages option before Main. It stays null until an ad is loaded.
     */
    static InterstitialAd mInterstitialAd_messages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences shp = getSharedPreferences("pref", MODE_PRIVATE);
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        String wallet = shp.getString("wallet", "0");
        if (wallet.equals("0") && mAuth.getCurrentUser() == null) {
            startActivity(new Intent(this, PhoneAuthActivity.class));
            finish();
            return;
        }
        String owner = wallet.equals("0") ? mAuth.getCurrentUser().getUid() : wallet;
        String phone = wallet.equals("0") ? mAuth.getCurrentUser().getPhoneNumber() : wallet;
        Info.showScreen(this, R.layout.activity_home);
        setTitle("");

        RecyclerView grid = findViewById(R.id.grid);
        GridAdapter gridAdapter = new GridAdapter(this, this);
        gridAdapter.setData(Arrays.asList("new_message", "messages", "share", "edit_user", "payment", "credit",
                "earn", "tutorial", "rate", "like", "tg", "language", "sign_out"));
        grid.setLayoutManager(new GridLayoutManager(this, 3));
        grid.setAdapter(gridAdapter);

        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(this, token -> {
            FirebaseDatabase.getInstance().getReference("tokens").child(owner).child("android").setValue(token);
            // Sends by phone number read tokens/<number>, so a phone account is found there too.
            if (!phone.equals(owner))
                FirebaseDatabase.getInstance().getReference("tokens").child(phone).child("android").setValue(token);
            shp.edit().putString("token", token).apply();
        });

        // As on the other screens, no ad loads when the "ads" preference is 1.
        if (shp.getInt("ads", 0) != 1) {
            InterstitialAd.load(this, getString(R.string.messages_ad), new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            mInterstitialAd_messages = interstitialAd;
                            // The grid shows the ad instead of opening Main, so Main opens when it
                            // is dismissed.
                            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    mInterstitialAd_messages = null;
                                    startActivityForResult(new Intent(HomeActivity.this, Main.class), 421);
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            mInterstitialAd_messages = null;
                        }
                    });
        }
    }

    @Override
    public void onReplyButtonClicked(String str) {
    }
}
