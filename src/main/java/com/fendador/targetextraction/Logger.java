/*
 * Writes captured images and camera metadata under a fixed folder tree on external storage, and
 * tells the media scanner about each written file. Callers get the one shared instance from
 * getInstance, which also creates the folders. getLoggerFile builds a file name from LogManager's
 * material and flash-log names, the flash state, an optional caller tag and an extension.
 * writeOutBitmapPhotograph stores a PNG. writeOutRawPhotograph stores a DNG through DngCreator and
 * then calls recordCharacteristics, which writes one text file per camera characteristic or
 * capture-result key through recordCharacteristic. Both write paths end by calling
 * updateMediaGalleryOfFileExistence on the written file.
 */
package com.fendador.targetextraction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.params.BlackLevelPattern;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.RggbChannelVector;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Rational;
import android.util.Size;

import com.fendador.imageclasses.FendadorImage;
import com.fendador.logginghelper.LogManager;
import com.fendador.ucpsdk.CropMarkCoordinates;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

/**
 * The constructor is private, so getInstance is the only way in, and every caller shares the
 * static context and LogManager captured on the first call.
 */
final class Logger {
    //ColorEye Directories
    private static final File rootPath = Environment.getExternalStorageDirectory();
    /**
     * Root folder name under the external storage directory; every output folder below is nested
     * inside it.
     */
    private static final String mUpperDirectory = "ColorEyeLog";
    /**
     * Built once, when the class loads, from the external storage directory read at that time; the
     * two folders below are children of it.
     */
    private static final File mUpperDir = new File(rootPath, mUpperDirectory + "/");

    //Bitmap directories
    private static final String mBitmapDirectory = "Images";
    /**
     * Holds the PNG and DNG images and the fixed IMEI.txt; getLoggerFile uses it whenever the
     * caller tag is empty.
     */
    private static final File mExternalDir = new File(mUpperDir, mBitmapDirectory + "/");
    //Camera characteristic directory
    private static final String mCameraDataDirectory = "ExtraCameraData";
    /**
     * Holds every file whose name carries a caller tag, which is how recordCharacteristics sends
     * its per-key text files here instead of to the image folder.
     */
    private static final File mExternalCameraDir = new File(mUpperDir, mCameraDataDirectory + "/");

    //So we know where to update the Media Gallery on scanner
    private String mCurrentBitmapPath;
    /**
     * Absolute path of the latest DNG target, set at the start of writeOutRawPhotograph and
     * overwritten on each call, like mCurrentBitmapPath.
     */
    private String mCurrentRawPath;
    private String mCurrentDataPath;
    private String mCurrentRgbDataPath;

    /**
     * Captured only by the first getInstance call; contexts passed on later calls are ignored. The
     * media-scanner calls need it and do nothing while it is null.
     */
    private static Context mContext;
    /**
     * The shared instance; it stays null until the first getInstance call and is never reset
     * afterwards.
     */
    private static Logger mCameraLogger;
    /**
     * Supplies the material name, flash-log name and IMEI text that end up in file names and file
     * contents.
     */
    private static LogManager mLogger;
    private int mRawWidth;

    private int mRawHeight;

    //Singleton
    private Logger(){

    }

    /**
     * The first call stores the LogManager, the instance and the context together; later calls
     * skip that block and return the same object. The three mkdirs calls run on every call, so a
     * folder removed between calls is created again before the next write; mkdirs simply returns
     * false when a folder already exists.
     */
    public static Logger getInstance(Context context){
        if(mCameraLogger == null) {
            mLogger = LogManager.getInstance(context);
            mCameraLogger = new Logger();
            mContext = context;
        }

        // The parent folder is created first, although each mkdirs would also create any missing
        // parents on its own.
        mUpperDir.mkdirs();
        mExternalDir.mkdirs();
        mExternalCameraDir.mkdirs();


        return mCameraLogger;
    }

    /**
     * Passes an empty caller tag, so the result always lies in the image folder and ends in .png
     * or .dng.
     */
    public final File getLoggerFile(int flash, boolean raw){
        return getLoggerFile("", flash, raw);
    }

    /**
     * Only builds a path; nothing is created on disk. Example: material "Steel", flash-log name
     * "Run1", flash 0, tag "StaticWhiteLevelPattern" and raw true give
     * "Steel_Run1_FlashOnStaticWhiteLevelPattern.dng" in the camera-data folder. The same call
     * with an empty tag and raw false gives "Steel_Run1_FlashOn.png" in the image folder.
     */
    public final File getLoggerFile(String callerIndicator, int flash, boolean raw){
        String fileName = "";


        //-----------------PREPARING THE FILE NAME-----------------
        //---Here the flashing logger file is saved---
           String materialName = mLogger.getMaterialName();
        // The material prefix and its underscore are added only when the material name is non-null
        // and non-empty; otherwise the name starts directly with the flash-log name.
        if(materialName != null && !materialName.equals("")) {
            fileName = fileName + mLogger.getMaterialName() + "_"
                    + mLogger.getFlashLogFileName() + "_";
        }else{
            fileName = fileName + mLogger.getFlashLogFileName() + "_";
        }


        //---Here, if not equal to 0 then flash is not being used---
        if (flash == 0) {
            // Only exactly 0 yields FlashOn; every other value, negative numbers included, yields
            // FlashOff.
            fileName += "FlashOn";
        } else {
            fileName += "FlashOff";
        }

        //---Implementing the caller identifier (unique per update method)---
        fileName = fileName + callerIndicator;

        //-----------------RAW OR COMPRESSED IMAGE-----------------
        if (raw) {
            // The raw case gets .dng even for tagged metadata names; recordCharacteristic later
            // turns that part of the path into txt.
            fileName = fileName + ".dng";
        } else {
            fileName = fileName + ".png";
        }

        //-----------------IMAGE FRAME-----------------
        File mImagePrimaryProcessed = new File(mExternalDir.getAbsolutePath(), fileName);

        //-----------------CAMERA DATA FILES (ANY CALLER IDENTIFIER)-----------------
        if(!callerIndicator.equals("")) {
            // Any non-empty tag moves the file to the camera-data folder, whatever the raw flag
            // is; the file name itself stays the same.
            mImagePrimaryProcessed = new File(mExternalCameraDir.getAbsolutePath(), fileName);
        }

        // The same arguments always give the same path, so a second write with the same name and
        // flash state replaces the earlier file.
        return mImagePrimaryProcessed;
    }

