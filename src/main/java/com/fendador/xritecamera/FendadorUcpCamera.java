package com.fendador.xritecamera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.Range;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.fendador.ucpsdk.CameraPosition;
import com.fendador.ucpsdk.FlashMode;
import com.fendador.ucpsdk.UcpException;

import java.util.ArrayList;

/**
 * Abstract class which describes some additional functionality of the UCP camera API and exposes
 * parts of the camera hardware settings.
 */
public abstract class FendadorUcpCamera {
    /**
     * Starts with a default settings object so that the field is never null before
     * setCameraSettings is called. That method replaces the object as a whole.
     */
    FendadorCameraSettings mCameraSettings = new FendadorCameraSettings();
    FendadorCameraConfig mCameraConfig;
    FendadorTextureView mTextureView;
    FendadorSize mSuggestedPreviewSize;
    FendadorSize mSuggestedPictureSize;
    FendadorSize mBestFittingPreviewSize;
    FendadorSize mBestFittingPictureSize;
    /**
     * Read once when the object is created, from the device model string.
     */
    String mDeviceName = Build.MODEL;
    Context mContext;


    /**
     * Creates a new instance of the UCP camera
     *
     * @param context The application's context
     */
    FendadorUcpCamera(Context context) {
        mContext = context;
    }

    /**
     * Aligns the camera window with the camera hardware.
     */
    protected abstract void alignCameraWindowWithCameraHardware();

    /**
     * Calculates the best fitting picture and preview sizes.
     *
     * @param cameraFacing Front-facing or back-facing
     * @param minSize Minimal accepted preview size
     * @throws UcpException The sizes cannot be calculated
     */
    abstract void calculateBestPictureAndPreviewSizes(FendadorCameraFacing cameraFacing, FendadorSize minSize) throws UcpException;

    /**
     * Notifies the calling UI component of capturing a picture and provides access to it.
     *
     * @param callback Corresponding callback for signaling capturing a picture
     * @param snapshotSettings List of all selected camera settings to be captured on the picture
     */
    public abstract void takeSnapshots(UcpImageCallback callback, SnapshotSettings snapshotSettings);

    /**
     * Attempts to open a front-facing camera
     *
     * @param textureView Preview texture view
     * @param minSize Minimal accepted preview size
     * @param callback Corresponding callback providing feedback for open & close of the camera device
     * @throws UcpException The camera cannot be opened
     */
    abstract void openFrontFacingCamera(FendadorTextureView textureView, FendadorSize minSize, FendadorCameraCallback callback) throws UcpException;

    /**
     * Attempts to open a back-facing camera
     *
     * @param textureView Preview texture view
     * @param minSize Minimal accepted preview size
     * @param callback Corresponding callback providing feedback for open & close of the camera device
     * @throws UcpException The camera cannot be opened
     */
    abstract void openBackFacingCamera(FendadorTextureView textureView, FendadorSize minSize, FendadorCameraCallback callback) throws UcpException;

    /**
     * Prepares the preview texture regarding the aspect ratios and offsets according to these ratios
     *
     * @param cameraFacing Front-facing or back-facing
     * @param minSize Minimal accepted preview size
     * @throws UcpException The best picture and preview sizes couldn't be calculated
     */
    void prepareTextureForOpeningCamera(FendadorCameraFacing cameraFacing, FendadorSize minSize) throws UcpException {
        // Initially calculate all sizes for preview and picture and store them within this class.
        // Required for adapting the TextureView to the camera resolution
        calculateBestPictureAndPreviewSizes(cameraFacing, minSize);

        // Portrait or landscape?
        int orientation = mContext.getResources().getConfiguration().orientation;
        // The suggested preview size is in sensor (landscape) order, so the width and height are
        // given to the view unchanged only in landscape.
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            mTextureView.setAspectRatio(mSuggestedPreviewSize.width, mSuggestedPreviewSize.height);
        } else {
            // Portrait swaps width and height
            mTextureView.setAspectRatio(mSuggestedPreviewSize.height, mSuggestedPreviewSize.width);
        }

