// Stand-in for the Firebase Auth client class AuthCredential.
// Here it is the base of the one kind of credential the stand-in knows: PhoneAuthCredential.
// It is not the real Firebase client.
package com.google.firebase.auth;

public abstract class AuthCredential {
}
