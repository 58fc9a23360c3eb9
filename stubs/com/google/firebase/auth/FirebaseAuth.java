// Stand-in for the Firebase Auth client class FirebaseAuth.
// Here it signs in with verified phone credentials, in memory for this process only; each number
// always gets the same uid. It is not the real Firebase client.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String UID_CHARS =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final int UID_LENGTH = 28;

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCredential(final AuthCredential credential) {
        if (credential == null) {
            throw new NullPointerException("credential must not be null");
        }
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!(credential instanceof PhoneAuthCredential)) {
                    source.setException(new FirebaseException("Only phone credentials can sign in here"));
                    return;
                }
                String phoneNumber = ((PhoneAuthCredential) credential).phoneNumber;
                FirebaseUser user = new FirebaseUser(uidFor(phoneNumber), phoneNumber);
                currentUser = user;
                source.setResult(new AuthResult(user));
            }
        });
        return source.getTask();
    }

    /** 28 letters and digits taken from the SHA-256 of the number. */
    private static String uidFor(String phoneNumber) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(phoneNumber.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is missing", e);
        }
        BigInteger rest = new BigInteger(1, digest);
        BigInteger base = BigInteger.valueOf(UID_CHARS.length());
        StringBuilder uid = new StringBuilder(UID_LENGTH);
        for (int i = 0; i < UID_LENGTH; i++) {
            BigInteger[] division = rest.divideAndRemainder(base);
            uid.append(UID_CHARS.charAt(division[1].intValue()));
            rest = division[0];
        }
        return uid.toString();
    }
}