        // This needs mTextureView to be assigned beforehand; otherwise the transform update does
        // nothing. It uses the view's current size, which may not yet reflect the ratio that was
        // just requested.
        updateTextureViewDimensions(minSize);
    }

    /**
     * Configures a camera to provide a preview frame
     *
     * @param texture The surface texture that provides the rendered camera frames
     */
    abstract void setPreviewDisplay(SurfaceTexture texture);

    /**
     * Enables external setting of the camera configurations
     *
     * @param cameraSettings Desired camera settings
     */
    void setCameraSettings(FendadorCameraSettings cameraSettings) {
        mCameraSettings = cameraSettings;
    }

    /**
     * Sets a specific exposure mode of the camera
     *
     * @param exposureMode The exposure mode to use on the camera
     */
    public abstract void setExposureMode(FendadorCameraExposureMode exposureMode);

    /**
     * Initiates a triggered, one time auto focus in which the camera focuses on a specific point on
     * the frame.
     *
     * @param autoFocusCallback The callback that is called when the camera finishes focusing
     */
    public abstract void autoFocus(final Camera.AutoFocusCallback autoFocusCallback);

    /**
     * Cancels the current auto focus process if one is running.
     */
    public abstract void cancelAutoFocus();

    /**
     * Sets a specific focus mode to the camera for defining the camera behavior when focusing.
     *
     * @param focusMode The mode to redefine how a camera focuses on objects.
     * @return Is the focus mode available and changeable?
     */
    public abstract boolean setFocusMode(FendadorCameraFocusMode focusMode);

    /**
     * Returns the current focus mode in use.
     *
     * @return The current focus mode in use.
     */
    public abstract FendadorCameraFocusMode getFocusMode();

    /**
     * Returns all focus modes available on the device hardware.
     *
     * @return A list of all focus modes available on the device.
     */
    public abstract ArrayList<FendadorCameraFocusMode> getSupportedFocusModes();

    public abstract boolean isExposureLockAvailable();

    protected abstract void setupCamera();

    /**
     * Assigns the default camera settings.
     */
    protected abstract void assignCameraDefaultSettings();

    /**
     * Sets the preview size of the display.
     *
     * @param previewSize Size of the preview
     */
    public abstract void setPreviewSize(FendadorSize previewSize);

    /**
     * Sets the size of the images captured with the camera.
     *
     * @param pictureSize Image size
     */
    public abstract void setPictureSize(FendadorSize pictureSize);

    /**
     * Prepares the UI and the camera hardware for focusing on the specified point
     *
     * @param centerX The x-position of the center point of the focus field
     * @param centerY The y-position of the center point of the focus field
     * @param textureWidth The texture view/ SurfaceTexture width
     * @param textureHeight The texture view/ SurfaceTexture height
     */
    public abstract void focusOnPoint(int centerX, int centerY, int textureWidth, int textureHeight);

    /**
     * Recalculates optimal transformation for camera frame regarding different rendered UI component sizes
     *
     * @param surfaceSize Minimal accepted size of the preview image
     */
    public void updateTextureViewDimensions(FendadorSize surfaceSize) {
        //Compute the center of the view finder
        if(null != mTextureView && null != surfaceSize) {
            // The display rotation, not the configuration orientation, decides whether a rotating
            // transform is needed.
            Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int rotation = display.getRotation();

            Matrix matrix = new Matrix();

            RectF viewRect = new RectF(0, 0, surfaceSize.width, surfaceSize.height);
            // The view's height and width are swapped on purpose, because in a 90/270 rotation the
            // camera buffer lies across the view.
            RectF bufferRect = new RectF(0, 0, mTextureView.getHeight(), mTextureView.getWidth());
            float centerX = viewRect.centerX();
            float centerY = viewRect.centerY();

            // For rotations 0 and 180 the identity matrix is applied, which clears any earlier
            // transform.
            if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
                bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
                // The larger factor makes the preview fill the view and crop instead of showing
                // bars.
                float scale = Math.max(
                        (float) surfaceSize.height / mTextureView.getHeight(),
                        (float) surfaceSize.width / mTextureView.getWidth());
                matrix.postScale(scale, scale, centerX, centerY);
                // ROTATION_90 (1) gives -90 degrees and ROTATION_270 (3) gives +90 degrees, which
                // undoes the display rotation.
                matrix.postRotate(90 * (rotation - 2), centerX, centerY);
            }
            mTextureView.setTransform(matrix);
        }
    }

    /**
     * Returns the suggested camera preview sizes.
     *
     * @return The suggested preview sizes.
     */
    public abstract FendadorSize getSuggestedPreviewSize();

    /**
     * Returns the suggested camera picture sizes.
     *
     * @return The suggested picture sizes.
     */
    public abstract FendadorSize getSuggestedPictureSize();

    /**
     * Returns the picture size that will be used for taking a picture.
     *
     * @return The picture size that will be used for taking a picture.
     */
    public abstract FendadorSize getBestFittingPictureSize();

    /**
     * Returns the preview size that will be used for displaying the camera preview.
     *
     * @return The preview size that will be used for displaying the camera preview.
     */
    public abstract FendadorSize getBestFittingPreviewSize();

    /**
     * Captures a picture.
     *
     * @param imageCallback The callback to be called when the image has been captured
     */
    public abstract void takePicture(UcpImageCallback imageCallback);

    /**
     * Returns the maximal exposure that the camera can handle. This is not in seconds. It's merely
     * and number the camera understand as an upper limit for the exposure.
     *
     * @return The maximal exposure the camera can handle
     */
    public abstract int getMaximumExposure();

    /**
     * Returns the minimal exposure that the camera can handle. This is not in seconds. It's merely
     * and number the camera understand as a lower limit for the exposure.
     *
     * @return The minimal exposure the camera can handle
     */
    public abstract int getMinimumExposure();

    /**
     * Returns the current exposure.
     *
     * @return The current exposure
     */
    public abstract int getExposure();

    /**
     * Sets the exposure on the camera.
     *
     * @param exposure The new exposure value
     *
     * @return Whether the exposure has been set to the desired value
     */
    public abstract boolean setExposure(int exposure);

    /**
     * Increases the exposure by one step.
     */
    public abstract void increaseExposure();

    /**
     * Decreases the exposure by one step.
     */
    public abstract void decreaseExposure();

    /**
     * Returns the exposure compensation step
     *
     */
    public abstract float getExposureCompensationStep();

    /**
     * Returns all white balance values that this phone's camera supports
     *
     * @return A list of all white balance values that this phone's camera supports
     */
    public abstract ArrayList<FendadorCameraWhiteBalance> getSupportedWhiteBalances();

    /**
     * sets the value to be used by the AWB algorithm instead of the default "auto" value
     *
     * @param whiteBalance The desired white balance value
     *
     * @return Whether the white balance was set correctly or not
     */
    public abstract boolean setWhiteBalance(FendadorCameraWhiteBalance whiteBalance);

    /**
     * Returns the value that is currently used by the AWB algorithm
     *
     * @return The value that is currently used by the AWB algorithm
     */
    public abstract FendadorCameraWhiteBalance getWhiteBalance();

    /**
     * Locks/unlocks the auto exposure of the camera.
     *
     * @param lock true: locks the AE lock. false: unlocks the AE lock
     *
     * @return Whether the AE lock could actually be engaged or not
     */
    public abstract boolean setExposureLock(boolean lock);

    /**
     * Returns true if the auto exposure is currently locked. False otherwise
     *
     * @return true if the ae is currently locked. false otherwise
     */
    public abstract boolean isAutoExposureLocked();

    /**
     * Returns true if the auto white balance is currently locked. False otherwise
     *
     * @return true if the awb is currently locked. False otherwise
     */
    public abstract boolean isWhiteBalanceLocked();

    /**
     * Locks/unlocks the white balance of the camera.
     *
     * @param lock true: locks the white balance. false: unlocks it
     *
     * @return True if the white balance lock has been engaged.
     */
    public abstract boolean setWhiteBalanceLock(boolean lock);

    /**
     * returns true if the white balance can be locked on the current hardware and false if not
     *
     * @return true if the white balance can be locked on the current hardware and false if not
     */
    public abstract boolean isWhiteBalanceLockAvailable();

    /**
     * Releases all of the camera's resources and stops the preview.
     */
    public abstract void releaseCamera();

    /**
     * Returns the flash mode
     *
     * @return The flash mode in use.
     */
    public abstract FlashMode getFlashMode();

    /**
     * Applies the given flash mode.
     */
    public abstract void toggleFlash(FlashMode flashMode);

    /**
     * Returns true if the phone supports focus mode
     *
     * @return true if the phone supports focus mode
     */
    public abstract boolean isFocusAvailable();

    /**
     * Returns the focus distance
     *
     * @return The focus distance
     */
    public abstract float getFocusDistance();

    /**
     * Sets the focus distance.
     *
     * @param value The value of the new focus distance
     */
    public abstract void setFocusDistance(float value);

    /**
     * Returns the minimum focus distance.
     *
     * @return The minimum focus distance.
     */
    public abstract float getFocusDistanceMinimum();

    /**
     * Returns the maximum focus distance.
     *
     * @return The maximum focus distance.
     */
    public abstract float getFocusDistanceMaximum();

    /**
     * Returns the range of available iso values of this camera instance
     *
     * @return The range of available iso values of this camera instance
     */
    public abstract Range getIsoRange();

    /**
     * Sets the iso to a new iso value
     *
     * @param newIso The new iso value in ISO
     */
    public abstract void setIso(int newIso);

    /**
     * Returns the iso
     *
     * @return The ISO
     */
    public abstract int getIso();

    /**
     * Returns the range of available exposure values of this camera instance
     *
     * @return The range of available exposure values of this camera instance
     */
    public abstract Range getExposureTimeRange();

    /**
     * Sets the exposure time to a new exposure time value
     *
     * @param exposureTime The new exposure time value
     */
    public abstract void setExposureTime(long exposureTime);

    /**
     * Returns the exposure time
     *
     * @return The exposure time
     */
    public abstract long getExposureTime();

    /**
     * Sets the current configuration of the camera.
     *
     * @param config The new camera configuration
     */
    public abstract void setCameraConfiguration(FendadorCameraConfig config);

    /**
     * Returns the current camera configuration.
     *
     * @return The configuration of the camera
     */
    public abstract FendadorCameraConfig getCameraConfiguration();

    /**
     * Returns the position of the currently used camera.
     *
     * @return The position of the current camera.
     */
    public abstract CameraPosition getCameraPosition();
}
