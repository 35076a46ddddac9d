/*
 * Writes a pair of captured images, one taken with flash and one without, to files on a background
 * thread. The constructor decides the mode: the bitmap constructor leaves hasRawPhotograph false
 * and the raw-bytes constructor sets it true. doInBackground checks both LogManager switches
 * again, then asks LoggerImageData for a file for index 0 (flash) and then index 1 (non-flash). It
 * creates each file if it is absent and writes the matching image into it through LoggerImageData.
 */
package com.fendador.logginghelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

class LoggerImageAsyncTask extends AsyncTask<Void, Void, Void> {


    private Bitmap mFlashBitmap;
    private Bitmap mNonFlashBitmap;
    private CameraCharacteristics mCameraCharacteristics;
    private CaptureResult mCaptureResult;
    private int mRawWidth;
    private int mRawHeight;
    private byte[] mFlashRawBytes;
    private byte[] mNonFlashRawBytes;
    /**
     * Obtained from the application context instead of the context the caller passed in.
     */
    private LoggerImageData mCameraLogger;
    /**
     * Chooses between the bitmap and raw write paths; only the raw constructor sets it.
     */
    private boolean hasRawPhotograph = false;

    /**
     * Constructor for when we have the bitmaps
     */
    public LoggerImageAsyncTask(Context context, Bitmap flash, Bitmap nonFlash) {
        mCameraLogger = LoggerImageData.getInstance(context.getApplicationContext());
        mFlashBitmap = flash;
        mNonFlashBitmap = nonFlash;
    }

    /**
     * Constructor for when we have the raw image bytes
     */
    public LoggerImageAsyncTask(Context context, CameraCharacteristics characteristics, CaptureResult result, int rawWidth, int rawHeight, byte[] flashRawBytes, byte[] nonFlashRawBytes) {
        mCameraLogger = LoggerImageData.getInstance(context.getApplicationContext());
        mCameraCharacteristics = characteristics;
        mCaptureResult = result;
        mRawWidth = rawWidth;
        mRawHeight = rawHeight;
        mFlashRawBytes = flashRawBytes;
        mNonFlashRawBytes = nonFlashRawBytes;
        hasRawPhotograph = true;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The switches are public statics, so they are checked again here because they may have
        // changed between execute and the background run.
        if (LogManager.IS_LOGGING_ENABLED && LogManager.IS_IMAGE_LOGGING_ENABLED) {
            // Index 0 selects the flash file; the same index is passed to writeOutRawPhotograph.
            File toSaveFlash = mCameraLogger.getLoggerFile(0, hasRawPhotograph);
            if (!toSaveFlash.exists()) {
                try {
                    // A failure here is only printed, and the write below is still attempted.
                    toSaveFlash.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (!hasRawPhotograph) {
                mCameraLogger.writeOutBitmapPhotograph(toSaveFlash, mFlashBitmap);
            } else {
                // Both frames use the same dimensions, characteristics and capture result; only
                // the byte array and index differ.
                mCameraLogger.writeOutRawPhotograph(toSaveFlash, mRawWidth, mRawHeight, mCameraCharacteristics, mCaptureResult, mFlashRawBytes, 0);
            }
            // Index 1 selects the non-flash file, which is written after the flash file.
            File toSaveNonFlash = mCameraLogger.getLoggerFile(1, hasRawPhotograph);
            if (!toSaveNonFlash.exists()) {
                try {
                    toSaveNonFlash.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (!hasRawPhotograph) {
                mCameraLogger.writeOutBitmapPhotograph(toSaveNonFlash, mNonFlashBitmap);
            } else {
                mCameraLogger.writeOutRawPhotograph(toSaveNonFlash, mRawWidth, mRawHeight, mCameraCharacteristics, mCaptureResult, mNonFlashRawBytes, 1);
            }
        }

        // Void result type, so there is nothing to return.
        return null;
    }
}
