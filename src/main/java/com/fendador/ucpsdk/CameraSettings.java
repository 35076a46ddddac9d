/*
 * Holds the flash mode and camera position of a capture and derives one shared setting from a list
 * of measurements. The first measurement's flash and position serve as the reference, and any
 * measurement that differs causes a throw, so a match is only computed from measurements taken
 * alike.
 */
package com.fendador.ucpsdk;

import java.io.Serializable;
import java.util.ArrayList;

public class CameraSettings implements Serializable{
    public FlashMode mFlashMode;
    public CameraPosition mCameraPosition;

    private CameraSettings(){

    }

    public CameraSettings(FlashMode flash, CameraPosition position){
        mFlashMode = flash;
        mCameraPosition = position;
    }

    /**
     * Rejects null input and an empty list.
     */
    static CameraSettings getCameraSettingsFromMeasurements(ArrayList<CEExtractedColor> measurements) throws UcpException{
        if(measurements == null || measurements.isEmpty())
            throw new UcpException("There were no measurements detected when requesting a color match.",
                    UcpExceptionType.NO_MEASUREMENTS_DETECTED,
                    Thread.currentThread().getStackTrace());

        FlashMode initialFlash = measurements.get(0).getCameraSettings().mFlashMode;
        CameraPosition initialCameraPosition = measurements.get(0).getCameraSettings().mCameraPosition;

        // The first element is compared with itself and passes; for example, flash OFF and back
        // camera followed by flash ON and back camera throws CAMERA_SETTINGS_DONT_MATCH.
        for(CEExtractedColor ecc : measurements){
            if(ecc.getCameraSettings().mFlashMode != initialFlash || ecc.getCameraSettings().mCameraPosition != initialCameraPosition)
                throw new UcpException("In order to calculate a match, the measurements must have been taken with the same settings from the camera.",
                        UcpExceptionType.CAMERA_SETTINGS_DONT_MATCH,
                        Thread.currentThread().getStackTrace());
        }

        // Returns a new object rather than the first measurement's own settings instance.
        CameraSettings settings = new CameraSettings(initialFlash, initialCameraPosition);

        return settings;
    }


}
