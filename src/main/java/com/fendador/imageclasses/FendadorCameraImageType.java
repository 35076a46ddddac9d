package com.fendador.imageclasses;

import android.graphics.ImageFormat;

/**
 * <p>
 *     This enum maps image formats between the
 *     android camera values and the value used in the SDK. So far
 *     the values are set to the integers from the ImageFormat class.
 * </p>
 */

public enum FendadorCameraImageType {
    /**
     * Each constant holds the matching ImageFormat value so it can go straight to camera APIs.
     */
    NV_21(ImageFormat.NV21),
    YUV_420_888(ImageFormat.YUV_420_888),
    JPEG(ImageFormat.JPEG),
    RAW_SENSOR(ImageFormat.RAW_SENSOR);

    int mCameraValue;

    FendadorCameraImageType(int cameraValue) {
        mCameraValue = cameraValue;
    }

    public int getCameraValue() {
        return mCameraValue;
    }

    public static FendadorCameraImageType getImageTypeFromCameraValue(int cameraValue) {
        switch (cameraValue) {
            case ImageFormat.JPEG:
                return JPEG;
            case ImageFormat.NV21:
                return NV_21;
            case ImageFormat.RAW_SENSOR:
                return RAW_SENSOR;
            case ImageFormat.YUV_420_888:
                return YUV_420_888;
        }

        // Unsupported camera formats return null, so callers must check the result.
        return null;
    }
}
