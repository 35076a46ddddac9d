package com.fendador.coloreyesdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.jaredrummler.android.device.DeviceName;
import com.fendador.imageclasses.FendadorImage;
import com.fendador.logginghelper.LogManager;
import com.fendador.targetextraction.CropMarkFinder;
import com.fendador.targetextraction.ImageInfo;
import com.fendador.ucpsdk.AcceptanceCriteria;
import com.fendador.ucpsdk.CEExtractedColor;
import com.fendador.ucpsdk.CEVendorColor;
import com.fendador.ucpsdk.CameraPosition;
import com.fendador.ucpsdk.CameraSettings;
import com.fendador.ucpsdk.ColorEyeAttributes;
import com.fendador.ucpsdk.FlashMode;
import com.fendador.ucpsdk.UcpException;
import com.fendador.ucpsdk.UcpExceptionType;
import com.fendador.xritecamera.SnapshotSettings;
import com.fendador.xritecamera.UcpImageCallback;
import com.fendador.xritecamera.FendadorCameraCallback;
import com.fendador.xritecamera.FendadorCameraException;
import com.fendador.xritecamera.FendadorCameraExposureMode;
import com.fendador.xritecamera.FendadorCameraFactory;
import com.fendador.xritecamera.FendadorCameraFocusMode;
import com.fendador.xritecamera.FendadorCameraSettings;
import com.fendador.xritecamera.FendadorSize;
import com.fendador.xritecamera.FendadorTextureView;
import com.fendador.xritecamera.FendadorUcpCamera;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Texture view that shows the camera preview and drives the color extraction flow.
 * <p>
 * -Opens the back facing UCP camera once the surface texture is available
 * -Searches each frame for ArUco crop marks of the reference card (or for a QR code when one is requested)
 * -Takes a flash and a non-flash picture of the card and hands both to the color extraction
 */
public class CEColorExtractionTextureView extends FendadorTextureView implements TargetExtractionListener, SleepListener, InternalModeListener {
    private final String LOG_TAG = CEColorExtractionTextureView.class.getSimpleName();

    private static final List<String> SAMSUNG_S7_DEVICE_NAMES = Arrays.asList("Galaxy S7", "Galaxy S7 Edge", "Galaxy S7 Active");
    private static final List<String> SAMSUNG_S8_AND_NOTE8_DEVICE_NAMES = Arrays.asList("Galaxy S8", "Galaxy S8+", "Galaxy S8 Active", "Galaxy Note8");

    private final int NUMBER_OF_FRAMES_BEFORE_FOCUS = 4;

    //Keeps track of whether the surface texture has been created yet
    private boolean mHasTexture = false;

    private int mDisplayWidth;
    private int mDisplayHeight;
    private FendadorSize mPreviewWindowSize;

    private FendadorCameraFactory mCameraFactory;
    private FendadorUcpCamera mColorEyeCamera;
    private TextureView.SurfaceTextureListener mTextureListener;
    private boolean mCustomFocusEnabled = false;
    private short mFrameNumber = 0;
    private CEFactory mFactory;
    private CEOverlayView mOverlayView;

    private QrCodeScanner mQrCodeScanner;
    private ImageInfo mImageInfo;

    private Context mActivityContext;

    private CropMarkFinder mCropMarkFinder;

    public CEColorExtractionTextureView(Context context) {
        super(context);
        mActivityContext = context;
        setupWorkingComponents();
    }

    public CEColorExtractionTextureView(Context context, AttributeSet attr) {
        super(context, attr);
        mActivityContext = context;
        setupWorkingComponents();
    }

