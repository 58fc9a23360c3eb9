// Stand-in for the Firebase Cloud Functions client class FirebaseFunctionsException.
// Here it is how HttpsCallableReference reports a refused call.
// It is not the real Firebase client.
package com.google.firebase.functions;

import com.google.firebase.FirebaseException;

public class FirebaseFunctionsException extends FirebaseException {

    public enum Code {
        PERMISSION_DENIED
    }

    private final Code code;

    FirebaseFunctionsException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }

    /** The stand-in's refusals carry no details. */
    public Object getDetails() {
        return null;
    }
}
