// Stand-in for Play In-App Review's ReviewManager (com.google.android.play.core.review).
// The real flow needs the Play Store app, which isn't here: requestReviewFlow hands a ReviewInfo
// and launchReviewFlow just completes, saying nothing of whether a review was left.
// This is not the real Play Core library.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {

    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return Tasks.forResult(null);
    }
}
