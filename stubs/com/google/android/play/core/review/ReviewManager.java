// Stand-in for Play In-App Review (com.google.android.play:review): the review card is shown by the
// Play Store app, which can't be had here.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Grants the review flow and "shows" it by printing one line ("[InAppReview] ..."). As with Play,
 * the launch task completes whether or not a review was left.
 */
public class ReviewManager {

    private final String packageName;

    ReviewManager(String packageName) {
        this.packageName = packageName;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo(packageName));
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        // The activity is ignored and a line is only printed, while Play shows the review card
        // over that activity.
        System.out.println("[InAppReview] review card shown for " + reviewInfo.packageName);
        return Tasks.forResult(null);
    }
}
