/*
 * Drives one Android camera2 device: it finds a camera by lens facing, creates RAW and JPEG image
 * readers plus a preview surface, opens the device and keeps a repeating preview request running.
 * Opening takes the single semaphore permit, and the device callback returns it once the device
 * opens. That callback then creates the capture session, and the session callback applies default
 * focus, exposure and white balance, starts the preview and notifies the listener. Every setter
 * writes into one shared request builder and then rebuilds and re-sends the repeating request, so
 * settings add up across calls. On completed preview frames, once snapshot settings exist and
 * enough time has passed, the image readers are added as targets for one capture and then removed,
 * and their images reach the image callback on a separate analysis thread.
 */
package com.fendador.xritecamera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.fendador.imageclasses.FendadorImageSize;
import com.fendador.ucpsdk.CameraPosition;
import com.fendador.ucpsdk.FlashMode;
import com.fendador.ucpsdk.UcpException;
import com.fendador.ucpsdk.UcpExceptionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Both image readers register this object as their listener, so RAW and JPEG images arrive at
 * onImageAvailable on the analysis thread.
 */
class UcpLollipopCamera extends FendadorUcpCamera implements ImageReader.OnImageAvailableListener {

    /**
     * Runs the image reader callbacks and the single snapshot captures, keeping that work off the
     * thread that handles the device, the session and the repeating preview results.
     */
    private HandlerThread mImageAnalysisThread;

    private static final String CAMERA_THREAD_NAME = "CameraBackgroundThread";

    private static final String CAMERA_IMAGE_ANALYSIS_THREAD = "ImageAnalysisThread";
    /**
     * Assigned in the session callback's onConfigured and cleared in releaseCamera; until then
     * updateCaptureSession has no session to send to.
     */
    private CameraCaptureSession mCameraCaptureSession;
    /**
     * Holds the request built most recently, whether for the repeating preview or for a single
     * snapshot.
     */
    private CaptureRequest mCaptureRequest;
    /**
     * Wall-clock time in milliseconds of the last snapshot that was allowed; zero means none has
     * been taken yet, so the first check passes.
     */
    private long mTimeSinceLastFrame = 0;

    /**
     * One permit, so opening and releasing the camera exclude each other: an open takes it and the
     * device callback gives it back.
     */
    private final int NUMBER_OF_LOCKS = 1;

    /**
     * Overwritten while searching camera ids, when sizes are computed, when the camera is opened
     * and by setCameraConfiguration; every capability query reads the current value.
     */
    private CameraCharacteristics mCharacteristics;

    /**
     * Created in setupCamera from the preview template and shared by every setter and by the
     * capture callback, so its state is the single source of the requested settings.
     */
    private CaptureRequest.Builder mCaptureRequestBuilder;

    private CameraDevice mCameraDevice;

    private LollipopCaptureCallback mLollipopCaptureCallback;

    private String mCameraId;

    private HandlerThread mBackgroundCameraThread;
    private Handler mCameraPreviewBackgroundHandler;
    private Handler mCameraImageAnalysisHandler;

    private CameraManager mCameraManager;
    /**
     * Exposure compensation limits in compensation steps, read in assignCameraDefaultSettings and
     * used to clamp increaseExposure and decreaseExposure.
     */
    private int mMaximumExposure;
    private int mMinimumExposure;
    /**
     * Outputs passed to createCaptureSession; calculateBasedOnFormat adds the reader surfaces and
     * the preview surface is added last. releaseCamera clears it so a later open builds a fresh
     * list.
     */
    private ArrayList<Surface> mSurfaceList;
    private ImageReader mRawImageReader;
    private Surface mRawCaptureSurface;
    private ImageReader mImageReader;
    private Surface mImageCaptureSurface;
    private Surface mTextureSurface;
    private Semaphore mCameraLock;
    private UcpLollipopCameraPreviewCallback mPreviewCallback;
    private FendadorImageSize mImageSize;
    private FendadorImageSize mRawImageSize;
    private SnapshotSettings mSnapshotSettings;
    /**
     * Set by doesSupportRawMeasurements and cleared when RAW output turns out to be unsupported;
     * the capture callback does nothing while it is false.
     */
    private boolean mSupportsRawMeasurements = false;
    private FendadorCameraCallback mFendadorCameraListener;


    UcpLollipopCamera(Context aContext){
        super(aContext);

        mSurfaceList = new ArrayList<>();

        mCameraLock = new Semaphore(NUMBER_OF_LOCKS);
    }

