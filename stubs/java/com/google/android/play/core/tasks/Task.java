// Stand-in for the app store's in-app review service (Play Core), which this host lacks: the
// result of one request, handed to its listeners once it is complete.
package com.google.android.play.core.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<ResultT> {
    /** Called when a task completes, successfully or not. */
    public interface OnCompleteListener<ResultT> {
        void onComplete(Task<ResultT> task);
    }

    private final List<OnCompleteListener<ResultT>> mListeners = new ArrayList<>();
    private boolean mComplete;
    private ResultT mResult;
    private Exception mException;

    public boolean isSuccessful() {
        return mComplete && mException == null;
    }

    public ResultT getResult() {
        if (!isSuccessful()) {
            throw new IllegalStateException("The task did not succeed", mException);
        }
        return mResult;
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        if (mComplete) {
            // Runs at once on this thread; Play Core posts listeners to the main thread.
            listener.onComplete(this);
        } else {
            mListeners.add(listener);
        }
        return this;
    }

    /** Completes the task with a result (success). */
    public void setResult(ResultT result) {
        mResult = result;
        complete();
    }

    /** Completes the task with a failure. */
    public void setException(Exception exception) {
        mException = exception;
        complete();
    }

    private void complete() {
        mComplete = true;
        for (OnCompleteListener<ResultT> listener : mListeners) {
            listener.onComplete(this);
        }
        mListeners.clear();
    }
}
