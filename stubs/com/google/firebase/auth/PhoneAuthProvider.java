// Stand-in for the Firebase Auth client class PhoneAuthProvider.
// No SMS can be sent here: a number in E.164 form is taken as verified at once, any other fails.
// It is not the real Firebase client.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();

    private PhoneAuthProvider() {
    }

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    /** The timeout and activity are not needed: the answer is posted to the main thread at once. */
    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Activity activity,
            final OnVerificationStateChangedCallbacks callbacks) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (phoneNumber.matches("\\+[0-9]{8,15}")) {
                    callbacks.onVerificationCompleted(new PhoneAuthCredential(phoneNumber));
                } else {
                    callbacks.onVerificationFailed(new FirebaseException("The format of the phone number "
                            + "provided is incorrect. Enter it in E.164 format: [+][country code][number]"));
                }
            }
        });
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);
    }
}
