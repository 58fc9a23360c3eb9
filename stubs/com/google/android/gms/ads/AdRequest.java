// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads).
// Here it is an empty request object built by AdRequest.Builder.
// This is not the real Google Mobile Ads SDK.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
