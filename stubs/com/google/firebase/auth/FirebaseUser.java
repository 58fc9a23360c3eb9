// Stand-in for the Firebase Auth client class FirebaseUser.
// Here it is the signed-in user: a uid derived from the phone number, and that number.
// It is not the real Firebase client.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;
    private final String phoneNumber;

    FirebaseUser(String uid, String phoneNumber) {
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    public String getUid() {
        return uid;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