    /**
     * Records the target path, makes sure the file exists, compresses the bitmap into it as PNG
     * and closes the stream, then asks the media scanner to index the file. Any exception while
     * opening or compressing ends the write without a log entry, and the scan still runs
     * afterwards.
     */
    public void writeOutBitmapPhotograph(File loggerFile, Bitmap bitmap) {

        FileOutputStream fos = null;
        try {
            // Set before any write is tried, so the field holds this path even when the write
            // later fails.
            mCurrentBitmapPath = loggerFile.getAbsolutePath();

            // Opening a FileOutputStream truncates an existing file, so an earlier image with the
            // same name is replaced rather than appended to.
            if (!loggerFile.exists()) {
                try {
                    loggerFile.createNewFile();
                } catch (IOException e) {

                    // Only logged; execution goes on to open the stream, and if that also fails
                    // the outer catch absorbs the exception.
                    Log.e("UcpLog", "Could not create the file as intended on the external storage.");
                }
            }

            /*
             * A CompressFormat for PNG ignores the specified quality, as happens when calling compress(CompressFormat, int ,OutputStream).
             */
            fos = new FileOutputStream(loggerFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

        } catch (Exception e) {
        } finally {
            // Closing in finally releases the file handle even when compress throws; a failure
            // while closing is only printed.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        // Runs after the stream is closed, so the scanner is handed a file whose content has been
        // fully flushed.
        updateMediaGalleryOfFileExistence(loggerFile);

    }

    /**
     * Listener passed with every scan request; its callback body is empty, so nothing reacts when
     * a scan completes.
     */
    private class MyOnScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {

        @Override
        public void onScanCompleted(String path, Uri uri) {

        }
    }

    /**
     * Encodes the raw bytes as a DNG, using the image's static characteristics and its per-frame
     * capture result for the metadata. It then scans the file and records the characteristic text
     * files, named with the same flash index. The two checked I/O failures are only logged, so the
     * scan and the recording still run after them.
     */
    public void writeOutRawPhotograph(File loggerFile, FendadorImage fendadorImage, CropMarkCoordinates extractedCoordinates, int flashIndex) {

        // Recorded before the write, so it names the target even if encoding later fails.
        mCurrentRawPath = loggerFile.getAbsolutePath();
        mRawWidth = fendadorImage.getRawImageSize().getWidth();
        mRawHeight = fendadorImage.getRawImageSize().getHeight();

        DngCreator dngCreator;
        // The creator takes its metadata from both sources; it holds resources that the finally
        // block releases.
        dngCreator  = new DngCreator(fendadorImage.getCameraCharacteristics(), fendadorImage.getCaptureResult());

        try {

            // The warning does not stop the method; with a null array, the wrap below throws a
            // NullPointerException, which none of the catches handle.
            if(fendadorImage.getRawBytes() == null){
                Log.w("CropMarkExtractor", "The raw bytes are empty at this point.");
            }

            ByteBuffer byteBuffer = ByteBuffer.wrap(fendadorImage.getRawBytes());
            byteBuffer.rewind();

            // An IllegalArgumentException from the creator, for example on a size mismatch, is not
            // caught and skips the scan and the characteristic files, although the finally block
            // still closes the creator.
            FileOutputStream rawOut = new FileOutputStream(loggerFile);
            // Writes the whole buffer from offset 0 as an image of the raw width and height.
            // DngCreator expects 16-bit samples here, so a 4000x3000 frame needs 4000*3000*2 =
            // 24,000,000 bytes.
            dngCreator.writeByteBuffer(rawOut,
                    new Size(fendadorImage.getRawImageSize().getWidth(), fendadorImage.getRawImageSize().getHeight()),
                    byteBuffer, 0);
            rawOut.close();

        } catch (FileNotFoundException ex) {
            // Raised when the target cannot be opened for writing; after logging, the method still
            // continues to the scan and the characteristic files.
            Log.e("CropMarkExtractor", "Write error from file not found");
            ex.printStackTrace();
        } catch (IOException ex) {
            Log.e("CropMarkExtractor", "Write error with IO exception");
            ex.printStackTrace();
        }finally {
            // Runs on every path out of the try, including the uncaught ones, so the creator is
            // always closed.
            dngCreator.close();
        }

        // Reached after a successful write and after either of the two logged failures alike.
        updateMediaGalleryOfFileExistence(loggerFile);
        // Recorded only after the DNG attempt; each text file gets the FlashOn or FlashOff part
        // that getLoggerFile derives from flashIndex.
        recordCharacteristics(fendadorImage, flashIndex);
    }

    private void drawCropMarksOnRawFile(FendadorImage fendadorImage, CropMarkCoordinates extractedCoordinates){

        //find the crop marks on the raw buffer
        int pointX;
        int pointY;
        int i;
        int index;

        int top = ((Point)extractedCoordinates.getSortedRawPoints().get(0)).y;
        int left = ((Point)extractedCoordinates.getSortedRawPoints().get(0)).x;
        int width = fendadorImage.getRawImageSize().getWidth();

        for (i = 0; i < 4; i++) {
            pointX = ((Point)extractedCoordinates.getSortedRawPoints().get(i)).x;
            pointY = ((Point)extractedCoordinates.getSortedRawPoints().get(i)).y;

            //two bytes per raw pixel
            index = pointX*2 + pointY*width*2;

            while(index < (pointX*2 + pointY*width*2) + 100){
                fendadorImage.getRawBytes()[index] =  119;
                fendadorImage.getRawBytes()[index + 1] =  119;
                fendadorImage.getRawBytes()[index - 1] =  119;
                fendadorImage.getRawBytes()[index + (width*2)] =  119;
                fendadorImage.getRawBytes()[index - (width*2)] =  119;
                index++;
            }
        }
    }




    /**
     * Writes one text file per key through recordCharacteristic: 14 files from API 24 (N) on and
     * 11 below it. Each call opens, writes and closes its own file, so a failure in one key leaves
     * the other files untouched.
     */
    private final void recordCharacteristics(FendadorImage fendadorImage, int flashIndex) {
        //-----------------RECORDING UNIQUE-----------------
        recordCharacteristic(new File(mExternalDir.getAbsolutePath(), "IMEI.txt"), fendadorImage, TargetExtractionLoggerCameraCharacteristic.UNIQUE_PHONE_ID);

        //-----------------RECORDING BLACK AND WHITE LEVELS-----------------
        recordCharacteristic(getLoggerFile("StaticBlackLevelPattern", flashIndex, true), fendadorImage, TargetExtractionLoggerCameraCharacteristic.BLACK_LEVEL);

        recordCharacteristic(getLoggerFile("StaticWhiteLevelPattern", flashIndex, true), fendadorImage, TargetExtractionLoggerCameraCharacteristic.WHITE_LEVEL);

        //---------for version 24 or greater---------
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            recordCharacteristic(getLoggerFile("DynamicBlackLevelPattern", flashIndex, true), fendadorImage, TargetExtractionLoggerCameraCharacteristic.BLACK_LEVEL_DYNAMIC);

            recordCharacteristic(getLoggerFile("DynamicWhiteLevelPattern", flashIndex, true), fendadorImage, TargetExtractionLoggerCameraCharacteristic.WHITE_LEVEL_DYNAMIC);

            recordCharacteristic(getLoggerFile("StaticBlackLevelRegions", flashIndex, true), fendadorImage, TargetExtractionLoggerCameraCharacteristic.BLACK_LEVEL_REGIONS);
        }

        //-----------------RECORDING LENS CALIBRATION-----------------
        recordCharacteristic(getLoggerFile("StaticLensCalibration", flashIndex, true), fendadorImage, TargetExtractionLoggerCameraCharacteristic.LENS_INTRINSIC_CALIBRATION);

        recordCharacteristic(getLoggerFile("StaticFilterDensity", flashIndex, true), fendadorImage, TargetExtractionLoggerCameraCharacteristic.LENS_INFO_AVAILABLE_FILTER_DENSITIES);

        recordCharacteristic(getLoggerFile("StaticRadialDistortion", flashIndex, true), fendadorImage, TargetExtractionLoggerCameraCharacteristic.LENS_RADIAL_DISTORTION);

        recordCharacteristic(getLoggerFile("StaticInfoColorFilterArrangement", flashIndex, true), fendadorImage, TargetExtractionLoggerCameraCharacteristic.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);

        recordCharacteristic(getLoggerFile("StaticSensorInfoPixelArraySize", flashIndex, true), fendadorImage, TargetExtractionLoggerCameraCharacteristic.SENSOR_INFO_PIXEL_ARRAY_SIZE);

        //-----------------RECORDING DYNAMIC CAPTURE RESULT-----------------
        recordCharacteristic(getLoggerFile("DynamicColorCorrectionGains", flashIndex, true), fendadorImage, TargetExtractionLoggerCameraCharacteristic.COLOR_CORRECTION_GAINS);

        recordCharacteristic(getLoggerFile("DynamicColorCorrectionMode", flashIndex, true), fendadorImage, TargetExtractionLoggerCameraCharacteristic.COLOR_CORRECTION_MODE);

        recordCharacteristic(getLoggerFile("DynamicSensorGreenSplit", flashIndex, true), fendadorImage, TargetExtractionLoggerCameraCharacteristic.SENSOR_GREEN_SPLIT);
    }

    /**
     * Swaps the extension for txt, opens the file (truncating it), writes the text chosen by the
     * switch and closes it, then scans it. Text is written with writeBytes, which emits one byte
     * per char (its low eight bits). Any exception inside the switch is caught with no log,
     * leaving whatever was written before it; the close and scan in finally still run.
     */
    private void recordCharacteristic(File filePath, FendadorImage fendadorImage, TargetExtractionLoggerCameraCharacteristic characteristic){

        //---Text file next to the dng file name---
        String filePathValue = filePath.getAbsolutePath();
        // Every "dng" in the absolute path becomes "txt", e.g.
        // "Steel_Run1_FlashOffStaticBlackLevelPattern.dng" becomes
        // "Steel_Run1_FlashOffStaticBlackLevelPattern.txt"; a path without "dng", such as
        // IMEI.txt, is left unchanged.
        filePathValue = filePathValue.replace("dng", "txt");
        filePath = new File(filePathValue);

        DataOutputStream outputStream = null;

        try {

            // createNewFile leaves an existing file alone; the FileOutputStream below then
            // truncates it, so each call replaces the file's earlier content.
            if (!filePath.exists()) {
                filePath.createNewFile();
            }

            FileOutputStream fileStream = new FileOutputStream(filePath);
            // Only the BLACK_LEVEL_REGIONS case bypasses this wrapper and writes to fileStream
            // through a channel; every other case writes through it.
            outputStream = new DataOutputStream(fileStream);

            // Each case reads one key, either from the static camera characteristics or from the
            // per-frame capture result, writes a labeled value and usually a legend or description
            // after it.
            switch(characteristic) {

                case UNIQUE_PHONE_ID:
                    // The no-argument LogManager.getInstance is used here; the instance it returns
                    // was set up by getInstance(Context) in this class's own getInstance.
                    outputStream.writeBytes("IMEI: " + LogManager.getInstance().getImeiNumber());
                    break;

                case BLACK_LEVEL:
                    BlackLevelPattern blackLevelPattern;
                    // If the device does not report this key, toString below throws and the outer
                    // catch leaves the file holding only the header line.
                    blackLevelPattern=fendadorImage.getCameraCharacteristics().get(CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN);

                    outputStream.writeBytes("Black level offsets for the cfa bayer representation of the image" + "\n\n" );
                    outputStream.writeBytes(blackLevelPattern.toString());
                    break;

                case BLACK_LEVEL_REGIONS:
                    //---Api level 24 and above---
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){

                        // Wraps the same stream the DataOutputStream uses; closing this channel
                        // also closes fileStream.
                        WritableByteChannel channel = Channels.newChannel(fileStream);
                        // A single 200-byte scratch buffer is reused for every line, so each
                        // string put into it must fit in 200 bytes or put throws into the outer
                        // catch.
                        ByteBuffer testByte = ByteBuffer.allocate(200);

                        String blackLevelRegionsString ="Black levels regions available" + "\n\n" ;
                        Rect[] blackLevelRegions;
                        blackLevelRegions=fendadorImage.getCameraCharacteristics().get(CameraCharacteristics.SENSOR_OPTICAL_BLACK_REGIONS);

                        // A null or empty result takes the else branch, which writes only the
                        // header and a message.
                        if(blackLevelRegions != null && blackLevelRegions.length != 0){
                            int i = 0;

                            ByteBuffer buffer = ByteBuffer.wrap(fendadorImage.getRawBytes());
                            // Samples are read as 16-bit values in the device's native byte order.
                            buffer.order(ByteOrder.nativeOrder());

                            while(i < blackLevelRegions.length){
                                // The region's Rect text is added once, so only the first value
                                // line of each region carries it.
                                blackLevelRegionsString = blackLevelRegionsString + "Rect region " + (i+1) + " : " + (blackLevelRegions[i].toString());

                                int top = blackLevelRegions[i].top;

                                int j_width = blackLevelRegions[i].left;

                                while(top < blackLevelRegions[i].bottom){

                                    // Reset at the start of each row so every row scans the full
                                    // left-to-right span of the region.
                                    j_width = blackLevelRegions[i].left;

                                    while(j_width < blackLevelRegions[i].right) {

                                        // Offset is (row*width + col)*2 bytes; with width 4000,
                                        // row 2 and col 10 that is (8000+10)*2 = 16020. The 0x7FFF
                                        // mask clears the top bit, keeping the value in 0..32767.
                                        short valueW = (short) (buffer.getShort(top*fendadorImage.getRawImageSize().getWidth()*2 + j_width*2) & 0x7FFF);

                                        blackLevelRegionsString = blackLevelRegionsString
                                                + "\nvalue at row " + top
                                                + " and col " + j_width
                                                + " equals " + valueW;

                                        // The string's bytes are copied in, the position rewinds
                                        // to 0 and the limit is set to the char count, which
                                        // equals the byte count for these ASCII strings. Only that
                                        // many bytes reach the channel, and clear readies the
                                        // buffer for the next line.
                                        testByte.put(blackLevelRegionsString.getBytes());
                                        testByte.rewind();
                                        testByte.limit(blackLevelRegionsString.length());
                                        channel.write(testByte);
                                        testByte.clear();

                                        j_width++;
                                        // Emptied after every write, so later lines carry only
                                        // their own "value at row ... col ..." text and the header
                                        // appears once.
                                        blackLevelRegionsString = "";
                                    }

                                    top++;
                                }

                                i++;
                            }

                            // Closing the channel closes the file stream too; the finally block
                            // then closes the wrapper around it.
                            channel.close();
                        }else{
                            // Same put, rewind, limit, write and clear sequence as inside the
                            // loop, used once for the header and the message.
                            blackLevelRegionsString = blackLevelRegionsString + "no black regions available";
                            testByte.put(blackLevelRegionsString.getBytes());
                            testByte.rewind();
                            testByte.limit(blackLevelRegionsString.length());
                            channel.write(testByte);
                            testByte.clear();
                            channel.close();
                        }
                    }

                    break;

                case BLACK_LEVEL_DYNAMIC:

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        boolean dynamicBlackLevelLock;
                        float [] dynamicBlackLevels;

                        // The lock flag is unboxed into a boolean, so a missing value throws and
                        // the outer catch leaves the file empty.
                        dynamicBlackLevelLock=fendadorImage.getCaptureResult().get(CaptureResult.BLACK_LEVEL_LOCK);
                        dynamicBlackLevels=fendadorImage.getCaptureResult().get(CaptureResult.SENSOR_DYNAMIC_BLACK_LEVEL);

                        outputStream.writeBytes("Black level lock = " + dynamicBlackLevelLock
                                + " and black dynamic levels for row, col of the first couple quadrants" + "\n\n" );

                        if(dynamicBlackLevels == null || dynamicBlackLevels.length == 0){
                            outputStream.writeBytes("no dynamic black levels available");
                        }

                        // Values are written in array order with a separator only between them, so
                        // four levels come out as v0, sep, v1, sep, v2, sep, v3.
                        int i = 0;
                        while(i < dynamicBlackLevels.length){
                            outputStream.writeBytes(dynamicBlackLevels[i] + "");
                            i++;

                            if(i != dynamicBlackLevels.length) {
                                outputStream.writeUTF(" , ");
                            }
                        }
                    }

                    break;

                case WHITE_LEVEL:

                    Integer isWhiteLevel;
                    isWhiteLevel = fendadorImage.getCameraCharacteristics().get(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL);
                    // intValue throws if the key is absent, and the outer catch then leaves the
                    // file empty; otherwise the number comes first, followed by the description.
                    outputStream.writeBytes("White level raw max =  " + isWhiteLevel.intValue() + "\n\n" + "Maximum raw value output by sensor.\n" +
                            "\n" +
                            "This specifies the fully-saturated encoding level for the raw " +
                            "sample values from the sensor. This is typically caused by the " +
                            "sensor becoming highly non-linear or clipping. The minimum for " +
                            "each channel is specified by the offset in the " +
                            "android.sensor.blackLevelPattern key.\n" +
                            "Range of valid values:\n" +
                            "> 255 (8-bit output)");

                    break;

                case WHITE_LEVEL_DYNAMIC:

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Integer dynamicWhiteLevel;
                        dynamicWhiteLevel = fendadorImage.getCaptureResult().get(CaptureResult.SENSOR_DYNAMIC_WHITE_LEVEL);
                        // A missing value is concatenated as the text "null" before the note about
                        // it is appended.
                        outputStream.writeBytes("White maximum dynamic level" + "\n" + "\n" + dynamicWhiteLevel);

                        if(dynamicWhiteLevel == null){
                            outputStream.writeBytes("no dynamic white level available");
                        }
                    }

                    break;

                case REFERENCE_ILLUMINANT_ONE:

                    Integer refIllum1;
                    refIllum1=fendadorImage.getCameraCharacteristics().get(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1);

                    // The legend lists the illuminant codes after the number, so the value can be
                    // read without looking it up elsewhere.
                    outputStream.writeBytes("illum 1 = " + refIllum1.intValue() + "\n\n"
                            + "Daylight = 1\n" +
                            "Fluorescent = 2\n"+
                            "Tungsten = 3\n"+
                            "Flash = 4\n" +
                            "Fine Weather = 9\n" +
                            "Cloudy Weather = 10\n" +
                            "Shade = 11\n" +
                            "Daylight Fluorescent = 12\n" +
                            "Day White Fluorescent = 13\n" +
                            "Cool White FLuorescent = 14\n" +
                            "White Fluorescent = 15\n" +
                            "Standard A = 17\n" +
                            "Standard B = 18\n" +
                            "Standard C = 19\n" +
                            "D55 = 20\n" +
                            "D65 = 21\n" +
                            "d75 = 22\n" +
                            "d50 = 23\n" +
                            "Iso Studio Tungsten = 24");

                    break;

                case REFERENCE_ILLUMINANT_TWO:

                    byte refIllum2;
                    // This key is typed Byte in camera2, unlike the Integer of ILLUMINANT1 above,
                    // hence the byte local; unboxing throws when the key is absent, and the outer
                    // catch absorbs it.
                    refIllum2=fendadorImage.getCameraCharacteristics().get(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT2);

                    outputStream.writeBytes("illum 2 = " + refIllum2 + "\n\n"
                            + "Daylight = 1\n" +
                            "Fluorescent = 2\n"+
                            "Tungsten = 3\n"+
                            "Flash = 4\n" +
                            "Fine Weather = 9\n" +
                            "Cloudy Weather = 10\n" +
                            "Shade = 11\n" +
                            "Daylight Fluorescent = 12\n" +
                            "Day White Fluorescent = 13\n" +
                            "Cool White FLuorescent = 14\n" +
                            "White Fluorescent = 15\n" +
                            "Standard A = 17\n" +
                            "Standard B = 18\n" +
                            "Standard C = 19\n" +
                            "D55 = 20\n" +
                            "D65 = 21\n" +
                            "d75 = 22\n" +
                            "d50 = 23\n" +
                            "Iso Studio Tungsten = 24");

                    break;

                case SENSOR_CALIBRATION_TRANSFORM1:

                    ColorSpaceTransform sensorCallibrationTransform;
                    sensorCallibrationTransform = fendadorImage.getCameraCharacteristics().get(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM1);
                    // A missing matrix is written as a placeholder, and the description still
                    // follows; the other matrix cases below use the same pattern.
                    if(sensorCallibrationTransform != null) {
                        outputStream.writeBytes(sensorCallibrationTransform.toString());
                    }else{
                        outputStream.writeBytes("Doesn't exist");
                    }
                    outputStream.writeBytes("\n\n" + "A per-device calibration transform matrix that maps from the " +
                            "reference sensor colorspace to the actual device sensor colorspace.\n" +
                            "\n" +
                            "This matrix is used to correct for per-device variations in the " +
                            "sensor colorspace, and is used for processing raw buffer data.\n" +
                            "\n" +
                            "The matrix is expressed as a 3x3 matrix in row-major-order, and " +
                            "contains a per-device calibration transform that maps colors " +
                            "from reference sensor color space (i.e. the \"golden module\" " +
                            "colorspace) into this camera device's native sensor color " +
                            "space under the first reference illuminant " +
                            "(android.sensor.referenceIlluminant1).");

                    break;

                case SENSOR_CALIBRATION_TRANSFORM2:

                    ColorSpaceTransform sensorCallibrationTransform2;
                    // Same layout as the first calibration transform: the matrix text or the
                    // placeholder, then the description.
                    sensorCallibrationTransform2 = fendadorImage.getCameraCharacteristics().get(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM2);
                    if(sensorCallibrationTransform2 != null) {
                        outputStream.writeBytes(sensorCallibrationTransform2.toString());
                    }else{
                        outputStream.writeBytes("Doesn't exist");
                    }
                    outputStream.writeBytes("\n\n" + "A per-device calibration transform matrix that maps from the " +
                            "reference sensor colorspace to the actual device sensor colorspace.\n" +
                            "\n" +
                            "This matrix is used to correct for per-device variations in the " +
                            "sensor colorspace, and is used for processing raw buffer data.\n" +
                            "\n" +
                            "The matrix is expressed as a 3x3 matrix in row-major-order, and " +
                            "contains a per-device calibration transform that maps colors " +
                            "from reference sensor color space (i.e. the \"golden module\" " +
                            "colorspace) into this camera device's native sensor color " +
                            "space under the first reference illuminant " +
                            "(android.sensor.referenceIlluminant2).");

                    break;

                case SENSOR_FORWARD_MATRIX1:

                    ColorSpaceTransform sensorForwardMatrix1;
                    // Uses the same null handling as the transforms above, so the file always ends
                    // with the description text.
                    sensorForwardMatrix1 = fendadorImage.getCameraCharacteristics().get(CameraCharacteristics.SENSOR_FORWARD_MATRIX1);
                    if(sensorForwardMatrix1 != null) {
                        outputStream.writeBytes(sensorForwardMatrix1.toString());
                    }else{
                        outputStream.writeBytes("Doesn't exist");
                    }
                    outputStream.writeBytes("\n\n" + "A matrix that transforms white balanced camera colors from " +
                            "the reference sensor colorspace to the CIE XYZ colorspace with a D50 " +
                            "whitepoint.\n" +
                            "\n" +
                            "This matrix is used to convert to the standard CIE XYZ colorspace, and " +
                            "is used when processing raw buffer data.\n" +
                            "\n" +
                            "This matrix is expressed as a 3x3 matrix in row-major-order, and contains " +
                            "a color transform matrix that maps white balanced colors from " +
                            "the reference sensor color space to the CIE XYZ color space " +
                            "with a D50 white point.\n" +
                            "\n" +
                            "Under the first reference illuminant (android.sensor.referenceIlluminant1) " +
                            "this matrix is chosen so that the standard white point for this reference " +
                            "illuminant in the reference sensor colorspace is mapped to D50 in the " +
                            "CIE XYZ colorspace.");

                    break;

                case SENSOR_FORWARD_MATRIX2:

                    ColorSpaceTransform sensorForwardMatrix2;
                    sensorForwardMatrix2 = fendadorImage.getCameraCharacteristics().get(CameraCharacteristics.SENSOR_FORWARD_MATRIX2);
                    if(sensorForwardMatrix2 != null) {
                        outputStream.writeBytes(sensorForwardMatrix2.toString());
                    }else{
                        outputStream.writeBytes("Doesn't exist");
                    }
                    outputStream.writeBytes("\n\n" + "A matrix that transforms white balanced camera colors from " +
                            "the reference sensor colorspace to the CIE XYZ colorspace with a D50 " +
                            "whitepoint.\n" +
                            "\n" +
                            "This matrix is used to convert to the standard CIE XYZ colorspace, and " +
                            "is used when processing raw buffer data.\n" +
                            "\n" +
                            "This matrix is expressed as a 3x3 matrix in row-major-order, and contains " +
                            "a color transform matrix that maps white balanced colors from " +
                            "the reference sensor color space to the CIE XYZ color space " +
                            "with a D50 white point.\n" +
                            "\n" +
                            "Under the first reference illuminant (android.sensor.referenceIlluminant1) " +
                            "this matrix is chosen so that the standard white point for this reference " +
                            "illuminant in the reference sensor colorspace is mapped to D50 in the " +
                            "CIE XYZ colorspace.");

                    break;

                case SENSOR_COLOR_TRANSFORM1:

                    ColorSpaceTransform sensorColorTransform1;
                    // A null matrix produces the placeholder rather than an exception, so this
                    // file is never left empty.
                    sensorColorTransform1 = fendadorImage.getCameraCharacteristics().get(CameraCharacteristics.SENSOR_COLOR_TRANSFORM1);
                    if(sensorColorTransform1 != null) {
                        outputStream.writeBytes(sensorColorTransform1.toString());
                    }else{
                        outputStream.writeBytes("Doesn't exist");
                    }
                    outputStream.writeBytes("\n\n" + "A matrix that transforms color values from CIE XYZ color space to " +
                            "reference sensor color space.\n" +
                            "\n" +
                            "This matrix is used to convert from the standard CIE XYZ color " +
                            "space to the reference sensor colorspace, and is used when processing " +
                            "raw buffer data.\n" +
                            "\n" +
                            "The matrix is expressed as a 3x3 matrix in row-major-order, and contains " +
                            "a color transform matrix that maps colors from the CIE " +
                            "XYZ color space to the reference sensor color space (i.e. the " +
                            "\"golden module\" colorspace) under the first reference illuminant " +
                            "(android.sensor.referenceIlluminant1).\n" +
                            "\n" +
                            "The white points chosen in both the reference sensor color space " +
                            "and the CIE XYZ colorspace when calculating this transform will " +
                            "match the standard white point for the first reference illuminant " +
                            "(i.e. no chromatic adaptation will be applied by this transform).");

                    break;

                case SENSOR_COLOR_TRANSFORM2:

                    ColorSpaceTransform sensorColorTransform2;
                    sensorColorTransform2 = fendadorImage.getCameraCharacteristics().get(CameraCharacteristics.SENSOR_COLOR_TRANSFORM2);
                    if(sensorColorTransform2 != null) {
                        outputStream.writeBytes(sensorColorTransform2.toString());
                    }else{
                        outputStream.writeBytes("Doesn't exist");
                    }
                    outputStream.writeBytes("\n\n" + "A matrix that transforms color values from CIE XYZ color space to " +
                            "reference sensor color space.\n" +
                            "\n" +
                            "This matrix is used to convert from the standard CIE XYZ color " +
                            "space to the reference sensor colorspace, and is used when processing " +
                            "raw buffer data.\n" +
                            "\n" +
                            "The matrix is expressed as a 3x3 matrix in row-major-order, and contains " +
                            "a color transform matrix that maps colors from the CIE " +
                            "XYZ color space to the reference sensor color space (i.e. the " +
                            "\"golden module\" colorspace) under the first reference illuminant " +
                            "(android.sensor.referenceIlluminant1).\n" +
                            "\n" +
                            "The white points chosen in both the reference sensor color space " +
                            "and the CIE XYZ colorspace when calculating this transform will " +
                            "match the standard white point for the first reference illuminant " +
                            "(i.e. no chromatic adaptation will be applied by this transform).");

                    break;

                case SENSOR_INFO_COLOR_FILTER_ARRANGEMENT:

                    Integer colorFilter;
                    // Written as a bare integer; the legend after it maps the camera2 arrangement
                    // constants 0 to 4 to their layouts.
                    colorFilter = fendadorImage.getCameraCharacteristics().get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);

