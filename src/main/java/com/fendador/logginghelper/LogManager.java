/*
 * Keeps process-wide logging state in static fields: the on/off switches, a flash counter stored
 * in SharedPreferences, a timestamp string, and device and material labels. getInstance(Context)
 * must run first, because it loads the counter and sets the preferences that changeIdentifier
 * writes to; until then the no-argument getInstance returns null. Every call to
 * getInstance(Context) builds a new instance, which overwrites the date stamp and random generator
 * that all instances share. logBitmaps and logRawFiles pass captured images to
 * LoggerImageAsyncTask only when both switches are true.
 */
package com.fendador.logginghelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

public class LogManager {

    // CHANGE THIS TO TURN ON AND OFF PHOTO SAVING
    public static boolean IS_IMAGE_LOGGING_ENABLED;
    /**
     * Master switch, false by default like IS_IMAGE_LOGGING_ENABLED: image logging needs both
     * switches true, match logging checks only this one.
     */
    public static boolean IS_LOGGING_ENABLED;

    /**
     * Serves as both the SharedPreferences file name and the key of the stored counter.
     */
    private static final String PREFERENCE_KEY = "LogNumber";
    /**
     * No locale is given, so the month abbreviation follows the device's default locale.
     */
    private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yyyy HH:mm:ss"); // This is in the format dd MMM yyyy HH:mm:ss

    private static Random mRandom;
    private static int mSeed;
    private static String mImeiNumber = "Unknown";
    private static int mFlashIdentifier;
    private static int mFlashOffIdentifier;
    private static SharedPreferences mSharedPreferences;
    private static String mDateIdentifier;
    private static String mMaterialName = "";
    private static LogManager mLogger = null;
    private static boolean mUsingSeed = true;

    /**
     * Constructor which generates the date to associate with the file names
     */
    LogManager() {
        Calendar c = Calendar.getInstance();
        // Overwrites the shared static, so getDateIdentifier reports the time of the most recent
        // construction.
        mDateIdentifier = DATE_FORMAT.format(c.getTime());
        // mUsingSeed starts true, which builds a generator repeatable from mSeed;
        // getInstance(Context) clears it first, so that path gets an unseeded generator.
        if (mUsingSeed) {
            LogManager.mRandom = new Random(mSeed);
        } else {
            LogManager.mRandom = new Random();
        }
    }

    /**
     * Leaves every shared static untouched: no new date stamp and no new generator.
     */
    LogManager(int unused) {
    }

    /**
     * This is the main way to initialize LogManager
     */
    public static LogManager getInstance(Context context) {
        // Set before construction so the constructor takes the unseeded branch.
        mUsingSeed = false;
        mSharedPreferences = context.getSharedPreferences(PREFERENCE_KEY, 0);
        // Yields 0 when no counter has been stored yet.
        mFlashIdentifier = mSharedPreferences.getInt(PREFERENCE_KEY, 0);
        // Builds a new instance on every call, replacing any earlier one.
        mLogger = new LogManager();
        return mLogger;
    }

    /**
     * This is currently to retrieve the LogManager instance after it has been initialized
     */
    public static LogManager getInstance() {
        return mLogger;
    }

    /**
     * Needs getInstance(Context) to have run, because mSharedPreferences is null before that;
     * commit writes synchronously, so the new value is stored before the method returns.
     */
    public void changeIdentifier() {
        mFlashIdentifier++;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREFERENCE_KEY, mFlashIdentifier);
        editor.commit();
    }

    /**
     * Does nothing when either switch is off or the context is null; otherwise the file writing
     * runs in the background task.
     */
    public void logBitmaps(final Context context, Bitmap flashBitmap, Bitmap nonFlashBitmap) {
        if (IS_LOGGING_ENABLED && IS_IMAGE_LOGGING_ENABLED) {
            if (context != null) {
                /**
                 * This is the case where we are saving a bitmap file.
                 */
                new LoggerImageAsyncTask(context, flashBitmap, nonFlashBitmap).execute();

            }
        }
    }

    public void logRawFiles(final Context context, CameraCharacteristics flashCameraCharacteristics, CaptureResult flashCaptureResult, int rawWidth, int rawHeight, byte[] flashRawBytes, byte[] nonFlashBytes) {
        if (IS_LOGGING_ENABLED && IS_IMAGE_LOGGING_ENABLED) {
            if (context != null) {
                /**
                 * This is the case where we are saving raw image files.
                 */
                new LoggerImageAsyncTask(context, flashCameraCharacteristics, flashCaptureResult, rawWidth, rawHeight, flashRawBytes, nonFlashBytes).execute();

            }
        }
    }

    /**
     * The same counter is used as the flash log file name by getFlashLogFileName.
     */
    public int getFlashIdentifier() {
        return mFlashIdentifier;
    }

    public int getFlashOffIdentifier() {
        return mFlashOffIdentifier;
    }

    public String getDateIdentifier() {
        return mDateIdentifier;
    }

    public void setImeiNumber(String imeiNumber) {
        mImeiNumber = imeiNumber;
    }

    public String getImeiNumber() {
        return mImeiNumber;
    }

    /**
     * Concatenation turns the counter into its decimal text, so 7 gives "7".
     */
    public String getFlashLogFileName() {
        return "" + mFlashIdentifier;
    }

    public String getFlashOffLogFileName() {
        return "" + mFlashOffIdentifier;
    }

    public String getMaterialName() {
        return mMaterialName;
    }

    public void setMaterialName(String materialName) {
        mMaterialName = materialName;
    }
}
