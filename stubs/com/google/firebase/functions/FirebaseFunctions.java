// Stand-in for the Firebase Cloud Functions client class FirebaseFunctions.
// Here it hands out references to callable functions, which HttpsCallableReference answers.
// It is not the real Firebase client.
package com.google.firebase.functions;

public class FirebaseFunctions {

    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    private FirebaseFunctions() {
    }

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference();
    }
}