                    if(colorFilter != null) {
                        outputStream.writeBytes("Filter = " + colorFilter);
                    }else{
                        outputStream.writeBytes("Doesn't exist");
                    }
                    outputStream.writeBytes("\n\n" + "RGGB = 0\n" +
                            "GRBG = 1\n" +
                            "GBRG = 2\n" +
                            "BGGR = 3\n" +
                            "RGB = 4");

                    break;

                case SENSOR_INFO_PIXEL_ARRAY_SIZE:

                    Size pixelArraySize;
                    // Size prints as width x height, e.g. "Raw pixel frame size = 4032x3024"; an
                    // absent key throws on toString and leaves the file empty.
                    pixelArraySize = fendadorImage.getCameraCharacteristics().get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
                    outputStream.writeBytes("Raw pixel frame size = " + pixelArraySize.toString());

                    break;

                case TONE_MAP_AVAILABLE_TONE_MAP_MODES:

                    int [] availableModes = null;
                    availableModes=fendadorImage.getCameraCharacteristics().get(CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES);
                    // One line per supported mode, then a legend matching the camera2 tone-map
                    // mode constants 0 to 4.
                    if(availableModes != null) {
                        for (int mode : availableModes) {
                            outputStream.writeBytes("Mode supported = " + mode + "\n");
                        }
                    }else{
                        outputStream.writeBytes("Doesn't exist" + "\n");
                    }

