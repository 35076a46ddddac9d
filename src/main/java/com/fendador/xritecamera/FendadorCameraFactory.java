/*
 * Lazily created singleton that picks one camera implementation and forwards open and release
 * calls to it. The constructor chooses UcpLollipopCamera when CompatibilityManager reports
 * Lollipop support and the new-API flag is set, and otherwise UcpDeprecatedCamera. That choice is
 * stored in a static field shared by every caller. The overloads that take FendadorCameraSettings
 * apply them to the camera first and then delegate to the plain open call, so the settings are in
 * place before opening.
 */
package com.fendador.xritecamera;

import android.content.Context;

import com.fendador.ucpsdk.UcpException;

public class FendadorCameraFactory {
    private static FendadorCameraFactory mInstance;

    private static FendadorUcpCamera mCamera;

    private static float mPictureRatio;
    private static float mPreviewRatio;

    /**
     * Private and read only by the constructor here, so with this class as shown the camera2
     * implementation is used whenever the platform supports it.
     */
    private static boolean mShouldUseNewCameraAPI = true;

    FendadorCameraFactory(Context context) {
        if (CompatibilityManager.isLollipopCompatible() && mShouldUseNewCameraAPI) {
            mCamera = new UcpLollipopCamera(context);
        } else {
            mCamera = new UcpDeprecatedCamera(context);
        }
    }

    /***
     * Gets an instance of the fendador camera factory.
     *
     * @return mInstance The instance to the singleton
     */
    public static FendadorCameraFactory getInstance(Context context) {
        // Only the first call's context builds the camera; later calls return the existing
        // instance and their context is ignored.
        if (mInstance == null) {
            mInstance = new FendadorCameraFactory(context);
        }

        return mInstance;
    }

    public void openBackFacingUcpCamera(FendadorTextureView preview, FendadorSize maxImageSize, FendadorCameraCallback cameraCallback) throws UcpException {
        mCamera.openBackFacingCamera(preview, maxImageSize, cameraCallback);
    }

    public void openBackFacingUcpCamera(FendadorTextureView preview, FendadorCameraSettings cameraSettings, FendadorSize maxImageSize, FendadorCameraCallback cameraCallback) throws UcpException {
        mCamera.setCameraSettings(cameraSettings);
        this.openBackFacingUcpCamera(preview, maxImageSize, cameraCallback);
    }

    public void openFrontFacingUcpCamera(FendadorTextureView preview, FendadorSize maxImageSize, FendadorCameraCallback cameraCallback) throws UcpException {
        mCamera.openFrontFacingCamera(preview, maxImageSize, cameraCallback);
    }

    public void openFrontFacingUcpCamera(FendadorTextureView preview, FendadorCameraSettings cameraSettings, FendadorSize maxImageSize, FendadorCameraCallback cameraCallback) throws UcpException {
        mCamera.setCameraSettings(cameraSettings);
        this.openFrontFacingUcpCamera(preview, maxImageSize, cameraCallback);
    }

    public void release() {
        mCamera.releaseCamera();
    }

}
