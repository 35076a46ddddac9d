/*
 * Holds one captured image for the SDK: its encoded bytes, format type and size, an optional
 * bitmap, optional raw bytes with their own size and row stride, and camera capture metadata. Both
 * constructors fill only the main image fields and mark exposure as locked. Every other field
 * stays null or zero until its setter is called. Getters and setters pass the stored references
 * through as they are, so arrays, bitmaps and metadata are shared with the caller rather than
 * copied.
 */
package com.fendador.imageclasses;

import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;

/**
 * <p>
 *     Storage class for images to be used in the Fendador SDK. This class holds
 *     the image bytes with their type and size, an optional bitmap, and
 *     optional raw image bytes with their size and stride.
 * </p>
 * <p>
 *     This class also stores capture data like the capture result, the camera
 *     characteristics, distortion and calibration values and if the exposure is locked
 * </p>
 */
@SuppressWarnings({"WeakerAccess"})
public class FendadorImage {

    private FendadorCameraImageType mImageType;
    private byte[] mImageBytes;
    private byte[] mRawBytes;
    private Bitmap mBitmap;
    // mImageSize describes mImageBytes and mRawImageSize describes mRawBytes; the two are set
    // separately and need not match.
    private FendadorImageSize mImageSize, mRawImageSize;
    private boolean mIsExposureLocked;
    // Row stride for mRawBytes; it stays 0 unless setRawImageStride is called.
    private int mRawImageStride;
    private CaptureResult mCaptureResult;
    private CameraCharacteristics mCameraCharacteristics;
    private float[] mCameraDistortionValues;
    private float[] mCameraCalibrationValues;


    // Leaves the bitmap null; use the four-argument constructor or setBitmap when a decoded bitmap
    // already exists.
    public FendadorImage(byte[] bytes, FendadorCameraImageType imageType, FendadorImageSize imageSize) {
        mImageBytes = bytes;
        mImageType = imageType;
        mImageSize = imageSize;
        // Exposure counts as locked by default, so getExposureLockStatus returns true unless
        // setExposureLocked(false) is called afterwards.
        mIsExposureLocked = true;
    }


    public FendadorImage(Bitmap bmp, byte[] bytes, FendadorCameraImageType imageType, FendadorImageSize imageSize) {
        mBitmap = bmp;
        mImageBytes = bytes;
        mImageType = imageType;
        mImageSize = imageSize;
        mIsExposureLocked = true;
    }


    public void setExposureLocked(boolean exposureLocked) {
        mIsExposureLocked = exposureLocked;
    }


    public boolean getExposureLockStatus() {
        return mIsExposureLocked;
    }


    public void setRawImageStride(int stride) {
        mRawImageStride = stride;
    }


    public int getRawImageStride() {
        return mRawImageStride;
    }


    public CameraCharacteristics getCameraCharacteristics() {
        return mCameraCharacteristics;
    }


    public void setCameraCharacteristics(CameraCharacteristics cameraCharacteristics) {
        mCameraCharacteristics = cameraCharacteristics;
    }


    public CaptureResult getCaptureResult() {
        return mCaptureResult;
    }


    public void setCaptureResult(CaptureResult captureResult) {
        mCaptureResult = captureResult;
    }


    public Bitmap getBitmap() {
        return mBitmap;
    }


    public void setBitmap(Bitmap bmp) {
        mBitmap = bmp;
    }


    // Returns the stored array itself, so writing into it changes this image's bytes.
    public byte[] getImageBytes() {
        return mImageBytes;
    }


    public void setImageBytes(byte[] bytes) {
        mImageBytes = bytes;
    }


    public FendadorCameraImageType getImageType() {
        return mImageType;
    }


    public void setImageType(FendadorCameraImageType imageType) {
        mImageType = imageType;
    }


    public FendadorImageSize getImageSize() {
        return mImageSize;
    }


    public void setImageSize(FendadorImageSize imageSize) {
        mImageSize = imageSize;
    }


    // Null unless setRawBytes was called; read it together with getRawImageSize and
    // getRawImageStride, which are set by their own setters.
    public byte[] getRawBytes() {
        return mRawBytes;
    }


    public void setRawBytes(byte[] rawBytes) {
        mRawBytes = rawBytes;
    }


    public FendadorImageSize getRawImageSize() {
        return mRawImageSize;
    }


    public void setRawImageSize(FendadorImageSize rawImageSize) {
        mRawImageSize = rawImageSize;
    }


    public float[] getCameraDistortionValues() {
        return mCameraDistortionValues;
    }


    public void setCameraDistortionValues(float[] cameraDistortionValues) {
        mCameraDistortionValues = cameraDistortionValues;
    }


    public float[] getCameraCalibrationValues() {
        return mCameraCalibrationValues;
    }


    public void setCameraCalibrationValues(float[] cameraCalibrationValues) {
        mCameraCalibrationValues = cameraCalibrationValues;
    }


}
