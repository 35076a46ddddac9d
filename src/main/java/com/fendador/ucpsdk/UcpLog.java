/*
 * Collects colour-measurement logging for a scanned card into two in-memory text buffers, appends
 * them to files on external storage, and then asks the media scanner to index the written files.
 * All state is static, so every caller shares the same things: the logger from createUcpLogger,
 * the key that created it, the path settings and the running position counter. writeDataBlock
 * starts a background task that logs the crop marks, then the patch colours, then the centre patch
 * colours, and that last step writes the plain log file. Tab-separated RGB rows are recorded only
 * for one of the two accepted keys, and they reach disk only when writeFendadorRgbLog is called.
 */
package com.fendador.ucpsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.fendador.xritecolorclasses.CERgbColor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The type Ucp log.
 */
class UcpLog {
    /**
     * Default root folder under external storage, given to every logger that createUcpLogger
     * builds.
     */
    private static final String FENDADOR_DIRECTORY = "ColorEyeLog/";
    /**
     * The last logger built by createUcpLogger. getInstance returns it, and the path setters do
     * nothing while it is null.
     */
    private static UcpLog logger_;
    private static String fileName_;
    private static String directory_;
    private static String subDirectory_;
    private static String referenceFileName_;
    /**
     * Extra name parts that writeLog and writeFendadorRgbLog insert, each followed by an
     * underscore, between the file name and the device name. Null adds none.
     */
    private static String[] prefixes_;
    private static String currentFilePath_;
    private static String currentBitmapPath_;
    private static String currentRgbFilePath_;
    private static String currentDateString_;
    private static int illuminant_;
    /**
     * Numeric card id that setReferenceFileName derives from the reference file name; it is the
     * first field of each RGB row.
     */
    private static int referenceCardNumber_;
    /**
     * Grid row for each patch index when a card has 60 or fewer patches. It has 60 entries and
     * pairs index by index with columns.
     */
    private static int[] rows = {
            0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1,
            1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3,
            3, 3, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5,
            5, 5, 6, 6, 6, 6, 6, 6, 6, 6, 7, 7, 7, 7,
            7, 7, 7, 7
    };

    /**
     * Grid row for each patch index when a card has more than 60 patches. It has 64 entries and
     * pairs with columnsRaw. Rows 0 and 7 hold 8 patches, rows 1, 2, 5 and 6 hold 9, and rows 3
     * and 4 hold 6. For example, index 30 gives row 3, and columnsRaw[30] gives column 7.
     */
    private static final int[] rowsRaw = {
            0, 0, 0, 0, 0, 0, 0, 0, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 2, 2, 2,
            2, 2, 2, 2, 2, 2, 3, 3, 3, 3,
            3, 3, 4, 4, 4, 4, 4, 4, 5, 5,
            5, 5, 5, 5, 5, 5, 5, 6, 6, 6,
            6, 6, 6, 6, 6, 6, 7, 7, 7, 7,
            7, 7, 7, 7
    };

    /**
     * Grid column for each patch index, paired with rows. Rows 3 and 4 list only columns 0–2 and
     * 5–7, so indices 24–35 skip columns 3 and 4. For example, index 27 maps to row 3, column 5.
     * Centre patches are logged separately at 3.5, 3.5.
     */
    private static int[] columns = {
            0, 1, 2, 3, 4, 5, 6, 7, 0, 1,
            2, 3, 4, 5, 6, 7, 0, 1, 2, 3,
            4, 5, 6, 7, 0, 1, 2, 5, 6, 7,
            0, 1, 2, 5, 6, 7, 0, 1, 2, 3,
            4, 5, 6, 7, 0, 1, 2, 3, 4, 5,
            6, 7, 0, 1, 2, 3, 4, 5, 6, 7
    };
    /**
     * Column for each patch index, paired with rowsRaw and running from 0 to 8. Rows 0 and 7 start
     * at column 1, and rows 3 and 4 leave out some middle columns.
     */
    private static final int[] columnsRaw = {
            1, 2, 3, 4, 5, 6, 7, 8, 0, 1,
            2, 3, 4, 5, 6, 7, 8, 0, 1, 2,
            3, 4, 5, 6, 7, 8, 0, 1, 2, 3,
            7, 8, 0, 1, 2, 6, 7, 8, 0, 1,
            2, 3, 4, 5, 6, 7, 8, 0, 1, 2,
            3, 4, 5, 6, 7, 8, 1, 2, 3, 4,
            5, 6, 7, 8
    };

