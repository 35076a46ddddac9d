/*
 * Turns camera2 ImageReader frames into FendadorImage objects that pair a JPEG or YUV frame with
 * the RAW_SENSOR frame of the same capture. imageReady acquires one image, gives it to the
 * translator for the reader's format and posts that Runnable to the background handler. Each
 * translator copies its frame into its own list when that list is empty, then compares timestamps
 * with the other list. The older side is dropped, and equal timestamps yield one combined image
 * for the wrapped callback.
 */
package com.fendador.xritecamera;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.fendador.imageclasses.FendadorCameraImageType;
import com.fendador.imageclasses.FendadorImage;
import com.fendador.imageclasses.FendadorImageSize;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

class UcpLollipopCameraPreviewCallback extends UcpImageCallbackExtended {

    /**
     * Both translators are created once and reused for every frame, so each setImage overwrites
     * the image the previous run worked on.
     */
    private ImageTranslator mImageTranslator = new ImageTranslator();
    private RawImageTranslator mRawImageTranslator = new RawImageTranslator();
    /**
     * Set from the latest JPEG or YUV image; it decides how run copies the pixels and labels the
     * combined image.
     */
    private FendadorCameraImageType mImageType;
    private CameraCharacteristics mCameraCharacteristics;
    private CaptureResult mCaptureResult;

    private byte[] mCapturedImageBytes;
    private byte[] mCapturedRawImageBytes;

    /**
     * Each list holds at most one pending frame, since a frame is added only when its list is
     * empty. A pair is always built from the heads of the two lists.
     */
    private List<byte[]> mRawList = new LinkedList<byte[]>();
    private List<byte[]> mJpegList = new LinkedList<byte[]>();
    private long mJpegTimestamp;
    private long mRawTimestamp;

    private FendadorImageSize mImageSize;
    private FendadorImageSize mRawPreStrideImageSize;

    private int mRawStride;

    protected UcpLollipopCameraPreviewCallback(String tag, UcpImageCallback imageCallback) {
	    super(imageCallback);
    }

    protected UcpLollipopCameraPreviewCallback(String tag, UcpImageCallback imageCallback, SnapshotSettings snapshotSettings) {
	    super(imageCallback, snapshotSettings);
    }

    /**
     * Must be called before any raw frame is processed, because RawImageTranslator reads the
     * pre-stride width and height to strip row padding.
     */
    protected void setImageSizes(FendadorImageSize size, FendadorImageSize rawImageSize) {
        mImageSize = size;
        mRawPreStrideImageSize = rawImageSize;
    }

    @Override
    public void onPictureCaptured() {
        mPreviewCallback.onPictureCaptured();
    }

    /**
     * Forwards only when snapshot settings exist and the throttle allows it. The translators pass
     * combined images straight to the wrapped callback, so those images skip this throttle.
     */
    @Override
    public void onPictureFrameReady(FendadorImage frame) {
        if (mSnapshotSettings != null) {
            if (hasEnoughTimePassedForSnapshot()) {
                mPreviewCallback.onPictureFrameReady(frame);
            }
        }
    }

    /**
     * Stored and attached to each combined image built afterwards, until it is replaced.
     */
    public void setCaptureResult(CaptureResult captureResult) {
        this.mCaptureResult = captureResult;
    }

    /**
     * Signals the capture first, then acquires one image and posts the translator that matches the
     * reader's format. Readers in other formats are left untouched, and a null image is skipped
     * without posting anything.
     */
    public void imageReady(ImageReader imageReader, Handler backgroundHandler, CameraCharacteristics characteristics) {

        onPictureCaptured();

        try {
            if (imageReader.getImageFormat() == ImageFormat.RAW_SENSOR) {
                if (mRawImageTranslator.setImage(imageReader.acquireNextImage(), characteristics))
                    backgroundHandler.post(mRawImageTranslator);
            } else if (imageReader.getImageFormat() == ImageFormat.JPEG || imageReader.getImageFormat() == ImageFormat.YUV_420_888) {

                if (mImageTranslator.setImage(imageReader.acquireNextImage()))
                    backgroundHandler.post(mImageTranslator);
            }

        } catch (IllegalStateException e) {
            // acquireNextImage throws IllegalStateException once the reader's maximum number of
            // images is already held, so this frame is skipped until earlier images are closed.
            Log.d(UcpLollipopCameraPreviewCallback.class.getSimpleName(), "Need to wait for the camera to release the current analyzed image.");
        }
    }

