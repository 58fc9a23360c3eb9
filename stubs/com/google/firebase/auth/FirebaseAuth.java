// Stand-in for the Firebase Auth client class FirebaseAuth.
// Here it signs in with verified phone credentials, in memory for this process only; each number
// always gets the same uid. It is not the real Firebase client.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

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

    /** The uid is 32 hex digits of a name-based UUID of the number. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String phoneNumber = ((PhoneAuthCredential) credential).phoneNumber;
        String uid = UUID.nameUUIDFromBytes(phoneNumber.getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        currentUser = new FirebaseUser(uid, phoneNumber);
        return Tasks.forResult(new AuthResult());
    }
}
