/*
 * Appends the results of a colour match to a text file in a fixed folder on external storage, then
 * asks the media scanner to index that file. getInstance creates the singleton only once,
 * initializing LogManager with the given context at that point, and it creates the directories on
 * every call. writeOutMatchToFile writes one line per candidate, labelled with the material name
 * and flash counter taken from LogManager. It then writes a verdict line saying whether the
 * material ranked first, second or third, or was missed.
 */
package com.fendador.logginghelper;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class LoggerMatchData {

    /**
     * These paths are resolved once, when the class loads.
     */
    private static final File rootPath =  Environment.getExternalStorageDirectory();
    private static final String mUpperDirectoryName = "ColorEyeLog";
    private static final String mMatchDirectoryName = "Matches";
    private static final File mUpperDir = new File(rootPath, mUpperDirectoryName + "/");
    private static final File mMatchDir = new File(mUpperDir, mMatchDirectoryName + "/");
    private static final File mMatchFile = new File(mMatchDir, "color_eye_matches.txt");
    private static Context mContext;
    private static LoggerMatchData mMatchLogger = null;
    private static LogManager mLogger;

    private LoggerMatchData() {

    }

    /**
     * This is the main way to initialize LoggerMatchData.
     */
    public static LoggerMatchData getInstance(Context context) {
        // Only the first call sets the fields; later calls ignore their context. The
        // LogManager.getInstance(context) call also resets LogManager's date stamp and counter.
        if (mMatchLogger == null) {
            mLogger = LogManager.getInstance(context);
            mMatchLogger = new LoggerMatchData();
            mContext = context;
        }
        // Runs on every call; mkdirs returns false when the folders already exist, and that result
        // is ignored.
        mUpperDir.mkdirs();
        mMatchDir.mkdirs();
        return mMatchLogger;
    }




    /**
     * topDistances must have at least as many entries as topNames, because each name reads the
     * distance at its own index.
     */
    public void writeOutMatchToFile(ArrayList<String> topNames, ArrayList<Float> topDistances) {
        if (LogManager.IS_LOGGING_ENABLED) {
            FileWriter writer = null;
            try {
                if (!mMatchFile.exists()) {
                    try {
                        // make sure the file exists
                        mMatchFile.createNewFile();
                    } catch (IOException e) {
                        Log.e("UcpLog", "Could not create the file as intended on the external storage.");
                    }
                }
                String materialName = mLogger.getMaterialName();
                String identifyingString = "";
                // A name "Red" with counter 7 gives "Red#7"; a null or empty name gives "#7".
                if (materialName != null && !materialName.equals("")) {
                    identifyingString = mLogger.getMaterialName() + "#" + mLogger.getFlashLogFileName();
                } else {
                    identifyingString = '#' + mLogger.getFlashLogFileName();
                }
                // The second argument opens the file in append mode, so each call adds to earlier
                // results.
                writer = new FileWriter(mMatchFile, true);
                int position = 0;
                // -1 means the material name was not found among the candidates.
                int matchNumber = -1;

                for (String matchName : topNames) {
                    position += 1;
                    // position counts from 1, so it subtracts 1 to index the distances; an example
                    // line is "Red#7 -> Blue Δ2.5".
                    writer.write(identifyingString + " -> " + matchName + " \u0394" + topDistances.get(position - 1) + "\n");
                    // If the name appears more than once, the last position where it appears is
                    // kept.
                    if (materialName != null && materialName.equals(matchName)) {
                        matchNumber = position;
                    }
                }

                // The default case covers -1 and any position above 3, and both of these print
                // "Miss".
                switch (matchNumber) {
                    default:
                        writer.write("Miss" + "\n");
                        break;
                    case 1:
                        writer.write("1st Match" + "\n");
                        break;
                    case 2:
                        writer.write("2nd Match" + "\n");
                        break;
                    case 3:
                        writer.write("3rd Match" + "\n");
                        break;
                }

            } catch (Exception e) {

            } finally {
                // writer is still null if the exception happened before the file was opened.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The scan is requested even when the write above did not complete.
            updateMediaGalleryOfFileExistence();
        }
    }

    /**
     * A null MIME type lets the scanner infer the type from the file extension.
     */
    private synchronized void updateMediaGalleryOfFileExistence() {
        try {
          if (mContext != null) {
            MediaScannerConnection.scanFile(mContext,
                  new String[]{mMatchFile.getAbsolutePath()}, null,
                  new MyOnScanCompletedListener());
          }
        } catch (Exception e) {
          Log.d(ConstantsLog.LOG_TAG, "MediaScanner problem updating file location.  Be sure that you have the permission " +
              "set for writing to external sd card.");
        }
    }

    /**
     * Does nothing when the scan completes; it exists only because scanFile accepts a listener.
     */
    private class MyOnScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
        @Override
        public void onScanCompleted(String path, Uri uri) {

        }
    }


}
