/*
 * Turns camera RGB readings of color patches, photographed next to a reference target, into Lab
 * colors under the D65, A and D50 illuminants plus a 36-value spectrum, and then averages or
 * corrects such results. computeTheColor flattens the patch lists into interleaved RGB arrays,
 * takes reference spectra from the ReferenceTarget and device calibration from the CloudDeviceData
 * singleton, passes everything to the native BabyPrism routines and unpacks the returned doubles
 * into a CEExtractedColor. Binary tables are read from the app assets into static arrays on first
 * use and shared by all instances, so the static mContext must be set before any measurement. When
 * logging is enabled and Lab access is allowed, inputs are also written as tab-separated text
 * under ColorEyeLog on external storage. averageLabColors, applyCorrection and applyCorrections
 * then work only on the Lab values already held in CEExtractedColor objects.
 */
package com.fendador.ucpsdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.PointF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.fendador.imageclasses.FendadorImage;
import com.fendador.logginghelper.LogManager;
import com.fendador.mobilesdks.BabyPrism;
import com.fendador.mobilesdks.CameraPrelinearization;
import com.fendador.xritecolorclasses.CEIlluminantType;
import com.fendador.xritecolorclasses.CELabColor;
import com.fendador.xritecolorclasses.CEObserverType;
import com.fendador.xritecolorclasses.CERgbColor;
import com.fendador.xritecolorclasses.CESpectralColor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;

class PatchCalculation
{
    /**
     * Each instance has its own native wrapper, while the tables and counters below are static and
     * shared by every instance in the process.
     */
    BabyPrism mBabyPrism = new BabyPrism();
    /**
     * Cached when the class loads; the two-capture computeTheColor fetches it again at the start
     * of each call before reading material and flash names from it.
     */
    static LogManager mLogManager = LogManager.getInstance();
    /**
     * Filled only by getSpectralDatabase; computeTheColor hands whatever it holds at that moment
     * to the logging dump and to nothing else.
     */
    static double mSpectralDatabase[] = null;
    /**
     * Three lookup tables filled by getPartialSpectralDatabase, sized 144, 144000 and 16248
     * doubles; null means "not loaded yet", and once allocated an array is never reloaded.
     */
    static double mToSpectral[] = null;
    static double mSupplementalReflectance[] = null;
    static double mPartialDatabase[] = null;
    /**
     * All asset reads and media scans go through this static context, so it must be assigned
     * before computeTheColor, the table loaders or getTestPatches run.
     */
    static Context mContext;
    /**
     * Passed unchanged to UserSettings.correctLabValues by both correction methods, so setting it
     * affects every later correction in the process.
     */
    static boolean hasRequestedForcedDisableOfCorrectionMatrix;
    /**
     * Incremented once by each successful computeTheColor call of either overload; a call that
     * throws leaves it unchanged.
     */
    static int mNumberOfMeasurements = 0;

    /**
     * scanFile is given this listener on every call, and its callback ignores the path and URI, so
     * each scan is fire-and-forget and its outcome is never checked.
     */
    private class MyOnScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {

        @Override
        public void onScanCompleted(String path, Uri uri) {
        }

    }


