// Stand-in for Play In-App Review (com.google.android.play:review): the review card is shown by the
// Play Store app, which can't be had here.
package com.google.android.play.core.review;

import android.content.Context;

/**
 * Makes the review manager of an app.
 */
public final class ReviewManagerFactory {

    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager(context.getPackageName());
    }
}
