/*
 * Wraps camera configuration for either camera API: the deprecated Camera.Parameters or camera2
 * CameraCharacteristics. Each public constructor fills one field and leaves the other null, so
 * callers must check which one is set. The private constructor keeps an empty config from being
 * built outside the class.
 */
package com.fendador.xritecamera;

import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;

public class FendadorCameraConfig {

    private Camera.Parameters mParameters;
    private CameraCharacteristics mCharacteristics;

    private FendadorCameraConfig() {

    }

    public FendadorCameraConfig(Camera.Parameters parameters) {
        this.mParameters = parameters;
    }

    public FendadorCameraConfig(CameraCharacteristics characteristics) {
        this.mCharacteristics = characteristics;
    }

    public Camera.Parameters getParameters() {
        return mParameters;
    }

    public void setParameters(Camera.Parameters parameters) {
        this.mParameters = parameters;
    }

    public CameraCharacteristics getCharacteristics() {
        return mCharacteristics;
    }

    public void setCharacteristics(CameraCharacteristics characteristics) {
        this.mCharacteristics = characteristics;
    }

}