    @Override
    void openBackFacingCamera(FendadorTextureView textureView,
                                     @Nullable FendadorSize previewSize,
                                     @NonNull FendadorCameraCallback listener) throws UcpException {

        mFendadorCameraListener = listener;
        mTextureView = textureView;

        mLollipopCaptureCallback = new LollipopCaptureCallback();

        // The handler threads must exist before openCamera, because the device and session
        // callbacks are delivered on the handler created here.
        startBackgroundThread();

        // The manager is created once and reused on later opens.
        if(mCameraManager == null){
            mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        }

        try {
            mCameraId = getCameraIdentification(mCameraManager, CameraCharacteristics.LENS_FACING_BACK);
            mCharacteristics = mCameraManager.getCameraCharacteristics(mCameraId);
            prepareTextureForOpeningCamera(FendadorCameraFacing.BACK_CAMERA, previewSize);
            // Waits up to 2.5 seconds for the permit; it stays taken while an earlier open has not
            // yet reached a device callback, or while releaseCamera holds it.
            if (!mCameraLock.tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

			// Without the permission no open is issued and no callback arrives, so the permit
			// taken above is given back here.
			if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				// Results arrive on the camera handler thread, where onOpened gives the permit
				// back and calls setupCamera.
				mCameraManager.openCamera(mCameraId, new LollipopDeviceStateCallback(), mCameraPreviewBackgroundHandler);
			} else {
				mCameraLock.release();
			}

        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            // Interruption while waiting is rethrown unchecked, with the cause attached.
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
    }

    @Override
    void openFrontFacingCamera(FendadorTextureView textureView,
                                      @Nullable FendadorSize previewSize,
                                      @NonNull FendadorCameraCallback listener) throws UcpException {

        mFendadorCameraListener = listener;
        mTextureView = textureView;
        startBackgroundThread();
        // In this path the texture is prepared before the camera manager is looked up and before
        // the camera id is chosen.
        prepareTextureForOpeningCamera(FendadorCameraFacing.FRONT_CAMERA, previewSize);

        if(mCameraManager == null){
            mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        }

        mCameraId = getCameraIdentification(mCameraManager, CameraCharacteristics.LENS_FACING_FRONT);

        try {
            if (!mCameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

			if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                mCameraManager.openCamera(mCameraId, new LollipopDeviceStateCallback(), mCameraPreviewBackgroundHandler);
            }

            // Characteristics are read after the open is issued, and the RAW check below only
            // updates mSupportsRawMeasurements; its return value is not used.
            mCharacteristics = mCameraManager.getCameraCharacteristics(mCameraId);

            doesSupportRawMeasurements(mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP));

        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
    }

    @Override
    public void releaseCamera(){

        try {
            // Blocks with no timeout until any pending open has received its device callback, so
            // teardown never overlaps an open in progress.
            mCameraLock.acquire();
            mSurfaceList.clear();

            // The session is closed before the device that owns it, and the image readers are
            // closed only after both, once nothing is still writing to their surfaces.
            if (mCameraCaptureSession != null) {
                mCameraCaptureSession.close();
                mCameraCaptureSession = null;
            }
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            if (mImageReader != null) {
                mImageReader.close();
                mImageReader = null;
            }
            if (mRawImageReader != null) {
                mRawImageReader.close();
                mRawImageReader = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            mCameraLock.release();
        }

        // The threads are stopped after the device is closed; quit drops any messages still queued
        // on them.
        stopBackgroundThread();

        // The listener is told the camera closed after the threads are gone.
        mFendadorCameraListener.onCameraClosed();
    }

    @Override
    protected void assignCameraDefaultSettings(){
        // The range is in compensation steps; a device without exposure compensation reports 0 to
        // 0, which is the case logged below.
        Range<Integer> exposureRange = mCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);

        mMinimumExposure = exposureRange.getLower();
        mMaximumExposure = exposureRange.getUpper();

        if(mMinimumExposure == 0 && mMaximumExposure == 0){
            Log.w("FendadorCamera", "Exposure levels are not supported.");
        }
    }

    @Override
    protected void setupCamera(){

        // Runs from onOpened on the camera thread. onConfigured is posted to that same thread, so
        // the texture target is added to the builder before the session callback can use it. Only
        // the preview surface is a target here; the reader surfaces are part of the session but
        // are targeted only during snapshots.
        try {
            //TODO Look to create a preview request and an image capture request here.
            mCaptureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            //Create a camera capture session
            mCameraDevice.createCaptureSession(mSurfaceList, new LollipopSessionCallback(), mCameraPreviewBackgroundHandler);

            //Add the surface to the capture request builder.
            mCaptureRequestBuilder.addTarget(mTextureSurface);

        } catch (CameraAccessException ce) {
            ce.printStackTrace();
        }
    }

    private void startBackgroundThread() {
        // The camera thread receives device, session and repeating-request callbacks; the analysis
        // thread receives image reader callbacks and single snapshot captures.
        mBackgroundCameraThread = new HandlerThread(CAMERA_THREAD_NAME);
        mBackgroundCameraThread.start();
        mCameraPreviewBackgroundHandler = new Handler(mBackgroundCameraThread.getLooper());

        mImageAnalysisThread = new HandlerThread(CAMERA_IMAGE_ANALYSIS_THREAD);
        mImageAnalysisThread.start();
        mCameraImageAnalysisHandler = new Handler(mImageAnalysisThread.getLooper());
    }

    private void stopBackgroundThread() {
        // quit discards pending messages instead of finishing them, and the handlers are nulled so
        // later posts to them cannot reach a stopped looper.
        mBackgroundCameraThread.quit();
        mImageAnalysisThread.quit();
        mBackgroundCameraThread = null;
        mCameraPreviewBackgroundHandler = null;
        mImageAnalysisThread = null;
        mCameraImageAnalysisHandler = null;
    }

    @Override
    public FlashMode getFlashMode(){
        // Reads the value requested in the builder rather than what the device reported; any mode
        // other than torch is reported as OFF.
        if(mCaptureRequestBuilder.get(CaptureRequest.FLASH_MODE) == CaptureRequest.FLASH_MODE_TORCH){
            return FlashMode.TORCH;
        } else {
            return FlashMode.OFF;
        }
    }

    @Override
    public boolean isFocusAvailable() {
        return false;
    }

    /**
     * RAW counts as supported only when the device lists the RAW capability and the stream map
     * also offers RAW_SENSOR output. The flag is only ever set to true here, and once it is found
     * the remaining capabilities are skipped. With no characteristics it returns false.
     */
    protected boolean doesSupportRawMeasurements(StreamConfigurationMap map){
        boolean hasRawCapabilities = false;
        int[] capabilities;

        if(mCharacteristics != null){
            capabilities = mCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);

            for (int aCapability : capabilities) {
                if(!hasRawCapabilities) {

                    if ((aCapability == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW)) {
                        //Does the camera even support Raw?
						if(map.isOutputSupportedFor(ImageFormat.RAW_SENSOR)){
						
							hasRawCapabilities = true;
							mSupportsRawMeasurements = true;
							Log.d("FendadorCamera", "Supports Raw Capabilities");
						}
                    }
                }
            }
        }

        return hasRawCapabilities;
    }

