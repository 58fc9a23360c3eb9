// Stand-in for the Firebase Cloud Functions client class HttpsCallableResult.
// Here it would carry what a function returned; the stand-in's calls all fail, so none is made.
// It is not the real Firebase client.
package com.google.firebase.functions;

public abstract class HttpsCallableResult {

    public abstract Object getData();
}