    /**
     * Two-capture measurement: one set of patches shot with flash and one without, each with
     * surrounding patches and center patches. The result holds Lab under D65, A and D50 plus a
     * 36-value spectrum, with the same Lab list as both original and corrected values. Requires
     * mContext and the CloudDeviceData calibration arrays to be set beforehand.
     */
    CEExtractedColor computeTheColor(ArrayList<CERgbColor> flashPatches,
                                     ArrayList<CERgbColor> flashCenterPatches,
                                     ArrayList<CERgbColor> nonFlashPatches,
                                     ArrayList<CERgbColor>
                                     nonFlashCenterPatches,
                                     ReferenceTarget target,
                                     int targetPos,
                                     FendadorImage image) throws UcpException
    {
        // The logger may have been created after this class cached it.
        mLogManager = LogManager.getInstance();
        try
        {
            // Fails before any native work when the reference target's backing array of spectral
            // values is empty.
            if (target.mSpectralColorValues.array().length == 0)
            {
                throw new UcpException("No data was found in the reference file.", UcpExceptionType.TARGET_REFERENCE_FILE_NO_DATA_FOUND, Thread.currentThread().getStackTrace());
            }

            // Fill in data
            int index = 0;
            // Each color becomes three consecutive doubles, so two patches (10,20,30) and
            // (40,50,60) become [10,20,30,40,50,60]; the arrays are exactly 3 × the list size.
            int flashPatchesFitSize = flashPatches.size() * 3;
            int nonFlashPatchesFitSize = nonFlashPatches.size() * 3;
            double flashPatchesFit[] = new double[flashPatchesFitSize];
            double nonFlashPatchesFit[] = new double[nonFlashPatchesFitSize];
            for (CERgbColor rgb : flashPatches)
            {
                flashPatchesFit[index++] = rgb.getRed();
                flashPatchesFit[index++] = rgb.getGreen();
                flashPatchesFit[index++] = rgb.getBlue();
            }
            // The same counter fills every array, so it has to go back to 0 before each fill loop
            // or the next array would be written from the wrong offset.
            index = 0;
            for (CERgbColor rgb : nonFlashPatches)
            {
                nonFlashPatchesFit[index++] = rgb.getRed();
                nonFlashPatchesFit[index++] = rgb.getGreen();
                nonFlashPatchesFit[index++] = rgb.getBlue();
            }
            index = 0;
            // Center arrays hold three RGB values per patch plus one x and one y per patch, so the
            // native side receives parallel arrays of matching patch count.
            double flashPatchesFitCenter[] = new double[3 * flashCenterPatches.size()];
            double flashPatchesFitCenterXs[] = new double[flashCenterPatches.size()];
            double flashPatchesFitCenterYs[] = new double[flashCenterPatches.size()];

            double nonFlashPatchesFitCenter[] = new double[3 * nonFlashCenterPatches.size()];
            double nonFlashPatchesFitCenterXs[] = new double[nonFlashCenterPatches.size()];
            double nonFlashPatchesFitCenterYs[] = new double[nonFlashCenterPatches.size()];

            // NOTE: Both center patch sets use the same (x,y) target center.
            PointF xy = target.getCenterOfTarget(targetPos);
            // index steps by three per patch while internalIndex steps by one; for the third
            // center patch RGB lands at 6..8 and its x and y at position 2.
            int internalIndex = 0;
            for (CERgbColor rgb : flashCenterPatches)
            {
                flashPatchesFitCenter[index++] = rgb.getRed();
                flashPatchesFitCenter[index++] = rgb.getGreen();
                flashPatchesFitCenter[index++] = rgb.getBlue();

                // Every center patch gets the same target center point, so with four center
                // patches the Xs array is xy.x repeated four times.
                flashPatchesFitCenterXs[internalIndex] = xy.x;
                flashPatchesFitCenterYs[internalIndex] = xy.y;
                internalIndex++;
            }
            index = 0;
            internalIndex = 0;
            for (CERgbColor rgb : nonFlashCenterPatches)
            {
                nonFlashPatchesFitCenter[index++] = rgb.getRed();
                nonFlashPatchesFitCenter[index++] = rgb.getGreen();
                nonFlashPatchesFitCenter[index++] = rgb.getBlue();
                nonFlashPatchesFitCenterXs[internalIndex] = xy.x;
                nonFlashPatchesFitCenterYs[internalIndex] = xy.y;
                internalIndex++;
            }

            // Take in data and spit back CIE XYZ and Lab
            double rawSpectralColorValues[] = target.getRawSpectralColorValues(mBabyPrism.jniGetMemoryEncryptionKey());
            double rgbCenters[] = target.getRgbLocations();

            // Must run before the native call, because mSupplementalReflectance, mPartialDatabase
            // and mToSpectral are passed into it; after the first successful load it returns
            // without reading anything.
            getPartialSpectralDatabase();

            // Device calibration comes from the CloudDeviceData singleton and is read fresh on
            // each call; all four arrays go straight into the native computation.
            double blackOffsets[] = CloudDeviceData.getInstance().mBlackOffsets;
            double rgbGains[] = CloudDeviceData.getInstance().mRgbGains;
            double spectralSensitivity[] = CloudDeviceData.getInstance().mSpectralSensitivity;
            double flashCalibration[] = CloudDeviceData.getInstance().mFlashCalibration;

            // The dump runs before the native computation, so inputs are written even when the
            // computation then fails, and write errors inside it are swallowed rather than failing
            // the measurement.
            if ((LogManager.IS_LOGGING_ENABLED) && UserSettingsFactory.getInstance().getSettings().canAccessLabValues()) {
                writeOutBabyPrismOutputs(rawSpectralColorValues,
                                         target.getRawSpectralLocations(), flashPatchesFit,
                                         rgbCenters, target.mRefTargetHeader.getNumberOfSets(),
                                         flashCenterPatches.size(),
                                         flashPatchesFitCenter, flashPatchesFitCenterXs,
                                         flashPatchesFitCenterYs,
                                         nonFlashPatchesFit,
                                         rgbCenters, target.mRefTargetHeader.getNumberOfSets(),
                                         nonFlashCenterPatches.size(),
                                         nonFlashPatchesFitCenter,
                                         nonFlashPatchesFitCenterXs,
                                         nonFlashPatchesFitCenterYs,
                                         mSpectralDatabase,
                                         CameraPrelinearization.GENERIC_SRGB, image,
                                         CEVendorColor.mCorrInts, CEVendorColor.mCorrDoubles);
            }
            // Both captures with their counts, center colors and positions, the cached tables,
            // device calibration, and the logger's current flash identifier and material name go
            // into one native call; the four asset URLs are passed as given. It returns a flat
            // array of results or null.
            double averageValues[] = mBabyPrism.getLabValuePairFromPatches(rawSpectralColorValues,
                                                                           target.getRawSpectralLocations(),
                                                                           flashCalibration,
                                                                           flashPatchesFit,
                                                                           rgbCenters,
                                                                           target.mRefTargetHeader.getNumberOfSets(),
                                                                           flashCenterPatches.size(),
                                                                           flashPatchesFitCenter,
                                                                           flashPatchesFitCenterXs,
                                                                           flashPatchesFitCenterYs,
                                                                           nonFlashPatchesFit,
                                                                           rgbCenters,
                                                                           target.mRefTargetHeader.getNumberOfSets(),
                                                                           nonFlashCenterPatches.size(),
                                                                           nonFlashPatchesFitCenter,
                                                                           nonFlashPatchesFitCenterXs,
                                                                           nonFlashPatchesFitCenterYs,
                                                                           mSupplementalReflectance,
                                                                           mLogManager.getFlashIdentifier(),
                                                                           mLogManager.getMaterialName(),
                                                                           false,
                                                                           blackOffsets,
                                                                           rgbGains,
                                                                           spectralSensitivity,
                                                                           mPartialDatabase,
                                                                           mToSpectral,
                                                                           "file:///android_asset/exact 1.0 reorder.txt",
                                                                           "file:///android_asset/i1Pro_1&2 reorder.txt",
                                                                           "file:///android_asset/i1Pro_1&2 reorder.txt",
                                                                           "file:///android_asset/spere_ex.txt");

            if (LogManager.IS_LOGGING_ENABLED) {
                UserSettingsFactory.getInstance().getSettings().canAccessLabValues();
            }

            if (LogManager.IS_LOGGING_ENABLED) {
                if (UserSettingsFactory.getInstance().getSettings().canAccessLabValues()) {
                    // Asks the media scanner to index this fixed path built from the material and
                    // flash log names, so the file becomes visible to media browsers; no content
                    // is written here.
                    MediaScannerConnection.scanFile(mContext,
                                                    new String[]{"/storage/emulated/0/ColorEyeLog/Spectrals/" + mLogManager.getMaterialName() + "_" + mLogManager.getFlashLogFileName() + "_spectralResult.txt"}, // the path(s) to the file(s) to be media scanned
                                                    null, // optional MIME type(s) corresponding to the files; allows the MIME type to be determined automatically if not set
                                                    new MyOnScanCompletedListener());
                }
            }

            // TODO: Do we need to make a copy of data returned from averageValues array, or can we can send the primary data in?
            if (averageValues == null)
            {
                // A null native result is reported with its own exception type, which the first
                // catch below rethrows unchanged.
                throw new UcpException("The average values couldn't be computed.", UcpExceptionType.AVERAGE_LAB_VALUES_COULDNT_BE_COMPUTED, Thread.currentThread().getStackTrace());
            }
            // The native result is laid out as [0..2] D65 Lab, [3..5] A Lab, [6..8] D50 Lab and
            // [9..44] spectrum, so it must hold at least 45 values; a shorter array raises an
            // index exception that the general catch rewraps as a generic error.
            double coordsD65[] = new double[3];
            double coordsA[] = new double[3];
            double coordsD50[] = new double[3];
            double spectralFromReturn[] = new double[36];
            int indexToGet = 0;
            coordsD65[indexToGet++] = averageValues[0];
            coordsD65[indexToGet++] = averageValues[1];
            coordsD65[indexToGet++] = averageValues[2];
            indexToGet = 0;
            coordsA[indexToGet++] = averageValues[3];
            coordsA[indexToGet++] = averageValues[4];
            coordsA[indexToGet++] = averageValues[5];
            indexToGet = 0;
            coordsD50[indexToGet++] = averageValues[6];
            coordsD50[indexToGet++] = averageValues[7];
            coordsD50[indexToGet++] = averageValues[8];
            // spectralFromReturn[i] is read from averageValues[9 + i]: i = 0 reads position 9 and
            // i = 35 reads position 44.
            for (index = 0; index < spectralFromReturn.length; index++) {
                spectralFromReturn[index] = averageValues[9 + index];
            }

            CELabColor averageLabColorD65 = new CELabColor(coordsD65, CEIlluminantType.D65);
            CELabColor averageLabColorA = new CELabColor(coordsA, CEIlluminantType.A);
            CELabColor averageLabColorD50 = new CELabColor(coordsD50, CEIlluminantType.D50);
            ArrayList<CELabColor> labColors = new ArrayList<CELabColor>();
            labColors.add(averageLabColorD65);
            labColors.add(averageLabColorA);
            labColors.add(averageLabColorD50);
            CESpectralColor spectralColor = new CESpectralColor(spectralFromReturn);
            // The same list serves as original and corrected Lab, so until applyCorrection builds
            // a new object both views show identical values.
            CEExtractedColor extractedColor = new CEExtractedColor(labColors, labColors, spectralColor);
            // Counted only after the result is fully built, so failed measurements never add to
            // the count.
            mNumberOfMeasurements++;
            return extractedColor;
        }
        catch (UcpException ucpException)
        {
            // Rethrown as is so callers still see the specific error type instead of the generic
            // wrapper below.
            throw ucpException;
        }
        catch (Exception generalException)
        {
            // Any other failure is rewrapped as a generic internal error.
            throw new UcpException(UcpExceptionType.GENERIC_INTERNAL_ERROR.name(), UcpExceptionType.GENERIC_INTERNAL_ERROR, generalException.getStackTrace());
        }
    }

