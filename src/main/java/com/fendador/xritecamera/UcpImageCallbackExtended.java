/*
 * Base for image callbacks that wrap another UcpImageCallback and can throttle the frames they
 * deliver, using the interval from SnapshotSettings.
 */
package com.fendador.xritecamera;

public abstract class UcpImageCallbackExtended implements UcpImageCallback {

    protected UcpImageCallback mPreviewCallback;
    protected SnapshotSettings mSnapshotSettings;

    private long mTimeSinceLastFrame = 0;

    protected UcpImageCallbackExtended(UcpImageCallback imageCallback) {
	    mPreviewCallback = imageCallback;
    }

    protected UcpImageCallbackExtended(UcpImageCallback imageCallback, SnapshotSettings snapshotSettings) {
	    mPreviewCallback = imageCallback;
        mSnapshotSettings = snapshotSettings;
    }

    /**
     * Returns true on the first call. Afterwards it returns true only when strictly more than
     * getMillisecondsBetweenFrames has passed since the last accepted call, and only then does it
     * update the stored time. With 500 ms, accepting at 1000 and then calling at 1400 gives false,
     * while a call at 1501 gives true.
     */
    protected boolean hasEnoughTimePassedForSnapshot() {
        long currentTime = System.currentTimeMillis();
        if (mTimeSinceLastFrame == 0) {
            mTimeSinceLastFrame = currentTime;
            return true;
        }

        if ((currentTime - mTimeSinceLastFrame) > mSnapshotSettings.getMillisecondsBetweenFrames()) {
            mTimeSinceLastFrame = currentTime;
            return true;
        }

        return false;
    }
}
