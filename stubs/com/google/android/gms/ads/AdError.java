// Stand-in for Google Mobile Ads' AdError (com.google.android.gms.ads).
// Here it holds an error code and message for ad failures.
// This is not the real Google Mobile Ads SDK.
package com.google.android.gms.ads;

public class AdError {

    private final int code;
    private final String message;

    AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdError{code=" + code + ", message=" + message + "}";
    }
}
