/*
 * Signs a user in, either by verifying a phone number with Firebase phone auth or by connecting a
 * wallet, and then hands off to HomeActivity and finishes. The sign-in button passes the trimmed
 * number to verification with a 60-second timeout. Only a completed verification leads to a
 * Firebase sign-in with the resulting credential. The wallet button stores the connected address
 * as the "wallet" preference, and HomeActivity checks that preference before it looks for a
 * Firebase user. The progress bar shows while a number is being checked and is hidden again on
 * each failure path.
 */
package com.welrera.xmsg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import org.walletconnect.WalletConnection;

import java.util.concurrent.TimeUnit;

/**
 * Sign-in, by phone number through Firebase phone auth or with a wallet, whose address is kept as
 * the "wallet" preference. Either way the home screen then opens and this one closes.
 */
public class PhoneAuthActivity extends AppCompatActivity {
    /**
     * A username that a shared link brought in, for NewMessage to fill in. "" when there is none.
     */
    static String receiving_user = "";
    /**
     * The wallet connection. Sign-out disconnects it.
     */
    static WalletConnection wc = new WalletConnection();

    private EditText phone;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to run before the findViewById calls below, because it is what sets the content
        // view; it also applies the stored language first.
        Info.showScreen(this, R.layout.activity_phone_auth);
        setTitle(R.string.sign_in);
        phone = findViewById(R.id.phone_number);
        progress = findViewById(R.id.progressBar);
        Button signIn = findViewById(R.id.sign_in_btn);
        Button wallet = findViewById(R.id.wallet_btn);

        signIn.setOnClickListener(v -> {
            // Because of the trim, a field holding only spaces counts as empty and gets "Required"
            // without any verification starting.
            String number = phone.getText().toString().trim();
            if (number.equals("")) {
                phone.setError("Required");
                return;
            }
            progress.setVisibility(View.VISIBLE);
            // A number that cannot be verified ends in onVerificationFailed, and its message
            // becomes the field's error; HomeTest's "555" case takes this path.
            PhoneAuthProvider.getInstance().verifyPhoneNumber(number, 60, TimeUnit.SECONDS, this,
                    new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                        @Override
                        public void onVerificationCompleted(PhoneAuthCredential credential) {
                            // The credential only proves the number, so the Firebase user exists
                            // only after this sign-in succeeds; on failure the progress bar is
                            // hidden and a toast is shown, so the user can tap again.
                            FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(PhoneAuthActivity.this, task -> {
                                if (task.isSuccessful()) {
                                    openHome();
                                } else {
                                    progress.setVisibility(View.GONE);
                                    Toast.makeText(PhoneAuthActivity.this, R.string.error_try_again, Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        @Override
                        public void onVerificationFailed(FirebaseException e) {
                            progress.setVisibility(View.GONE);
                            phone.setError(e.getMessage());
                        }
                    });
        });

        wallet.setOnClickListener(v -> wc.connect(this).addOnSuccessListener(this, address -> {
            // The address is stored before openHome, and apply() updates the in-memory preferences
            // at once, so HomeActivity already sees the wallet when it is created.
            getSharedPreferences("pref", MODE_PRIVATE).edit().putString("wallet", address).apply();
            openHome();
        }));
    }

    private void openHome() {
        // Finishing here keeps the sign-in screen out of the back stack once home is open.
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }
}
