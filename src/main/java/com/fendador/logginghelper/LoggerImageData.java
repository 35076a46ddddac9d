/*
 * Writes camera captures and their metadata to external storage under a ColorEyeLog folder. PNG
 * bitmaps and DNG raw frames go to Images, and text dumps of camera2 characteristics and capture
 * results go to ExtraCameraData. getInstance creates the one shared instance and stores the
 * context and log manager that the other methods read. getLoggerFile builds file names from the
 * log manager's material and flash-log names. writeOutRawPhotograph writes the DNG, then calls
 * recordCharacteristics, which asks getLoggerFile for suffixed names and has recordCharacteristic
 * turn each one into a .txt dump. Written files are handed to the media scanner so other apps can
 * see them.
 */
package com.fendador.logginghelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.params.RggbChannelVector;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Rational;
import android.util.Size;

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
 * Only one instance exists, kept in mCameraLogger; the private constructor leaves getInstance as
 * the only way to obtain it.
 */
final class LoggerImageData
{
    /**
     * These paths are fixed when the class loads, from the external storage root. The three
     * directories are created on disk in getInstance, not here.
     */
    private static final File rootPath = Environment.getExternalStorageDirectory();
    private static final String mUpperDirectory = "ColorEyeLog";
    private static final File mUpperDir = new File(rootPath, mUpperDirectory + "/");
    private static final String mBitmapDirectory = "Images";
    private static final File mExternalDir = new File(mUpperDir, mBitmapDirectory + "/");
    private static final String mCameraDataDirectory = "ExtraCameraData";
    private static final File mExternalCameraDir = new File(mUpperDir, mCameraDataDirectory + "/");
    /**
     * mLogger, mCameraLogger and mContext are static and are set together on the first getInstance
     * call only.
     */
    private static LogManager mLogger;
    private static LoggerImageData mCameraLogger;
    private static Context mContext;
    /**
     * These record the last files written. The no-argument updateMediaGalleryOfFileExistence reads
     * them.
     */
    private String mCurrentDataPath;
    private String mCurrentRgbDataPath;
    private String mCurrentBitmapPath;
    private String mCurrentRawPath;
    /**
     * Frame size from the most recent writeOutRawPhotograph call, passed to DngCreator as the
     * image Size.
     */
    private int mRawWidth;
    private int mRawHeight;

    private LoggerImageData(){}

    /**
     * Get an instance of the data logger to be able to
     * save file information to external logs for debugging
     * and bug fixes
     * @param context of the current activity
     * @return the instance to the image data logger
     */
    public static LoggerImageData getInstance(final Context context)
    {
        // The first call creates the instance and stores this context. Later calls ignore the
        // context argument and return the same object.
        if(mCameraLogger == null)
        {
            mLogger = LogManager.getInstance(context);
            mCameraLogger = new LoggerImageData();
            mContext = context;
        }

        // mkdirs runs on every call and does nothing when a directory already exists. Its result
        // is not checked, so a directory that cannot be made only shows up later, when a file is
        // opened inside it.
        mUpperDir.mkdirs();
        mExternalDir.mkdirs();
        mExternalCameraDir.mkdirs();
        return mCameraLogger;
    }

    /**
     * Get the file location on the external drive.  This handles the PNG and DNG
     * types that may be saved to the disk via the camera2 api.
     * @param flashMode the flash mode value. 0 means that it is on, any other value means it is off
     * @param isPictureRaw is the picture raw (dng) or compressed (png)
     * @return the file pointer to the intended external position
     */
    public final File getLoggerFile(int flashMode, boolean isPictureRaw)
    {
        // An empty suffix places the file in the Images directory rather than ExtraCameraData.
        return getLoggerFile("", flashMode, isPictureRaw);
    }