    /**
     * Look for the identification of the camera with the given lens facing. The characteristics of
     * each camera inspected are stored in mCharacteristics.
     */
    private String getCameraIdentification(CameraManager cameraManager, int lensFacing){
        // Ids are checked in the order the manager lists them, and the first camera with the
        // requested facing wins. The search leaves mCharacteristics holding the last camera
        // inspected, which is the match when one is found. It returns null when nothing matches or
        // access fails.
        String[] streams;
        try {
            streams = cameraManager.getCameraIdList();

            for(String aStream : streams){

                mCharacteristics = cameraManager.getCameraCharacteristics(aStream);

                if(mCharacteristics.get(CameraCharacteristics.LENS_FACING) == lensFacing) {
                    return aStream;
                }
            }

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    void setPreviewDisplay(SurfaceTexture surfaceTexture) {

    }

    @Override
    public FendadorSize getSuggestedPictureSize() {
        // The suggested and best-fitting sizes are filled in by calculateBasedOnFormat for JPEG
        // and replaced by setPictureSize or setPreviewSize.
        return mSuggestedPictureSize;
    }

    @Override
    public FendadorSize getSuggestedPreviewSize() {
        return mSuggestedPreviewSize;
    }

    @Override
    public FendadorSize getBestFittingPreviewSize() {
        return mBestFittingPreviewSize;
    }

    @Override
    public FendadorSize getBestFittingPictureSize() {
        return mBestFittingPictureSize;
    }

    @Override
    public CameraPosition getCameraPosition(){
        return null;
    }

    @Override
    public int getMinimumExposure() {
        return mMinimumExposure;
    }

    @Override
    public int getMaximumExposure() {
        return mMaximumExposure;
    }

    @Override
    public float getExposureCompensationStep(){
        // The step is the EV change per compensation unit; for example a step of 1/3 and a
        // compensation level of 3 give +1 EV.
        return mCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
    }

    @Override
    public boolean isExposureLockAvailable() {

        // The AE lock availability key exists only from API 23, so older releases assume the lock
        // is available.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return mCharacteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE);
        } else {
            return true;
        }
    }

    @Override
    public boolean isAutoExposureLocked() {
        if(isExposureLockAvailable()){
            // Reports the lock requested in the builder, not the lock state returned in capture
            // results.
            return mCaptureRequestBuilder.get(CaptureRequest.CONTROL_AE_LOCK);
        } else {
            return false;
        }
    }

    @Override
    public FendadorCameraWhiteBalance getWhiteBalance() {
        return FendadorCameraWhiteBalance.getWhiteBalance(mCaptureRequestBuilder.get(CaptureRequest.CONTROL_AWB_MODE));
    }

    @Override
    public ArrayList<FendadorCameraWhiteBalance> getSupportedWhiteBalances() {

        // Each device mode is converted in the order the device lists them, so the result has one
        // entry per advertised mode.
        int[] lollipopWhiteBalances = mCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);

        ArrayList<FendadorCameraWhiteBalance> supportWhiteBalances = new ArrayList<>();

        for(int i = 0; i < lollipopWhiteBalances.length; i++){

            supportWhiteBalances.add(FendadorCameraWhiteBalance.getWhiteBalance(lollipopWhiteBalances[i]));
        }

        return supportWhiteBalances;
    }

