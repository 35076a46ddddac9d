/*
 * Runs one colour extraction as a task on the worker thread of ExtractColorsThreadManager, then
 * passes the result and its closest vendor matches to a TargetExtractionListener. A task is built
 * in one of two modes: a single image with its crop marks and camera settings, or a pair of images
 * given as parallel lists. run() picks the ColorCodeFinder call by mode, reports the extracted
 * colour, asks the factory's matcher for matches and reports those. Failures are turned into
 * onError callbacks instead of escaping the thread.
 */
package sdk.coloreye.fendador.com.coloreyesdk;

import android.util.Log;

import com.fendador.imageclasses.UcpImage;

import java.util.ArrayList;

import ucpsdk.fendador.com.ucpsdk.CameraSettings;
import ucpsdk.fendador.com.ucpsdk.ColorCodeFinder;
import ucpsdk.fendador.com.ucpsdk.ColorEyeAttributes;
import ucpsdk.fendador.com.ucpsdk.ColorEyeException;
import ucpsdk.fendador.com.ucpsdk.CropMarkCoordinates;
import ucpsdk.fendador.com.ucpsdk.ExtractedColor;
import ucpsdk.fendador.com.ucpsdk.UcpExceptionType;
import ucpsdk.fendador.com.ucpsdk.VendorColor;

class ExtractColorRunnable implements Runnable {
    private Thread mCurrentThread;
    private ColorCodeFinder mColorCodeFinder = null;
    private UcpImage mCameraImage = null;
    private CropMarkCoordinates mCropMarkCoordinates = null;
    private String mReferenceFileName = null;
    private TargetExtractionListener mCalculatedLabListener = null;
    /**
     * Static, and every constructor sets it to the same singleton; its monitor is the lock that
     * getCurrentThread shares with ExtractColorsThreadManager.cancelAll.
     */
    private static ExtractColorsThreadManager mThreadManager = null;
    private ArrayList<UcpImage> mCameraImageQueue = new ArrayList<UcpImage>();
    private ArrayList<CropMarkCoordinates> mCropMarksQueue = new ArrayList<CropMarkCoordinates>();
    /**
     * True only for tasks made with the list constructor; run() uses it to choose the flash pair
     * call.
     */
    private boolean mIsVersion3 = false;
    private ColorEyeAttributes mAttribute;
    private CameraSettings mCameraSettings = null;
    private ArrayList<CameraSettings> mCameraSettingsQueue = new ArrayList<CameraSettings>();
    
    public ExtractColorRunnable(ColorCodeFinder colorDetect, UcpImage cameraImage, CropMarkCoordinates cropMarkCoordinates, String referenceFileName, ColorEyeAttributes colorEyeAttributes, CameraSettings cameraSettings, TargetExtractionListener calculatedLabListener) 
    {
        mColorCodeFinder = colorDetect;
        mCameraImage = cameraImage;
        mCropMarkCoordinates = cropMarkCoordinates;
        mReferenceFileName = referenceFileName;
        mAttribute = colorEyeAttributes;
        mCalculatedLabListener = calculatedLabListener;
        mCameraSettings = cameraSettings;
        mThreadManager = ExtractColorsThreadManager.getInstance();
    }
    
    /**
     * Pair mode: each list must hold at least two entries, because run() reads indexes 0 and 1 of
     * each. With fewer entries, run() catches the IndexOutOfBoundsException and reports it as a
     * generic internal error.
     */
    public ExtractColorRunnable(ColorCodeFinder colorDetect, ArrayList<UcpImage> cameraImage, ArrayList<CropMarkCoordinates> cropMarkCoordinates, String referenceFileName, ColorEyeAttributes colorEyeAttributes, ArrayList<CameraSettings> cameraSettings, TargetExtractionListener calculatedLabListener)
    {
        mIsVersion3 = true;
        mColorCodeFinder = colorDetect;
        mCameraImageQueue = cameraImage;
        mCropMarksQueue = cropMarkCoordinates;
        mReferenceFileName = referenceFileName;
        mAttribute = colorEyeAttributes;
        mCalculatedLabListener = calculatedLabListener;
        mCameraSettingsQueue = cameraSettings;
        mThreadManager = ExtractColorsThreadManager.getInstance();
    }

    public Thread getCurrentThread() {
        synchronized(mThreadManager) {
            return mCurrentThread;
        }
    }

    @Override
    public void run() {
        try {
            // Recorded so that getCurrentThread can hand the running thread to code that wants to
            // interrupt it.
            mCurrentThread = Thread.currentThread(); 
            // Raises the worker to the highest priority its thread group allows.
            mCurrentThread.setPriority(mCurrentThread.getThreadGroup().getMaxPriority());
            ExtractedColor extractedColor = null;
            
            if(mIsVersion3)
            {
                // Index 0 of each list belongs to the first image of the pair and index 1 to the
                // second, so the three lists are read in step.
                extractedColor = mColorCodeFinder.extractColorFromFlashPairImagery(mCameraImageQueue.get(0), mCameraImageQueue.get(1), mCropMarksQueue.get(0), mCropMarksQueue.get(1), mCameraSettingsQueue.get(0), mCameraSettingsQueue.get(1), mReferenceFileName, mAttribute);
            }
            else
            {
                extractedColor = mColorCodeFinder.extractColorFromImage(mCameraImage, mCropMarkCoordinates, mCameraSettings, mReferenceFileName, mAttribute);
            }

            // The colour callback is skipped when there is no listener or when the finder returned
            // null.
            if(mCalculatedLabListener != null && extractedColor != null)
            {
                mCalculatedLabListener.onExtractedColor(extractedColor);
            }

            ArrayList<ExtractedColor> extractedColorList = new ArrayList<ExtractedColor>();
            extractedColorList.add(extractedColor);
            ColorEyeFactory factory = ColorEyeFactory.getInstance();
            // The matcher is given a one-element list holding just this task's colour.
            ArrayList<VendorColor> possibleMatches = factory.getColorCodeMatcher().findMatch(extractedColorList, 3);
            mCalculatedLabListener.onMatchFound(possibleMatches);

        } catch (ColorEyeException e) {
            // A ColorEyeException keeps its own type and is passed to the listener unchanged.
            if(e.getMessage() != null) Log.e("FendadorColorClasses", e.getMessage());
            e.printStackTrace();
            mCalculatedLabListener.onError(e);
        }
        catch (Exception e) {

            // Any other exception is wrapped in a ColorEyeException of type
            // GENERIC_INTERNAL_ERROR, which carries the original stack trace.
            Log.e("FendadorColorClasses", "ExtractColorRunnable exception");
            mCalculatedLabListener.onError(new ColorEyeException("Internal library failure.",
                    UcpExceptionType.GENERIC_INTERNAL_ERROR, e.getStackTrace()));
        }
    }
}
