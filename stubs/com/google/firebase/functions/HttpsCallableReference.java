// Stand-in for the Firebase Cloud Functions client class HttpsCallableReference.
// The app's one function, credit_android, credits an account after the store confirms a purchase;
// no store can be reached here, so the call is refused.
// It is not the real Firebase client.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HttpsCallableReference {

    HttpsCallableReference() {
    }

    public Task<HttpsCallableResult> call(Object data) {
        return Tasks.forException(new FirebaseFunctionsException(
                "The purchase could not be checked with the store"));
    }
}
