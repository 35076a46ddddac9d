/*
 * Hosts the back camera preview and drives a two-shot color capture from its frames. When the
 * surface texture appears, the camera is opened. Once it is open, the view is resized to fit the
 * display, periodic snapshots start, and after a delay the torch is switched on. Each frame goes
 * to the QR code scanner while it still requests a code; otherwise the frame is decoded, searched
 * for crop marks and preprocessed on a background task. An accepted torch-lit frame and an
 * accepted frame taken after the torch goes off fill three parallel queues, and the second one
 * starts color extraction on another thread, while the busy flag and image counter keep this order
 * and reset clears it all on errors or when the surface is destroyed.
 */
package sdk.coloreye.fendador.com.coloreyesdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import cameralib.fendador.com.xritecameralibrary.SnapshotSettings;
import cameralib.fendador.com.xritecameralibrary.UcpImageCallback;
import cameralib.fendador.com.xritecameralibrary.FendadorCameraCallback;
import cameralib.fendador.com.xritecameralibrary.FendadorCameraException;
import cameralib.fendador.com.xritecameralibrary.FendadorCameraFactory;
import cameralib.fendador.com.xritecameralibrary.FendadorCameraSettings;
import cameralib.fendador.com.xritecameralibrary.FendadorCameraWhiteBalance;
import cameralib.fendador.com.xritecameralibrary.FendadorSize;
import cameralib.fendador.com.xritecameralibrary.FendadorTextureView;
import cameralib.fendador.com.xritecameralibrary.FendadorUcpCamera;

import com.fendador.imageclasses.UcpImage;
import com.fendador.targetextraction.CropMarkFinder;
import com.fendador.targetextraction.ImageInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import ucpsdk.fendador.com.ucpsdk.AcceptanceCriteria;
import ucpsdk.fendador.com.ucpsdk.CameraPosition;
import ucpsdk.fendador.com.ucpsdk.CameraSettings;
import ucpsdk.fendador.com.ucpsdk.ColorEyeAttributes;
import ucpsdk.fendador.com.ucpsdk.ColorEyeException;
import ucpsdk.fendador.com.ucpsdk.CropMarkCoordinates;
import ucpsdk.fendador.com.ucpsdk.ExtractedColor;
import ucpsdk.fendador.com.ucpsdk.FlashMode;
import ucpsdk.fendador.com.ucpsdk.UcpExceptionType;
import ucpsdk.fendador.com.ucpsdk.VendorColor;

public class ColorEyeTextureView extends FendadorTextureView implements TargetExtractionListener, SleepListener{
    /**
     * Busy flag, set while one frame is analyzed or while the torch/no-torch pair is in progress.
     * Frames that arrive while it is set are dropped. It stays set after the second accepted
     * frame, so later frames are ignored until reset.
     */
    private boolean mIsExtractingColor = false;
    /**
     * Counts frames passed to onTargetFound: 0 before the torch frame, 1 after it (through the
     * sleep and the non-flash frame), and 2 once extraction is spawned.
     */
    private int mNumberOfImagesTaken = 0;

    private ColorEyeFactory mFactory;
    private ColorEyeOverlayImageView mOverlay;
    private int mDisplayWidth, mDisplayHeight;

    private Context mActivityContext;
    private FendadorCameraFactory mCameraFactory;
    private FendadorUcpCamera mColorEyeCamera;
    private TextureView.SurfaceTextureListener mTextureListener;
    private FendadorSize mPreviewWindowSize;

    private ArrayList<ExtractedColor> pExtractedColorList = new ArrayList<>();
    private QrCodeScanner mQrCodeScanner;

    private CropMarkFinder mCropMarkFinder;
    /**
     * The three queues are parallel: index 0 holds the torch frame's image, crop marks and
     * settings, and index 1 holds the non-flash frame's.
     */
    private ArrayList<UcpImage> mCameraImageQueue = new ArrayList<>();
    private ArrayList<CropMarkCoordinates> mCropMarkQueue = new ArrayList<>();
    private ArrayList<CameraSettings> mCameraSettingQueue = new ArrayList<>();

