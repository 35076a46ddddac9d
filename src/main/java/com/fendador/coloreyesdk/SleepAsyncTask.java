package com.fendador.coloreyesdk;

import android.os.AsyncTask;

/**
 * Waits in the background so the camera can settle after a torch change, then tells the listener
 * on the UI thread that the next picture may be taken.
 */
class SleepAsyncTask extends AsyncTask<Void, Void, Void> {
    /**
     * One second, so each onTargetReady comes at least this long after execute unless interrupted.
     */
    static final long SLEEP_MILLISECONDS = 1000;

    private final SleepListener mListener;

    SleepAsyncTask(SleepListener listener) {
        mListener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            Thread.sleep(SLEEP_MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the listener is still told, only sooner.
            Thread.currentThread().interrupt();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        mListener.onTargetReady();
    }
}