    /**
     * Get the file location on the external drive.  This handles the PNG and DNG
     * types that may be saved to the disk via the camera2 api.
     * @param nameSuffix add a suffix to the file name
     * @param flashMode the flash mode value. 0 means that it is on, any other value means it is off
     * @param isPictureRaw is the picture raw (dng) or compressed (png)
     * @return the file pointer to the intended external position
     */
    public final File getLoggerFile(String nameSuffix, int flashMode, boolean isPictureRaw)
    {
        String fileName;
        // The name is built as [material_]flashLogName_FlashOn|FlashOff plus suffix plus
        // extension.
        String materialName = mLogger.getMaterialName();
        // A null or empty material name drops the material prefix. For example, with flash log
        // name run the name starts with run_ instead of Cloth_run_.
        if (materialName == null || materialName.equals(""))
        {
            fileName = mLogger.getFlashLogFileName() + "_";
        }
        else
        {
            fileName = mLogger.getMaterialName() + "_" + mLogger.getFlashLogFileName() + "_";
        }
        // Only flashMode 0 gives FlashOn; every other value, including negatives, gives FlashOff.
        // The suffix follows with no separator, e.g. FlashOnDynamicSensorGreenSplit.
        if (flashMode == 0)
        {
            fileName += "FlashOn" + nameSuffix;
        }
        else
        {
            fileName += "FlashOff" + nameSuffix;
        }

        final File fileToSave;
        // Both branches differ only in the extension. With a non-empty suffix the file goes to
        // ExtraCameraData and fileToSave is discarded. Example: material Cloth, flash log name
        // run, flashMode 0, suffix DynamicColorCorrectionMode, raw true gives
        // ExtraCameraData/Cloth_run_FlashOnDynamicColorCorrectionMode.dng.
        if (isPictureRaw) {
            fileName += ".dng";
            fileToSave = new File(mExternalDir.getAbsolutePath(), fileName);
            // nameSuffix must be non-null, because equals is called on it.
            if (!nameSuffix.equals("")) {
                return new File(mExternalCameraDir.getAbsolutePath(), fileName);
            }
        } else {
            fileName += ".png";
            fileToSave = new File(mExternalDir.getAbsolutePath(), fileName);
            if (!nameSuffix.equals("")) {
                return new File(mExternalCameraDir.getAbsolutePath(), fileName);
            }
        }

        return fileToSave;
    }