    // Write data out to file
    private void writeOutBabyPrismOutputs(double rawSpectralColorValues[],
                                          double rawSpectralCenters[],
                                          double flashPatchesFit[],
                                          double rgbCenters[],
                                          int refTimeTargetPos,
                                          int flashCenterSize,
                                          double flashPatchesFitCenter[],
                                          double flashPatchesFitCenterXs[],
                                          double flashPatchesFitCenterYs[],
                                          double nonFlashPatchesFit[],
                                          double rgbCenters2[],
                                          int refTimeTargetPos2,
                                          int nonFlashCenterSize,
                                          double nonFlashPatchesFitCenter[],
                                          double nonFlashPatchesFitCenterXs[],
                                          double nonFlashPatchesFitCenterYs[],
                                          double spectralDatabase[],
                                          CameraPrelinearization cameraPrelinearization, FendadorImage image,
                                          int correctionIntArray[], double correctionDoubleArray[])

    {
        // Writes eight tab-separated files per call: reference spectra, correction parameters, an
        // exposure-lock log, four RGB dumps and camera sensitivity, each followed by a media scan.
        // The exposure state is read before the try block, so a failure there is not caught by the
        // IOException handler. Any IOException ends the remaining writes silently; files finished
        // before it stay on disk.
        boolean isLocked = image.getExposureLockStatus();
        try {
            int indexForLockedValue = 0;
            String descriptorString;
            // The 1 or 0 goes into the ExposureLock log, and the descriptor becomes part of each
            // RGB file name, so locked and unlocked captures land in separate files such as
            // rgbsForFlashLockedExposure.
            if (isLocked) {
                indexForLockedValue = 1;
                descriptorString = "LockedExposure";
            } else {
                indexForLockedValue = 0;
                descriptorString = "UnlockedExposure";
            }

            // FileWriter without append replaces the file, so each material and flash-log pair
            // keeps only its latest dump.
            File file = getFile("refCardSpectralColors", "Spectrals");
            FileWriter fw = new FileWriter(file);
            for (int index = 0; index < rawSpectralColorValues.length; index++)
            {
                fw.write(rawSpectralColorValues[index] + "\t");
                // Breaks a line after every 36th value: index 35 ends the first row and index 71
                // the second, so 72 values give two rows.
                if ((index % 36) == 35) {
                    fw.write("\n");
                }
            }
            fw.close();
            // Indexed right after closing, so the freshly written file appears to media browsers
            // without waiting for a later storage scan.
            MediaScannerConnection.scanFile(mContext,
                                            new String[]{file.getAbsolutePath()}, // the path(s) to the file(s) to be media scanned
                                            null, // optional MIME type(s) corresponding to the files; allows the MIME type to be determined automatically if not set
                                            new MyOnScanCompletedListener());

            // Non-null arrays from CloudDeviceData replace the defaults passed in; the ints form
            // the first line and the doubles the second.
            file = getFile("CorrectionParams", "CorrectionParams");
            if (CloudDeviceData.getInstance().mCorrectionInts != null) {
                correctionIntArray = CloudDeviceData.getInstance().mCorrectionInts;
            }
            fw = new FileWriter(file);
            for (int index = 0; index < correctionIntArray.length; index++)
            {
                fw.write(correctionIntArray[index] + "\t");
            }
            fw.write("\n");
            if (CloudDeviceData.getInstance().mCorrectionFloats != null) {
                correctionDoubleArray = CloudDeviceData.getInstance().mCorrectionFloats;
            }
            for (int index = 0; index < correctionDoubleArray.length; index++)
            {
                fw.write(correctionDoubleArray[index] + "\t");
            }
            fw.close();
            MediaScannerConnection.scanFile(mContext,
                                            new String[]{file.getAbsolutePath()}, // the path(s) to the file(s) to be media scanned
                                            null, // optional MIME type(s) corresponding to the files; allows the MIME type to be determined automatically if not set
                                            new MyOnScanCompletedListener());


            // A fixed name shared by every measurement, opened in append mode, so the file grows
            // by one "material_flash TAB 0-or-1" line per call.
            file = getFileWithoutExtraDetails("ExposureLock", "ExposureLock");
            fw = new FileWriter(file, true);
            fw.write(mLogManager.getMaterialName() + "_" + mLogManager.getFlashLogFileName() + "\t" + indexForLockedValue + "\n");
            fw.close();
            MediaScannerConnection.scanFile(mContext,
                                            new String[]{file.getAbsolutePath()}, // the path(s) to the file(s) to be media scanned
                                            null, // optional MIME type(s) corresponding to the files; allows the MIME type to be determined automatically if not set
                                            new MyOnScanCompletedListener());

            // One RGB triple per row: a line break follows indices 2, 5, 8 and so on.
            file = getFile("rgbsForFlash" + descriptorString, "Rgbs");
            fw = new FileWriter(file);
            for (int index = 0; index < flashPatchesFit.length; index++)
            {
                fw.write(flashPatchesFit[index] + "\t");
                if ((index % 3) == 2) {
                    fw.write("\n");
                }
            }
            fw.close();
            MediaScannerConnection.scanFile(mContext,
                                            new String[]{file.getAbsolutePath()}, // the path(s) to the file(s) to be media scanned
                                            null, // optional MIME type(s) corresponding to the files; allows the MIME type to be determined automatically if not set
                                            new MyOnScanCompletedListener());

            // Same three-per-row layout, with the center patches of the flash capture.
            file = getFile("rgbsForFlashCenter" + descriptorString, "Rgbs");
            fw = new FileWriter(file);
            for (int index = 0; index < flashPatchesFitCenter.length; index++)
            {
                fw.write(flashPatchesFitCenter[index] + "\t");
                if ((index % 3) == 2) {
                    fw.write("\n");
                }
            }
            fw.close();
            MediaScannerConnection.scanFile(mContext,
                                            new String[]{file.getAbsolutePath()}, // the path(s) to the file(s) to be media scanned
                                            null, // optional MIME type(s) corresponding to the files; allows the MIME type to be determined automatically if not set
                                            new MyOnScanCompletedListener());

            // Same layout for the surrounding patches of the capture without flash.
            file = getFile("rgbsWithNoFlash" + descriptorString, "Rgbs");
            fw = new FileWriter(file);
            for (int index = 0; index < nonFlashPatchesFit.length; index++)
            {
                fw.write(nonFlashPatchesFit[index] + "\t");
                if ((index % 3) == 2) {
                    fw.write("\n");
                }
            }
            fw.close();
            MediaScannerConnection.scanFile(mContext,
                                            new String[]{file.getAbsolutePath()}, // the path(s) to the file(s) to be media scanned
                                            null, // optional MIME type(s) corresponding to the files; allows the MIME type to be determined automatically if not set
                                            new MyOnScanCompletedListener());

            // Same layout for the center patches of the capture without flash.
            file = getFile("rgbsWithNoFlashCenter" + descriptorString, "Rgbs");
            fw = new FileWriter(file);
            for (int index = 0; index < nonFlashPatchesFitCenter.length; index++)
            {
                fw.write(nonFlashPatchesFitCenter[index] + "\t");
                if ((index % 3) == 2) {
                    fw.write("\n");
                }
            }
            fw.close();
            MediaScannerConnection.scanFile(mContext,
                                            new String[]{file.getAbsolutePath()}, // the path(s) to the file(s) to be media scanned
                                            null, // optional MIME type(s) corresponding to the files; allows the MIME type to be determined automatically if not set
                                            new MyOnScanCompletedListener());

            file = getFile("cameraSensitivity", "Spectrals");
            fw = new FileWriter(file);
            // Read directly from the singleton rather than from a parameter, and written as a
            // single line with no breaks.
            double spectralSensitivity[] = CloudDeviceData.getInstance().mSpectralSensitivity;
            for (int index = 0; index < spectralSensitivity.length; index++)
            {
                fw.write(spectralSensitivity[index] + "\t");
            }
            fw.close();
            MediaScannerConnection.scanFile(mContext,
                                            new String[]{file.getAbsolutePath()}, // the path(s) to the file(s) to be media scanned
                                            null, // optional MIME type(s) corresponding to the files; allows the MIME type to be determined automatically if not set
                                            new MyOnScanCompletedListener());
        } catch (IOException e) {
        }
    }