    public CEColorExtractionTextureView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        mActivityContext = context;
        setupWorkingComponents();
    }


    /**
     * When the activity resumes, attempt to open the ucp camera if the texture view is ready
     */
    public void onResume() {
        // Before the surface exists, the camera is opened from onSurfaceTextureAvailable instead,
        // so it is never opened twice.
        if (mHasTexture) {
            try {

                //Acquires the camera using a PreviewSizeType.SUGGESTED setting
                mCameraFactory.openBackFacingUcpCamera(CEColorExtractionTextureView.this,
                        new FendadorCameraSettings(FendadorCameraSettings.PreviewSizeType.SUGGESTED), new FendadorSize(mDisplayWidth, mDisplayHeight),
                        new CameraCallback());


            } catch (UcpException ucpException) {
                onError(ucpException);
            }
        }
        //Need to clear the markers if you have a marker state of showing, pause the app, then resume, so markers don't appear
        if (mOverlayView != null) {
            ((Activity) mActivityContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mOverlayView.updateMarkerVisuals(new ArrayList<CEMarkerPosition>());
                }
            });

        }

    }

    /**
     * When the activity pauses, release the camera and reset the measurement cycle
     */
    public void onPause() {
        if (mColorEyeCamera != null) {
            mColorEyeCamera.releaseCamera();
            mColorEyeCamera = null;

        }
        // The cycle is reset on pause, so after resuming the measurement starts again from the
        // first picture.
        CEFactory.getInstance().resetMeasurementCycle();
        CropMarkFinder.updateLogger(0);
    }

    public void assignOverlay(CEOverlayView overlay) {
        this.mOverlayView = overlay;
        ((Activity) mActivityContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mOverlayView.bringToFront();
                mOverlayView.requestLayout();
                mOverlayView.updateMarkerVisuals(new ArrayList<CEMarkerPosition>());
            }
        });

    }

    protected CEOverlayView getGuidanceOverlay() {
        return mOverlayView;
    }

    @Override
    public void onInternalModeChange(CEMode newMode) {
        if (mOverlayView == null) {
            return;
        }

        switch (newMode) {
            case NONE:
            case SCANNING_QR_CODE:
            case PROCESSING_MEASUREMENT:
            case COMPLETED_MEASUREMENT:
                mOverlayView.updateVisual(false);
                break;
            case ANALYZING_PICTURE_1:
            case ANALYZING_PICTURE_2:
                mOverlayView.updateVisual(true);
                break;
            default:
                break;
        }
    }

    /**
     * Disables logging and sets up the helper components and the surface texture listener.
     */
    private void setupWorkingComponents() {

        LogManager.getInstance(mActivityContext);

        //Never enable logging in release builds.
        //SAVES IMAGES WHEN IN USE
        LogManager.IS_IMAGE_LOGGING_ENABLED = false;

        //ENABLES DEBUG LOGGING
        LogManager.IS_LOGGING_ENABLED = false;


        mFactory = CEFactory.getInstance();
        mFactory.registerModeListener(this);

        mQrCodeScanner = new QrCodeScanner(mActivityContext);

        //Find and set up the mColorCodeFinder
        CEFactory.getInstance().setupColorCodeFinder(mActivityContext);


        //Get the dimensions of the application window.
        WindowManager windowManager = ((Activity) mActivityContext).getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        mDisplayWidth = size.x;
        mDisplayHeight = size.y;


        //Set up the fendador camera factory with the context
        mCameraFactory = FendadorCameraFactory.getInstance(mActivityContext);

        mTextureListener = new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {


                mHasTexture = true;
                try {
                    mCameraFactory.openBackFacingUcpCamera(
                            CEColorExtractionTextureView.this,
                            new FendadorCameraSettings(FendadorCameraSettings.PreviewSizeType.SUGGESTED),
                            new FendadorSize(mDisplayWidth, mDisplayHeight),
                            new CameraCallback());

                } catch (UcpException ucpException) {
                    onError(ucpException);
                }

            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                configureTransform(width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                mHasTexture = false;

                if (mColorEyeCamera != null) {
                    mColorEyeCamera.releaseCamera();

                    mColorEyeCamera = null;

                }
                CEFactory.getInstance().resetMeasurementCycle();
                CropMarkFinder.updateLogger(0);

                // Returning false leaves the release of the SurfaceTexture to the caller, as
                // TextureView specifies.
                return false;

            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        };

        setSurfaceTextureListener(mTextureListener);


    }

    /**
     * Configure preview transform.
     * A configured transform is a way to adjust the displayed aspect ratio to the intended aspect ratio
     *
     * @param w  The actual width of the TextureView
     * @param h  The actual height of the TextureView
     */
    private void configureTransform(int w, int h) {
        // Before the camera reports a preview size there is nothing to fit, so the transform is
        // left unchanged.
        if (null == mPreviewWindowSize || null == mActivityContext) {
            return;

        }

        int rotation = ((Activity) mActivityContext).getWindowManager().getDefaultDisplay().getRotation();

        Matrix matrix = new Matrix();


        RectF viewRect = new RectF(0, 0, w, h);
        // The buffer rectangle uses the swapped preview dimensions, to match the portrait
        // orientation of the view.
        RectF bufferRect = new RectF(0, 0, mPreviewWindowSize.height, mPreviewWindowSize.width);

        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {

            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // The larger ratio is used so the preview fills the view, with any excess cropped. For
            // example, a view of 1080x1920 with a 1920x1080 preview gives max(1920/1080,
            // 1080/1920) = 1.78.
            float scale = Math.max(
                    (float) h / mPreviewWindowSize.height,
                    (float) w / mPreviewWindowSize.width);
            matrix.postScale(scale, scale, centerX, centerY);
            // For ROTATION_90 this is -90 degrees, and for ROTATION_270 it is 90 degrees.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);

        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centerX, centerY);


        }

        this.setTransform(matrix);

    }


    /**
     * Restores the torch, the automatic exposure and the device specific focus mode of the UCP camera,
     * e.g. after an error.
     */
    private void resetCameraFeaturesWithoutDelay() {
        try {
            if (mColorEyeCamera != null) {
                // Picture 1 is taken with the torch on, so a reset returns to the torch on and
                // auto exposure unlocked.
                mColorEyeCamera.toggleFlash(FlashMode.TORCH);


                if (mColorEyeCamera.isExposureLockAvailable()) {

                    mColorEyeCamera.setExposureMode(FendadorCameraExposureMode.ON);
                    // This repeats the null check because the camera field can be cleared from
                    // another thread, for example when the surface is destroyed.
                    if (mColorEyeCamera != null) {
                        mColorEyeCamera.setExposureLock(false);
                    }

                }

                String deviceName = DeviceName.getDeviceName();

                // Device names are compared exactly. Only the S7 models enable the periodic focus
                // requests made in ImageCallback.
                if (SAMSUNG_S7_DEVICE_NAMES.contains(deviceName)) {
                    mColorEyeCamera.setFocusMode(FendadorCameraFocusMode.AUTO);
                    mCustomFocusEnabled = true;
                } else if (SAMSUNG_S8_AND_NOTE8_DEVICE_NAMES.contains(deviceName)) {
                    mColorEyeCamera.setFocusMode(FendadorCameraFocusMode.CONTINUOUS_VIDEO);
                }
            }
        } catch (NullPointerException e) {
            Log.d(LOG_TAG, "Camera reset error, but continue functioning");
        }
    }

    /**
     * Resets the QR code since if this activity is paused and then resumed, must scan
     * a new QR code.
     */
    private void resetQrCode() {
        QrCodeScanner.reset();
    }

    /**
     * Counts the pictures of the reference card taken so far and, once both pictures
     * are available, starts the color extraction on them.
     *
     * @param imageInfo  Contains information about the original camera image
     *                   and the cropmark coordinates
     */
    @Override
    public void onTargetFound(ImageInfo imageInfo) {

        if (imageInfo != null) {

            // The counter is incremented before it is compared, so 1 means the torch picture has
            // just been counted and 2 means both pictures are queued.
            CEFactory.getInstance().mNumberOfImagesTaken++;

            ColorEyeAttributes attr;
            if (CEFactory.getInstance().mNumberOfImagesTaken - 1 == 0) {

                attr = ColorEyeAttributes.genericType();

            } else {
                attr = ColorEyeAttributes.genericType();
            }
            // The extraction thread starts only when exactly two pictures are counted. Further
            // calls with a higher count start nothing.
            if (CEFactory.getInstance().mNumberOfImagesTaken == 2) {
                ExtractColorsThreadManager.spawnExtractColorPairThread(CEFactory.getInstance().mCameraImageQueue, CEFactory.getInstance().mCropMarkQueue, mQrCodeScanner.getMeasurementCardName(), attr, CEFactory.getInstance().mCameraSettingQueue, this);
            }

        }


    }

    @Override
    public void onExtractedColor(CEExtractedColor mean) {
        mFactory.alertOfExtractedColor(mean);
    }


    @Override
    public void onError(UcpException ex) {

        //A dark environment is only reported while one picture has been taken; other errors restart the measurement cycle
        if (ex.getExceptionType() == UcpExceptionType.DARK_ENVIRONMENT_DETECTED && CEFactory.getInstance().mNumberOfImagesTaken == 1) {
            mFactory.alertOfError(ex);
        } else if (ex.getExceptionType() != UcpExceptionType.DARK_ENVIRONMENT_DETECTED) {
            mFactory.alertOfError(ex);

            mFactory.setMode(CEMode.ANALYZING_PICTURE_1);
            // This dereferences the overlay without a null check, so assignOverlay must have been
            // called before errors can arrive.
            mOverlayView.updateVisual(true);

            resetCameraFeaturesWithoutDelay();
            CEFactory.getInstance().resetMeasurementCycle();
            CropMarkFinder.updateLogger(0);
        }
    }

    /**
     * After all the color math stuff is done, this method is called
     * with the colors that matched the extracted color from the appropriate reference target
     *
     * @param matches A list containing the VendorColors that matched
     */
    @Override
    public void onMatchFound(ArrayList<CEVendorColor> matches) {
        mFactory.alertUserOfMatchesFound(matches);
        mFactory.setMode(CEMode.COMPLETED_MEASUREMENT);
        mOverlayView.updateVisual(false);
    }


    /**
     * Checks various environment conditions.  This ensures the ucp camera
     * is setup for exposure locking prior to exposure locking
     *
     * @param fendadorImage The image received from the camera frames
     */
    private void checkLightingEnvironmentConditions(FendadorImage fendadorImage) {

        //BEGIN ENSURE CONDITIONS ARE RIGHT FOR EXPOSURE LOCKING
        if (CEFactory.getInstance().mNumberOfImagesTaken == 1 &&
                fendadorImage.getExposureLockStatus() == false) {
            mColorEyeCamera.setExposureMode(FendadorCameraExposureMode.ON);
            mColorEyeCamera.setExposureLock(true);
        }
    }

    /**
     * Called each time a camera frame is received.
     * First, the frame is checked for crop marks and the found markers are shown on the overlay.
     * Next, if the crop marks are valid, the frame is checked in the background whether it can be processed.
     *
     * @param fendadorImage The image received from the camera frames
     */
    private final void analyzeFrameForTarget(FendadorImage fendadorImage) {

        //Get the image type
        final int imageType = fendadorImage.getImageType().getCameraValue();
        // mIsExtractingColor acts as a busy flag shared through CEFactory: while it is set,
        // incoming frames are dropped. Every exit path below must clear it, or it must be left set
        // for CanProcessAsyncTask, which clears it on rejection or after queueing a picture.
        if (CEFactory.getInstance().mIsExtractingColor) {
            return;
        }
        // The flag is set before any decoding so that frames arriving while this one is still
        // being processed are skipped rather than queued.
        CEFactory.getInstance().mIsExtractingColor = true;
        Bitmap bmp = null;

        try {

            //First, we check what kind of image it is.  This can depend on the phone.
            //If it is an NV21 image, then it is converted to a bitmap via JPEG
            if (imageType == ImageFormat.NV21) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The NV21 bytes are assumed to have exactly the preview size reported by the
                // camera.
                YuvImage yuv = new YuvImage(fendadorImage.getImageBytes(), ImageFormat.NV21, mPreviewWindowSize.width, mPreviewWindowSize.height, null);

                // The frame is compressed to JPEG at quality 50 only to get a decodable bitmap for
                // crop mark detection.
                yuv.compressToJpeg(new Rect(0, 0, mPreviewWindowSize.width, mPreviewWindowSize.height), 50, baos);

                byte[] rawImage = baos.toByteArray();
                bmp = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
            } else if (imageType == ImageFormat.JPEG) {
                bmp = BitmapFactory.decodeByteArray(fendadorImage.getImageBytes(), 0, fendadorImage.getImageBytes().length);
            }


            //No bitmap for an unsupported image type or when decoding failed
            if (bmp == null) {
                CEFactory.getInstance().mIsExtractingColor = false;
                return;
            }


            //Store the decoded bitmap in the fendadorImage, since it only carries the raw
            //JPEG or NV21 bytes otherwise
            fendadorImage.setBitmap(bmp);

            //Check and see if there is an ArUco Crop Mark in this bitmap.  If there is, return
            //the Crop Mark Coordinates in an imageInfo
            if (mCropMarkFinder == null) {
                mCropMarkFinder = new CropMarkFinder(mActivityContext);
            }

            try {
                mImageInfo = mCropMarkFinder.getArucoCropMarks(fendadorImage);

            } catch (UcpException ex) {
                // Only dark environment failures are acted on here. Any detection failure leaves
                // no crop marks for the checks below, so an earlier frame's are not used again.
                mImageInfo = null;
                if (ex.getExceptionType() == UcpExceptionType.DARK_ENVIRONMENT_DETECTED && mColorEyeCamera != null)
                {
                    mColorEyeCamera.setExposureMode(FendadorCameraExposureMode.ON);
                    mColorEyeCamera.setExposureLock(false);
                    onError(ex);
                }
            }


            // Markers are shown whenever any crop marks are found. Processing only starts when all
            // crop marks are valid.
            if (mImageInfo != null && mImageInfo.getCropMarkCoordinates() != null) {


                final ArrayList<CEMarkerPosition> cropMarkCorners = getCropMarkCorners(mImageInfo);

                CEFactory.getInstance().alertUserOfDetectedReferenceCardCorners(cropMarkCorners);

                ((Activity) mActivityContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mOverlayView.updateMarkerVisuals(cropMarkCorners);
                    }
                });


                if (
                        bmp != null &&
                                mCropMarkFinder != null &&
                                mQrCodeScanner != null &&
                                mImageInfo != null &&
                                mImageInfo.getCropMarkCoordinates() != null &&
                                mImageInfo.getCropMarkCoordinates().areCropMarksValid()) {

                    checkLightingEnvironmentConditions(mImageInfo.getCameraImage());

                    ArrayList<AcceptanceCriteria> standardCriteria = new ArrayList<>();

                    /* Tilt */
                    standardCriteria.add(AcceptanceCriteria.FORCE_ANGLE_TILT_FROM_CARD);

                    CanProcessAsyncTask canProcessAsyncTask = new CanProcessAsyncTask(mImageInfo, standardCriteria);
                    canProcessAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else {
                    CEFactory.getInstance().mIsExtractingColor = false;
                }
            } else {
                CEFactory.getInstance().mIsExtractingColor = false;
            }
        } catch (OutOfMemoryError error) {
            CEFactory.getInstance().mIsExtractingColor = false;
        }
    }

    /**
     * Retrieves the corner position names for any existing cropmarks.
     * @param imageInfo The image to find the Aruco cropmarks in
     * @return An ArrayList of the existing cropmarks in a CEMarkerPosition format
     */
    private ArrayList<CEMarkerPosition> getCropMarkCorners(ImageInfo imageInfo) {
        ArrayList<CEMarkerPosition> cropMarkCorners = new ArrayList<>();
        ArrayList<Boolean> existingCornersBoolList = imageInfo.getCropMarkCoordinates().whichMarkersExist();
        // The marker flags are read in the order upper left, upper right, lower left, lower right.
        // The list must have four entries.
        if (existingCornersBoolList.get(0)) {
            cropMarkCorners.add(CEMarkerPosition.UPPER_LEFT);
        }
        if (existingCornersBoolList.get(1)) {
            cropMarkCorners.add(CEMarkerPosition.UPPER_RIGHT);
        }
        if (existingCornersBoolList.get(2)) {
            cropMarkCorners.add(CEMarkerPosition.LOWER_LEFT);
        }
        if (existingCornersBoolList.get(3)) {
            cropMarkCorners.add(CEMarkerPosition.LOWER_RIGHT);
        }
        return cropMarkCorners;
    }

    @Override
    public void onTargetReady() {
        // This clears the busy flag before counting the first picture, so frames for the second
        // picture are analysed again.
        CEFactory.getInstance().mIsExtractingColor = false;
        onTargetFound(mImageInfo);
    }

    private class CameraCallback implements FendadorCameraCallback {

        /**
         * This fits the swapped preview into the display while keeping its aspect ratio. For
         * example, for a 1080x2160 display and a 720x1280 preview, both are smaller. 1080 *
         * 1280/720 = 1920 is less than 2160, so the result is 1080x1920.
         */
        private ViewGroup.LayoutParams getParams(FendadorSize swappedPreviewWindowSize) {
            //Get the proper layout params of the texture view based on the desired previewwindowsize
            ViewGroup.LayoutParams params = getLayoutParams();

            //if the calculated windowsize is SMALLER than the display window size
            if (swappedPreviewWindowSize.width < mDisplayWidth && swappedPreviewWindowSize.height < mDisplayHeight) {

                //if the calculated height is still SMALLER than the display height.  Note this is CONSISTENT for all scenarios but not intuitive
                if (mDisplayWidth * ((float) swappedPreviewWindowSize.height / swappedPreviewWindowSize.width) < mDisplayHeight) {
                    params.width = mDisplayWidth;
                    params.height = (int) (mDisplayWidth * ((float) swappedPreviewWindowSize.height / swappedPreviewWindowSize.width));

                }
                else {
                    params.width = (int) (mDisplayHeight * ((float)(swappedPreviewWindowSize.width) / swappedPreviewWindowSize.height));
                    params.height = mDisplayHeight;
                }
            } else if (swappedPreviewWindowSize.width >= mDisplayWidth && swappedPreviewWindowSize.height >= mDisplayHeight) {
                // When the preview exceeds the display in both directions, the side with the
                // smaller overshoot is matched to the display, and the other side is scaled by the
                // preview aspect ratio.
                if ((swappedPreviewWindowSize.width - mDisplayWidth) < (swappedPreviewWindowSize.height - mDisplayHeight)) {
                    params.width = (int) (mDisplayHeight * ((float) swappedPreviewWindowSize.width / swappedPreviewWindowSize.height));
                    params.height = mDisplayHeight;
                }
                else {
                    params.width = mDisplayWidth;
                    params.height = (int) (mDisplayWidth * ((float) swappedPreviewWindowSize.height / swappedPreviewWindowSize.width));
                }
            } else if (swappedPreviewWindowSize.width >= mDisplayWidth) {
                params.width = mDisplayWidth;
                params.height = (int) (mDisplayWidth * ((float) swappedPreviewWindowSize.height / swappedPreviewWindowSize.width));
            } else {
                params.width = (int) (mDisplayHeight * ((float) swappedPreviewWindowSize.width / swappedPreviewWindowSize.height));
                params.height = mDisplayHeight;
            }

            // These centring rules are applied only for the parent layout types listed. Other
            // parents keep their own placement.
            if (getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            } else if (getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
                ((CoordinatorLayout.LayoutParams) params).gravity = Gravity.CENTER;
            }
            if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            }
            return params;
        }

        @Override
        public void onExceptionThrown(FendadorCameraException exception) {
            CEFactory.getInstance().resetMeasurementCycle();
            CropMarkFinder.updateLogger(0);
        }

        @Override
        public void onCameraOpened(FendadorUcpCamera camera) {

            mColorEyeCamera = camera;
            //For whatever reason, preview just uses the swapped value for width / height
            mPreviewWindowSize = mColorEyeCamera.getBestFittingPreviewSize();
            // The preview size is given in sensor orientation. Swapping it gives the portrait
            // width and height that the layout computation expects. For example, 1920x1080 becomes
            // 1080x1920.
            final FendadorSize swappedPreviewWindowSize = new FendadorSize(mPreviewWindowSize.height, mPreviewWindowSize.width);


            ((Activity) mActivityContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams params = getParams(swappedPreviewWindowSize);
                    // The buffer size, aspect ratio and layout all use the fitted size, so the
                    // camera is told the same dimensions the view will actually have.
                    getSurfaceTexture().setDefaultBufferSize(params.width, params.height);
                    setAspectRatio(params.width, params.height);
                    setLayoutParams(params);

                    mColorEyeCamera.updateTextureViewDimensions(new FendadorSize( params.width , params.height));

                    requestLayout();
                }
            });

            // Snapshots start straight away, while the layout update is still queued on the UI
            // thread. For this reason the frame handlers read mPreviewWindowSize, which is already
            // set above.
            mColorEyeCamera.takeSnapshots(new ImageCallback(), new SnapshotSettings(250));

            resetCameraFeaturesWithoutDelay();

            ((Activity) mActivityContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A pending QR code request takes priority: frames go to the QR scanner until
                    // it is satisfied, and only then does crop mark searching start.
                    if (mQrCodeScanner.isRequestingQrCode()) {
                        mFactory.setMode(CEMode.SCANNING_QR_CODE);
                        mOverlayView.updateVisual(false);
                    }
                    else {
                        mFactory.setMode(CEMode.ANALYZING_PICTURE_1);
                        mOverlayView.updateVisual(true);
                    }
                }
            });

        }

        @Override
        public void onCameraClosed() {

        }
    }

    private class CanProcessAsyncTask extends AsyncTask<Void, Void, Void> {
        ImageInfo imageInfo;
        ArrayList<AcceptanceCriteria> acceptanceCriteria;
        boolean canProcessImage = false;

        public CanProcessAsyncTask(ImageInfo imageInfo, ArrayList<AcceptanceCriteria> acceptanceCriteria) {
            super();
            this.imageInfo = imageInfo;
            this.acceptanceCriteria = acceptanceCriteria;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // This runs on a worker thread, so the crop marks come from the imageInfo captured
                // by the task: a newer frame may replace the mImageInfo field meanwhile.
                mFactory.getColorCodeFinder().preprocessImage(imageInfo.getCameraImage(), imageInfo.getCropMarkCoordinates(), mQrCodeScanner.getMeasurementCardName(), acceptanceCriteria);
            } catch (UcpException ex) {
                // A rejected frame clears the busy flag here on the worker thread, and again in
                // onPostExecute, so the next preview frame can be tried.
                CEFactory.getInstance().mIsExtractingColor = false;
                canProcessImage = false;

                // Glare and all tilt variants go to the same user alert. Any other rejection is
                // passed on as an error.
                if (ex.getExceptionType() == UcpExceptionType.GLARE_DETECTED
                    || ex.getExceptionType() == UcpExceptionType.TILT_CARD
                    || ex.getExceptionType() == UcpExceptionType.TILT_CARD_LEFT
                    || ex.getExceptionType() == UcpExceptionType.TILT_CARD_RIGHT) {
                    mFactory.alertUserOfGlare();
                } else
                    mFactory.alertOfError(ex);
                return null;
            }
            canProcessImage = true;
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // mNumberOfImagesTaken is 0 for the first accepted frame, which is queued as the torch
            // picture. It is 1 for the second, which is queued as the flash-off picture. The three
            // queues are appended in step, so index 0 always pairs image, crop marks and settings
            // of the torch picture.
            if (canProcessImage) {
                if (CEFactory.getInstance().mNumberOfImagesTaken == 0) {
                    CEFactory.getInstance().mCameraImageQueue.add(imageInfo.getCameraImage());
                    CEFactory.getInstance().mCropMarkQueue.add(imageInfo.getCropMarkCoordinates());
                    CEFactory.getInstance().mCameraSettingQueue.add(new CameraSettings(FlashMode.TORCH, CameraPosition.BACK_CAMERA));

                    if (mColorEyeCamera != null) {
                        // The torch is switched off and the exposure locked only after the first
                        // picture is queued, so the second picture differs from the first by the
                        // flash and not by auto exposure drift.
                        mColorEyeCamera.toggleFlash(FlashMode.OFF);
                        //lock the exposure for the second picture
                        mColorEyeCamera.setExposureLock(true);
                    }

                    mFactory.setMode(CEMode.ANALYZING_PICTURE_2);
                    mOverlayView.updateVisual(true);
                    // mImageInfo is reset to the accepted frame, because analyzeFrameForTarget may
                    // have overwritten the field while this task was running.
                    mImageInfo = imageInfo;
                    // The sleep task delays the next step so the camera can settle after the flash
                    // change. onTargetReady then clears the busy flag and counts the first
                    // picture.
                    new SleepAsyncTask(CEColorExtractionTextureView.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
                } else if (CEFactory.getInstance().mNumberOfImagesTaken == 1) {
                    CEFactory.getInstance().mCameraImageQueue.add(imageInfo.getCameraImage());
                    CEFactory.getInstance().mCropMarkQueue.add(imageInfo.getCropMarkCoordinates());
                    CEFactory.getInstance().mCameraSettingQueue.add(new CameraSettings(FlashMode.OFF, CameraPosition.BACK_CAMERA));

                    mFactory.setMode(CEMode.PROCESSING_MEASUREMENT);
                    mOverlayView.updateVisual(false);
                    mImageInfo = imageInfo;
                    // The counter is raised to 2 inside onTargetFound, which starts the pair
                    // extraction. The busy flag stays set, so no more frames are analysed until
                    // the measurement cycle is reset.
                    onTargetFound(imageInfo);
                }
            }
            else {
                CEFactory.getInstance().mIsExtractingColor = false;
            }
        }
    }

    private class ImageCallback implements UcpImageCallback {
        @Override
        public void onPictureFrameReady(FendadorImage fendadorImage) {
            // On the S7 models, where custom focus is set, a focus request is sent on every fourth
            // frame: frames 0, 4, 8 and so on. mFrameNumber is a short and wraps after 32767, but
            // the multiple-of-4 rhythm holds across the wrap.
            if (mCustomFocusEnabled && (mFrameNumber % NUMBER_OF_FRAMES_BEFORE_FOCUS == 0)) {
                mColorEyeCamera.focusOnPoint(1000, 500, 1920, 1080);

            }
            mFrameNumber++;
            if (mQrCodeScanner.isRequestingQrCode()) {
                mQrCodeScanner.analyzeFrameForQrCode(fendadorImage.getImageBytes(), fendadorImage.getImageType().getCameraValue(), mPreviewWindowSize);
            } else {

                analyzeFrameForTarget(fendadorImage);
            }
        }

        @Override
        public void onPictureCaptured() {

        }
    }


}
