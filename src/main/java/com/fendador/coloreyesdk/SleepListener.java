package com.fendador.coloreyesdk;

/**
 * <p>
 *     Currently internal only, this should allow additional processes to
 *     fire off after the current process is completed
 * </p>
 */
interface SleepListener {
    /**
     * Fired once the target is ready so that follow-on work can run.
     */
    public void onTargetReady();
}