    /**
     * Returns ColorEyeLog/<overarchingName>/<identifier>.txt under the external storage root,
     * creating directories and an empty file when they are missing; the name carries no material
     * or flash part, so every measurement shares the file.
     */
    private File getFileWithoutExtraDetails(String identifier, String overarchingName) throws IOException {
        File sdcard = Environment.getExternalStorageDirectory();

        //Get the text file
        File dir = new File(sdcard, "ColorEyeLog/");
        File file;
        File folder;
        folder = new File(dir, overarchingName + "/");
        mLogManager.getMaterialName();
        file = new File(folder, identifier + ".txt");
        // Directories are created before the file, because createNewFile throws an IOException
        // when its parent folder does not exist.
        dir.mkdirs();

        if (!dir.exists()) { // if no exist, create
            dir.createNewFile();
        }
        // make a directory
        folder.mkdirs();

        // if file doesnt exists, then create it
        if (!file.exists()) {
            file.createNewFile();
        }

        return file;
    }

    /**
     * Like getFileWithoutExtraDetails, but the name is prefixed by material and flash log name.
     * For material "Tile", flash log "F2", identifier "cameraSensitivity" and folder "Spectrals",
     * the result is ColorEyeLog/Spectrals/Tile_F2_cameraSensitivity.txt, or
     * F2_cameraSensitivity.txt when the material is null or empty.
     */
    private File getFile(String identifier, String overarchingName) throws IOException
    {
        File sdcard = Environment.getExternalStorageDirectory();

        //Get the text file
        File dir = new File(sdcard, "ColorEyeLog/");
        File file;
        File folder;
        folder = new File(dir, overarchingName + "/");
        String name = mLogManager.getMaterialName();
        if ((name != null) && (!name.equals(""))) {
            file = new File(folder, mLogManager.getMaterialName() + "_" +
                    mLogManager.getFlashLogFileName() + "_" +
                    identifier + ".txt");
        } else {
            file = new File(folder, mLogManager.getFlashLogFileName() + "_" + identifier +
                    ".txt");
        }
        // Parent directories first, then the per-category folder, then the file, so createNewFile
        // always has an existing parent when mkdirs succeeded.
        dir.mkdirs();

        if (!dir.exists()) { // if no exist, create
            dir.createNewFile();
        }
        // make a directory
        folder.mkdirs();

        // if file doesnt exists, then create it
        if (!file.exists()) {
            file.createNewFile();
        }

        return file;
    }

