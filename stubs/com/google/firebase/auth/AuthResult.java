// Stand-in for the Firebase Auth client type AuthResult.
// Here it only marks a sign-in that succeeded; the user is FirebaseAuth.getCurrentUser().
// It is not the real Firebase client.
package com.google.firebase.auth;

public class AuthResult {

    AuthResult() {
    }
}
