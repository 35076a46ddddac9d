package com.fendador.mobilesdks;

/**
 * This is the prelinearization applied to a raw image.
 */
public enum CameraPrelinearization {
    /**
     * The native code uses the ordinal of each constant, so keep the existing order.
     */
    NONE,
    GENERIC_SRGB,
    APPLE_IOS_NEW,
    APPLE_IOS,
    CURVE,
    PARAMETRIC_CURVE;
}
