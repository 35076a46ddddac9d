/*
 * Holds the single background executor that runs colour extraction tasks, and offers static entry
 * points to queue tasks or drop the ones not yet started. Callers return as soon as a task is
 * queued. Results reach them only through the listener they passed in, called on the worker
 * thread. The pool has one thread and an unbounded queue, so tasks never overlap and any number
 * can wait.
 */
package sdk.coloreye.fendador.com.coloreyesdk;

import com.fendador.imageclasses.UcpImage;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ucpsdk.fendador.com.ucpsdk.CameraSettings;
import ucpsdk.fendador.com.ucpsdk.ColorCodeFinder;
import ucpsdk.fendador.com.ucpsdk.ColorEyeAttributes;
import ucpsdk.fendador.com.ucpsdk.CropMarkCoordinates;

class ExtractColorsThreadManager
{
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static ExtractColorsThreadManager mInstance = new ExtractColorsThreadManager();
    /**
     * Unbounded, so execute never rejects a task for lack of room.
     */
    private final BlockingQueue<Runnable> mBlockingQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * One worker thread, so extractions run strictly one at a time in submission order; waiting
     * tasks are held in mBlockingQueue.
     */
    private final ExecutorService mExecutorService = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, mBlockingQueue);

    private ExtractColorsThreadManager()
    {
    }

    public static ExtractColorsThreadManager getInstance()
    {
        return mInstance;
    }

    /**
     * Uses the finder the caller passes in, unlike the pair entry point, which takes the
     * factory's.
     */
    public static void spawnExtractColorThread(ColorCodeFinder colorCodeFinder, UcpImage cameraImage, CropMarkCoordinates cropMarkCoordinates, String referenceFileName, ColorEyeAttributes attributes, CameraSettings cameraSettings, TargetExtractionListener calculatedLabListener) {

        ExtractColorRunnable runner = new ExtractColorRunnable(colorCodeFinder, cameraImage, cropMarkCoordinates, referenceFileName, attributes, cameraSettings, calculatedLabListener);
        mInstance.mExecutorService.execute(runner);
    }

    public static void spawnExtractColorPairThread(ArrayList<UcpImage> cameraImage, ArrayList<CropMarkCoordinates> cropMarkCoordinates, String referenceFileName, ColorEyeAttributes attributes, ArrayList<CameraSettings> cameraSettings, TargetExtractionListener calculatedLabListener)
    {
        // The finder is taken from the factory singleton when the task is queued, not when it
        // runs.
        ColorCodeFinder colorDetect = ColorEyeFactory.getInstance().getColorCodeFinder();

        ExtractColorRunnable runner = new ExtractColorRunnable(colorDetect, cameraImage, cropMarkCoordinates, referenceFileName, attributes, cameraSettings, calculatedLabListener);
        mInstance.mExecutorService.execute(runner);
    }

    /**
     * Takes the runnables still waiting in mBlockingQueue out of it, so they never run, and
     * interrupts any of them that has a thread.
     */
    public static void cancelAll()
    {
        ArrayList<Runnable> waiting = new ArrayList<Runnable>();
        mInstance.mBlockingQueue.drainTo(waiting);
        // Every task queued through this class is an ExtractColorRunnable, which is what lets the
        // drained list be stored in a typed array.
        ExtractColorRunnable[] runnableArray = waiting.toArray(new ExtractColorRunnable[waiting.size()]);
        int count = runnableArray.length;
        // Locks the same singleton object that getCurrentThread locks through its static field.
        synchronized(mInstance) {
            for (int i = 0; i < count; i++) {
                Thread thread = runnableArray[i].getCurrentThread();
                if (null != thread) {
                    thread.interrupt();
                }
            }
        }
    }
}