    /**
     * Latest crop-mark result. onPostExecute stores the accepted frame here again so that
     * onSleepComplete can pass it on.
     */
    private ImageInfo mImageInfo;

    public ColorEyeTextureView(Context context) {
        super(context);
        // Must be set before setupWorkingComponents, which casts it to Activity, so any context
        // other than an Activity fails with a ClassCastException.
        mActivityContext = context;
        setupWorkingComponents();
    }

    public ColorEyeTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mActivityContext = context;
        setupWorkingComponents();
    }

    public ColorEyeTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mActivityContext = context;
        setupWorkingComponents();
    }

    /**
     * Sizes the overlay to the display width divided by 3.3, with an 8:10 width-to-height ratio.
     * For a 1080 px wide display, 1080 / 3.3 = 327.27, which gives 327 by 409 after truncation. It
     * reads mDisplayWidth, so setupWorkingComponents must have run. The change is posted to the UI
     * thread because views may only be changed there.
     */
    public void assignOverlay(ColorEyeOverlayImageView overlay) {
        mOverlay = overlay;
        ((Activity) mActivityContext).runOnUiThread(new Runnable() {
            public void run() {
                ViewGroup.LayoutParams params = mOverlay.getLayoutParams();
                params.width = (int) ((float)mDisplayWidth/3.3f);
                params.height = (int) (((float)mDisplayWidth/3.3f/8f)*10f);

                mOverlay.setVisibility(VISIBLE);
                mOverlay.setLayoutParams(params);
                mOverlay.bringToFront();
                mOverlay.requestLayout();
            }
        });
    }

    private void setupWorkingComponents() {
        mFactory = ColorEyeFactory.getInstance();

        mQrCodeScanner = new QrCodeScanner(mActivityContext);
        ColorEyeFactory.getInstance().setupColorCodeFinder(mActivityContext);

        // The display size read here later sizes both the camera request and the view.
        Display defaultDisplay = ((Activity) mActivityContext).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        defaultDisplay.getSize(size);
        mDisplayWidth = size.x;
        mDisplayHeight = size.y;

        mCameraFactory = FendadorCameraFactory.getInstance(mActivityContext);
        mTextureListener = new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The camera is opened only once a surface texture exists, and
                // CameraCallback.onCameraOpened continues the setup.
                mCameraFactory.openBackFacingUcpCamera(
                        ColorEyeTextureView.this,
                        new FendadorCameraSettings(FendadorCameraSettings.PreviewSizeType.SUGGESTED),
                        new FendadorSize(mDisplayWidth, mDisplayHeight),
                        new CameraCallback());
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The camera is still null if the surface is destroyed before onCameraOpened ran.
                if (mColorEyeCamera != null) {
                    mColorEyeCamera.releaseCamera();
                }
                reset();
                return false;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        };
        setSurfaceTextureListener(mTextureListener);
    }

    /**
     * Uses mColorEyeCamera, so it is called only after onCameraOpened has stored it. The
     * no-argument Handler binds to the calling thread's Looper and throws if that thread has none.
     */
    private void resetCamera(){
        // After a one second delay, turn the torch on, unlock exposure and lock white balance to daylight.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mColorEyeCamera.toggleFlash(FlashMode.TORCH);
                mColorEyeCamera.setExposureLock(false);
                mColorEyeCamera.setWhiteBalance(FendadorCameraWhiteBalance.DAYLIGHT);
                mColorEyeCamera.setWhiteBalanceLock(true);
            }
        }, 1000);
    }

    /**
     * Returns to the initial state: the counter goes to 0, the queues and the extracted-color list
     * are emptied, and the cleared busy flag lets the next frame be analyzed.
     */
    private void reset() {
        mNumberOfImagesTaken = 0;
        CropMarkFinder.updateLogger(0);

        mCameraImageQueue.clear();
        mCropMarkQueue.clear();
        mCameraSettingQueue.clear();
        pExtractedColorList.clear();

        mQrCodeScanner.reset();
        mIsExtractingColor = false;
    }

    @Override
    public void onTargetFound(ImageInfo imageInfo) {
        // A null result is ignored and not counted.
        if(imageInfo != null) {
            mNumberOfImagesTaken++;
            ColorEyeAttributes attrs = ((mNumberOfImagesTaken-1) == 0) ? ColorEyeAttributes.genericType() : ColorEyeAttributes.genericType();

            // Fires once, on the non-flash frame. The torch frame's call from onSleepComplete
            // raises the count to 1, and this call raises it to 2. Both queued frames, with their
            // crop marks and settings, go to the extraction thread, and this view is passed as its
            // listener.
            if(mNumberOfImagesTaken == 2) {
                ExtractColorsThreadManager.spawnExtractColorPairThread(mCameraImageQueue, mCropMarkQueue, mQrCodeScanner.getMeasurementCardName(), attrs,  mCameraSettingQueue, ColorEyeTextureView.this);
            }
        }
    }

    @Override
    public void onExtractedColor(ExtractedColor extractedColor) {
        mFactory.alertOfExtractecColor(extractedColor);
    }

    @Override
    public void onError(ColorEyeException e) {
        mFactory.alertOfError(e);
        mIsExtractingColor = false;
        // reset also empties the queues and zeroes the counter, so capture starts over from the
        // torch frame.
        reset();
    }

    @Override
    public void onMatchFound(ArrayList<VendorColor> matchedColors) {
        mFactory.alertUserOfMatchesFound(matchedColors);
        mFactory.setMode(ColorEyeMode.COMPLETED_MEASUREMENT);
    }

    private void checkLightingEnvironmentConditions(UcpImage cameraImage) {
        // Applies only while the non-flash frame is analyzed, because the counter is 1 only after
        // the torch frame was accepted.
        if(mNumberOfImagesTaken == 1) {
            // Mirror the exposure lock state of the captured image on the camera
            if(!cameraImage.getExposureLockStatus()) {
                mColorEyeCamera.setExposureLock(false);
            } else{
                mColorEyeCamera.setExposureLock(true);
            }
        }
    }

    private final void analyzeFrameForTarget(UcpImage image) {

        int cameraValue = image.getImageType().getCameraValue();

        // Only one frame is in flight at a time. Each failure path below clears the flag;
        // otherwise the task chain clears it.
        if(mIsExtractingColor) return;
        mIsExtractingColor = true;

        Bitmap bitmap = null;

        try {
            // NV21 preview data is re-encoded as JPEG at quality 50 and then decoded. The
            // dimensions come from mPreviewWindowSize, so the bytes must match that size. Formats
            // other than NV21 and JPEG leave bitmap null.
            if (cameraValue == ImageFormat.NV21) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                YuvImage yuv = new YuvImage(image.getImageBytes(), ImageFormat.NV21, mPreviewWindowSize.width, mPreviewWindowSize.height, null);
                yuv.compressToJpeg(new Rect(0, 0, mPreviewWindowSize.width, mPreviewWindowSize.height), 50, out);
                byte[] imageBytes = out.toByteArray();
                bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            } else if (cameraValue == ImageFormat.JPEG) {
                bitmap = BitmapFactory.decodeByteArray(image.getImageBytes(), 0, image.getImageBytes().length);
            }

            if (bitmap == null) {
                mIsExtractingColor = false;
                return;
            }

            image.setBitmap(bitmap);

            // Created on the first target frame and reused afterwards.
            if (mCropMarkFinder == null) {
                mCropMarkFinder = new CropMarkFinder(mActivityContext);
            }

            // Null when no crop marks are found, which drops the frame below.
            mImageInfo = mCropMarkFinder.getArucoCropMarks(image);

            if (bitmap != null && mCropMarkFinder != null && mQrCodeScanner != null && mImageInfo != null) {

                checkLightingEnvironmentConditions(mImageInfo.getCameraImage());

                ArrayList<AcceptanceCriteria> criteria = new ArrayList<>();
                // The frame's own ImageInfo and an empty criteria list go to the task, which runs
                // on the shared thread pool. The busy flag stays set until the task finishes.
                CanProcessAsyncTask task = new CanProcessAsyncTask(mImageInfo, criteria);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mIsExtractingColor = false;
            }
        } catch (OutOfMemoryError e) {
            mIsExtractingColor = false;
            return;
        }
    }

    /**
     * Checks on a background thread whether a frame passes preprocessing. Then, on the UI thread,
     * it queues the frame as the torch or non-flash frame according to the counter.
     */
    private class CanProcessAsyncTask extends AsyncTask<Void, Void, Void> {

        ImageInfo imageInfo;
        ArrayList<AcceptanceCriteria> acceptanceCriteria;
        boolean canProcessImage = false;

        public CanProcessAsyncTask(ImageInfo imageInfo, ArrayList<AcceptanceCriteria> acceptanceCriteria) {
            this.imageInfo = imageInfo;
            this.acceptanceCriteria = acceptanceCriteria;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The camera image and the crop marks are both taken from the task's own copy, since
                // a newer frame could replace the shared mImageInfo field before this runs.
                mFactory.getColorCodeFinder().preprocessImage(imageInfo.getCameraImage(), imageInfo.getCropMarkCoordinates(), mQrCodeScanner.getMeasurementCardName(), acceptanceCriteria);
            } catch (ColorEyeException e) {
                // Clearing the flag here lets new frames in even before onPostExecute runs.
                mIsExtractingColor = false;
                canProcessImage = false;

                // Glare and an invalid target reference file are reported; other exception types
                // drop the frame silently.
                if (e.getExceptionType() == UcpExceptionType.GLARE_DETECTED) {
                    mFactory.alertUserOfGlare();
                } else if (e.getExceptionType() == UcpExceptionType.INVALID_TARGET_REFERENCE_FILE) {
                    mFactory.alertOfError(e);
                }
                return null;
            }

            canProcessImage = true;

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // onPostExecute runs on the UI thread. With canProcessImage false, the flag is cleared
            // again.
            if(canProcessImage) {
                // First image is taken with the torch on
                if (mNumberOfImagesTaken == 0) {
                    mCameraImageQueue.add(imageInfo.getCameraImage());
                    mCropMarkQueue.add(imageInfo.getCropMarkCoordinates());
                    mCameraSettingQueue.add(new CameraSettings(FlashMode.TORCH, CameraPosition.BACK_CAMERA));

                    // Locks exposure and turns the torch off for the second frame. The busy flag
                    // stays set through the sleep, so frames captured during the switch are
                    // dropped.
                    mColorEyeCamera.setExposureLock(true);
                    mColorEyeCamera.toggleFlash(FlashMode.OFF);

                    mFactory.setMode(ColorEyeMode.ANALYZING_NON_FLASH_FRAME);

                    // Kept for onSleepComplete, which passes it to onTargetFound to raise the
                    // count to 1.
                    mImageInfo = imageInfo;
                    new SleepAsyncTask(ColorEyeTextureView.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // When the sleep task finishes it calls onSleepComplete
                } else if (mNumberOfImagesTaken == 1) {
                    mCameraImageQueue.add(imageInfo.getCameraImage());
                    mCropMarkQueue.add(imageInfo.getCropMarkCoordinates());
                    mCameraSettingQueue.add(new CameraSettings(FlashMode.OFF, CameraPosition.BACK_CAMERA));

                    mFactory.setMode(ColorEyeMode.PROCESSING_RESULT);

                    mImageInfo = imageInfo;
                    onTargetFound(imageInfo);
                }
            } else {
                mIsExtractingColor = false;
            }
        }
    }

    @Override
    public void onSleepComplete() {
        // Clearing the flag lets the next frame become the non-flash frame; then the stored torch
        // frame is counted.
        mIsExtractingColor = false;
        onTargetFound(mImageInfo);
    }

    private class CameraCallback implements FendadorCameraCallback {

        @Override
        public void onCameraOpened(FendadorUcpCamera camera) {

            mColorEyeCamera = camera;

            // The preview size is kept as reported for NV21 decoding, while its transposed copy is
            // what the view is fitted to.
            mPreviewWindowSize = mColorEyeCamera.getBestFittingPreviewSize();

            FendadorSize swappedPreviewWindowSize = new FendadorSize(mPreviewWindowSize.height, mPreviewWindowSize.width);

            ((Activity) mActivityContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams params = getParams(swappedPreviewWindowSize);

                    // The buffer size, aspect ratio, layout params and the camera's view
                    // dimensions all take the fitted size, so the preview and the view agree.
                    getSurfaceTexture().setDefaultBufferSize(params.width, params.height);
                    setAspectRatio(params.width, params.height);
                    setLayoutParams(params);
                    mColorEyeCamera.updateTextureViewDimensions(new FendadorSize(params.width, params.height));
                    requestLayout();
                }
            });

            // Frames then arrive in ImageCallback, starting in QR scanning mode.
            mColorEyeCamera.takeSnapshots(new ImageCallback(), new SnapshotSettings(500));
            mFactory.setMode(ColorEyeMode.SCANNING_QR_CODE);
            resetCamera();
        }

        /**
         * Fits the size inside the display while keeping its aspect ratio, and changes the view's
         * own layout params in place. On a 1080 by 1920 display, a 1080 by 1440 size takes the
         * width-only branch: width 1080, height 1080 × 1440 / 1080 = 1440. A 720 by 960 size is
         * smaller, and since 1080 × 960 / 720 = 1440 < 1920, it also becomes 1080 by 1440.
         */
        private ViewGroup.LayoutParams getParams(FendadorSize size){
            ViewGroup.LayoutParams params = getLayoutParams();

            if (size.width < mDisplayWidth && size.height < mDisplayHeight) { // smaller than screen sized texture view
                if (mDisplayWidth * ((float) size.height / size.width) < mDisplayHeight) {
                    params.width = mDisplayWidth;
                    params.height = (int) (mDisplayWidth * ((float) size.height / size.width));
                } else {
                    params.width = (int) (mDisplayHeight * ((float) size.width / size.height));
                    params.height = mDisplayHeight;
                }
            } else if (size.width >= mDisplayWidth && size.height >= mDisplayHeight) {  // larger than screen sized texture view
                if (size.width - mDisplayWidth < size.height - mDisplayHeight) {    //  width difference is smaller, so make height equal to display height
                    params.width = (int) (mDisplayHeight * ((float) size.width / size.height));
                    params.height = mDisplayHeight;
                } else {                                                            //  height difference is smaller, so make width equal to display width
                    params.width = mDisplayWidth;
                    params.height = (int) (mDisplayWidth * ((float) size.height / size.width));
                }
            } else if (size.width >= mDisplayWidth) {          //larger than the surface view in width only
                params.width = mDisplayWidth;
                params.height = (int) (mDisplayWidth * ((float) size.height / size.width));
            } else {                                        //larger than the surface view in height only
                params.width = (int) (mDisplayHeight * ((float) size.width / size.height));
                params.height = mDisplayHeight;
            }

            // Centers the view for the recognized parent layout types; any other parent keeps its
            // own positioning.
            if (getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            } else if (getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
                ((CoordinatorLayout.LayoutParams) params).gravity = Gravity.CENTER;
            }

            if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
            }

            return params;
        }

        @Override
        public void onCameraClosed() {
        }

        @Override
        public void onExceptionThrown(FendadorCameraException exception) {
            // Camera errors only reset the capture state and do not release the camera.
            reset();
        }
    }

    private class ImageCallback implements UcpImageCallback {
        public void onPictureCaptured() {
        }

        @Override
        public void onPictureFrameReady(UcpImage image) {
            // Frames go to the QR scanner until it stops requesting a code, and only then are they
            // searched for the target.
            if (mQrCodeScanner.isRequestingQrCode()) {
                mQrCodeScanner.analyzeFrameForQrCode(image.getImageBytes(), image.getImageType().getCameraValue(), mPreviewWindowSize);
            } else {
                analyzeFrameForTarget(image);
            }
        }
    }
}