    /**
     * Records the path in mCurrentBitmapPath, writes the bitmap as PNG over any existing content,
     * then asks the media scanner to index the file. Every exception from creating, opening or
     * compressing is swallowed by the empty catch, and the scan still runs afterwards.
     */
    public void writeOutBitmapPhotograph(final File fileToSave, final Bitmap bitmapToSave)
    {
        FileOutputStream outputStream = null;
        try
        {
            mCurrentBitmapPath = fileToSave.getAbsolutePath();

            // FileOutputStream below also creates a missing file, so a failure here is only logged
            // and the open is still attempted.
            if(!fileToSave.exists())
            {
                try
                {
                    fileToSave.createNewFile();
                }catch(IOException e)
                {
                    Log.e("UcpLog", "Could not create the file as intended on the external storage.");
                }
            }
            outputStream = new FileOutputStream(fileToSave);
            // PNG is lossless, so the quality argument 100 does not change the output.
            bitmapToSave.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } catch(Exception e)
        {

        }
        finally
        {
            // The stream is closed in finally so the file handle is released even when compress
            // throws.
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Runs whether or not the write succeeded.
        updateMediaGalleryOfFileExistence(fileToSave);
    }

    /*
      Writes out photo in the raw format for later analysis. This method uses a DngCreator to
      generate the apropriate files

      fileToSave: output file saving refrence
      width: width of the raw bayer picture
      height: height of the raw bayer picture
      characteristics: the current camera characteristics associated with the device
      result: the capture result of the frame
      rawBayerCameraImage: frame grab of the raw bayer image taken by the camera device
      flashStatus: the flash mode value used for the file names
     */
    public void writeOutRawPhotograph(final File fileToSave, int width, int height, CameraCharacteristics characteristics, CaptureResult result, byte[] rawBayerCameraImage, int flashStatus)
    {
        // The steps run in this order: store the path and size, write the DNG, scan it, then write
        // the metadata text files. Because IOExceptions are caught inside, the text files are
        // still produced when the DNG write fails with one.
        mCurrentRawPath = fileToSave.getAbsolutePath();

        mRawWidth = width;
        mRawHeight = height;

        // DngCreator takes the DNG tag values from the static characteristics and this frame's
        // result. It is closed in finally.
        DngCreator dngCreator = new DngCreator(characteristics, result);
        FileOutputStream fos = null;

        try
        {
            // A null array is only logged here.
            if(rawBayerCameraImage == null)
            {
                Log.w(ConstantsLog.LOG_TAG, "The raw bytes are empty at this point.");
            }
            ByteBuffer rawByteBuffer = ByteBuffer.wrap(rawBayerCameraImage);
            // Keeps the buffer positioned at its first byte before DngCreator reads it.
            rawByteBuffer.rewind();
            fos = new FileOutputStream(fileToSave);
            // The Size is width by height of the Bayer frame. Offset 0 means the pixel data starts
            // at the first byte of the buffer.
            dngCreator.writeByteBuffer(fos, new Size(mRawWidth, mRawHeight), rawByteBuffer, 0);

        }catch (FileNotFoundException e)
        {
            Log.e(ConstantsLog.LOG_TAG, "Write error from file not found");
            e.printStackTrace();
        }
        catch (IOException e)
        {
            Log.e(ConstantsLog.LOG_TAG, "Write error with IO exception");
            e.printStackTrace();
        }
        finally
        {
            // Releases the creator before the stream is closed.
            dngCreator.close();
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        updateMediaGalleryOfFileExistence(fileToSave);

        // width is passed as rowStride. BLACK_LEVEL_REGIONS therefore treats each row as exactly
        // width 16-bit samples with no padding.
        recordCharacteristics(characteristics, result, rawBayerCameraImage, width, flashStatus);
    }

    /**
     * Writes one text file per metadata item for this capture. Each call asks getLoggerFile for a
     * .dng name with a descriptive suffix, so the file lands in ExtraCameraData tagged with the
     * same material, flash-log name and flash state as the photo. recordCharacteristic then swaps
     * the extension to .txt. The IMEI file is the exception: it has a fixed name in Images.
     */
    private final void recordCharacteristics(CameraCharacteristics c, CaptureResult r, byte[] data, int rowStride, int flashStatus)
    {
        //Log IMEI
        recordCharacteristic(new File(mExternalDir.getAbsolutePath(), "IMEI.txt"), c, r, data, rowStride, LoggerCameraCharacteristic.UNIQUE_PHONE_ID);

        //dng black and white levels, static and dynamic, and black regions
        recordCharacteristic(getLoggerFile("StaticBlackLevelPattern", flashStatus, true), c, r, data, rowStride, LoggerCameraCharacteristic.BLACK_LEVEL);
        // Static white level comes from CameraCharacteristics, so it is the same for every capture
        // on a device.
        recordCharacteristic(getLoggerFile("StaticWhiteLevelPattern", flashStatus, true), c, r, data, rowStride, LoggerCameraCharacteristic.WHITE_LEVEL);
        // These keys exist from API 24 (Android N) on. recordCharacteristic repeats the same
        // version check inside those cases.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            recordCharacteristic(getLoggerFile("DynamicBlackLevelPattern", flashStatus, true), c, r, data, rowStride, LoggerCameraCharacteristic.BLACK_LEVEL_DYNAMIC);
            recordCharacteristic(getLoggerFile("DynamicWhiteLevelPattern", flashStatus, true), c, r, data, rowStride, LoggerCameraCharacteristic.WHITE_LEVEL_DYNAMIC);
            recordCharacteristic(getLoggerFile("StaticBlackLevelRegions", flashStatus, true), c, r, data, rowStride, LoggerCameraCharacteristic.BLACK_LEVEL_REGIONS);
        }

        //line up the color filter bayer arrangement
        recordCharacteristic(getLoggerFile("StaticInfoColorFilterArrangement", flashStatus, true), c, r, data, rowStride, LoggerCameraCharacteristic.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);

        //raw pixel array dimensions
        recordCharacteristic(getLoggerFile("StaticSensorInfoPixelArraySize", flashStatus, true), c, r, data, rowStride, LoggerCameraCharacteristic.SENSOR_INFO_PIXEL_ARRAY_SIZE);

        //color correction gains
        recordCharacteristic(getLoggerFile("DynamicColorCorrectionGains", flashStatus, true), c, r, data, rowStride, LoggerCameraCharacteristic.COLOR_CORRECTION_GAINS);

        //color correction mode
        recordCharacteristic(getLoggerFile("DynamicColorCorrectionMode", flashStatus, true), c, r, data, rowStride, LoggerCameraCharacteristic.COLOR_CORRECTION_MODE);

        // Green split comes from the capture result, so it can change from frame to frame.
        recordCharacteristic(getLoggerFile("DynamicSensorGreenSplit", flashStatus, true), c, r, data, rowStride, LoggerCameraCharacteristic.SENSOR_GREEN_SPLIT);
    }

    /**
     * Opens the text file, truncating any old content, and writes the value chosen by
     * loggerCameraCharacteristic. For many keys a fixed explanatory legend follows the value. It
     * then closes the file and scans it. data and rowStride are read only by BLACK_LEVEL_REGIONS.
     * Any exception inside the switch is swallowed, so the file keeps whatever text was written
     * before it.
     */
    private void recordCharacteristic(File file, CameraCharacteristics c, CaptureResult r, byte[] data, int rowStride, LoggerCameraCharacteristic loggerCameraCharacteristic)
    {
        String fileLocation = file.getAbsolutePath();
        // Replaces each occurrence of "dng" in the absolute path with "txt", so the .dng name from
        // getLoggerFile becomes a .txt name in the same directory. IMEI.txt contains no "dng" and
        // keeps its name.
        File textFile = new File(fileLocation.replace("dng", "txt"));
        FileOutputStream fos = null;
        DataOutputStream dos = null;
        try
        {
            if(!textFile.exists())
            {
                textFile.createNewFile();
            }
            // Opening a FileOutputStream without append truncates the file, so each capture
            // overwrites the previous text for the same name.
            fos = new FileOutputStream(textFile);
            dos = new DataOutputStream(fos);
            switch(loggerCameraCharacteristic)
            {
                case UNIQUE_PHONE_ID:
                    // Uses the no-argument LogManager.getInstance, not the mLogger field.
                    dos.writeBytes("IMEI: "+ LogManager.getInstance().getImeiNumber());
                break;

                case BLACK_LEVEL:
                    // The pattern's own toString supplies the per-channel offsets, written after a
                    // heading.
                    android.hardware.camera2.params.BlackLevelPattern blackLevelPattern = c.get(CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN);
                    dos.writeBytes("Black level offsets for the cfa bayer representation of the image\n\n");
                    dos.writeBytes(blackLevelPattern.toString());
                break;

                // Writes the region list and then every raw sample inside each region. It writes
                // through a byte channel over the same FileOutputStream, one chunk per sample, and
                // skips the DataOutputStream.
                case BLACK_LEVEL_REGIONS:
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        WritableByteChannel wbc = Channels.newChannel(fos);
                        // One reusable 200-byte buffer carries each chunk.
                        ByteBuffer bb = ByteBuffer.allocate(200);
                        android.graphics.Rect[] regions = c.get(CameraCharacteristics.SENSOR_OPTICAL_BLACK_REGIONS);
                        String out = "Black levels regions available\n\n";
                        if (regions == null || regions.length == 0)
                        {
                            out += "no black regions available";
                            // Chunk protocol: put the bytes, rewind to position 0, limit to the
                            // text length so only these bytes are written, write, then clear for
                            // reuse.
                            bb.put(out.getBytes());
                            bb.rewind();
                            bb.limit(out.length());
                            wbc.write(bb);
                            bb.clear();
                            wbc.close();
                            break;
                        }

                        // Samples are read as 16-bit values in the device's native byte order.
                        ByteBuffer rawData = ByteBuffer.wrap(data);
                        rawData.order(ByteOrder.nativeOrder());
                        for (int i = 0; i < regions.length; ++i)
                        {
                            // out is emptied only after a write, so each region's header goes out
                            // in the same chunk as that region's first sample.
                            out += "Rect region " + (i + 1) + " : " + regions[i].toString();

                            // Rect bounds are half-open: top and left are included, bottom and
                            // right are excluded.
                            for(int y = regions[i].top; y < regions[i].bottom; ++y)
                            {
                                for(int x = regions[i].left; x < regions[i].right; ++x)
                                {
                                    // The byte offset is (y*rowStride + x)*2 for 2-byte samples.
                                    // For example, rowStride 4000, y 2 and x 3 give 16000 + 6 =
                                    // 16006. The mask clears the sign bit, so the printed value is
                                    // never negative.
                                    out += "\nvalue at row " + y + " and col " + x + " equals " + (rawData.getShort(y*2*rowStride + x*2) & 0x7FFF);
                                    bb.put(out.getBytes());
                                    bb.rewind();
                                    bb.limit(out.length());
                                    wbc.write(bb);
                                    bb.clear();
                                    out = "";
                                }
                            }
                        }
                        wbc.close();
                    }
                break;

                case BLACK_LEVEL_DYNAMIC:
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        // The lock state is written in the heading, ahead of the level values.
                        boolean blackLevelLock = r.get(CaptureResult.BLACK_LEVEL_LOCK);
                        float [] dynamicBlackLevel = r.get(CaptureResult.SENSOR_DYNAMIC_BLACK_LEVEL);
                        dos.writeBytes("Black level lock = " + blackLevelLock + " and black dynamic levels for row, col of the first couple quadrants\n\n");

                        // A missing or empty array writes the fallback text and no values.
                        if(dynamicBlackLevel == null || dynamicBlackLevel.length == 0)
                        {
                            dos.writeBytes("no dynamic black levels available");
                        }
                        //print out the values of the dynamic black level offsets
                        for(int i = 0; dynamicBlackLevel != null && i < dynamicBlackLevel.length; i++)
                        {
                            // Values are separated by " , " with none after the last. For example,
                            // {64, 64, 64, 64} writes 64.0 , 64.0 , 64.0 , 64.0.
                            dos.writeBytes(""+dynamicBlackLevel[i]);
                            if(i+1 != dynamicBlackLevel.length)
                            {
                                dos.writeBytes(" , ");
                            }
                        }
                    }
                break;

                case WHITE_LEVEL_DYNAMIC:
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        Integer dynamicWhiteLevel = r.get(CaptureResult.SENSOR_DYNAMIC_WHITE_LEVEL);
                        // When the key is absent, the concatenation writes the text null, and the
                        // fallback message follows right after it.
                        dos.writeBytes("White maximum dynamic level\n\n"+dynamicWhiteLevel);
                        if(dynamicWhiteLevel == null)
                            dos.writeBytes("no dynamic white level available");
                    }
                break;

                case WHITE_LEVEL:
                    // Writes the static maximum raw value followed by a fixed description of its
                    // meaning.
                    Integer whiteLimit = c.get(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL);
                    dos.writeBytes("White level raw max =  " + whiteLimit.intValue() + "\n\nMaximum raw value output by sensor.\n\nThis specifies the fully-saturated encoding level for the raw sample values from the sensor. This is typically caused by the sensor becoming highly non-linear or clipping. The minimum for each channel is specified by the offset in the android.sensor.blackLevelPattern key.\nRange of valid values:\n> 255 (8-bit output)");
                break;

                case REFERENCE_ILLUMINANT_ONE:
                    Integer referenceIlluminantOne = c.get(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1);
                    // Writes the illuminant code, then a legend that maps codes to light sources.
                    dos.writeBytes("illum 1 = " + referenceIlluminantOne.intValue() + "\n\nDaylight = 1\nFluorescent = 2\nTungsten = 3\nFlash = 4\nFine Weather = 9\nCloudy Weather = 10\nShade = 11\nDaylight Fluorescent = 12\nDay White Fluorescent = 13\nCool White FLuorescent = 14\nWhite Fluorescent = 15\nStandard A = 17\nStandard B = 18\nStandard C = 19\nD55 = 20\nD65 = 21\nd75 = 22\nd50 = 23\nIso Studio Tungsten = 24");
                break;

                case REFERENCE_ILLUMINANT_TWO:
                    // This key is typed Byte in the camera2 API, so byteValue is read instead of
                    // intValue.
                    Byte referenceIlluminantTwo = c.get(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT2);
                    dos.writeBytes("illum 2 = " + referenceIlluminantTwo.byteValue() + "\n\nDaylight = 1\nFluorescent = 2\nTungsten = 3\nFlash = 4\nFine Weather = 9\nCloudy Weather = 10\nShade = 11\nDaylight Fluorescent = 12\nDay White Fluorescent = 13\nCool White FLuorescent = 14\nWhite Fluorescent = 15\nStandard A = 17\nStandard B = 18\nStandard C = 19\nD55 = 20\nD65 = 21\nd75 = 22\nd50 = 23\nIso Studio Tungsten = 24");
                break;

                case SENSOR_CALIBRATION_TRANSFORM1:
                    // The four calibration, color-transform and forward-matrix cases share one
                    // shape: the matrix's toString, or Doesn't exist when the key is missing,
                    // followed by a fixed description.
                    android.hardware.camera2.params.ColorSpaceTransform sensorCalibrationOne = c.get(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM1);
                    if(sensorCalibrationOne != null)
                    {
                        dos.writeBytes(sensorCalibrationOne.toString());
                    }
                    else
                    {
                        dos.writeBytes("Doesn't exist");
                    }
                    dos.writeBytes("\n\nA per-device calibration transform matrix that maps from the reference sensor colorspace to the actual device sensor colorspace.\n\nThis matrix is used to correct for per-device variations in the sensor colorspace, and is used for processing raw buffer data.\n\nThe matrix is expressed as a 3x3 matrix in row-major-order, and contains a per-device calibration transform that maps colors from reference sensor color space (i.e. the \"golden module\" colorspace) into this camera device's native sensor color space under the first reference illuminant (android.sensor.referenceIlluminant1).");
                break;

                case SENSOR_CALIBRATION_TRANSFORM2:
                    android.hardware.camera2.params.ColorSpaceTransform sensorCalibrationTwo = c.get(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM2);
                    if(sensorCalibrationTwo != null)
                    {
                        dos.writeBytes(sensorCalibrationTwo.toString());
                    }
                    else
                    {
                        dos.writeBytes("Doesn't exist");
                    }
                    dos.writeBytes("\n\nA per-device calibration transform matrix that maps from the reference sensor colorspace to the actual device sensor colorspace.\n\nThis matrix is used to correct for per-device variations in the sensor colorspace, and is used for processing raw buffer data.\n\nThe matrix is expressed as a 3x3 matrix in row-major-order, and contains a per-device calibration transform that maps colors from reference sensor color space (i.e. the \"golden module\" colorspace) into this camera device's native sensor color space under the first reference illuminant (android.sensor.referenceIlluminant2).");

                break;

                case SENSOR_COLOR_TRANSFORM1:
                    android.hardware.camera2.params.ColorSpaceTransform sensorColorTransformOne = c.get(CameraCharacteristics.SENSOR_COLOR_TRANSFORM1);
                    if(sensorColorTransformOne != null)
                    {
                        dos.writeBytes(sensorColorTransformOne.toString());
                    }
                    else
                    {
                        dos.writeBytes("Doesn't exist");
                    }
                    dos.writeBytes("\n\nA matrix that transforms color values from CIE XYZ color space to reference sensor color space.\n\nThis matrix is used to convert from the standard CIE XYZ color space to the reference sensor colorspace, and is used when processing raw buffer data.\n\nThe matrix is expressed as a 3x3 matrix in row-major-order, and contains a color transform matrix that maps colors from the CIE XYZ color space to the reference sensor color space (i.e. the \"golden module\" colorspace) under the first reference illuminant (android.sensor.referenceIlluminant1).\n\nThe white points chosen in both the reference sensor color space and the CIE XYZ colorspace when calculating this transform will match the standard white point for the first reference illuminant (i.e. no chromatic adaptation will be applied by this transform).");

                break;

                case SENSOR_COLOR_TRANSFORM2:
                    android.hardware.camera2.params.ColorSpaceTransform sensorColorTransformTwo = c.get(CameraCharacteristics.SENSOR_COLOR_TRANSFORM2);
                    if(sensorColorTransformTwo != null)
                    {
                        dos.writeBytes(sensorColorTransformTwo.toString());
                    }
                    else
                    {
                        dos.writeBytes("Doesn't exist");
                    }
                    dos.writeBytes("\n\nA matrix that transforms color values from CIE XYZ color space to reference sensor color space.\n\nThis matrix is used to convert from the standard CIE XYZ color space to the reference sensor colorspace, and is used when processing raw buffer data.\n\nThe matrix is expressed as a 3x3 matrix in row-major-order, and contains a color transform matrix that maps colors from the CIE XYZ color space to the reference sensor color space (i.e. the \"golden module\" colorspace) under the first reference illuminant (android.sensor.referenceIlluminant1).\n\nThe white points chosen in both the reference sensor color space and the CIE XYZ colorspace when calculating this transform will match the standard white point for the first reference illuminant (i.e. no chromatic adaptation will be applied by this transform).");

                break;

                case SENSOR_FORWARD_MATRIX1:
                    android.hardware.camera2.params.ColorSpaceTransform sensorForwardMatrixOne = c.get(CameraCharacteristics.SENSOR_FORWARD_MATRIX1);
                    if(sensorForwardMatrixOne != null)
                    {
                        dos.writeBytes(sensorForwardMatrixOne.toString());
                    }
                    else
                    {
                        dos.writeBytes("Doesn't exist");
                    }
                    dos.writeBytes("\n\nA matrix that transforms white balanced camera colors from the reference sensor colorspace to the CIE XYZ colorspace with a D50 whitepoint.\n\nThis matrix is used to convert to the standard CIE XYZ colorspace, and is used when processing raw buffer data.\n\nThis matrix is expressed as a 3x3 matrix in row-major-order, and contains a color transform matrix that maps white balanced colors from the reference sensor color space to the CIE XYZ color space with a D50 white point.\n\nUnder the first reference illuminant (android.sensor.referenceIlluminant1) this matrix is chosen so that the standard white point for this reference illuminant in the reference sensor colorspace is mapped to D50 in the CIE XYZ colorspace.");

                break;

                case SENSOR_FORWARD_MATRIX2:
                    android.hardware.camera2.params.ColorSpaceTransform sensorForwardMatrixTwo = c.get(CameraCharacteristics.SENSOR_FORWARD_MATRIX2);
                    if(sensorForwardMatrixTwo != null)
                    {
                        dos.writeBytes(sensorForwardMatrixTwo.toString());
                    }
                    else
                    {
                        dos.writeBytes("Doesn't exist");
                    }
                    dos.writeBytes("\n\nA matrix that transforms white balanced camera colors from the reference sensor colorspace to the CIE XYZ colorspace with a D50 whitepoint.\n\nThis matrix is used to convert to the standard CIE XYZ colorspace, and is used when processing raw buffer data.\n\nThis matrix is expressed as a 3x3 matrix in row-major-order, and contains a color transform matrix that maps white balanced colors from the reference sensor color space to the CIE XYZ color space with a D50 white point.\n\nUnder the first reference illuminant (android.sensor.referenceIlluminant1) this matrix is chosen so that the standard white point for this reference illuminant in the reference sensor colorspace is mapped to D50 in the CIE XYZ colorspace.");

                break;

                case SENSOR_INFO_COLOR_FILTER_ARRANGEMENT:
                    // Writes the arrangement code, or Doesn't exist, then the legend that maps
                    // codes to filter layouts.
                    Integer filter = c.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
                    if(filter != null)
                    {
                        dos.writeBytes("Filter = " + filter);
                    }
                    else
                    {
                        dos.writeBytes("Doesn't exist");
                    }
                    dos.writeBytes("\n\nRGGB = 0\nGRBG = 1\nGBRG = 2\nBGGR = 3\nRGB = 4");
                break;

                case TONE_MAP_AVAILABLE_TONE_MAP_MODES:
                    // Writes one line per supported mode, then a legend of mode codes.
                    int [] toneMapModes = c.get(CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES);
                    if(toneMapModes != null)
                    {
                        for(int i = 0; i < toneMapModes.length; i++)
                        {
                            dos.writeBytes("Mode supported = " + toneMapModes[i] + "\n");
                        }
                    }
                    else
                    {
                        dos.writeBytes("Doesn't exist\n");
                    }
                    dos.writeBytes("\nContrast Curve = 0\nFast = 1\nHigh Quality = 2\nGamma Value = 3\nPreset Curve = 4");

                break;

                case SENSOR_INFO_PIXEL_ARRAY_SIZE:
                    // The pixel array size is written with its Size toString, which gives width x
                    // height.
                    dos.writeBytes("Raw pixel frame size = " + c.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE).toString());
                break;

