// Stand-in for the Firebase Auth client class PhoneAuthCredential.
// Here it holds a phone number that PhoneAuthProvider has verified.
// It is not the real Firebase client.
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {

    final String phoneNumber;

    PhoneAuthCredential(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
