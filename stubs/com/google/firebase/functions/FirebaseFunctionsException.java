// Stand-in for the Firebase Cloud Functions client class FirebaseFunctionsException.
// Here it is how HttpsCallableReference reports a refused call.
// It is not the real Firebase client.
package com.google.firebase.functions;

import com.google.firebase.FirebaseException;

public class FirebaseFunctionsException extends FirebaseException {

    FirebaseFunctionsException(String message) {
        super(message);
    }
}