    @Override
    public boolean isWhiteBalanceLockAvailable() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return mCharacteristics.get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE);
        } else {
            return true;
        }
    }

    @Override
    public boolean isWhiteBalanceLocked() {

        if(isWhiteBalanceLockAvailable()){
            return mCaptureRequestBuilder.get(CaptureRequest.CONTROL_AWB_LOCK);
        } else {
            return false;
        }

    }

    @Override
    public FendadorCameraFocusMode getFocusMode() {
        return FendadorCameraFocusMode.getFocusMode(mCaptureRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
    }

    @Override
    public ArrayList<FendadorCameraFocusMode> getSupportedFocusModes() {
        int[] lollipopAutoFocus = mCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);

        ArrayList<FendadorCameraFocusMode> supportModes = new ArrayList<>();

        for(int i = 0; i < lollipopAutoFocus.length; i++){
            supportModes.add(FendadorCameraFocusMode.getFocusMode(lollipopAutoFocus[i]));
        }

        return supportModes;
    }

    @Override
    public boolean setFocusMode(FendadorCameraFocusMode focusMode) {

        // The returned value compares the builder's requested mode mapped back to an enum, so it
        // reflects the request rather than a confirmed device state.
        mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, focusMode.getValue());

        updateCaptureSession();

        return getFocusMode() == focusMode;
    }

    @Override
    public void setFocusDistance(float distance) {

        // Manual focus distance is in diopters on camera2; it is sent as part of the current
        // request together with whatever focus mode the builder holds.
        mCaptureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance);

        updateCaptureSession();
    }

    @Override
    public float getFocusDistance() {

        return mCaptureRequestBuilder.get(CaptureRequest.LENS_FOCUS_DISTANCE);
    }

    @Override
    public float getFocusDistanceMaximum() {
        // The hyperfocal distance is reported as the maximum and the minimum focus distance as the
        // minimum, both in diopters.
        return mCharacteristics.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE);
    }

    @Override
    public float getFocusDistanceMinimum() {
        return mCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
    }

    @Override
    public void focusOnPoint(int x, int y, int previewWidth, int previewHeight) {

        Rect focusArea;

        Rect sensorArraySize = mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        // The ratios map preview coordinates to active-array pixels. For example, a 4000x3000
        // active array with a 1000x750 preview gives a ratio of 4, so a tap at (500,375) becomes
        // (2000,1500) and the region runs from (1950,1450) to (2050,1550).
        float xRatio = (float) sensorArraySize.width() / previewWidth;
        float yRatio = (float) sensorArraySize.height() / previewHeight;

        //TODO figure out how large this square should be in pixels.
        int squareSize = 50;

        float xScaled = x * xRatio;
        float yScaled = y * yRatio;
        // The square extends squareSize pixels on each side of the scaled point, so it is twice
        // squareSize wide in sensor pixels.
        focusArea = new Rect((int)(xScaled-squareSize), (int)(yScaled-squareSize), (int)(xScaled+squareSize), (int)(yScaled+squareSize));

        // The highest weight, since a weight of 0 tells the camera to ignore this region.
        MeteringRectangle[] weight = new MeteringRectangle[]{new MeteringRectangle(focusArea, MeteringRectangle.METERING_WEIGHT_MAX)};

        //First we cancel any auto focus trigger.
        mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);

        //Cancel the current auto focus function.
        updateCaptureSession();

        //Set the regions.
        mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, weight);

        //Set new auto focus trigger. At the moment, you must call this method to update and overriding the previous request.
        mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);

        //Update the preview session with new regions to set.
        updateCaptureSession();
    }

    /**
     * The supported list is rebuilt from the characteristics on each call, and unsupported modes
     * leave the builder unchanged.
     */
    @Override
    public boolean setWhiteBalance(FendadorCameraWhiteBalance whiteBalance) {

        if(getSupportedWhiteBalances().contains(whiteBalance)) {
            mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, whiteBalance.getValue());
            updateCaptureSession();

            return getWhiteBalance() == whiteBalance;
        } else {
            Log.w("FendadorCamera", "White balance requested is not supported");
            return false;
        }
    }

    @Override
    public boolean setWhiteBalanceLock(boolean enableLock) {

        mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, enableLock);

        updateCaptureSession();

        return isWhiteBalanceLocked() == enableLock;
    }

    @Override
    public boolean setExposure(int exposureLevel) {

        // Unlike increaseExposure and decreaseExposure, this does not check the level against the
        // compensation range read in assignCameraDefaultSettings.
        mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureLevel);

        updateCaptureSession();

        return mCaptureRequestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION) == exposureLevel;
    }

    @Override
    public void setExposureMode(FendadorCameraExposureMode aExposureMode){
        // Any other mode leaves the builder unchanged, but the request is still re-sent below.
        switch (aExposureMode){
            case ON:
                mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                break;
            case OFF:
                mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                break;
            case ON_AUTO_FLASH:
                mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                break;
            case ON_ALWAYS_FLASH:
                mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                break;
            case ON_AUTO_FLASH_REDEYE:
                mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE);
                break;
            default:
                break;
        }

        updateCaptureSession();
    }

    /**
     * Allows a snapshot when none has been taken yet, or when more than the configured interval
     * plus 250 ms has passed. With a 1000 ms interval, a frame 1251 ms after the last snapshot
     * qualifies and one at 1250 ms does not. Only a qualifying call moves the stored time forward.
     */
    protected boolean hasEnoughTimePassedForSnapshot(){
        long currentFrameRateMilliseconds = System.currentTimeMillis();

        if(mTimeSinceLastFrame == 0) {
            mTimeSinceLastFrame = currentFrameRateMilliseconds;

            return true;
        } else {
            long delta = (currentFrameRateMilliseconds - mTimeSinceLastFrame);

            if(delta > mSnapshotSettings.getMillisecondsBetweenFrames() + 250L) {
                mTimeSinceLastFrame = currentFrameRateMilliseconds;
                return true;
            }
        }

        return false;
    }

    @Override
    protected void alignCameraWindowWithCameraHardware(){
        //Nothing to do.
    }

    @Override
    public boolean setExposureLock(boolean enableLock) {

        mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, enableLock);

        updateCaptureSession();

        return isAutoExposureLocked() == enableLock;
    }

    @Override
    public long getExposureTime(){
        // Exposure time is in nanoseconds, and camera2 applies it only while auto-exposure is off,
        // as with setExposureMode(OFF).
        return mCaptureRequestBuilder.get(CaptureRequest.SENSOR_EXPOSURE_TIME);
    }

    @Override
    public void setExposureTime(long time){
        mCaptureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, time);
        updateCaptureSession();
    }

    @Override
    public Range getExposureTimeRange(){
        return mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
    }

    @Override
    public FendadorCameraConfig getCameraConfiguration() {
        // Wraps the current characteristics; setCameraConfiguration swaps them in, which changes
        // later capability queries but not the open device or the request builder.
        return new FendadorCameraConfig(mCharacteristics);
    }

    @Override
    public void setCameraConfiguration(FendadorCameraConfig aConfig) {
        mCharacteristics = aConfig.getCharacteristics();
    }

    /**
     * Trigger a one-time auto focus. The callback is not used.
     *
     * @param callback Unused.
     */
    @Override
    public void autoFocus(Camera.AutoFocusCallback callback) {

            // The trigger stays START in the builder until a completed preview frame resets it to
            // IDLE in the capture callback, so later rebuilt requests do not restart the scan.
            mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);

            updateCaptureSession();
    }

    /**
     * Cancel the current focus loop.
     */
    @Override
    public void cancelAutoFocus() {

        // CANCEL stays in the builder and is re-sent with later requests until another trigger
        // value replaces it.
        mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);

        updateCaptureSession();
    }

    @Override
    public void toggleFlash(FlashMode mode) {

        // camera2 honours FLASH_MODE only while the auto-exposure mode is ON or OFF, not one of
        // the auto-flash modes.
        switch(mode){
            case TORCH:
                mCaptureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                break;

            case OFF:
                mCaptureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;

            default:
                break;
        }

        updateCaptureSession();

    }

    /**
     * Each setter ends here: the whole builder is rebuilt, so every setting made so far is re-sent
     * together and replaces the running repeating request. Any failure, including a session that
     * is not yet configured, is only printed; the builder keeps the new value, and the next
     * request built from it carries that value.
     */
    private void updateCaptureSession(){

        mCaptureRequest = mCaptureRequestBuilder.build();
        try {
            mCameraCaptureSession.setRepeatingRequest(mCaptureRequest, mLollipopCaptureCallback, mCameraPreviewBackgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void increaseExposure(){

        // Moves one compensation step at a time and stops at the maximum; for example, with a
        // maximum of 6 and a current level of 6 the level stays at 6, but the request is still
        // re-sent.
        int currentExposureLevel = mCaptureRequestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        int maxExposureLevel = mMaximumExposure;

        if (currentExposureLevel < maxExposureLevel) {
            mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, ++currentExposureLevel);
        }

        updateCaptureSession();
    }

    @Override
    public void decreaseExposure(){
        int currentExposureLevel = mCaptureRequestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        int minExposureLevel = mMinimumExposure;

        // Mirror of increaseExposure: one step down per call, stopping at the minimum.
        if (currentExposureLevel > minExposureLevel) {
            mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, --currentExposureLevel);
        }

        updateCaptureSession();
    }

    @Override
    public int getExposure(){
        return mCaptureRequestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
    }

    @Override
    public int getIso(){
        // Sensitivity, like exposure time, is applied by camera2 only while auto-exposure is off.
        return mCaptureRequestBuilder.get(CaptureRequest.SENSOR_SENSITIVITY);
    }

    @Override
    public void setIso(int iso){

        mCaptureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
        updateCaptureSession();
    }

    @Override
    public Range getIsoRange(){
        return mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
    }

    @Override
    public void takePicture(UcpImageCallback aPreviewCallback) {
        // Only installs the image callback, without snapshot settings or image sizes;
        // onImageAvailable forwards reader images to it, while snapshot captures start only once
        // mSnapshotSettings is set.
        mPreviewCallback = new UcpLollipopCameraPreviewCallback(mDeviceName, aPreviewCallback);
    }

    @Override
    public void takeSnapshots(UcpImageCallback aPreviewCallback, SnapshotSettings aSettings){

        // Setting these enables the periodic snapshot path in the capture callback, and the sizes
        // computed in calculateBasedOnFormat tell the callback the JPEG and RAW dimensions.
        mSnapshotSettings = aSettings;
        mPreviewCallback = new UcpLollipopCameraPreviewCallback(mDeviceName, aPreviewCallback,aSettings);
        mPreviewCallback.setImageSizes(mImageSize, mRawImageSize);
    }

    @Override
    void calculateBestPictureAndPreviewSizes(FendadorCameraFacing aCameraFacing, @Nullable FendadorSize aPreviewSize) throws UcpException{

        int imageFormat;
        boolean rawSupported;

        // The characteristics for the requested facing replace the current ones before any size is
        // computed.
        mCharacteristics = getCharacteristicsForFacing(aCameraFacing);

        StreamConfigurationMap configurationMap = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        rawSupported = doesSupportRawMeasurements(configurationMap);

        // RAW is computed before JPEG and the preview surface is added last, so the session output
        // list holds the RAW surface, then the JPEG surface, then the texture surface. Devices
        // without RAW support are rejected with an unsupported-device exception.
        if(rawSupported){
            imageFormat = ImageFormat.RAW_SENSOR;

            calculateBasedOnFormat(imageFormat, configurationMap);
            calculateBasedOnFormat(ImageFormat.JPEG, configurationMap);

            // Relies on the texture view already having a surface texture; its buffer takes the
            // JPEG size chosen above, which is also the preview size.
            SurfaceTexture surfaceTexture = mTextureView.getSurfaceTexture();
            surfaceTexture.setDefaultBufferSize(mBestFittingPreviewSize.width, mBestFittingPreviewSize.height);
            mTextureSurface = new Surface(surfaceTexture);
            mSurfaceList.add(mTextureSurface);

        } else {

            throw new UcpException("Raw not supported on the device", UcpExceptionType.UNSUPPORTED_DEVICE, new Throwable().getStackTrace());
        }
    }

    private void calculateBasedOnFormat(int aFormat, StreamConfigurationMap aConfigurationMap) {

        // The display size, in pixels, is passed to the size chooser with height first and width
        // second.
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;
        Size mSize;
        Size[] choices;

        if(aConfigurationMap.isOutputSupportedFor(aFormat)) {

            List<Size> imageSizes = Arrays.asList(aConfigurationMap.getOutputSizes(aFormat));
            //Choose the largest size in the list.
            mSize = Collections.max(imageSizes, new UcpLollipopComparator());

            choices = new Size[imageSizes.size()];

            imageSizes.toArray(choices);

        } else {
            Log.w("FendadorCamera", "The image format " + aFormat + " is not supported by the camera.");

            // A RAW format the stream map does not offer also turns off the RAW snapshot path in
            // the capture callback.
            if(aFormat == ImageFormat.RAW_SENSOR){
                mSupportsRawMeasurements = false;
            }

            return;
        }

        switch(aFormat){

            case ImageFormat.JPEG:
            case ImageFormat.YUV_420_888:

                Size previewSize = UcpLollipopComparator.chooseOptimalPreviewWindowSize(choices, height, width, mSize);

                // The reader holds at most two images, and its listener runs on the analysis
                // thread.
                mImageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), aFormat , 2);

                mImageReader.setOnImageAvailableListener(this, mCameraImageAnalysisHandler);

                mImageCaptureSurface = mImageReader.getSurface();
                mSurfaceList.add(mImageCaptureSurface);

                //Assign the current picture size and texture view surfaces.
                mSuggestedPictureSize = new FendadorSize(previewSize.getWidth(), previewSize.getHeight());
                mBestFittingPictureSize = mSuggestedPictureSize;

                //Now we can assign the preview size.
                mSuggestedPreviewSize = new FendadorSize(previewSize.getWidth(), previewSize.getHeight());
                mBestFittingPreviewSize = mSuggestedPreviewSize;

                mImageSize = new FendadorImageSize(previewSize.getWidth(), previewSize.getHeight());

                break;

            case ImageFormat.RAW_SENSOR:

                // The RAW reader uses the comparator's largest RAW size rather than the size
                // returned by the chooser.
                List<Size> cameraSizes = Arrays.asList(aConfigurationMap.getOutputSizes(ImageFormat.RAW_SENSOR));
                Size largestSize = mSize;

                if(cameraSizes != null){
                    largestSize = Collections.max(cameraSizes, new UcpLollipopComparator());
                }

                UcpLollipopComparator.chooseOptimalPreviewWindowSize(choices, height, width, largestSize);

                mRawImageSize = new FendadorImageSize(largestSize.getWidth(), largestSize.getHeight());

                mRawImageReader = ImageReader.newInstance(largestSize.getWidth(), largestSize.getHeight(), aFormat, 2);

                mRawImageReader.setOnImageAvailableListener(this, mCameraImageAnalysisHandler);

                mRawCaptureSurface = mRawImageReader.getSurface();
                mSurfaceList.add(mRawCaptureSurface);

                break;

            default:
                Log.w("FendadorCamera", "An unhandled image format " + aFormat + " was discovered.");
        }
    }

    /**
     * Return the camera characteristics based upon the camera framework facing.
     */
    private CameraCharacteristics getCharacteristicsForFacing(FendadorCameraFacing aFacing){

        // Back facing is the default for any facing other than front.
        CameraCharacteristics newCharacteristics = null;
        CameraManager cameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        int facing = CameraCharacteristics.LENS_FACING_BACK;
        String cameraId;

        switch (aFacing){
            case BACK_CAMERA:
                facing = CameraCharacteristics.LENS_FACING_BACK;
                break;
            case FRONT_CAMERA:
                facing = CameraCharacteristics.LENS_FACING_FRONT;
                break;
            default:
                break;
        }

        // Besides returning the id, this search also overwrites mCharacteristics; the caller then
        // replaces it with the value returned here.
        cameraId = getCameraIdentification(cameraManager, facing);

        try {
            newCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        return newCharacteristics;
    }

    @Override
    public void setPictureSize(FendadorSize aSize){
        // A null size is ignored and the size is copied; only the stored suggestion changes, not
        // the reader or texture sizes already created.
        if(aSize != null) {
            mSuggestedPictureSize = new FendadorSize(aSize.width, aSize.height);
        }
    }

    @Override
    public void setPreviewSize(FendadorSize aSize) {
        if(aSize != null) {
            mSuggestedPreviewSize = new FendadorSize(aSize.width, aSize.height);
        }
    }

    /**
     * Image is ready to be processed.
     */
    @Override
    public void onImageAvailable(ImageReader imageReader) {

        // Runs on the analysis thread for both readers; images go to the callback together with
        // the current characteristics, and nothing happens when no callback has been installed.
        if(mPreviewCallback != null) {

            mPreviewCallback.imageReady(imageReader, mCameraImageAnalysisHandler, mCharacteristics);
        }
    }

    private class LollipopSessionCallback extends CameraCaptureSession.StateCallback {

        /**
         * Session camera has been configured. Issue an repeating request to observe the feed.
         */
        @Override
        public void onConfigured(final CameraCaptureSession cameraCaptureSession) {

            // Runs on the camera thread once the session is ready; the exposure range is read
            // before the device check.
            assignCameraDefaultSettings();

            // A null device means the device was closed or lost before the session finished
            // configuring, so the session is not kept.
            if(mCameraDevice == null){
                Log.d("FendadorCamera", "SessionCallback - onConfigured cameraDevice == null.");
                return;
            }

            mCameraCaptureSession = cameraCaptureSession;

            //Setup an auto focus for continuous use by default.
            try {
                // The first repeating request uses continuous-picture focus, auto-exposure on and
                // automatic white balance, and targets only the preview surface added in
                // setupCamera.
                mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                //Setup auto-exposure for continuous use by default.
                mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                //We need to setup the camera's auto white balance as well.
                mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);

                mCaptureRequest = mCaptureRequestBuilder.build();
                mCameraCaptureSession.setRepeatingRequest(mCaptureRequest, mLollipopCaptureCallback, mCameraPreviewBackgroundHandler);

                // Callers are told the camera is open only after the preview is already streaming.
                mFendadorCameraListener.onCameraOpened(UcpLollipopCamera.this);

            } catch (CameraAccessException ce) {
                ce.printStackTrace();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {

            // A failed configuration is only logged; the listener receives neither an opened nor a
            // closed event from here.
            Log.e("FendadorCamera", "SessionCallback - onConfigurationFailed");
        }
    }

    private class LollipopDeviceStateCallback extends CameraDevice.StateCallback {

        /**
         * Camera device has been initialized and opened. Setup the capture session.
         */
        @Override
        public void onOpened(final CameraDevice cameraDevice) {

            // Returns the permit taken by the open method, which lets releaseCamera or another
            // open proceed.
            mCameraLock.release();

            mCameraDevice = cameraDevice;

            setupCamera();
        }

        /**
         * Camera device has been disconnected.
         */
        @Override
        public void onDisconnected(CameraDevice cameraDevice) {

            // Like onOpened, this gives the permit back, then tells the listener the camera closed
            // before closing the stored device.
            mCameraLock.release();

            mFendadorCameraListener.onCameraClosed();

            if(mCameraDevice != null) {
                mCameraDevice.close();
            }

            mCameraDevice = null;
        }

        /**
         * An error has occurred. Release the camera object.
         */
        @Override
        public void onError(CameraDevice cameraDevice, int error) {

            // On error the permit is returned and the listener is told the camera closed, and then
            // the stored device is closed and cleared.
            mCameraLock.release();
            mFendadorCameraListener.onCameraClosed();

            if(mCameraDevice != null) {
                mCameraDevice.close();
            }

            mCameraDevice = null;

            Log.e("FendadorCamera", "An error occurred initializing the camera.");
        }
    }

    private class LollipopCaptureCallback extends CameraCaptureSession.CaptureCallback {

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {

            // Without RAW support the whole callback is skipped, including the focus trigger reset
            // below.
            if(!mSupportsRawMeasurements){
                return;
            }

            // Once a frame completes after an autofocus start, the builder's trigger goes back to
            // IDLE so the next request built from it does not start another scan.
            if(mCaptureRequestBuilder.get(CaptureRequest.CONTROL_AF_TRIGGER) == CaptureRequest.CONTROL_AF_TRIGGER_START){
                mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            }

            // Snapshots are only taken once takeSnapshots has given their settings.
            if(mSnapshotSettings != null && hasEnoughTimePassedForSnapshot()) {

                if (mPreviewCallback != null) {
                    try {
                        // The reader surfaces are added only for this single capture; the capture
                        // result of the preview frame is handed to the image callback before the
                        // RAW target is added.
                        mCaptureRequestBuilder.addTarget(mImageCaptureSurface);

                        if (mSupportsRawMeasurements) {

                            mPreviewCallback.setCaptureResult(result);

                            mCaptureRequestBuilder.addTarget(mRawCaptureSurface);
                        }

                        mCaptureRequest = mCaptureRequestBuilder.build();

                        //Now we need to queue up the capture request.
                        mCameraCaptureSession.capture(mCaptureRequest, new LollipopFrameCallback(), mCameraImageAnalysisHandler);
                    } catch (CameraAccessException ce) {
                        ce.printStackTrace();
                        return;
                    } catch (NullPointerException ne) {
                        ne.printStackTrace();
                        return;
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        return;
                    }

                    // The reader targets are removed and the repeating request is rebuilt, so
                    // preview frames stop streaming into the image readers until the next
                    // snapshot.
                    mCaptureRequestBuilder.removeTarget(mImageCaptureSurface);
                    mCaptureRequestBuilder.removeTarget(mRawCaptureSurface);
                    mCaptureRequest = mCaptureRequestBuilder.build();

					try {
						mCameraCaptureSession.setRepeatingRequest(mCaptureRequest, mLollipopCaptureCallback, mCameraPreviewBackgroundHandler);
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
            }
        }
    }

    /**
     * Completion listener for single snapshot captures; both hooks do nothing, and the captured
     * data reaches callers through the image readers.
     */
    private class LollipopFrameCallback extends CameraCaptureSession.CaptureCallback {

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        }
    }
}
