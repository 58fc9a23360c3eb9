// Stand-in for the Firebase Dynamic Links client class PendingDynamicLinkData.
// Here it holds the link an intent was opened with.
// It is not the real Firebase client.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {

    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
