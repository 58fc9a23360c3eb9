// Stand-in for the Firebase Cloud Functions client class HttpsCallableReference.
// The app's one function, credit_android, credits an account after the store confirms a purchase;
// no store can be reached here, so that call is refused (PERMISSION_DENIED) and any other name is
// unknown (NOT_FOUND). It is not the real Firebase client.
package com.google.firebase.functions;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class HttpsCallableReference {

    private static final String CREDIT_ANDROID = "credit_android";

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        final TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        final FirebaseFunctionsException failure;
        if (CREDIT_ANDROID.equals(name)) {
            failure = new FirebaseFunctionsException("The purchase could not be checked with the store",
                    FirebaseFunctionsException.Code.PERMISSION_DENIED, null);
        } else {
            failure = new FirebaseFunctionsException("No function named " + name,
                    FirebaseFunctionsException.Code.NOT_FOUND, null);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                source.setException(failure);
            }
        });
        return source.getTask();
    }
}