    /**
     * Plain log text built up by the append methods; writeLog writes it out and then empties it.
     */
    private static String logValues_ = "";
    /**
     * Tab-separated RGB rows buffered until writeFendadorRgbLog appends them to the file and empties
     * it.
     */
    private static String rgbValues_ = "";
    /**
     * Needed by updateMediaGalleryOfFileExistence; while it is null, no media scan is requested.
     */
    private static Context context_ = null;

    /**
     * Number of logPatches calls since the last clear, written as the position field of each RGB
     * row. logCenterPatches reads it minus one so it matches the block just logged.
     */
    private static int position_;

    /**
     * Key passed to the last successful createUcpLogger call. Only the first key checked there
     * enables RGB rows, the RGB file and Lab rows.
     */
    private static String tempKey = "";
    private UcpLog() {
    }

    /**
     * Instantiates a new Ucp log.
     *
     * @param context  the context
     * @param dirName  the dir name
     * @param fileName the file name
     */
    private UcpLog(Context context, String dirName, String fileName) {
        // The fields are static, so building a logger overwrites the context and file name for
        // every caller. A null directory keeps the previous one.
        context_ = context;
        if (dirName != null) {
            directory_ = dirName;
        }

        fileName_ = fileName;
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    static UcpLog getInstance() {

        // Returns null until createUcpLogger succeeds; the logging methods check for this and skip
        // their work.
        return logger_;
    }

    /**
     * Create ucp logger ucp log.
     *
     * @param context the context
     * @param key     the key
     * @return the ucp log
     * @throws UcpException the ucp exception
     */
    public static UcpLog createUcpLogger(Context context, String key) throws UcpException {
        // Both accepted keys build the same logger. They differ only in the tempKey they store,
        // which later decides whether RGB measurement rows are kept.
        if (key.equals("LOG_KEY_PLACEHOLDER_2")) {
            logger_ = new UcpLog(context, FENDADOR_DIRECTORY, "");
            tempKey = key;
            return logger_;
        } else {
            if (key.equals("LOG_KEY_PLACEHOLDER_1")) {
                logger_ = new UcpLog(context, FENDADOR_DIRECTORY, "");
                tempKey = key;
                return logger_;
            } else {
                // Any other key leaves the previous logger and tempKey as they were and throws.
                throw new UcpException("Unauthorized request for enabling the log features.", UcpExceptionType.UCP_LOG_INVALID_KEY, Thread.currentThread().getStackTrace());
            }
        }
    }

    /**
     * Sets log file name.
     *
     * @param fileName the file name
     */
    public void setLogFileName(String fileName) {
        // These setters are ignored until a logger exists, so they must be called after
        // createUcpLogger.
        if (logger_ == null) {
            return;
        }
        fileName_ = fileName;
    }

    /**
     * Sets log directory name.
     *
     * @param dirName the dir name
     */
    public void setLogDirectoryName(String dirName) {
        if (logger_ == null) {
            return;
        }
        directory_ = dirName;
    }


    /**
     * Sets log directories.
     *
     * @param rootDir the root dir
     * @param subDir  the sub dir
     */
    public void setLogDirectories(String rootDir, String subDir) {
        if (logger_ == null) {
            return;
        }
        directory_ = rootDir;
        subDirectory_ = subDir;
    }

    /**
     * Sets prefixes.
     *
     * @param stringArray the string array
     */
    public void setPrefixes(String[] stringArray) {
        // Unlike the other setters, this one applies even before a logger exists.
        prefixes_ = stringArray;
    }

    /**
     * Sets reference file name.
     *
     * @param referenceFileName the reference file name
     */
    void setReferenceFileName(String referenceFileName) {
        referenceFileName_ = referenceFileName;
        // The last four underscore-separated parts must parse as integers, or parseInt throws. A
        // name with fewer than four parts indexes out of range.
        String[] parts = referenceFileName_.split("_");
        int cardNumberIndex = parts.length;
        int majorPart = Integer.parseInt(parts[cardNumberIndex - 4]) * 1000000;
        int minorPart = Integer.parseInt(parts[cardNumberIndex - 3]) * 10000;
        int transPart = (Integer.parseInt(parts[cardNumberIndex - 2]) - 1) * 100;
        int incrmPart = Integer.parseInt(parts[cardNumberIndex - 1]);
        // Packs the parts as major*1000000 + minor*10000 + (third-1)*100 + last. For example, a
        // name ending _2_5_3_7 gives 2000000 + 50000 + 200 + 7 = 2050207. The fields stay apart
        // only while minor, third-1 and last are each below 100.
        referenceCardNumber_ = (majorPart + minorPart + transPart + incrmPart);
    }


    /**
     * Set illuminant.
     *
     * @param illuminant the illuminant
     */
    void setIlluminant(int illuminant) {
        illuminant_ = illuminant;
    }

    /**
     * Sets the log directory and file name.
     *
     * @param directory   the directory
     * @param fileNameArg the file name arg
     */
    public void setLogPath(String directory, String fileNameArg) {
        if (logger_ == null) {
            return;
        }
        if (directory != null) {
            directory_ = directory;
        }
        fileName_ = fileNameArg;
    }

    /**
     * Append to log with new line void.
     *
     * @param line the line
     */
    void appendToLogWithNewLine(String line) {
        // Each call ends its line with a newline, whereas appendToLogWithDelimeter adds fields to
        // the current line without one.
        logValues_ += (line) + "\n";
    }

    /**
     * Append to fendador rgb log with new line void.
     *
     * @param line the line
     */
    void appendToFendadorRgbLogWithNewLine(String line) {
        rgbValues_ += (line) + "\n";
    }

    /**
     * Append to log with delimeter.
     *
     * @param string the string
     * @param delim  the delim
     */
    void appendToLogWithDelimeter(String string, String delim) {
        // Used to put red and green on one line, separated by tabs, before appendToLogWithNewLine
        // adds blue and ends the line.
        logValues_ += (string)
                + delim;
    }

    /**
     * Write log data block.
     *
     * @param croppedBitmap    the cropped bitmap
     * @param cropMarkPoints   the crop mark points
     * @param attribute        the attribute
     * @param patchColors      the patch colors
     * @param centerPatchColor the center patch color
     */
    void writeDataBlock(Bitmap croppedBitmap, CropMarkCoordinates cropMarkPoints, Attributes attribute, ArrayList<CERgbColor> patchColors, ArrayList<CERgbColor> centerPatchColor) {
        // The work runs on an AsyncTask background thread, so this returns before anything is
        // logged. The string argument is not read by doInBackground.
        LogOperation logdata = new LogOperation(croppedBitmap, cropMarkPoints, attribute, patchColors, centerPatchColor);
        logdata.execute("");
    }

    /**
     * Write bitmap to file void.
     *
     * @param bitmapImage the bitmap image
     */
    void writeBitmap(Bitmap bitmapImage) {
        FileOutputStream out = null;
        String fileName = "";
        try {
            File localFile = Environment.getExternalStorageDirectory();
            // The image goes under directory_ only; subDirectory_ and prefixes_ are not applied
            // here.
            File localParentDir = new File(localFile, directory_ + "/");
            localParentDir.mkdirs();

            currentDateString_ = new SimpleDateFormat("dd MMM yyyy HH:mm:ss").format(Calendar.getInstance().getTime());


            // With an empty file name the result is just MANUFACTURER_MODEL.png, so calls with the
            // same name on the same device target the same image file.
            fileName = (fileName_.equals("") ? "" : fileName_ + "_") +
                    Build.MANUFACTURER + "_" +
                    Build.MODEL + ".png";

            File localFilePath = new File(localParentDir.getAbsolutePath(), fileName);
            currentBitmapPath_ = localFilePath.getAbsolutePath();
            if (!localFilePath.exists()) {
                localParentDir.mkdirs();
                try {
                    localFilePath.createNewFile();
                } catch (IOException e) {
                    Log.e("UcpLog", "Could not create the file as intended on the external storage.");
                }
            }

            // FileOutputStream truncates the file, so the new PNG replaces any earlier one. The
            // quality value is ignored for PNG, which is lossless.
            out = new FileOutputStream(localFilePath);
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            // Failures are only printed; the caller is not told whether the image was saved.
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

    /**
     * Write Fendador RGB log to file void.
     *
     * @throws IOException the io exception
     */
    void writeFendadorRgbLog() throws IOException {
        // Unless the logger was created with the RGB-enabling key, this returns without writing or
        // emptying rgbValues_.
        if(!tempKey.equals("LOG_KEY_PLACEHOLDER_2"))
            return;

        File localFile = Environment.getExternalStorageDirectory();
        File localParentDir = new File(localFile, directory_ + "/");
        localParentDir.mkdirs();

        // A non-null subDirectory_ nests the file one level deeper, as root/sub/.
        if (subDirectory_ != null) {
            localParentDir = new File(localParentDir, subDirectory_ + "/");
            localParentDir.mkdirs();
        }

        // For file name scan and prefixes {a, b}, this builds scan_a_b_ followed by
        // MANUFACTURER_MODEL_RGBs.txt.
        String fileName = (fileName_.equals("") ? "" : fileName_ + "_");
        if (prefixes_ != null) {
            for (String prefix : prefixes_) {
                fileName += prefix + "_";
            }
        }
        fileName += (Build.MANUFACTURER + "_") +
                (Build.MODEL) +
                ("_RGBs.txt");

        File localFilePath = new File(localParentDir.getAbsolutePath(), fileName);
        currentRgbFilePath_ = localFilePath.getAbsolutePath();
        if (!localFilePath.exists()) {
            localParentDir.mkdirs();
            try {
                localFilePath.createNewFile();
            } catch (IOException e) {
                Log.e("UcpLog", "Could not create the file as intended on the external storage.");
            }
        }
        // A missing mount is only logged; the write below is still attempted, and a failure to
        // open the file surfaces as this method's IOException.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.w("UcpLog", "External storage is not writeable.");
        }

        // FileWriter opens the file in append mode, so repeated calls add to the same file.
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(localFilePath, true)));

        out.write(rgbValues_);
        out.flush();
        out.close();
        // Requests scans for all three recorded paths, not only this file.
        updateMediaGalleryOfFileExistence();
        // The buffer is emptied only after the write succeeds; an IOException above leaves the
        // rows in place for the next call.
        rgbValues_ = "";
    }


