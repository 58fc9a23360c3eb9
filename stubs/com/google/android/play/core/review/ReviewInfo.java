// Stand-in for Play In-App Review's ReviewInfo (com.google.android.play.core.review).
// Here it is an empty token handed from requestReviewFlow to launchReviewFlow.
// This is not the real Play Core library.
package com.google.android.play.core.review;

public class ReviewInfo {

    ReviewInfo() {
    }
}