    /**
     * Loads three asset tables into the static arrays, each guarded by its own null check, so each
     * is read at most once per process and later calls return quickly.
     */
    private void getPartialSpectralDatabase()
    {
        // Load binary data of the supplemental reflectance (reflectance_binary.jet), partial database (partial_binary.jet) and to-spectral data (to_spectral_binary.jet)
        if (mSupplementalReflectance == null)
        {
            // 144000 doubles means 1,152,000 bytes are expected; the 80000-byte buffer decodes up
            // to 10000 doubles per pass.
            mSupplementalReflectance = new double[144000];
            try
            {
                AssetManager assetManager = mContext.getAssets();
                InputStream inputStream = assetManager.open("reflectance_binary.jet");
                ReadableByteChannel inputChannel = Channels.newChannel(inputStream);
                ByteBuffer byteBuffer = ByteBuffer.allocateDirect(80000);
                int index = 0;
                // Bytes are reinterpreted as doubles in the buffer's default big-endian order, so
                // the asset must be stored that way. A read that ends partway through a double
                // keeps its bytes for the next read, and an asset larger than the array overflows
                // it.
                while (inputChannel.read(byteBuffer) > 0)
                {
                    byteBuffer.flip();
                    while (byteBuffer.remaining() >= Double.BYTES)
                    {
                        double inputNumber = byteBuffer.getDouble();
                        mSupplementalReflectance[index++] = inputNumber;
                    }
                    byteBuffer.compact();
                }
                inputStream.close();
            }
            catch (IOException e)
            {
                // The exception is only printed; the array stays allocated, so it is kept as far
                // as it was filled, with the rest left at zero, and is not read again.
                e.printStackTrace();
            }
        }
        if (mPartialDatabase == null)
        {
            // Read with the same chunked big-endian decoding; 16248 doubles means 129,984 bytes
            // are expected.
            mPartialDatabase = new double[16248];
            try
            {
                AssetManager assetManager = mContext.getAssets();
                InputStream inputStream = assetManager.open("partial_binary.jet");
                ReadableByteChannel inputChannel = Channels.newChannel(inputStream);
                ByteBuffer byteBuffer = ByteBuffer.allocateDirect(80000);
                int index = 0;
                while (inputChannel.read(byteBuffer) > 0)
                {
                    byteBuffer.flip();
                    while (byteBuffer.remaining() >= Double.BYTES)
                    {
                        double inputNumber = byteBuffer.getDouble();
                        mPartialDatabase[index++] = inputNumber;
                    }
                    byteBuffer.compact();
                }
                inputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        if (mToSpectral == null)
        {
            // 144 doubles, 1152 bytes, fit in a single buffer pass, but the same loop handles
            // reads that arrive in smaller pieces.
            mToSpectral = new double[144];
            try
            {
                AssetManager assetManager = mContext.getAssets();
                InputStream inputStream = assetManager.open("to_spectral_binary.jet");
                ReadableByteChannel inputChannel = Channels.newChannel(inputStream);
                ByteBuffer byteBuffer = ByteBuffer.allocateDirect(80000);
                int index = 0;
                while (inputChannel.read(byteBuffer) > 0)
                {
                    byteBuffer.flip();
                    while (byteBuffer.remaining() >= Double.BYTES)
                    {
                        double inputNumber = byteBuffer.getDouble();
                        mToSpectral[index++] = inputNumber;
                    }
                    byteBuffer.compact();
                }
                inputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same lazy, chunked, big-endian loading for the spectral database: 862668 doubles, about 6.9
     * million bytes, decoded up to 10000 per pass.
     */
    private void getSpectralDatabase()
    {
        // Load binary data of the spectral database (file: pantonedb.jet)
        if (mSpectralDatabase == null)
        {
            mSpectralDatabase = new double[862668];
            try
            {
                AssetManager assetManager = mContext.getAssets();
                InputStream inputStream = assetManager.open("pantonedb.jet");
                ReadableByteChannel inputChannel = Channels.newChannel(inputStream);
                ByteBuffer byteBuffer = ByteBuffer.allocateDirect(80000);
                int index = 0;
                while (inputChannel.read(byteBuffer) > 0)
                {
                    byteBuffer.flip();
                    while (byteBuffer.remaining() >= Double.BYTES)
                    {
                        double inputNumber = byteBuffer.getDouble();
                        mSpectralDatabase[index++] = inputNumber;
                    }
                    byteBuffer.compact();
                }
                inputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Single-capture variant: one patch set with its center patches. It returns original Lab for
     * D65, A and D50 plus corrected Lab for D65 and A from jniComputeCorrectedColors, with no
     * spectrum. Unlike the two-capture overload, exceptions other than UcpException propagate
     * unwrapped, and the shared logger is not fetched again.
     */
    CEExtractedColor computeTheColor(ArrayList<CERgbColor> patches, ArrayList<CERgbColor> centerPatches, ReferenceTarget target, int targetPos) throws UcpException
    {
        if (target.mSpectralColorValues.array().length == 0)
        {
            throw new UcpException("No data was found in the reference file.", UcpExceptionType.TARGET_REFERENCE_FILE_NO_DATA_FOUND, Thread.currentThread().getStackTrace());
        }

        // Same interleaving as the other overload: n patches become 3n doubles in R, G, B order.
        double rgb[] = new double[patches.size()*3];
        int index = 0;
        for (CERgbColor rgbColor : patches)
        {
            rgb[index++] = rgbColor.getRed();
            rgb[index++] = rgbColor.getGreen();
            rgb[index++] = rgbColor.getBlue();
        }
        double rgbCenter[] = new double[3 * centerPatches.size()];
        double rgbCenterXs[] = new double[centerPatches.size()];
        double rgbCenterYs[] = new double[centerPatches.size()];

        // Every center patch again gets the one target center, so the x and y arrays are that
        // point repeated once per patch.
        PointF xy = target.getCenterOfTarget(targetPos);
        index = 0;
        int internalIndex = 0;
        for (CERgbColor centerColor : centerPatches)
        {
            rgbCenter[index++] = centerColor.getRed();
            rgbCenter[index++] = centerColor.getGreen();
            rgbCenter[index++] = centerColor.getBlue();
            rgbCenterXs[internalIndex] = xy.x;
            rgbCenterYs[internalIndex] = xy.y;
            internalIndex++;
        }

        // Take in data and spit back CIE XYZ and Lab
        double patchDataFromUtrie[] = target.getSpectralColorValues(mBabyPrism.jniGetMemoryEncryptionKey());
        double rgbCenters[] = target.getRgbLocations();
        double averageValues[] = mBabyPrism.getLabValuesFromPatches(patchDataFromUtrie, target.getSpectralLocations(), rgb, rgbCenters, target.mRefTargetHeader.getNumberOfSets(), centerPatches.size(), rgbCenter, rgbCenterXs, rgbCenterYs, CameraPrelinearization.GENERIC_SRGB);
        // Corrected colors are computed from the reference spectra at 36 values per sample and the
        // device correction ints and floats; this runs before the null check on averageValues.
        double correctedValues[] = mBabyPrism.jniComputeCorrectedColors(patchDataFromUtrie, 36, CloudDeviceData.getInstance().mCorrectionInts.length, CloudDeviceData.getInstance().mCorrectionInts, CloudDeviceData.getInstance().mCorrectionFloats.length, CloudDeviceData.getInstance().mCorrectionFloats);

        if (averageValues == null)
        {
            throw new UcpException("The average values couldn't be computed.", UcpExceptionType.AVERAGE_LAB_VALUES_COULDNT_BE_COMPUTED, Thread.currentThread().getStackTrace());
        }

        double coordsD65[] = new double[3];
        double coordsA[] = new double[3];
        double coordsD50[] = new double[3];
        index = 0;
        // Same first nine positions as the two-capture result: D65, then A, then D50 Lab triples.
        coordsD65[index++] = averageValues[0];
        coordsD65[index++] = averageValues[1];
        coordsD65[index++] = averageValues[2];
        index = 0;
        coordsA[index++] = averageValues[3];
        coordsA[index++] = averageValues[4];
        coordsA[index++] = averageValues[5];
        index = 0;
        coordsD50[index++] = averageValues[6];
        coordsD50[index++] = averageValues[7];
        coordsD50[index++] = averageValues[8];

        CELabColor averageLabColorD65 = new CELabColor(coordsD65, CEIlluminantType.D65);
        CELabColor averageLabColorA = new CELabColor(coordsA, CEIlluminantType.A);
        CELabColor averageLabColorD50 = new CELabColor(coordsD50, CEIlluminantType.D50);
        ArrayList<CELabColor> labColors = new ArrayList<CELabColor>();
        labColors.add(averageLabColorD65);
        labColors.add(averageLabColorA);
        labColors.add(averageLabColorD50);

        double coordsD65Corrected[] = new double[3];
        double coordsACorrected[] = new double[3];
        int incrementor = 3;
        index = incrementor;
        // Corrected triples are read from fixed offsets: with incrementor 3 the D65 values come
        // from positions 3, 4 and 5; with incrementor 9 the A values come from 9, 10 and 11. The
        // native result therefore needs at least 12 values.
        coordsD65Corrected[0] = correctedValues[index++];
        coordsD65Corrected[1] = correctedValues[index++];
        coordsD65Corrected[2] = correctedValues[index++];
        incrementor = 9;
        index = incrementor;
        coordsACorrected[0] = correctedValues[index++];
        coordsACorrected[1] = correctedValues[index++];
        coordsACorrected[2] = correctedValues[index++];
        CELabColor averageLabColorD65Corrected = new CELabColor(coordsD65Corrected[0], coordsD65Corrected[1], coordsD65Corrected[2], CEIlluminantType.D65);
        CELabColor averageLabColorACorrected = new CELabColor(coordsACorrected[0], coordsACorrected[1], coordsACorrected[2], CEIlluminantType.A);
        ArrayList<CELabColor> correctedLabColors = new ArrayList<CELabColor>();
        correctedLabColors.add(averageLabColorD65Corrected);
        correctedLabColors.add(averageLabColorACorrected);

        // The two-list constructor is used because this path produces no spectrum.
        CEExtractedColor extractedColor = new CEExtractedColor(labColors, correctedLabColors);
        mNumberOfMeasurements++;
        return extractedColor;
    }

    /**
     * Averages original Lab per illuminant for D65 and A only, so D50 is absent from the result.
     * At least one measurement is required, because the spectrum is taken from the first one.
     */
    CEExtractedColor averageLabColors(ArrayList<CEExtractedColor> measurements) throws UcpException
    {
        int numberOfColorEyeData = measurements.size();
        // Just hard codes for now, but we could have a function that returns this (all expected spaces)
        // and cycle through all this data
        CEIlluminantType illuminantTypes[] = new CEIlluminantType[2];
        illuminantTypes[0] = CEIlluminantType.D65;
        illuminantTypes[1] = CEIlluminantType.A;

        UserSettings userSettings = UserSettingsFactory.getInstance().getSettings();
        ArrayList<CELabColor> labColors = new ArrayList<CELabColor>();

        for (int index = 0; index < illuminantTypes.length; index++)
        {
            CEIlluminantType illuminantType = illuminantTypes[index];
            // Three slots per measurement filled in order, so three measurements give [L,a,b,
            // L,a,b, L,a,b].
            double originalColorValuesToAverage[] = new double[3*numberOfColorEyeData];
            int sublength = 0;
            for (CEExtractedColor colorEyeDatum : measurements)
            {
                CELabColor originalLabColor = colorEyeDatum.getProtectedOriginalLabColorValue(illuminantType);
                double orig[] = originalLabColor.getCoordinates();

                if (orig != null)
                {
                    originalColorValuesToAverage[sublength++] = orig[0];
                    originalColorValuesToAverage[sublength++] = orig[1];
                    originalColorValuesToAverage[sublength++] = orig[2];
                }
            }
            // Averaging is delegated to the user settings with the 10-degree observer; a null
            // result for either illuminant aborts the whole call.
            double originalAverageResult[] = userSettings.averageLabValues(illuminantType, CEObserverType.TEN, originalColorValuesToAverage);
            if (originalAverageResult == null)
            {
                throw new UcpException("The average values couldn't be computed.", UcpExceptionType.AVERAGE_LAB_VALUES_COULDNT_BE_COMPUTED, Thread.currentThread().getStackTrace());
            }
            else
            {
                CELabColor avLabCol = new CELabColor(originalAverageResult, illuminantType);
                labColors.add(avLabCol);
            }
        }
        // The averaged list serves as both original and corrected Lab; the spectrum is the first
        // measurement's, not an average.
        CEExtractedColor resultExtractedColor = new CEExtractedColor(labColors, labColors, measurements.get(0).getProtectedSpectralColorValue());
        return resultExtractedColor;
    }

    /**
     * Corrects one measurement for D65 and A using the user settings, the given camera settings
     * and the static disable flag, and returns a new object while the input is left as is.
     */
    public CEExtractedColor applyCorrection(CEExtractedColor extractedColor, CameraSettings cameraSettings) throws UcpException
    {
        CEExtractedColor resultExtractedColor;

        ArrayList<CELabColor> correctedLabColors = new ArrayList<CELabColor>();

        // Just hard codes for now, but we could have a function that returns this (all expected spaces)
        // and cycle through all this data
        CEIlluminantType illuminantTypes[] = new CEIlluminantType[2];
        illuminantTypes[0] = CEIlluminantType.D65;
        illuminantTypes[1] = CEIlluminantType.A;

        UserSettings userSettings = UserSettingsFactory.getInstance().getSettings();

        for (int index = 0; index < illuminantTypes.length; index++)
        {
            // Run through each illuminant
            CEIlluminantType illuminantType = illuminantTypes[index];

            CELabColor labAvailable = extractedColor.getProtectedOriginalLabColorValue(illuminantType);
            // Each correction starts from the original Lab, so any corrected values already held
            // are replaced rather than corrected again.
            double resultArray[] = userSettings.correctLabValues(illuminantType, CEObserverType.TEN, labAvailable, cameraSettings, hasRequestedForcedDisableOfCorrectionMatrix);
            if (resultArray == null)
            {
                throw new UcpException("The average values couldn't be computed.", UcpExceptionType.AVERAGE_LAB_VALUES_COULDNT_BE_COMPUTED, Thread.currentThread().getStackTrace());
            }
            else
            {
                CELabColor correctedLabColorAvailable = new CELabColor(resultArray, illuminantType);
                correctedLabColors.add(correctedLabColorAvailable);
            }
        }
        // The original Lab list and the spectrum are carried over; the new corrected list holds
        // D65 then A only.
        resultExtractedColor = new CEExtractedColor(extractedColor.getOriginalLabColorValues(), correctedLabColors, extractedColor.getProtectedSpectralColorValue());
        return resultExtractedColor;
    }


    /**
     * Batch form of applyCorrection. Results keep input order, and a single failure throws and
     * discards every result already built.
     */
    public ArrayList<CEExtractedColor> applyCorrections(ArrayList<CEExtractedColor> extractedColors, CameraSettings cameraSettings) throws UcpException
    {
        // TODO: Need to ask for which observer values the client wants too!!!

        ArrayList<CEExtractedColor> resultExtractedColors = new ArrayList<CEExtractedColor>();

        // Just hard codes for now, but we could have a function that returns this (all expected spaces)
        // and cycle through all this data
        CEIlluminantType illuminantTypes[] = new CEIlluminantType[2];
        illuminantTypes[0] = CEIlluminantType.D65;
        illuminantTypes[1] = CEIlluminantType.A;

        UserSettings userSettings =  UserSettingsFactory.getInstance().getSettings();

        for (CEExtractedColor extractedColor : extractedColors)
        {
            ArrayList<CELabColor> correctedLabColors = new ArrayList<CELabColor>();
            for (int index = 0; index < illuminantTypes.length; index++)
            {
                // Run through each illuminant
                CEIlluminantType illuminantType = illuminantTypes[index];
                CELabColor labAvailable = extractedColor.getProtectedOriginalLabColorValue(illuminantType);

                // Same per-illuminant correction as applyCorrection, always from each item's
                // original Lab values.
                double resultArray[] = userSettings.correctLabValues(illuminantType, CEObserverType.TEN, labAvailable, cameraSettings, hasRequestedForcedDisableOfCorrectionMatrix);
                if (resultArray == null)
                {
                    throw new UcpException("The average values couldn't be computed.",
                                           UcpExceptionType.AVERAGE_LAB_VALUES_COULDNT_BE_COMPUTED,
                                           Thread.currentThread().getStackTrace());
                } else
                {
                    CELabColor correctedLabColorAvailable = new CELabColor(resultArray, illuminantType);
                    correctedLabColors.add(correctedLabColorAvailable);
                }
            }
            // Each new object keeps its item's original Lab list and spectrum and carries only the
            // fresh D65 and A corrections.
            CEExtractedColor resultExtractedColor = new CEExtractedColor(extractedColor.getOriginalLabColorValues(), correctedLabColors,
                                                                         extractedColor.getProtectedSpectralColorValue());
            resultExtractedColors.add(resultExtractedColor);
        }
        return resultExtractedColors;
    }

    // Reads tab separated RGB test patches from the assets
    private ArrayList<CERgbColor> getTestPatches(int patchType)
    {
        ArrayList<CERgbColor> patches = new ArrayList<CERgbColor>();
        String fileName;
        // Type codes select an asset: 0 flash center, 1 flash patches, 2 non-flash center, 3
        // non-flash patches; any other code selects none of these files.
        if (patchType == 0) {
            fileName = "flashCenter.txt";
        } else if (patchType == 1) {
            fileName = "flashPatches.txt";
        } else if (patchType == 2) {
            fileName = "nonFlashCenter.txt";
        } else if (patchType == 3) {
            fileName = "nonFlashPatches.txt";
        } else {
            fileName = "";
        }
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open(fileName)));
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Each line is split on tabs and its first three fields parsed as R, G and B, with
                // extra fields ignored. A short line or a field that is not a number throws an
                // unchecked exception that the IOException handler does not catch.
                String values[] = line.split("\t");
                patches.add(new CERgbColor(Double.parseDouble(values[0]), Double.parseDouble(values[1]), Double.parseDouble(values[2])));
            }
        }
        catch (IOException e)
        {
        }
        finally
        {
            // The reader is closed on every path; after an IOException the list still holds the
            // lines parsed before it.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return patches;
    }
}
