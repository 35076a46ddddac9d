package sdk.coloreye.fendador.com.coloreyesdk;

/**
 * Listener for sleep thread complete
 */
interface SleepListener {
    /**
     * Called once the sleep has finished.
     */
    public void onSleepComplete();
}
