package com.fendador.coloreyesdk;

import com.fendador.imageclasses.FendadorImage;
import com.fendador.ucpsdk.CameraSettings;
import com.fendador.ucpsdk.ColorCodeFinder;
import com.fendador.ucpsdk.ColorEyeAttributes;
import com.fendador.ucpsdk.CropMarkCoordinates;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Static thread factory class for handling the background thread for extracting color from target.
 */
class ExtractColorsThreadManager {
    private final BlockingQueue<Runnable> mBlockingQueue;
    private final ExecutorService mExecutorService;
    private static ExtractColorsThreadManager mInstance = new ExtractColorsThreadManager();

    /**
     * Private constructor.  The manager is a singleton.
     */
    private ExtractColorsThreadManager() {
        mBlockingQueue = new LinkedBlockingQueue<>();
        // A single worker thread, so extractions run one at a time in submit order, and later jobs
        // wait in mBlockingQueue, where cancelAll finds them.
        mExecutorService = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, mBlockingQueue);
    }

    public static ExtractColorsThreadManager getInstance() {
        return mInstance;
    }

    /**
     * Method to spawn the extract color thread.
     *
     * @param pColorCodeFinder  the color code finder instance
     * @param pCameraImage      the camera image
     * @param pCrops            the object which contains color crop locations.
     * @param pReferenceFileName the reflectance file name
     * @param pAttribute        any noteworthy attributes for this measurement
     * @param pCameraSettings   Settings that depict camera configuration
     * @param pListener      the listener which fired when a calculated lab was created.
     */
    public static void spawnExtractColorThread(ColorCodeFinder pColorCodeFinder, FendadorImage pCameraImage,
                                               CropMarkCoordinates pCrops,
                                               String pReferenceFileName,
                                               ColorEyeAttributes pAttribute,
                                               CameraSettings pCameraSettings,
                                               TargetExtractionListener pListener) {
        mInstance.mExecutorService.execute(new ExtractColorRunnable(pColorCodeFinder, pCameraImage,
                pCrops, pReferenceFileName, pAttribute, pCameraSettings, pListener));
    }

    /**
     * Method to spawn the extract color thread.
     *
     * @param pCameraImageQueue  The queue of camera images to process.
     * @param pCropMarksQueue    The queue of crop marks to process.
     * @param pReferenceFileName the reflectance file name
     * @param pAttribute         any noteworthy attributes for this measurement
     * @param pCameraSettings   Settings that depict camera configuration
     * @param pListener       The listener which fired when a calculated lab was created.
     */
    public static void spawnExtractColorPairThread(ArrayList<FendadorImage> pCameraImageQueue,
                                               ArrayList<CropMarkCoordinates> pCropMarksQueue,
                                               String pReferenceFileName,
                                               ColorEyeAttributes pAttribute,
                                               ArrayList<CameraSettings> pCameraSettings,
                                               TargetExtractionListener pListener) {
        // The paired variant always uses the factory's current color code finder rather than
        // taking one as an argument.
        mInstance.mExecutorService.execute(new ExtractColorRunnable(CEFactory.getInstance().getColorCodeFinder(),
                pCameraImageQueue, pCropMarksQueue, pReferenceFileName, pAttribute,
                pCameraSettings, pListener));
    }

    /**
     * Method called to stop all threads.
     *
     */
    public static void cancelAll() {

        // The jobs still waiting in the executor's queue are taken out of it, so they never run,
        // and any of them that has a thread is interrupted.
        ArrayList<Runnable> waiting = new ArrayList<>();
        mInstance.mBlockingQueue.drainTo(waiting);
        int queueSize = waiting.size();
        ExtractColorRunnable[] runnableArray = waiting.toArray(new ExtractColorRunnable[queueSize]);
        // The lock is on the manager instance, the same object getCurrentThread synchronizes on.
        synchronized(mInstance) {
            for(int i = 0; i < queueSize; i ++) {
                Thread thread = runnableArray[i].getCurrentThread();
                if(thread != null) {
                    thread.interrupt();
                }
            }
        }
    }
}
