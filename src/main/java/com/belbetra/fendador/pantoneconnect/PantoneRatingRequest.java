/*
 * Headless activity that asks the Play review library for a review flow and finishes itself once
 * that flow completes or the request fails.
 */
package com.belbetra.fendador.pantoneconnect;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

public class PantoneRatingRequest extends AppCompatActivity{

    ReviewManager manager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        manager = ReviewManagerFactory.create(this);
        // The request is asynchronous, so onCreate returns before any review UI appears and the
        // listener below runs later.
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                // This finishes once the review flow reports back.
                manager.launchReviewFlow(this, reviewInfo).addOnCompleteListener(flow -> finish());
            } else {
                // There was some problem, inform the user.
                Toast.makeText(this,"An error has happened!",Toast.LENGTH_LONG).show();
                // Finishing on failure as well keeps the activity, which never sets a content
                // view, from staying open.
                finish();
            }
        });
    }
}
