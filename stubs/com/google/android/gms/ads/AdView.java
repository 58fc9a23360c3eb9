// Stand-in for Google Mobile Ads' AdView (com.google.android.gms.ads).
// Here it is an empty banner view that layouts can hold; loadAd never fills an ad.
// This is not the real Google Mobile Ads SDK.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No ad server is reachable here, so no ad is filled and the view stays empty. */
    public void loadAd(AdRequest request) {
    }
}
