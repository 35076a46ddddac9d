package sdk.coloreye.fendador.com.coloreyesdk;

import com.fendador.imageclasses.UcpImage;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import ucpsdk.fendador.com.ucpsdk.CameraSettings;
import ucpsdk.fendador.com.ucpsdk.ColorCodeFinder;
import ucpsdk.fendador.com.ucpsdk.ColorEyeAttributes;
import ucpsdk.fendador.com.ucpsdk.CropMarkCoordinates;

class ExtractColorsThreadManager
{
    /**
     * Eagerly created singleton; every runnable and spawn call shares it.
     */
    private static ExtractColorsThreadManager instance_ = new ExtractColorsThreadManager();
    private final BlockingQueue<Runnable> mBlockingQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * One worker thread, so extractions run strictly one at a time in submission order.
     */
    private final ExecutorService mExecuterService = Executors.newFixedThreadPool(1);

    private ExtractColorsThreadManager()
    {
    }

    public static ExtractColorsThreadManager getInstance()
    {
        return instance_;
    }

    public static void spawnExtractColorThread(ColorCodeFinder colorCodeFinder, UcpImage cameraImage, CropMarkCoordinates cropMarkCoordinates, String referenceFileName, ColorEyeAttributes attributes, CameraSettings cameraSettings, TargetExtractionListener calculatedLabListener) {

        ExtractColorRunnable runner = new ExtractColorRunnable(colorCodeFinder, cameraImage, cropMarkCoordinates, referenceFileName, attributes, cameraSettings, calculatedLabListener);
        instance_.mExecuterService.execute(runner);
    }

    /**
     * Uses the factory's finder rather than a caller-supplied one.
     */
    public static void spawnExtractColorPairThread(ArrayList<UcpImage> cameraImage, ArrayList<CropMarkCoordinates> cropMarkCoordinates, String referenceFileName, ColorEyeAttributes attributes, ArrayList<CameraSettings> cameraSettings, TargetExtractionListener calculatedLabListener)
    {
        ColorCodeFinder colorDetect = ColorEyeFactory.getInstance().getColorCodeFinder();

        ExtractColorRunnable runner = new ExtractColorRunnable(colorDetect, cameraImage, cropMarkCoordinates, referenceFileName, attributes, cameraSettings, calculatedLabListener);
        instance_.mExecuterService.execute(runner);
    }

    /**
     * Interrupts the threads of runnables held in mBlockingQueue. Tasks go to the executor rather
     * than this queue, so the array here is built from whatever mBlockingQueue holds.
     */
    public static void cancelAll()
    {
        
        ExtractColorRunnable[] runnableArray = new ExtractColorRunnable[instance_.mBlockingQueue.size()];
        instance_.mBlockingQueue.toArray(runnableArray);
        int count = runnableArray.length;
        synchronized(instance_) {
            for (int i = 0; i < count; i++) {
                Thread thread = runnableArray[i].getCurrentThread();
                if (null != thread) {
                    thread.interrupt();
                }
            }
        }
    }
}
