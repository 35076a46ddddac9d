/*
 * Hands one photograph to the Logger singleton off the main thread, and only when both
 * LogManager.IS_LOGGING_ENABLED and IS_IMAGE_LOGGING_ENABLED are set. The constructor that is used
 * decides between the bitmap writer and the raw writer. Logger.getLoggerFile picks the target from
 * the measurement number and that mode, and the file is created first if it is missing.
 */
package com.fendador.targetextraction;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.fendador.imageclasses.FendadorImage;
import com.fendador.logginghelper.LogManager;
import com.fendador.ucpsdk.CropMarkCoordinates;

import java.io.File;
import java.io.IOException;

class LoggerAsyncTask extends AsyncTask<Void, Void, Void> {

    private Logger mCameraLogger;
    private Bitmap mBitmap;
    private FendadorImage mCameraImage;
    private CropMarkCoordinates mCropMarks;
    private int mMeasurementNumber;
    private boolean hasRawPhotograph = false;

    /**
     * Sets only the bitmap fields, so hasRawPhotograph stays false.
     */
    public LoggerAsyncTask(Context context, Bitmap bitmap, int measurementNumber) {
        mCameraLogger = Logger.getInstance(context.getApplicationContext());
        mBitmap = bitmap;
        mMeasurementNumber = measurementNumber;
    }

    public LoggerAsyncTask(Context context, FendadorImage cameraImage, CropMarkCoordinates points, int measurementNumber) {
        mCropMarks = points;

        mCameraLogger = Logger.getInstance(context.getApplicationContext());
        mCameraImage = cameraImage;
        hasRawPhotograph = true;

        mMeasurementNumber = measurementNumber;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if(LogManager.IS_LOGGING_ENABLED && LogManager.IS_IMAGE_LOGGING_ENABLED) {
            File loggerFile = mCameraLogger.getLoggerFile(mMeasurementNumber, hasRawPhotograph);

            // A failed create is only printed; the chosen writer is still called with the same
            // file.
            if (!loggerFile.exists()) {
                try {
                    loggerFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (!hasRawPhotograph) {
                mCameraLogger.writeOutBitmapPhotograph(loggerFile, mBitmap);
            } else {
                // Unlike the bitmap path, the raw writer also receives the crop marks and the
                // measurement number.
                mCameraLogger.writeOutRawPhotograph(loggerFile, mCameraImage, mCropMarks, mMeasurementNumber);
            }
        }

        return null;
    }
};
