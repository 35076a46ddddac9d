// Stand-in for the app store's in-app review service (Play Core): the token of one granted
// review request.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