                case TONE_MAP_CURVE_POINTS:
                    // The curve point count is written without any legend.
                    Integer curvePoints = c.get(CameraCharacteristics.TONEMAP_MAX_CURVE_POINTS);
                    if(curvePoints != null)
                    {
                        dos.writeBytes("Maximum number of supported points in tonemap curve = " + curvePoints);
                    }
                    else
                    {
                        dos.writeBytes("Doesn't exist");
                    }
                break;

                case LENS_INFO_AVAILABLE_FILTER_DENSITIES:
                    // Writes each available density on its own line.
                    float [] filterDensities = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FILTER_DENSITIES);
                    for(int i = 0; i < filterDensities.length; i++)
                    {
                        dos.writeBytes("density filter of " + filterDensities[i] + " found\n");
                    }
                break;

                case LENS_INTRINSIC_CALIBRATION:
                    // Writes the five intrinsic values inside brackets in array order, with
                    // Doesn't Exist between the brackets when the key is missing.
                    float calibration[] = c.get(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION);
                    dos.writeBytes("[ f_x f_y c_x c_y s ] calibration params for camera-centric 3D coords to sensor pixel coords = [ ");
                    if(calibration != null)
                    {
                        for(int i = 0; i < calibration.length; i++)
                        {
                            dos.writeBytes(calibration[i] + " ");
                        }
                    }
                    else
                    {
                        dos.writeBytes("Doesn't Exist");
                    }
                    dos.writeBytes("]");

                break;

                case LENS_RADIAL_DISTORTION:
                    // Same bracketed layout as the intrinsic calibration, followed by a
                    // description of the distortion mapping equations.
                    float [] radialDistortion = c.get(CameraCharacteristics.LENS_RADIAL_DISTORTION);
                    dos.writeBytes("[");
                    if(radialDistortion != null)
                    {
                        for(int i = 0; i < radialDistortion.length; i++)
                        {
                            dos.writeBytes(radialDistortion[i] + " ");
                        }
                    }
                    else
                    {
                        dos.writeBytes("Doesn't Exist");
                    }
                    dos.writeBytes("]\n\nThe correction coefficients to correct for this camera device's radial and tangential lens distortion.\n\nFour radial distortion coefficients [kappa_0, kappa_1, kappa_2, kappa_3] and two tangential distortion coefficients [kappa_4, kappa_5] that can be used to correct the lens's geometric distortion with the mapping equations:\n\n x_c = x_i * ( kappa_0 + kappa_1 * r^2 + kappa_2 * r^4 + kappa_3 * r^6 ) +\n        kappa_4 * (2 * x_i * y_i) + kappa_5 * ( r^2 + 2 * x_i^2 )\n  y_c = y_i * ( kappa_0 + kappa_1 * r^2 + kappa_2 * r^4 + kappa_3 * r^6 ) +\n        kappa_5 * (2 * x_i * y_i) + kappa_4 * ( r^2 + 2 * y_i^2 )\n \nHere, [x_c, y_c] are the coordinates to sample in the input image that correspond to the pixel values in the corrected image at the coordinate [x_i, y_i]:\n\n correctedImage(x_i, y_i) = sample_at(x_c, y_c, inputImage)\n \nThe pixel coordinates are defined in a normalized coordinate system related to the android.lens.intrinsicCalibration calibration fields. Both [x_i, y_i] and [x_c, y_c] have (0,0) at the lens optical center [c_x, c_y]. The maximum magnitudes of both x and y coordinates are normalized to be 1 at the edge further from the optical center, so the range for both dimensions is -1 <= x <= 1.\n\nFinally, r represents the radial distance from the optical center, r^2 = x_i^2 + y_i^2, and its magnitude is therefore no larger than |r| <= sqrt(2).\n\nThe distortion model used is the Brown-Conrady model.");

                break;

                case COLOR_CORRECTION_GAINS:
                    // Reads the four per-channel white-balance gains applied to this frame. Green
                    // odd is written before green even.
                    RggbChannelVector rgb = r.get(CaptureResult.COLOR_CORRECTION_GAINS);
                    float rValue = rgb.getRed();
                    float bValue = rgb.getBlue();
                    float gEvenValue = rgb.getGreenEven();
                    float gOddValue = rgb.getGreenOdd();
                    dos.writeBytes("red gain = " + rValue + "\n");
                    dos.writeBytes("blue gain = " + bValue + "\n");
                    dos.writeBytes("green odd gain = " + gOddValue + "\n");
                    dos.writeBytes("green even gain = " + gEvenValue + "\n");

                break;

                case COLOR_CORRECTION_MODE:
                    // Writes the mode code, then a legend of the three mode constants.
                    Integer colorCorrectionMode = r.get(CaptureResult.COLOR_CORRECTION_MODE);
                    dos.writeBytes("mode = " + colorCorrectionMode.intValue() + "\n\nCOLOR_CORRECTION_MODE_TRANSFORM_MATRIX = 0\nCOLOR_CORRECTION_MODE_FAST = 1\nCOLOR_CORRECTION_MODE_HIGH_QUALITY = 2");

                break;

                case SENSOR_GREEN_SPLIT:
                    // The result value is unboxed into a float before it is written.
                    float greenSplit = r.get(CaptureResult.SENSOR_GREEN_SPLIT);
                    dos.writeBytes("sensor green split = " + greenSplit + "\n\nThe green split value can be roughly interpreted as follows:\n\tR < 1.03 is a negligible split (< 3% divergence).\n\t1.20 <= R >= 1.03 will require some software correction to avoid demosaic errors (3-20% divergence)\n\tR > 1.20 will require strong software correction to produce a usuable image (>20% divergence).");

                break;

                case SENSOR_NEUTRAL_COLOR_POINT:
                    // Writes numerator, denominator and float value for each entry, and repeats
                    // the full description after every entry.
                    Rational [] colorPoints = r.get(CaptureResult.SENSOR_NEUTRAL_COLOR_POINT);
                    if(colorPoints != null)
                    {
                        for(int i = 0; i < colorPoints.length; i++)
                        {
                            dos.writeBytes("rational point numerator = " + colorPoints[i].getNumerator()+ " denominator = " + colorPoints[i].getDenominator() + " float value = " + colorPoints[i].floatValue() + "\n\nThe estimated camera neutral color in the native sensor colorspace at the time of capture.\n\nThis value gives the neutral color point encoded as an RGB value in the native sensor color space. The neutral color point indicates the currently estimated white point of the scene illumination. It can be used to interpolate between the provided color transforms when processing raw sensor data.\n\nThe order of the values is R, G, B; where R is in the lowest index.");
                        }
                    }
                    else
                    {
                        dos.writeBytes("Doesn't Exist");
                    }

                break;

                default:
                // Other enum values write nothing and leave an empty text file.
                break;
            }
        }catch (Exception e)
        {
        }finally
        {
            // The scan runs only if the data stream was created and closed without an IOException.
            // Closing dos also closes the underlying fos.
            if (dos != null)
            {
                try
                {
                    dos.close();
                    updateMediaGalleryOfFileExistence(textFile);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Callback required by scanFile; it ignores the scanned path and URI.
     */
    private class MyOnScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener
    {
        @Override
        public void onScanCompleted(final String path, final Uri uri)
        {
        }
    }

    //ask the media scanner to index the file so that it becomes visible
    private synchronized void updateMediaGalleryOfFileExistence() {
        try
        {
            // Scans the bitmap path when one has been recorded. Otherwise it scans the raw path
            // and the two data paths, each as a separate request. mCurrentBitmapPath is never
            // reset to null in this class, so after any bitmap write the raw branch is never
            // reached.
            if (mContext != null)
            {
                if( mCurrentBitmapPath != null )
                {
                    MediaScannerConnection.scanFile(mContext, new String[]{mCurrentBitmapPath}, null, new MyOnScanCompletedListener());
                }
                else if(mCurrentRawPath != null)
                {
                    MediaScannerConnection.scanFile(mContext, new String[]{mCurrentRawPath}, null, new MyOnScanCompletedListener());
                    MediaScannerConnection.scanFile(mContext, new String[]{mCurrentDataPath}, null, new MyOnScanCompletedListener());
                    MediaScannerConnection.scanFile(mContext, new String[]{mCurrentRgbDataPath}, null, new MyOnScanCompletedListener());
                }
            }
        }
        catch (Exception e)
        {
            // Exceptions from scanFile are logged at debug level and otherwise ignored.
            Log.d(ConstantsLog.LOG_TAG, "MediaScanner problem updating file location.  Be sure that you have the permission set for writing to external sd card.");
        }
    }

    private synchronized void updateMediaGalleryOfFileExistence(File currentPath) {
        try
        {
            // Does nothing when mContext is null. Otherwise it asks the scanner to index this one
            // file.
            if (mContext != null)
            {
                // The path is passed as a one-element array with no MIME type, so the scanner
                // infers the type from the extension.
                MediaScannerConnection.scanFile(mContext, new String[]{currentPath.getAbsolutePath()}, null, new MyOnScanCompletedListener());
            }
        }
        catch (Exception e)
        {
            Log.d(ConstantsLog.LOG_TAG, "MediaScanner problem updating file location.  Be sure that you have the permission set for writing to external sd card.");
        }
    }
}