    /**
     * Write log to file void.
     *
     * @throws IOException the io exception
     */
    void writeLog() throws IOException {
        // Builds the path with the same rules as writeFendadorRgbLog, but ends the name with ".txt"
        // instead of "_RGBs.txt".
        File localFile = Environment.getExternalStorageDirectory();
        File localParentDir = new File(localFile, directory_ + "/");
        localParentDir.mkdirs();

        if (subDirectory_ != null) {
            localParentDir = new File(localParentDir, subDirectory_ + "/");
            localParentDir.mkdirs();
        }
        String fileName = (fileName_.equals("") ? "" : fileName_ + "_");
        if (prefixes_ != null) {
            for (String prefix : prefixes_) {
                fileName += prefix + "_";
            }
        }
        fileName += (Build.MANUFACTURER + "_") +
                (Build.MODEL) +
                (".txt");

        File localFilePath = new File(localParentDir.getAbsolutePath(), fileName);
        // Recorded so that updateMediaGalleryOfFileExistence can request a scan of this file.
        currentFilePath_ = localFilePath.getAbsolutePath();
        if (!localFilePath.exists()) {
            localParentDir.mkdirs();
            try {
                localFilePath.createNewFile();
            } catch (IOException e) {
                Log.e("UcpLog", "Could not create the file as intended on the external storage.");
            }
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.w("UcpLog", "External storage is not writeable.");
        }

        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(localFilePath, true)));

        out.write(logValues_);
        out.flush();
        out.close();
        updateMediaGalleryOfFileExistence();
        // Emptied after writing, so each writeLog call appends only the text added since the
        // previous call.
        logValues_ = "";

    }

    /**
     * Log crop marks.
     *
     * @param cropMarkPoints the crop mark points
     */
    void logCropMarks(CropMarkCoordinates cropMarkPoints) {
        UcpLog logger = UcpLog.getInstance();
        if (logger != null) {
            // Needs at least four sorted points. They are written in sorted order as {x - y}
            // pairs.
            ArrayList<Point> sortedPoints = cropMarkPoints.getSortedPoints();
            logger.appendToLogWithNewLine("\nCrop Marks Coordinates : "
                    + "{ " + sortedPoints.get(0).x + " - " + sortedPoints.get(0).y + " }"
                    + "{ " + sortedPoints.get(1).x + " - " + sortedPoints.get(1).y + " }"
                    + "{ " + sortedPoints.get(2).x + " - " + sortedPoints.get(2).y + " }"
                    + "{ " + sortedPoints.get(3).x + " - " + sortedPoints.get(3).y + " }");
        }

    }

    /**
     * Log patches.
     *
     * @param attribute   the attribute
     * @param patchColors the patch colors
     */
    void logPatches(Attributes attribute, ArrayList<CERgbColor> patchColors) {
        UcpLog logger = UcpLog.getInstance();
        if (logger != null) {


            logger.appendToLogWithNewLine("\nRGB Color Patches");

            // Index into the row and column tables; it restarts at 0 on each call.
            int counter = 0;
            for (CERgbColor patchColor : patchColors) {
                // Every row in one call shares the same card id, illuminant and position.
                String referenceID = referenceCardNumber_ + "";
                String illuminant = illuminant_ + "";
                String position = position_ + "";
                String red = patchColor.getRed() + "";
                String green = patchColor.getGreen() + "";
                String blue = patchColor.getBlue() + "";

                // Date and time are read for each patch, so rows in one block can differ if the
                // clock moves on.
                Date date = new Date();
                String measurementDate= UcpConstants.DATE_FORMAT.format(date).toString();

                Date dTime = Calendar.getInstance(Locale.ENGLISH).getTime();
                String measurementTime = UcpConstants.TIME_FORMAT.format(dTime).toString();

                // Whatever the key, the plain log gets every patch as red, green and blue
                // separated by tabs.
                logger.appendToLogWithDelimeter("" + red, "\t");
                logger.appendToLogWithDelimeter("" + green, "\t");
                logger.appendToLogWithNewLine("" + blue);

                // More than 60 patches switches to the 64-entry tables, for this card only.
                int[] patchRows = rows;
                int[] patchColumns = columns;
                // The tables are chosen by the size of this list. They hold 60 and 64 entries, so
                // counter must stay below the length of the chosen table.
                if (patchColors.size() > 60) {
                    patchRows = rowsRaw;
                    patchColumns = columnsRaw;
                }

                if (tempKey.equals("LOG_KEY_PLACEHOLDER_2"))
                {
                    // Twelve tab-separated fields: card id, 0, illuminant, position, 0, grid row,
                    // grid column, red, green, blue, date, time. For example, patch index 9 of a
                    // 60-patch card uses row 1, column 1.
                    String row = referenceID + "\t" + "0" + "\t" + illuminant + "\t" + position + "\t" + "0" + "\t" + patchRows[counter] + "\t" + patchColumns[counter] + "\t" + red + "\t" + green + "\t" + blue + "\t"+measurementDate+"\t"+measurementTime;
                    logger.logFendadorRgbMeasurements(row);
                }
                counter++;
            }
            // Advanced once per block, after all its patches, so the next block gets the next
            // position and logCenterPatches can refer back with position_ - 1.
            position_++;
        }
    }

    /**
     * Log center patches.
     *
     * @param centerPatchColor the center patch color
     */
    void logCenterPatches(ArrayList<CERgbColor> centerPatchColor) {
        UcpLog logger = UcpLog.getInstance();
        if (logger != null) {
            logger.appendToLogWithNewLine("\nCenter RGB Color Patches");
            for (CERgbColor patchColor : centerPatchColor) {
                String referenceID = referenceCardNumber_ + "";
                String illuminant = illuminant_ + "";
                // logPatches has already advanced the counter, so subtracting one gives centre
                // rows the same position as their block. Without a logPatches call since clear,
                // this gives -1.
                String position = (position_ - 1) + "";
                // Centre patches sit halfway along the 0–7 row and column indices of the 60-patch
                // grid, where rows 3 and 4 have no entries for columns 3 and 4.
                String row = 3.5 + "";
                String col = 3.5 + "";
                String red = patchColor.getRed() + "";
                String green = patchColor.getGreen() + "";
                String blue = patchColor.getBlue() + "";
                Date date = new Date();
                String measurementDate= UcpConstants.DATE_FORMAT.format(date).toString();

                Date dTime = Calendar.getInstance(Locale.ENGLISH).getTime();
                String measurementTime = UcpConstants.TIME_FORMAT.format(dTime).toString();

                logger.appendToLogWithDelimeter("" + patchColor.getRed(), "\t");
                logger.appendToLogWithDelimeter("" + patchColor.getGreen(), "\t");
                logger.appendToLogWithNewLine("" + patchColor.getBlue());
                // Same twelve-field layout as in logPatches, with 3.5 as both row and column.
                if (tempKey.equals("LOG_KEY_PLACEHOLDER_2"))
                {
                    String fendadorRgbRow = referenceID + "\t" + "0" + "\t" + illuminant + "\t" + position + "\t" + "0" + "\t" + row + "\t" + col + "\t" + red + "\t" + green + "\t" + blue + "\t"+measurementDate+"\t"+measurementTime;
                    logger.logFendadorRgbMeasurements(fendadorRgbRow);
                }
            }
            try {
                // The plain log is flushed to disk here, after the crop marks, patches and center
                // patches have been added. The RGB file is written only by writeFendadorRgbLog.
                logger.writeLog();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Log fendador lab measurements.
     * @param fendadorLabInRow the fendador lab in row
     */
    void logFendadorLabMeasurements(String fendadorLabInRow) {
         UcpLog logger = UcpLog.getInstance();
        if (logger != null) {
            // Lab rows go into the plain log buffer, not the RGB buffer, and only for the
            // RGB-enabling key.
            if(tempKey.equals("LOG_KEY_PLACEHOLDER_2"))
            appendToLogWithNewLine(fendadorLabInRow);
        }
    }

    /**
     * Log fendador rgb measurements.
     * @param fendadorRGBInRow the fendador rgb in row
     */
    void logFendadorRgbMeasurements(String fendadorRGBInRow) {
         UcpLog logger = UcpLog.getInstance();
        if (logger != null ) {
            // Rows logged under the other key are dropped without notice.
            if(tempKey.equals("LOG_KEY_PLACEHOLDER_2"))
            appendToFendadorRgbLogWithNewLine(fendadorRGBInRow);
        }

    }

    /**
     * Clear void.
     */
    void clear() {
        // Paths, names, prefixes, the card id and the illuminant are kept; only the block counter
        // and both buffers are reset.
        position_ = 0;
        logValues_ = "";
        rgbValues_ = "";
    }

    /**
     * Stores references to one block's inputs and logs them off the main thread. The constructor
     * copies only the references, so changes the caller makes to these lists before the task runs
     * are seen by it.
     */
    private class LogOperation extends AsyncTask<String, Void, String> {
        Bitmap croppedBitmap;
        CropMarkCoordinates cropMarkCoordinates;
        Attributes attribute;
        ArrayList<CERgbColor> patchColors;
        ArrayList<CERgbColor> centerColors;

        /**
         * Instantiates a new Log operation.
         *
         * @param croppedBitmap    the cropped bitmap
         * @param cropMarkPoints   the crop mark points
         * @param attribute        the attribute
         * @param patchColors      the patch colors
         * @param centerPatchColor the center patch color
         */
        LogOperation(Bitmap croppedBitmap, CropMarkCoordinates cropMarkPoints, Attributes attribute, ArrayList<CERgbColor> patchColors, ArrayList<CERgbColor> centerPatchColor) {
            this.croppedBitmap = croppedBitmap;
            this.cropMarkCoordinates = cropMarkPoints;
            this.attribute = attribute;
            this.patchColors = patchColors;
            this.centerColors = centerPatchColor;

        }

        /**
         * The order matters: logPatches advances position_ before logCenterPatches reads it, and
         * logCenterPatches writes the plain log as its last step.
         */
        @Override
        protected String doInBackground(String... params) {
            //flow of logs
            UcpLog.getInstance().logCropMarks(cropMarkCoordinates);
            UcpLog.getInstance().logPatches(attribute, patchColors);
            UcpLog.getInstance().logCenterPatches(centerColors);
            return null;
        }
    }

    /**
     * Requests a media scan, with an empty completion callback, for each file path recorded so
     * far. The paths stay set once recorded, so each call rescans all files written earlier. Any
     * exception is ignored.
     */
    private synchronized void updateMediaGalleryOfFileExistence() {
        try {

            if (context_ != null) {
                if (currentFilePath_ != null) {
                    MediaScannerConnection.scanFile(context_,
                            new String[] { currentFilePath_ }, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                            }
                    });
                }

                if (currentBitmapPath_ != null) {
                    MediaScannerConnection.scanFile(context_,
                    new String[]{currentBitmapPath_}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                    }
                    });
                }

                if (currentRgbFilePath_ != null) {
                    MediaScannerConnection.scanFile(context_,
                    new String[]{currentRgbFilePath_}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                    }
                    });
                }
            }

        } catch (Exception e) {
        }
    }
}
