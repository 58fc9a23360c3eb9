// Stand-in for the Firebase client class com.google.firebase.FirebaseException.
// Here it is the base of the errors the stand-in clients (auth, functions) report.
// It is not the real Firebase client.
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