                    outputStream.writeBytes("\n" + "Contrast Curve = 0\n" +
                            "Fast = 1\n" +
                            "High Quality = 2\n" +
                            "Gamma Value = 3\n" +
                            "Preset Curve = 4");

                    break;

                case TONE_MAP_CURVE_POINTS:

                    Integer maxCurvePoints = null;
                    maxCurvePoints=fendadorImage.getCameraCharacteristics().get(CameraCharacteristics.TONEMAP_MAX_CURVE_POINTS);
                    // Only a maximum count is recorded here, not the curve points themselves.
                    if(maxCurvePoints != null) {
                        outputStream.writeBytes("Maximum number of supported points in tonemap curve = " + maxCurvePoints);
                    }else{
                        outputStream.writeBytes("Doesn't exist");
                    }

                    break;

                case LENS_INFO_AVAILABLE_FILTER_DENSITIES:
                    float [] filterDensitiesAvailable=fendadorImage.getCameraCharacteristics().get(CameraCharacteristics.LENS_INFO_AVAILABLE_FILTER_DENSITIES);

                    int i = 0;
                    // One line per available density, in the order the characteristics report
                    // them.
                    while(i < filterDensitiesAvailable.length){
                        outputStream.writeBytes("density filter of " + filterDensitiesAvailable[i] + " found" + "\n");
                        i++;
                    }