    private class ImageTranslator implements Runnable {
        private Image jpegCapturedImage;
        private long timestamp = 0;

        public ImageTranslator() {

        }

        /***
         * ImageTranslator method
         *
         * @param image
         *            The image taken by the camera
         */
        public boolean setImage(Image image) {
            if (image == null) return false;

            // On Android M and later each translator replaces the image timestamp with its own
            // counter. The nth raw image and the nth processed image then both carry n and can be
            // paired by equality; before M the camera's own timestamps are compared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                image.setTimestamp(timestamp++);
            }

            jpegCapturedImage = image;
            mImageType = FendadorCameraImageType.getImageTypeFromCameraValue(jpegCapturedImage.getFormat());

            return true;
        }

        @Override
        public void run() {
            ByteBuffer buffer = null;

            try {

                // Copies the Y, U and V planes one after another into a new buffer, then rewinds
                // so the whole buffer is read out.
                if (mImageType.getCameraValue() == ImageFormat.YUV_420_888) {
                    buffer = ByteBuffer.allocate(jpegCapturedImage.getPlanes()[0].getBuffer().remaining()
                            + jpegCapturedImage.getPlanes()[1].getBuffer().remaining() + jpegCapturedImage.getPlanes()[2].getBuffer().remaining());
                    buffer.put(jpegCapturedImage.getPlanes()[0].getBuffer());
                    buffer.put(jpegCapturedImage.getPlanes()[1].getBuffer());
                    buffer.put(jpegCapturedImage.getPlanes()[2].getBuffer());
                    buffer.rewind();
                } else if (mImageType.getCameraValue() == ImageFormat.JPEG) {
                    // JPEG data sits in a single plane, which is rewound so the whole buffer is
                    // copied.
                    buffer = jpegCapturedImage.getPlanes()[0].getBuffer();
                    buffer.rewind();
                }

                // A new frame is copied only when no processed frame is pending; otherwise the
                // frame is just closed below and the held frame keeps its timestamp.
                if (mJpegList.isEmpty()) {
                    mCapturedImageBytes = new byte[buffer.remaining()];
                    buffer.get(mCapturedImageBytes);
                    mJpegList.add(mCapturedImageBytes);
                    mJpegTimestamp = jpegCapturedImage.getTimestamp();
                }

                if (!mRawList.isEmpty()) {
                    // A held JPEG that is older than the held raw frame can never match, so it is
                    // dropped. A newer one waits, and the raw side drops its older frame on its
                    // next run. Raw 3 with JPEG 2 clears the JPEG, while 3 with 3 builds one
                    // image.
                    if (mJpegTimestamp < mRawTimestamp) {
                        mJpegList.clear();
                    } else if (mRawTimestamp == mJpegTimestamp) {
                        FendadorImage image = new FendadorImage(mJpegList.get(0), mImageType, mImageSize);
                        image.setRawBytes(mRawList.get(0));
                        image.setRawImageSize(mRawPreStrideImageSize);
                        image.setCameraCharacteristics(mCameraCharacteristics);
                        image.setCaptureResult(mCaptureResult);
                        image.setRawImageStride(mRawStride);

                        mJpegTimestamp = -202;
                        mRawTimestamp = -101;

                        mRawList.clear();
                        mJpegList.clear();

                        mPreviewCallback.onPictureFrameReady(image);
                    }
                }

                // Closing hands the buffer back to the ImageReader, which frees a slot for the
                // next acquireNextImage in imageReady.
                jpegCapturedImage.close();
            } catch (IllegalStateException e) {
                // Both pending frames are dropped, so pairing restarts from empty lists.
                Log.w("FendadorCamera", "Illegal camera state.");
                mRawList.clear();
                mJpegList.clear();
            }

        }

    }

    private class RawImageTranslator implements Runnable {
        private Image rawImage;
        private long timestamp = 0;

        public RawImageTranslator() {

        }

        /***
         * RawImageTranslator method
         *
         * @param image
         *            The raw image taken by the camera
         * @param characteristics
         *            The characteristics of the camera
         */
        public boolean setImage(Image image, CameraCharacteristics characteristics) {
            if (image == null) return false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                image.setTimestamp(timestamp++);
            }

            rawImage = image;
            // Saved for the combined image, so the characteristics come from the raw frame's
            // imageReady call.
            mCameraCharacteristics = characteristics;

            return true;
        }

        @Override
        public void run() {
            try {
                if (mRawList.isEmpty()) {
                    ByteBuffer buffer = rawImage.getPlanes()[0].getBuffer();
                    mRawStride = rawImage.getPlanes()[0].getRowStride();

                    byte[] bytes = new byte[buffer.remaining()];

                    buffer.get(bytes, 0, buffer.remaining());
                    // RAW_SENSOR stores 16 bits per pixel, so an unpadded row is width*2 bytes,
                    // and a larger stride means the rows are padded. In that case only each row's
                    // first width*2 bytes are copied out. For width 4000 and stride 8064, row r
                    // copies 8000 bytes from offset r*8064, giving width*height*2 bytes in total.
                    if (mRawStride != mRawPreStrideImageSize.getWidth() * 2) {
                        ByteBuffer outBuffer = ByteBuffer.allocate(mRawPreStrideImageSize.getWidth() * mRawPreStrideImageSize.getHeight() * 2);
                        for (int row = 0; row < mRawPreStrideImageSize.getHeight(); row++) {
                            outBuffer.put(bytes, row * mRawStride, mRawPreStrideImageSize.getWidth() * 2);
                        }

                        outBuffer.rewind();
                        mCapturedRawImageBytes = outBuffer.array();
                    } else {
                        mCapturedRawImageBytes = bytes;
                    }

                    mRawList.add(mCapturedRawImageBytes);
                    mRawTimestamp = rawImage.getTimestamp();
                }

                if (!mJpegList.isEmpty()) {
                    // Mirrors the JPEG side: an older raw frame is dropped, and an equal timestamp
                    // builds and delivers the combined image.
                    if (mRawTimestamp < mJpegTimestamp) {
                        mRawList.clear();
                    } else if (mRawTimestamp == mJpegTimestamp) {
                        FendadorImage image = new FendadorImage(mJpegList.get(0), mImageType, mImageSize);
                        image.setRawBytes(mRawList.get(0));
                        image.setRawImageSize(mRawPreStrideImageSize);
                        image.setCameraCharacteristics(mCameraCharacteristics);
                        image.setCaptureResult(mCaptureResult);
                        image.setRawImageStride(mRawStride);

                        mJpegTimestamp = -202;
                        mRawTimestamp = -101;

                        mRawList.clear();
                        mJpegList.clear();

                        mPreviewCallback.onPictureFrameReady(image);
                    }
                }

                rawImage.close();
            } catch (OutOfMemoryError e) {
                // Copying a large raw frame can exhaust memory, so the image is closed and both
                // pending frames are dropped.
                rawImage.close();
                Log.w("FendadorCamera", "Low memory warning");

                mRawList.clear();
                mJpegList.clear();
            } catch (IllegalStateException e) {
                Log.w("FendadorCamera", "Illegal camera state");
                mRawList.clear();
                mJpegList.clear();
            }

        }
    }

}
