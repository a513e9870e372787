// Stand-in for Play In-App Review (com.google.android.play:review): the review card is shown by the
// Play Store app, which can't be had here.
package com.google.android.play.core.review;

/**
 * Leave to show the review card for one app.
 */
public final class ReviewInfo {

    final String packageName;

    ReviewInfo(String packageName) {
        this.packageName = packageName;
    }
}