                    break;

                case LENS_INTRINSIC_CALIBRATION:
                    float[] intrinsicCalibration = fendadorImage.getCameraCharacteristics().get(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION);

                    // The opening bracket is written before the null check, so the output is
                    // always bracketed, e.g. "[ ... = [ fx fy cx cy s ]" for five values or "[ ...
                    // = [ Doesn't Exist]".
                    outputStream.writeBytes("[ f_x f_y c_x c_y s ] calibration params for camera-centric 3D coords to sensor pixel coords = [ ");

                    if(intrinsicCalibration != null) {
                        int j = 0;
                        while (j < intrinsicCalibration.length) {
                            outputStream.writeBytes(intrinsicCalibration[j] + " ");
                            j++;
                        }
                    }else{
                        outputStream.writeBytes("Doesn't Exist");
                    }
                    outputStream.writeBytes("]");

                    break;

                case LENS_RADIAL_DISTORTION:

                    float[] radialDistortion = fendadorImage.getCameraCharacteristics().get(CameraCharacteristics.LENS_RADIAL_DISTORTION);
                    // Each coefficient is followed by a space, so six values produce "[k0 k1 k2 k3
                    // k4 k5 ]" before the description.
                    outputStream.writeBytes("[");

                    if(radialDistortion != null) {
                        int radialDistortionNumber = 0;
                        while (radialDistortionNumber < radialDistortion.length) {
                            outputStream.writeBytes(radialDistortion[radialDistortionNumber] + " ");
                            radialDistortionNumber++;
                        }
                    }else{
                        outputStream.writeBytes("Doesn't Exist");
                    }
                    outputStream.writeBytes("]" + "\n\n" + "The correction coefficients to correct for this camera device's " +
                            "radial and tangential lens distortion.\n" +
                            "\n" +
                            "Four radial distortion coefficients [kappa_0, kappa_1, kappa_2, kappa_3] " +
                            "and two tangential distortion coefficients [kappa_4, kappa_5] that can " +
                            "be used to correct the lens's geometric distortion with the mapping " +
                            "equations:\n" +
                            "\n" +
                            " x_c = x_i * ( kappa_0 + kappa_1 * r^2 + kappa_2 * r^4 + kappa_3 * r^6 ) +\n" +
                            "        kappa_4 * (2 * x_i * y_i) + kappa_5 * ( r^2 + 2 * x_i^2 )\n" +
                            "  y_c = y_i * ( kappa_0 + kappa_1 * r^2 + kappa_2 * r^4 + kappa_3 * r^6 ) +\n" +
                            "        kappa_5 * (2 * x_i * y_i) + kappa_4 * ( r^2 + 2 * y_i^2 )\n" +
                            " \n" +
                            "Here, [x_c, y_c] are the coordinates to sample in the " +
                            "input image that correspond to the pixel values in the " +
                            "corrected image at the coordinate [x_i, y_i]:\n" +
                            "\n" +
                            " correctedImage(x_i, y_i) = sample_at(x_c, y_c, inputImage)\n" +
                            " \n" +
                            "The pixel coordinates are defined in a normalized " +
                            "coordinate system related to the " +
                            "android.lens.intrinsicCalibration calibration fields. " +
                            "Both [x_i, y_i] and [x_c, y_c] have (0,0) at the " +
                            "lens optical center [c_x, c_y]. The maximum magnitudes " +
                            "of both x and y coordinates are normalized to be 1 at the " +
                            "edge further from the optical center, so the range " +
                            "for both dimensions is -1 <= x <= 1.\n" +
                            "\n" +
                            "Finally, r represents the radial distance from the " +
                            "optical center, r^2 = x_i^2 + y_i^2, and its magnitude " +
                            "is therefore no larger than |r| <= sqrt(2).\n" +
                            "\n" +
                            "The distortion model used is the Brown-Conrady model.");

