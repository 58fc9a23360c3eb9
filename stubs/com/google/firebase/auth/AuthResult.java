// Stand-in for the Firebase Auth client type AuthResult.
// Here it carries the user a sign-in produced.
// It is not the real Firebase client.
package com.google.firebase.auth;

public class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
