// Stand-in for Google Mobile Ads' FullScreenContentCallback (com.google.android.gms.ads).
// Here it only declares the empty callbacks; the stand-in never shows full-screen ads.
// This is not the real Google Mobile Ads SDK.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