                    break;

                case COLOR_CORRECTION_GAINS:
                    RggbChannelVector colorCorrectionGains;
                    colorCorrectionGains=fendadorImage.getCaptureResult().get(CaptureResult.COLOR_CORRECTION_GAINS);

                    // A missing gains vector throws here, before anything is written, so the file
                    // stays empty.
                    float red = colorCorrectionGains.getRed();
                    float blue = colorCorrectionGains.getBlue();
                    float greenEven = colorCorrectionGains.getGreenEven();
                    float greenOdd = colorCorrectionGains.getGreenOdd();

                    // Written in the order red, blue, green odd, green even, not in the R, G-even,
                    // G-odd, B order of the vector itself.
                    outputStream.writeBytes("red gain = "+red + "\n");
                    outputStream.writeBytes("blue gain = "+blue+ "\n");
                    outputStream.writeBytes("green odd gain = "+greenOdd+ "\n");
                    outputStream.writeBytes("green even gain = "+greenEven+ "\n");

                    break;

                case COLOR_CORRECTION_MODE:
                    Integer colorCorrectionMode = fendadorImage.getCaptureResult().get(CaptureResult.COLOR_CORRECTION_MODE);
                    // The legend values match the camera2 color-correction mode constants, so the
                    // number above can be read against it.
                    outputStream.writeBytes("mode = " + colorCorrectionMode.intValue() + "\n\n" +
                            "COLOR_CORRECTION_MODE_TRANSFORM_MATRIX = 0\n" +
                            "COLOR_CORRECTION_MODE_FAST = 1\n" +
                            "COLOR_CORRECTION_MODE_HIGH_QUALITY = 2");

