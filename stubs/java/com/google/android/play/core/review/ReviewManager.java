// Stand-in for the app store's in-app review service (Play Core). There is no store on this host:
// a request fails unless a test's own call to setReviewAvailable(true) lets it succeed.
package com.google.android.play.core.review;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {
    private static boolean sReviewAvailable;
    private static int sLaunchCount;

    ReviewManager() {
    }

    /** For tests only: whether the next requests succeed. */
    public static void setReviewAvailable(boolean available) {
        sReviewAvailable = available;
    }

    /** How many review flows were launched in this process. */
    public static int getLaunchCount() {
        return sLaunchCount;
    }

    /** Asks the store for a review flow; the answer is delivered on the main thread. */
    public Task<ReviewInfo> requestReviewFlow() {
        final Task<ReviewInfo> task = new Task<>();
        final boolean available = sReviewAvailable;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (available) {
                task.setResult(new ReviewInfo());
            } else {
                task.setException(new IllegalStateException("No app store is available on this device"));
            }
        });
        return task;
    }

    /** Shows the review flow (here: counts it) and completes at once. */
    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        if (reviewInfo == null) {
            throw new IllegalArgumentException("reviewInfo");
        }
        sLaunchCount++;
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }
}
