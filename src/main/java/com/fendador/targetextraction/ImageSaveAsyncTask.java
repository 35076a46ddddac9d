/*
 * Writes one captured photograph to a fixed folder on external storage, off the main thread, and
 * then asks the media scanner to index what was written. The constructor that is used sets the
 * mode. The Bitmap constructor leads to a single PNG. The FendadorImage constructor sets
 * hasRawPhotograph, so doInBackground writes a DNG with crop marks stamped into the raw bytes, a
 * dump of the raw bytes and a file of per-pixel RGB shorts. Each writer records its output path in
 * a field before writing, and updateMediaGalleryOfFileExistence reads those fields, so it must run
 * after the writers.
 */
package com.fendador.targetextraction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.camera2.DngCreator;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Size;

import com.fendador.imageclasses.FendadorImage;
import com.fendador.logginghelper.LogManager;
import com.fendador.ucpsdk.CropMarkCoordinates;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ImageSaveAsyncTask extends AsyncTask<Void, Void, Void> {

    private Bitmap mBitmap;
    private FendadorImage mCameraImage;
    private CropMarkCoordinates mCropMarks;
    private int mMeasurementNumber;
    private boolean hasRawPhotograph = false;

    /**
     * Static, so each new task's constructor replaces the instance that every task reads.
     */
    private static LogManager mLogger;
    private Context mContext;

    private String mCurrentBitmapPath;
    private String mCurrentRawPath;
    private String mCurrentDataPath;
    private String mCurrentRgbDataPath;

    private final String mBitmapDirectory = "TargetExtractionLog";

    private final File rootPath = Environment.getExternalStorageDirectory();

    /**
     * Field initializers run top to bottom, so rootPath and mBitmapDirectory are already set when
     * this path is built.
     */
    private final File externalDirectory = new File(rootPath, mBitmapDirectory + "/");

    /**
     * Leaves hasRawPhotograph false and mCameraImage and mCropMarks null, so only the PNG path may
     * run.
     */
    public ImageSaveAsyncTask(Context context, Bitmap bitmap, int measurementNumber)
    {
        mLogger = LogManager.getInstance(context);
        mContext = context;
        mBitmap = bitmap;
        mMeasurementNumber = measurementNumber;
    }

    /**
     * Leaves mBitmap null; the raw writers and drawCropMarksOnRawFile depend on cameraImage and
     * points.
     */
    public ImageSaveAsyncTask(Context context, FendadorImage cameraImage, CropMarkCoordinates points, int measurementNumber) {
        mCropMarks = points;
        mContext = context;
        mLogger = LogManager.getInstance(context);

        mCameraImage = cameraImage;
        hasRawPhotograph = true;

        mMeasurementNumber = measurementNumber;
    }

    @Override
    protected Void doInBackground(Void... params) {
        externalDirectory.mkdirs();

        // The raw capture also writes its byte dumps, which the scan lists with it.
        File image = getLoggerFile();
        if (hasRawPhotograph) {
            writeOutRawPhotograph(image);
            writeOutByteStream();
            writeOutRgbConvertedStream();
        } else {
            writeOutBitmapPhotograph(image);
        }

        // Runs last because it reads the path fields that the writers above fill in.
        updateMediaGalleryOfFileExistence();

        return null;
    }

    private File getLoggerFile() {
        String filename;

        // Only 0 selects the flash-on name; every other value, negative ones included, gives
        // FlashOff. For example, 1 in bitmap mode gives the log name followed by FlashOff_, the
        // manufacturer, _, the model and .png.
        if(mMeasurementNumber == 0) {
            // This corresponds to a flash-on photograph
            filename = mLogger.getFlashLogFileName() + "FlashOn_" + Build.MANUFACTURER + "_" + Build.MODEL;
        }
        else {
            // This corresponds to the flash-off photograph
            filename = mLogger.getFlashLogFileName() + "FlashOff_" + Build.MANUFACTURER + "_" + Build.MODEL;
        }

        if(hasRawPhotograph) {
            filename += ".dng";
        }
        else {
            filename += ".png";
        }

        return new File(externalDirectory.getAbsolutePath(), filename);
    }

    private void writeOutBitmapPhotograph(File image) {

        FileOutputStream out = null;

        try {
            // The path is stored before anything is written, so the scanner is asked about it even
            // if compress fails.
            mCurrentBitmapPath = image.getAbsolutePath();

            if(!image.exists()) {
                externalDirectory.mkdirs();

                try {
                    image.createNewFile();
                } catch (IOException e) {
                    // A create failure is only logged; the stream opened below then raises its own
                    // error, which the outer catch prints.
                    Log.e("UcpLog", "Could not create the file as intended on the external storage.");
                }
            }

            out = new FileOutputStream(image);

            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void writeOutRawPhotograph(File image) {
        // Recorded first, so the scan is requested even when the write below fails.
        mCurrentRawPath = image.getAbsolutePath();

        // The DngCreator takes its DNG metadata from the capture's characteristics and result, and
        // the finally block closes it.
        DngCreator creator = new DngCreator(mCameraImage.getCameraCharacteristics(), mCameraImage.getCaptureResult());
        try {
            if(mCameraImage.getRawBytes() == null) {
                // A null only produces this warning; execution continues into the steps below.
                Log.w(TargetExtractionConstants.LOG_TAG, "The raw bytes are empty at this point.");
            }

            byte[] rawBytes = mCameraImage.getRawBytes();

            // The marks go into the array returned by getRawBytes before it is wrapped, so they
            // are part of the DNG data.
            drawCropMarksOnRawFile(rawBytes);

            ByteBuffer buffer = ByteBuffer.wrap(rawBytes);
            buffer.rewind();

            FileOutputStream rawOut = new FileOutputStream(image);
            // The dimensions come from getRawImageSize, and the offset of 0 starts at the first
            // byte.
            creator.writeByteBuffer(rawOut, new Size(mCameraImage.getRawImageSize().getWidth(), mCameraImage.getRawImageSize().getHeight()), buffer, 0);
            rawOut.close();
        } catch (FileNotFoundException e) {
            Log.e(TargetExtractionConstants.LOG_TAG, "Write error from file not found");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TargetExtractionConstants.LOG_TAG, "Write error with IO exception");
            e.printStackTrace();
        } finally {
            creator.close();
        }
    }

    private void writeOutByteStream() {
        byte[] rawBytes = mCameraImage.getRawBytes();

        // The millisecond timestamp gives a new file for each call made in a different
        // millisecond, instead of overwriting the previous dump.
        File byteStreamFile = new File(externalDirectory, "Databytes" + System.currentTimeMillis() + ".bin");

        try {
            if(!byteStreamFile.exists()) {
                byteStreamFile.createNewFile();
            }
            mCurrentDataPath = byteStreamFile.getAbsolutePath();


            FileOutputStream out = new FileOutputStream(byteStreamFile);
            out.write(rawBytes);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void writeOutRgbConvertedStream() {
        File file = new File(externalDirectory, "RgbDatabytes" + System.currentTimeMillis() + ".bin");

        try {

            if(!file.exists()) {
                file.createNewFile();
            }
            mCurrentRgbDataPath = file.getAbsolutePath();

            FileOutputStream fos = new FileOutputStream(file);

            BufferedOutputStream bos = new BufferedOutputStream(fos);
            DataOutputStream dos = new DataOutputStream(bos);

            // For each pixel, convert from RGGB to RGB
            for (int r = 0; r < mCameraImage.getRawImageSize().getHeight(); r++) {
                for (int c = 0; c < mCameraImage.getRawImageSize().getWidth(); c++)
                {
                    // getPixelAsIs wraps the raw bytes again for every pixel.
                    double[] samples = getPixelAsIs(mCameraImage, r, c);

                    dos.writeShort((int)Math.round(samples[0]));
                    dos.writeShort((int)Math.round(samples[1]));
                    dos.writeShort((int)Math.round(samples[2]));
                }

                // Flushes the buffered stream once per row.
                dos.flush();
            }

            // Closing the DataOutputStream also flushes and closes the buffered and file streams
            // beneath it.
            dos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Naively returns a RGB value based on the 2x2 Bayer cell at the center
     * of this pixel
     */
    private double[] getPixelAsIs(FendadorImage image, int r, int c) {
        // Samples are 2 bytes each, so column c starts at byte c*2 within a row and row r starts
        // at byte r*2*width. All four parity branches below read the same four samples of the
        // pixel's 2x2 cell. For the cell at rows 2k and 2k+1 and columns 2j and 2j+1, R is at
        // 4j+4k*w, the two Gs are at 4j+2+4k*w and 4j+(4k+2)*w, and B is at 4j+2+(4k+2)*w. So all
        // four pixels of a cell get the same RGB.
        double channels[] = new double[3];

        ByteBuffer buffer = ByteBuffer.wrap(image.getRawBytes());
        // The 16-bit samples are read in the device's byte order.
        buffer.order(ByteOrder.nativeOrder());

        // RGGB
        if (c % 2 == 0) {
            if (r % 2 == 0) {
                // on red
                // red data
                buffer.position(((c * 2) + (r * 2 * image.getRawImageSize().getWidth())));
                // The 0x7FFF mask clears the top bit, so each sample ranges from 0 to 32767. With
                // width 4000 and r = c = 0, R is at byte 0, the right G at 2, the G below at 8000
                // and B at 8002.
                channels[0] = buffer.getShort() & 0x7FFF;

                // right G
                buffer.position(((c*2) + 2) + (r * 2 * image.getRawImageSize().getWidth()));
                double gDataRight = buffer.getShort() & 0x7FFF;

                // below G
                buffer.position(((c * 2)  + ((r * 2 + 2) * image.getRawImageSize().getWidth())));

                double gDataBelow = buffer.getShort() & 0x7FFF;

                // add the two G data values and divide by 2
                channels[1] = ((gDataRight + gDataBelow) / 2);

                // below right B
                buffer.position((((c * 2) + 2)  + (((r * 2) + 2) * image.getRawImageSize().getWidth())));

                channels[2] = buffer.getShort() & 0x7FFF;
            } else {
                // on G below R
                // R above
                buffer.position((c * 2)  + ((r * 2 - 2) * image.getRawImageSize().getWidth()));
                channels[0] = buffer.getShort() & 0x7FFF;

                // G upper right
                buffer.position(((c * 2) + 2)  + ((r * 2 - 2) * image.getRawImageSize().getWidth()));
                double gDataAbove = buffer.getShort() & 0x7FFF;

                // G on this pixel
                buffer.position((c*2) + (r*2 * image.getRawImageSize().getWidth()));
                double gDataLeft = buffer.getShort() & 0x7FFF;

                // add the two G data values and divide by 2
                channels[1] = ((gDataAbove + gDataLeft) / 2);

                // B right
                buffer.position(((c * 2) + 2) + (r * 2 * image.getRawImageSize().getWidth()));

                channels[2] = buffer.getShort() & 0x7FFF;
            }
        }
        else {
            if (r % 2 == 0) {
                // on G right of R
                // left R
                buffer.position((((c - 1) * 2)  + (r * 2 * image.getRawImageSize().getWidth())));
                channels[0] = buffer.getShort() & 0x7FFF;

                // G on this pixel
                buffer.position((c * 2)  + (r * 2 * image.getRawImageSize().getWidth()));
                double gDataAbove = buffer.getShort() & 0x7FFF;

                // lower left G
                buffer.position(((c - 1) * 2  + ((r * 2 + 2) * image.getRawImageSize().getWidth())));
                double gDataLeft = buffer.getShort() & 0x7FFF;

                channels[1] = ((gDataAbove + gDataLeft) / 2);

                // bottom right B
                buffer.position(((c * 2) + ((r * 2 + 2) * image.getRawImageSize().getWidth())));
                channels[2] = buffer.getShort() & 0x7FFF;
            } else {
                // on B
                //top left R
                buffer.position(((c - 1) * 2  + (((r * 2) - 2) * image.getRawImageSize().getWidth())));
                channels[0] = buffer.getShort() & 0x7FFF;

                //top right G
                buffer.position(((c *2) + ((r - 1) *2 * image.getRawImageSize().getWidth())));

                double gDataAbove = buffer.getShort() & 0x7FFF;

                //bottom left G
                buffer.position(((c - 1) *2 + (r * 2 * image.getRawImageSize().getWidth())));

                double gDataLeft = buffer.getShort() & 0x7FFF;

                channels[1] = ((gDataAbove + gDataLeft) / 2);

                // bottom right B
                buffer.position((c * 2 + (r * 2 * image.getRawImageSize().getWidth())));

                channels[2] = buffer.getShort() & 0x7FFF;
            }
        }

        return channels;
    }

    /**
     * A static nested class, so the listener holds no reference to the task. It logs only when
     * both path and uri are non-null.
     */
    private static class MyOnScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener
    {
        @Override
        public void onScanCompleted(String path, Uri uri) {
            if(path != null && uri != null) {
                Log.d(TargetExtractionConstants.LOG_TAG, String.format("Scanned path %s -> URI = %s", path, uri.toString()));
            }
        }
    }

    /**
     * In bitmap mode only the PNG path is scanned. The three raw-mode paths are scanned only when
     * no bitmap path was recorded. Any exception is reduced to a debug log that points at the
     * external storage write permission.
     */
    private synchronized void updateMediaGalleryOfFileExistence() {
        try {
            if(mContext != null) {
                if(mCurrentBitmapPath != null)
                    MediaScannerConnection.scanFile(mContext, new String[]{
                                    mCurrentBitmapPath},
                            null,
                            new MyOnScanCompletedListener());
                else if(mCurrentRawPath != null) {
                    MediaScannerConnection.scanFile(mContext, new String[]{
                                    mCurrentRawPath},
                            null,
                            new MyOnScanCompletedListener());

                    MediaScannerConnection.scanFile(mContext, new String[]{
                                    mCurrentDataPath},
                            null,
                            new MyOnScanCompletedListener());

                    MediaScannerConnection.scanFile(mContext, new String[]{
                                    mCurrentRgbDataPath},
                            null,
                            new MyOnScanCompletedListener());
                }
            }
        } catch (Exception e) {
            Log.d(TargetExtractionConstants.LOG_TAG, "MediaScanner problem updating file location.  Be sure that you have the permission set for writing to external sd card.");
        }
    }

    /**
     * Stamps a constant byte value around each of the first four entries of getSortedRawPoints,
     * which must be Point objects. A point (x, y) maps to byte x*2 + y*width*2, so x = 10, y = 5
     * and width = 4000 give 40020. The loop then fills bytes 40019 to 40120 and the same span one
     * row above and one row below (±8000). The point must therefore be at least one row from the
     * top and bottom, and about 50 samples from the end of the array, or the writes fall outside
     * it.
     */
    private void drawCropMarksOnRawFile(byte[] raw) {
        for(int i = 0; i < 4; i++) {
            int x = ((Point) mCropMarks.getSortedRawPoints().get(i)).x;
            int y = ((Point) mCropMarks.getSortedRawPoints().get(i)).y;

            int index = (x * 2) + (y * mCameraImage.getRawImageSize().getWidth() * 2);

            for(int start = index, maxLimit = index + 100; start < maxLimit; start++) {
                raw[start] = (byte)0x77;
                raw[start + 1] = (byte)0x77;
                raw[start - 1] = (byte)0x77;
                raw[start + (mCameraImage.getRawImageSize().getWidth() * 2)] = (byte)0x77;
                raw[start - (mCameraImage.getRawImageSize().getWidth() * 2)] = (byte)0x77;
            }
        }
    }

}