                    break;

                case SENSOR_GREEN_SPLIT:
                    Float sensorGreenSplit = fendadorImage.getCaptureResult().get(CaptureResult.SENSOR_GREEN_SPLIT);
                    // floatValue throws when the result carries no green split; only the
                    // header-less empty file remains then.
                    outputStream.writeBytes("sensor green split = " + sensorGreenSplit.floatValue() + "\n\n" +
                            "The green split value can be roughly interpreted as follows:\n" +
                            "\tR < 1.03 is a negligible split (< 3% divergence).\n" +
                            "\t1.20 <= R >= 1.03 will require some software " +
                            "correction to avoid demosaic errors (3-20% divergence)\n" +
                            "\tR > 1.20 will require strong software correction to produce " +
                            "a usuable image (>20% divergence).");

                    break;

                case SENSOR_NEUTRAL_COLOR_POINT:
                    Rational[] sensorNeutralColorPoints;
                    sensorNeutralColorPoints = fendadorImage.getCaptureResult().get(CaptureResult.SENSOR_NEUTRAL_COLOR_POINT);

                    if(sensorNeutralColorPoints != null) {
                        // The full description is repeated after every component, so the usual
                        // three R, G, B values produce three copies of it.
                        for (Rational point : sensorNeutralColorPoints) {
                            outputStream.writeBytes("rational point " + "numerator" + " = " + point.getNumerator() + " denominator = " + point.getDenominator() + " float value = " + point.floatValue() +
                                    "\n\n" +
                                    "The estimated camera neutral color in the native sensor colorspace at " +
                                    "the time of capture.\n" +
                                    "\n" +
                                    "This value gives the neutral color point encoded as an RGB value in the " +
                                    "native sensor color space. The neutral color point indicates the " +
                                    "currently estimated white point of the scene illumination. It can be " +
                                    "used to interpolate between the provided color " +
                                    "transforms when processing raw sensor data.\n" +
                                    "\n" +
                                    "The order of the values is R, G, B; where R is in the lowest index.");

                        }
                    }else{
                        outputStream.writeBytes("Doesn't Exist");
                    }

