/*
 * Runs one color extraction job on the extraction executor's worker thread. It uses the
 * single-image path or the flash-pair path, depending on which constructor built it, and sends the
 * extracted color to the listener. If an external matching system is configured, it only marks the
 * measurement completed; otherwise it runs CEFactory's color matcher and reports the matches.
 * Failures are sent to the listener's onError as a UcpException. The running thread is recorded so
 * that cancellation can interrupt it.
 */
package com.fendador.coloreyesdk;

import android.util.Log;

import com.fendador.imageclasses.FendadorImage;
import com.fendador.ucpsdk.CEExtractedColor;
import com.fendador.ucpsdk.CEVendorColor;
import com.fendador.ucpsdk.CameraSettings;
import com.fendador.ucpsdk.ColorCodeFinder;
import com.fendador.ucpsdk.ColorEyeAttributes;
import com.fendador.ucpsdk.CropMarkCoordinates;
import com.fendador.ucpsdk.UcpException;
import com.fendador.ucpsdk.UcpExceptionType;

import java.util.ArrayList;

/**
 * Background thread for color being extracted from image.
 */
class ExtractColorRunnable implements Runnable {
    private static final String LOG_TAG = "ExtractColor";
    private FendadorImage mCameraImage;
    private CropMarkCoordinates mCropMarkCoordinates;
    private CameraSettings mCameraSettings;
    private ArrayList<FendadorImage> mCameraImageQueue = new ArrayList<>();
    private ArrayList<CropMarkCoordinates> mCropMarksQueue = new ArrayList<>();
    private ArrayList<CameraSettings> mCameraSettingsQueue = new ArrayList<>();
    private String mReferenceFileName;
    private ColorEyeAttributes mAttribute;
    private TargetExtractionListener mCalculatedLabListener;
    private ColorCodeFinder mColorCodeFinder;
    /**
     * Static and set to the same singleton by every constructor. It serves as the lock in
     * getCurrentThread, the same object cancelAll locks on.
     */
    private static ExtractColorsThreadManager mThreadManager;
    private Thread mCurrentThread;
    /**
     * True only when the pair constructor is used, which selects the flash-pair extraction in run.
     */
    private boolean mIsVersion3 = false;

    public ExtractColorRunnable(ColorCodeFinder pColorCodeFinder, FendadorImage pCameraImage,
                                CropMarkCoordinates pCropMarkCoordinates, String pReferenceFileName, ColorEyeAttributes pAttribute,
                                CameraSettings pCameraSettings, TargetExtractionListener pCalculatedLabListener) {
        mColorCodeFinder = pColorCodeFinder;
        mCameraImage = pCameraImage;
        mCropMarkCoordinates = pCropMarkCoordinates;
        mReferenceFileName = pReferenceFileName;
        mAttribute = pAttribute;
        mCalculatedLabListener = pCalculatedLabListener;
        mCameraSettings = pCameraSettings;
        mThreadManager = ExtractColorsThreadManager.getInstance();
    }

    /**
     * Each list must hold at least two entries, because run reads indexes 0 and 1 and ignores any
     * entries after them.
     */
    public ExtractColorRunnable(ColorCodeFinder pColorCodeFinder, ArrayList<FendadorImage> pCameraImageQueue,
                                ArrayList<CropMarkCoordinates> pCropMarksQueue, String pReferenceFileName,
                                ColorEyeAttributes pAttribute,
                                ArrayList<CameraSettings> pCameraSettingsQueue, TargetExtractionListener pCalculatedLabListener) {
        mIsVersion3 = true;
        mColorCodeFinder = pColorCodeFinder;
        mCameraImageQueue = pCameraImageQueue;
        mCropMarksQueue = pCropMarksQueue;
        mReferenceFileName = pReferenceFileName;
        mAttribute = pAttribute;
        mCalculatedLabListener = pCalculatedLabListener;
        mCameraSettingsQueue = pCameraSettingsQueue;
        mThreadManager = ExtractColorsThreadManager.getInstance();
    }

    /**
     * Returns null until run has started on a thread.
     */
    public Thread getCurrentThread() {
        synchronized(mThreadManager) {
            return mCurrentThread;
        }
    }

    @Override
    public void run() {
        try {

            // Recording the thread lets a canceller interrupt this job. Its priority is raised to
            // the highest its thread group allows.
            mCurrentThread = Thread.currentThread();
            mCurrentThread.setPriority(mCurrentThread.getThreadGroup().getMaxPriority());
            CEExtractedColor calculatedRgb = null;
            if (mIsVersion3) {
                // The first and second image, crop and settings entries are processed as one flash
                // pair.
                calculatedRgb = mColorCodeFinder.extractColorFromFlashPairImagery(mCameraImageQueue.get(0), mCameraImageQueue.get(1),
                        mCropMarksQueue.get(0), mCropMarksQueue.get(1), mCameraSettingsQueue.get(0), mCameraSettingsQueue.get(1), mReferenceFileName, mAttribute);
            } else {
                calculatedRgb = mColorCodeFinder.extractColorFromImage(mCameraImage, mCropMarkCoordinates, mCameraSettings, mReferenceFileName, mAttribute);
            }
            // onExtractedColor fires only when a listener exists and extraction produced a color.
            if (mCalculatedLabListener != null && calculatedRgb != null) {
                mCalculatedLabListener.onExtractedColor(calculatedRgb);
            }
            // With an external matcher, this job's last step is switching CEFactory to
            // COMPLETED_MEASUREMENT, and no matching is done here.
            if (CEFactory.getInstance().getFactorySettings().mUsingExternalMatchingSystem) {
                CEFactory.getInstance().setMode(CEMode.COMPLETED_MEASUREMENT);
            } else {
                ArrayList<CEExtractedColor> tempColors = new ArrayList<>();
                tempColors.add(calculatedRgb);
                // The single color is wrapped in a list because findMatch takes a list, and it
                // requests CEFactory's mNumberOfMatches best matches.
                ArrayList<CEVendorColor> matchingColors = CEFactory.getInstance().getColorCodeMatcher().findMatch(tempColors, CEFactory.getInstance().mNumberOfMatches);
                mCalculatedLabListener.onMatchFound(matchingColors);
            }
        } catch (UcpException e) {
            if (e.getMessage() != null) {
                Log.e(LOG_TAG, e.getMessage());
            }
            e.printStackTrace();
            mCalculatedLabListener.onError(e);
        } catch (Exception e) {
            UcpException ucpException = new UcpException("Internal library failure.",
                    UcpExceptionType.GENERIC_INTERNAL_ERROR, e.getStackTrace());
            mCalculatedLabListener.onError(ucpException);
        }
    }
}
