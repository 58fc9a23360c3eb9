// Stand-in for Google Mobile Ads' LoadAdError (com.google.android.gms.ads).
// Here it is the error reported when an ad fails to load (always "no fill").
// This is not the real Google Mobile Ads SDK.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