                    break;

                default:
                    // A key with no case writes nothing, so the file stays empty but is still
                    // closed and scanned.
                    break;
            }

        } catch(Exception e){

        } finally{

            // The stream is null only if opening the file failed, in which case nothing is closed
            // or scanned; the scan runs only after a successful close.
            if(outputStream !=null) {
                try {
                    outputStream.close();
                    updateMediaGalleryOfFileExistence(filePath);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

        }
    }

    private synchronized void updateMediaGalleryOfFileExistence() {

        try {
            if (mContext != null) {

                //Add the latest png file
                if(mCurrentBitmapPath != null){
                    MediaScannerConnection.scanFile(
                            mContext,
                            new String[]{mCurrentBitmapPath},
                            null,
                            new MyOnScanCompletedListener()
                    );
                } else if(mCurrentRawPath!=null) {
                    MediaScannerConnection.scanFile(
                            mContext,
                            new String[]{mCurrentRawPath},
                            null,
                            new MyOnScanCompletedListener());

                    MediaScannerConnection.scanFile(
                            mContext,
                            new String[]{mCurrentDataPath},
                            null,
                            new MyOnScanCompletedListener());

                    MediaScannerConnection.scanFile(
                            mContext,
                            new String[]{mCurrentRgbDataPath},
                            null,
                            new MyOnScanCompletedListener());
                }
            }
        } catch (Exception e) {
            Log.d("CropMarkExtractor", "MediaScanner problem updating file location.  Be sure that you have the permission set for writing to external sd card.");
        }
    }

    /**
     * Asks the scanner to index one file, passing a null MIME type so the scanner infers it from
     * the extension. The scan runs asynchronously and its completion is ignored. mContext is null
     * only when the first getInstance call passed null, and then nothing is scanned. The method is
     * synchronized on the shared instance.
     */
    private synchronized void updateMediaGalleryOfFileExistence(File filePath) {

        try {
            if (mContext != null) {

                //Add the given file
                MediaScannerConnection.scanFile(
                        mContext,
                        new String[]{filePath.getAbsolutePath()},
                        null,
                        new MyOnScanCompletedListener()
                );
            }
        } catch (Exception e) {
            // Any exception from starting the scan is logged at debug level and otherwise ignored,
            // so a failed scan never stops a write.
            Log.d("CropMarkExtractor", "MediaScanner problem updating file location.  Be sure that you have the permission set for writing to external sd card.");
        }
    }


}
