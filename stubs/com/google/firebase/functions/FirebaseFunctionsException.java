// Stand-in for the Firebase Cloud Functions client class FirebaseFunctionsException.
// Here it is how HttpsCallableReference reports a refused or unknown function.
// It is not the real Firebase client.
package com.google.firebase.functions;

import com.google.firebase.FirebaseException;

public class FirebaseFunctionsException extends FirebaseException {

    public enum Code {
        NOT_FOUND,
        PERMISSION_DENIED
    }

    private final Code code;
    private final Object details;

    FirebaseFunctionsException(String message, Code code, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }

    public Code getCode() {
        return code;
    }

    public Object getDetails() {
        return details;
    }
}
