// Stand-in for Google Mobile Ads' AdLoadCallback (com.google.android.gms.ads).
// Here it is the base callback told whether an ad loaded.
// This is not the real Google Mobile Ads SDK.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<T> {

    public void onAdLoaded(T ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
