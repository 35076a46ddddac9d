package com.fendador.mobilesdks;

import com.fendador.xritecolorclasses.CEColorSpace;
import com.fendador.xritecolorclasses.CEIlluminantType;
import com.fendador.xritecolorclasses.CEObserverType;

/**
 * Main BabyPrism SDK class. Wraps the native BabyPrism library.
 */
public class BabyPrism {

    /**
     * Tag used by this class when it writes log output.
     */
    private static final String LOG_TAG = BabyPrism.class.getSimpleName();
    static {
        // Loads the native library when the class is first used, before any jni method can run. If
        // the library is missing, class initialization fails with UnsatisfiedLinkError, so every
        // native method here depends on this name matching the packaged library.
        System.loadLibrary("BabyPrism-v2.2.0");
    }

    /**
     * Get the memory encryption key.
     */
    public native String jniGetMemoryEncryptionKey();

    /**
     * Get the file encryption key.
     */
    public native String jniGetFileEncryptionKey();

    /**
     * Get the encryption key bytes.
     */
    public native byte[] jniGetEncryptionKey();

    /**
     * Rebuild the link profile
     * @param aNumberOfPatches
     * @param aDeviceRGBValues
     * @param aCorrectedLAB
     * @param aPathToSaveTo
     */
    public native boolean jniRebuildLinkProfile(int aNumberOfPatches, double[] aDeviceRGBValues, double[] aCorrectedLAB, String aPathToSaveTo, String aInputCameraProfile);

    /**
     * Record the delta
     * @param colorResults
     * @param targetinformation
     * @param cameraCorrectedLAB
     */
    public native void jniRecordDeltaOfPatches(String colorResults, String targetinformation, String cameraCorrectedLAB, String cameraRGBValues, String outputPath);

    /**
     * Release a display profile.
     */
    public native boolean jniReleaseDisplayProfile(long aHandle);

    /**
     * Save a display profile to a file path
     * @param aFilePath
     * @return
     */
    public native boolean jniSaveWithPath(long aHandle, String aFilePath);

    /**
     * Get the display version of this object
     * @return
     */
    public native int jniGetVersion(long aHandle);

    /**
     * Set the version of this object. This method is reserved for mobile sdk tool applications. Use with care!
     * @param aVersion
     * @return
     */
    public native boolean jniSetVersion(long aHandle, int aVersion);

    /**
     * Get the display ambient level
     * @return
     */
    public native double jniGetAmbientLevel(long aHandle);

    /**
     * Set the display ambient level
     * @param aAmbientLevel
     * @return
     */
    public native boolean jniSetAmbientLevel(long aHandle, double aAmbientLevel);

    /**
     * Get the screen brightness
     * @return
     */
    public native double jniGetScreenBrightness(long aHandle);

    /**
     * Get the gamma
     * @return
     */
    public native double jniGetGamma(long aHandle);

    /**
     * Get the white point
     * @return
     */
    public native double jniGetWhitePoint(long aHandle);

    /**
     * Set the screen brightness
     * @param aPercentage
     * @return
     */
    public native boolean jniSetScreenBrightness(long aHandle, double aPercentage);

    /**
     * Set the target screen reflectance percentage
     * @param aPercentage
     * @return
     */
    public native boolean jniSetScreenReflectancePercentage(long aHandle, double aPercentage);

    /**
     * Enable or disable using ambient light compensation
     * @param aIsUsingAmbientCompensation
     * @return
     */
    public native boolean jniSetUsingAmbientCompensation(long aHandle, boolean aIsUsingAmbientCompensation);

    /**
     * Set the gamma to the device's native encoding
     * @return
     */
    public native boolean jniSetGammaToNative(long aHandle);

    /**
     * Set the gamma to the numeric value of aGamma
     * @param aGamma
     * @return
     */
    public native boolean jniSetGammaToNumeric(long aHandle, double aGamma);

    /**
     * Set the white point to D50
     * @return
     */
    public native boolean jniSetWhitePointToD50(long aHandle);

    /**
     * Set the white point to D65
     * @return
     */
    public native boolean jniSetWhitePointToD65(long aHandle);

    /**
     * Set the white point to the device's native encoding
     * @return
     */
    public native boolean jniSetWhitePointToNative(long aHandle);

    /**
     * Set the max luminance of this object
     * @return
     */
    public native boolean jniSetMaxLuminosity(long aHandle);

    /**
     * Embed vcgt
     * @return
     */
    public native boolean jniSetEmbedVCGT(long aHandle);

    /**
     * Create a display profile and return the handle to it
     * @param aTotalRGBInputs
     * @param aLABValues
     * @return The handle of the created display profile
     */
    public native long jniCreateDisplayProfile( final int aTotalRGBInputs, final double aLABValues[]);

    /**
     * Create a display profile and return the handle to it
     * @param aTotalRGBInputs
     * @param aLABValues
     * @param aDisplayRGBValues
     * @return The handle of the created display profile
     */
    public native long jniCreateDisplayProfileWithRGBValues( final int aTotalRGBInputs, final double aLABValues[], final double aDisplayRGBValues[]);

    /**
     * Set the screen brightness measurements
     * @return
     */
    public native boolean jniSetScreenBrightnessMeasurements(long aHandle, final int aTotalMeasurements, final double[] aScreenBrightnessInTermsOfHundreds, final double[] aXYZs);

    /**
     * Get the bytes for an LUT.
     * @param aNumberOfGridPoints The number of lut entries.
     * @return The LUT data
     * @see #jniTranslateBitmapWithLut(byte[], int, int, int, int, int, int, byte[], int)
     */
    public native byte[] jniCreateLutWithProfileAndLinkOutput(byte[] aSourceProfile, long aSourceProfileSize, String aDestinationProfileName, boolean translateToAdobeRGB, boolean useRelativeColorimetric, int aNumberOfGridPoints, int aIntent, int aDirection, int aRGBOrder);

    /**
     * Get the bytes for an LUT.
     * @param aNumberOfGridPoints The number of lut entries.
     * @return The LUT data
     * @see #jniTranslateBitmapWithLut(byte[], int, int, int, int, int, int, byte[], int)
     */
    public native byte[] jniCreateLutWithProfileListAndLinkOutput(byte[] aSourceFileBytes, long[] aSourceFileBytesLength, String[] aFileNames,  boolean[] aPerceptualIntent, boolean[] aUseBPCCompensation, int aProfilesCount, int aNumberOfGridPoints, int aIntent, int aRGBOrder);

    /**
     * Estimate the RGB values for xspec spectrals
     * @param aSpectrals
     * @return The estimated RGB for a given spectral
     */
    public native double[] jniGetEstimatedRgbFromSpectrals(double[] aSpectrals);

    /**
     * Estimate the RGB values for hardware spectrals
     * @param aSpectrals
     * @return The estimated RGB for a given spectral
     */
    public native double[] jniGetEstimatedRgbFromDeviceSpectrals(double[] aSpectrals);

    /**
     * Get the patches associated with the display profile, when estimating screen
     * @param aWidth
     * @param aHeight
     * @return
     */
    public native double[] jniGetDisplayProfilePatches( final int aWidth,  final int aHeight );

    /**
     * Get the patches associated with the display profile, when estimating screen
     * @param mLeft
     * @param mTop
     * @param mHeight
     * @return
     */
    public native double[] jniGetDisplayProfilePatchesWithBlackpointAdjustment(
            final int mLeft,
            final int mTop,
            final int mHeight);


    // And the LUT generation methods
    /**
     * Create a single LUT for the source and device profiles.
     * @param aSourceProfile
     * @param aSourceProfileLength
     * @param aDeviceProfileLUT
     * @param aDeviceProfileLUTLength
     * @return
     */
    public native byte[] jniCreateLutForProfiles(String aSourceProfile, long aSourceProfileLength, String aDeviceProfileLUT, byte[] aDeviceProfileLUTLength, long aNumberOfDeviceBytes, byte[] aDeviceBytes, long aNumberOfBytes, int aNumGridPoints, int aRGBOrder, int mIntent);

    /**
     * Create a single LUT for the source and device profiles.
     * @param aDeviceProfileLUT
     * @param aDeviceProfileLUTLength
     * @return
     */
    public native byte[] jniCreateLutForProfilesWithData(byte[] aSourceProfile, long aSourceProfileLength, String aProfileName, byte[] aDeviceProfileLUT, long aDeviceProfileLUTLength, byte[] aDeviceBytes, long aNumberOfBytes, int aNumGridPoints, int aRGBOrder, int mIntent);


    /**
     * Create a single softproofed LUT for the source and device profiles.
     * @param aSourceProfileLUT
     * @param aSourceProfileLUTLength
     * @param aDeviceProfileName
     * @param aDeviceProfileNameLUT
     * @param aDeviceProfileNameLUTLength
     * @return
     */
    public native byte[] jniCreateLutForProfilesWithSoftproof(String aSourceProfileLUT, long aSourceProfileLUTLength, String aDeviceProfileName, String aDeviceProfileNameLUT, int mEmbeddedProfileId, byte[] aDeviceProfileNameLUTLength, long aNumberOfDeviceBytes, byte[] aDeviceBytes, long aDeviceBytesLength, int aNumGridPoints, int aRGBOrder, int mIntent);


    /**
     * Create a single softproofed LUT for the source and device profiles.
     * @param aSourceProfileLUT
     * @param aSourceProfileLUTLength
     * @param aDeviceProfileName
     * @param aDeviceProfileNameLUT
     * @param aDeviceProfileNameLUTLength
     * @return
     */
    public native byte[] jniCreateLutForProfilesWithSoftproofData(byte[] aSourceProfileLUT, long aSourceProfileLUTLength, String aDeviceProfileName, String aDeviceProfileNameLUT, int mEmbeddedProfileId, byte[] aDeviceProfileNameLUTLength, long aNumberOfDeviceBytes, byte[] aDeviceBytes, long aDeviceBytesLength, int aNumGridPoints, int aRGBOrder, int mIntent);

    /**
     * Produces soft-proof LUT bytes from a source profile, a soft-proof profile and the embedded
     * source and destination preview profiles. Each byte array travels with its size as a separate
     * long, so the two must agree.
     */
    public native byte[] jniCreateSoftProofLutForProfileAndSoftProfileWithData(byte[] aSourceProfilePath,
                                                                               long aProfileSize, String aDiff, byte[] aSoftProofProfilePath,
                                                                               long aSoftProofProfileSize, int aSrcEmbeddedProfile, byte[] aSrcEmbeddedProfilePath,
                                                                               long aSrcEmbeddedProfileSize, byte[] aDstPreviewEmbeddedProfileCompenPath,
                                                                               long aDstPreviewEmbeddedProfileSize, int aNumGridPoints, int aRGBOrder, int mIntent);


    /**
     * Is this screen able to be calibrated?
     * @param aTotalRgbValues
     * @param aListOfRawScreenLABs
     * @param aListOfFendadorFormulaLabs
     * @return
     */
    public native boolean jniCanCreateDisplayProfile(final int aTotalRgbValues, final double[] aListOfRawScreenLABs, final double[] aListOfFendadorFormulaLabs);

    /**
     * Translate color values with the LUT.
     * @param aLutBytes
     * @return The translated values
     */
    public native double[] jniTranslateColorDoublesWithLut( final int aValuesLength, final double[] aLutBytes, final int aRGBOrder, final byte[] aLUTData, final int aNumGridPoints);

    /**
     * Translate the bitmap bytes with the LUT.
     * @param aBytes
     * @param aWidth
     * @param aHeight
     * @param aLUTBytes
     * @param aNumGridPoints
     * @return
     */
    public native byte[] jniTranslateBitmapWithLut( byte[] aBytes, int aBytesPerPixel, int aWidth, int aHeight, int aComponents, int aNumColumns,  int aNumRows, byte[] aLUTBytes, int aNumGridPoints );

    /**
     * Macbeth Calculation: Process the lab values of the passed in patches which are already cut from the bitmap.
     * @param aPatches aPatches is of [width * height * 4]
     * @param aCameraPrelinearization
     * @return
     */
    native double[] jniGetLabValuesFromPatches(double[] aPatches, double[] aRedPatches, double[] aGreenPatches, double[] aBluePatches, int aWidth, int aHeight, double[] aWhitePatch, double[] aNormalizedBlackPatch, double[] aRawBlackPatch, int aCameraPrelinearization);

    /**
     * Ringo Calculation: Process the lab values of the passed in patches which are already cut from the bitmap.
     * @param touchedPatchPixels
     * @param theRedPatches
     * @param theGreenPatches
     * @param theBluePatches
     * @param aPatchWidth
     * @param aPatchHeight
     * @param theTouchedWhiteRGB
     * @param theTouchedRawBlackRGB
     * @return
     */
    native double[] jniGetLabValuePairFromPatches(double[] touchedPatchPixels, double[] theRedPatches, double[] theGreenPatches, double[] theBluePatches, double[] theFineAdjustmentPatches, int aPatchWidth, int aPatchHeight, double[] theTouchedRedPatches, double[] theTouchedGreenPatches, double[] theTouchedBluePatches, double[] theTouchedWhiteRGB, double[] theTouchedRawBlackRGB, int aIsUsingRAWRGB, int aCameraPrelinearization, double[] theRedRawPatches, double[] theGreenRawPatches, double[] theBlueRawPatches, double[] theRawWhiteRGB, int aRawPatchCount, String aAppLutName, boolean aChromaticAdaptionTransform, double[] aColorBlockRgbs, double[] aColorBlockXYZs, double[] aColorBlockRingoXYZs, double[] aReducedRGBPatches, double[] aGlareHighlightRGB, String aCameraVendorName, String aCameraModelName, String aCalibrationDataName, String aLightDataName);

    /**
     * Computes the CIEDE2000 difference between two LAB triples. aKl, aKC and aKH are the
     * lightness, chroma and hue weighting factors; passing 1, 1, 1 gives the unweighted formula.
     */
    public native double jniCalculateDeltaE2000(final double aLAB0[], final double aLAB1[], double aKl, double aKC, double aKH);

    /**********************************************************************************************************************************************************/
    //*******************************************  CA400 functions ******************************************************************************************
    /**********************************************************************************************************************************************************/
    /**
     * Calculate the corrected colors
     * @param aWhiteLABs
     * @param aIlluminantType
     * @param theObserverType
     * @param aColorValuesLength
     * @param aNumberOfPatches
     * @param aColorCorrectionMatrix
     * @return
     */
    public native double[] jniComputeCorrectedColors(double[] aWhiteLABs, int aIlluminantType, int theObserverType, int[] aColorValuesLength, int aNumberOfPatches, double[] aColorCorrectionMatrix);

    /**
     * Compute the intermediate fine adjustments
     * @param aWhiteLABs
     * @param aIlluminantType
     * @param theObserverType
     * @param aColorValuesLength
     * @param aNumberOfPatches
     * @param aColorCorrectionMatrix
     * @return
     */
    public native double[] jniComputeIntermediateColors(double[] aWhiteLABs, int aIlluminantType, int theObserverType, int[] aColorValuesLength, int aNumberOfPatches, double[] aColorCorrectionMatrix);

    /**
     * Compute the best spectral match
     * @param aLABsForColorsOfInterest- colors we want to match
     * @param aLABsForSearch - all LABs that we want to search for matches
     * @param aNumberOfPatches
     * @param aColorValuesLength
     * @param aColorCorrectionMatrix
     * @return
     */
    public native double[] jniComputeBestSpectralMatch(double[] aLABsForColorsOfInterest, double[] aLABsForSearch, int aNumberOfPatches, int[] aColorValuesLength, double[] aColorCorrectionMatrix);
    /**********************************************************************************************************************************************************/
    //*******************************************  .end CA400 functions *************************************************************************************
    /**********************************************************************************************************************************************************/

    public native double[] jniGetLabD65fromRgbs(final double[] theRGBs);

    /**
     * Converts XYZ values to LAB in the native library.
     */
    public native double[] jniGetLabFromXyz(final double[] theXYZs);

    /**
     * Converts Yxy values to XYZ in the native library.
     */
    public native double[] jniGetXyzFromYxy(final double[] theYXYs);

    /**
     * Matches reduced sensor RGBs against the usable LAB table, which is laid out as
     * aUsableLABsWidth by aUsableLABsHeight. deltaEWeights weights the colour differences used in
     * the match.
     */
    public native double[] jniComputeXamsSensorMatch(double[] theReducedRGBs,
                                                     int aNumberOfPatches,
                                                     double[] aUsableLABs,
                                                     int aUsableLABsWidth,
                                                     int aUsableLABsHeight,
                                                     int[] theRGBOrder,
                                                     int theIsUsingRGBTotals,
                                                     double[] deltaEWeights);


    /**********************************************************************************************************************************************************/
    //*******************************************  XAMS functions ******************************************************************************************
    /**********************************************************************************************************************************************************/
    native double[]  jniComputeAverageOfLabColors(int aIlluminant,
                                                                 int aiObserver,
                                                                 double[] aCameraLABColorTargetsList);

    /**
     * Averages the LAB targets using the matching weights, so both arrays must describe the same
     * targets in the same order.
     */
    native double[]  jniComputeWeightedAverageOfLabColors(double[] aUsableLabTargets,
                                                                 double[] aUsableLabWeights);
    /**
     * Compute whether or not a glare highlight should be applied or not.
     * @param aNumberOfLabs
     * @param aResplittedColors
     * @param aUnsplittedColors
     * @param aWeightValues
     * @return
     */
    native double jniComputeGlareEstimationForSkintoneTarget(int aNumberOfLabs,
                                                                    double[] aResplittedColors,
                                                                    double[] aUnsplittedColors,
                                                                    double[] aWeightValues);
    /**
     * Illuminant and observer arrive as enum ordinals, so they depend on the declaration order of
     * CEIlluminantType and CEObserverType.
     */
    native double[] jniApplyCameraCorrectionMatrix(int aiIlluminant,
                                                          int aiObserver,
                                                          int aL0umberOfLabs,
                                                          double[] aCameraLABColorTargetsList,
                                                          double[] aCameraLABTargetsMatrix,
                                                          int[] aCameraFilterTargetsID,
                                                          double[] aUseFilterTargetsWeight);
    /**
     * Compute the best match to the LABs using the correction parameters
     * @param theCorrectedLABs
     * @param aIlluminantTypes
     * @param theObserverTypes
     * @param aNumberOfLabs
     * @param theMatchListOfLabColors
     * @param aUseFilterTargetsWeight
     * @return
     */
    native double[] jniComputeBestMatchToLabsUsingCorrectionParameters(double[] theCorrectedLABs,
                                                                              int[] aIlluminantTypes,
                                                                              int[] theObserverTypes,
                                                                              int aNumberOfLabs,
                                                                              double[] theMatchListOfLabColors,
                                                                              int[] aWhichFilterColorResult, // Which filter matched the matchlistoflabcolors
                                                                              double[] aUseFilterTargetsWeight);

    /**
     * kL, kC and kH are the CIE94 weighting factors for lightness, chroma and hue.
     */
    native double[] jniComputeBestMatchesUsingLabsDelta94(double[] aCogCorrectedLabs,
                                                                 int[] aIlluminantTypes,
                                                                 int[] theObserverTypes,
                                                                 int aNumberOfLabs,
                                                                 double[] theMatchListOfLabColors,
                                                                 double kL,
                                                                 double kC,
                                                                 double kH);



    /**********************************************************************************************************************************************************/
    //*******************************************  .end XAMS functions *************************************************************************************
    /**********************************************************************************************************************************************************/

    /**
     * Estimate the RGB values from the pass in LAB values
     * @param aLAB
     * @return
     */
    native double[] jniGetAndroidColorFromLabD65(double[] aLAB);

    /**
     * Estimate the Adobe RGB values from the pass in LAB values
     * @param aLAB
     * @return
     */
    native double[] jniGetAdobeRgbFromD65Lab(double[] aLAB);

    /**
     * Java entry point for the Macbeth calculation. The native side receives the prelinearization
     * as an enum ordinal.
     */
    public double[] getLabValuesFromPatches(double[] theScreenBeforePatches,
                                            double[] theScreenAfterRedPatches,
                                            double[] theScreenAfterGreenPatches,
                                            double[] theScreenAfterBluePatches,
                                            int theWidth,
                                            int theHeight,
                                            double[] theTouchedPrelinearizedWhiteRGB,
                                            double[] theTouchedPrelinearizedBlackRGB,
                                            double[] theTouchedRawBlackRGB,
                                            CameraPrelinearization cameraPrelinearization)
    {
        // The native code identifies the prelinearization by its position in
        // CameraPrelinearization. Reordering or inserting constants there changes which curve is
        // applied.
        int preLinearizationId = cameraPrelinearization.ordinal();
        return jniGetLabValuesFromPatches(theScreenBeforePatches,
                theScreenAfterRedPatches,
                theScreenAfterGreenPatches,
                theScreenAfterBluePatches,
                theWidth,
                theHeight,
                theTouchedPrelinearizedWhiteRGB,
                theTouchedPrelinearizedBlackRGB,
                theTouchedRawBlackRGB,
                preLinearizationId);
    }

    /**
     * Passes every argument straight through to the Ringo native calculation, in the same order.
     * Unlike getLabValuesFromPatches, the prelinearization is already an int id here and is not
     * converted from the enum.
     */
    public double[] getLabValuePairFromPatches(double[] theScreenBeforePatches,
                                               double[] theScreenAfterRedPatches,
                                               double[] theScreenAfterGreenPatches,
                                               double[] theScreenAfterBluePatches,
                                               double[] theScreenAfterFineAdjustmentPatches,
                                               int theWidth,
                                               int theHeight,
                                               double[] theTouchedScreenAfterRedPatches,
                                               double[] theTouchedScreenAfterGreenPatches,
                                               double[] theTouchedScreenAfterBluePatches,
                                               double[] theTouchedPrelinearizedWhiteRGB,
                                               double[] theTouchedPrelinearizedBlackRGB,
                                               int theIsUsingRAWRGB,
                                               int theCameraPrelinearizerId,
                                               double[] theRawRedPatches,
                                               double[] theRawGreenPatches,
                                               double[] theRawBluePatches,
                                               double[] theRawWhiteRGB,
                                               int theRawPatchCount,
                                               String theProfileName,
                                               boolean isUsingEmbeddedProfile,
                                               double[] theColorBlockRgbs,
                                               double[] theColorBlockXyzs,
                                               double[] theColorBlockLabs,
                                               double[] theReducedRGBPatches,
                                               double[] theGlareHighlightRGB,
                                               String theCameraBrand,
                                               String theCameraModel,
                                               String theCalibrationData,
                                               String theExposureData)
    {
        // isUsingEmbeddedProfile is passed as the native chromatic adaptation flag, and
        // theColorBlockLabs as the Ringo XYZ array.
        return jniGetLabValuePairFromPatches(theScreenBeforePatches,
                theScreenAfterRedPatches,
                theScreenAfterGreenPatches,
                theScreenAfterBluePatches,
                theScreenAfterFineAdjustmentPatches,
                theWidth,
                theHeight,
                theTouchedScreenAfterRedPatches,
                theTouchedScreenAfterGreenPatches,
                theTouchedScreenAfterBluePatches,
                theTouchedPrelinearizedWhiteRGB,
                theTouchedPrelinearizedBlackRGB,
                theIsUsingRAWRGB,
                theCameraPrelinearizerId,
                theRawRedPatches,
                theRawGreenPatches,
                theRawBluePatches,
                theRawWhiteRGB,
                theRawPatchCount,
                theProfileName,
                isUsingEmbeddedProfile,
                theColorBlockRgbs,
                theColorBlockXyzs,
                theColorBlockLabs,
                theReducedRGBPatches,
                theGlareHighlightRGB,
                theCameraBrand,
                theCameraModel,
                theCalibrationData,
                theExposureData);
    }

    /**
     * Calculate the average of the LAB colors
     * @param aIlluminantType
     * @param theObserverType
     * @param theCameraLABColorTargets
     * @return
     */
    public double[] computeAverageOfLabColors(CEIlluminantType aIlluminantType,
                                              CEObserverType theObserverType,
                                              double[] theCameraLABColorTargets)
    {
        // Illuminant and observer are passed to the native code as enum ordinals, so the enum
        // order is part of the native contract.
        int illuminantType = aIlluminantType.ordinal();
        int theObserverTypeId = theObserverType.ordinal();
        return jniComputeAverageOfLabColors(illuminantType, theObserverTypeId, theCameraLABColorTargets);
    }

    /**
     * Thin pass-through to the native weighted average.
     */
    public double[] computeWeightedAverageOfLabColors(double[] theUsableLabTargets,
                                                      double[] theUsableLabWeights) {
        return jniComputeWeightedAverageOfLabColors(theUsableLabTargets, theUsableLabWeights);
    }

    /**
     * Returns the native glare estimate for a skin-tone target. aNumberOfLabs should match the
     * number of colours in each array.
     */
    public double computeGlareEstimationForSkintoneTarget(int aNumberOfLabs,
            double[] aResplittedColors,
            double[] aUnsplittedColors,
            double[] aWeightValues)
    {
        return jniComputeGlareEstimationForSkintoneTarget(aNumberOfLabs, aResplittedColors, aUnsplittedColors, aWeightValues);
    }

    public double[] applyCameraCorrectionMatrix(CEIlluminantType aIlluminantType,
                                                CEObserverType theObserverType,
                                                int aNumberOfLabs,
                                                double[] aCameraLABColorTargetsList,
                                                double[] aCameraLABTargetsMatrix,
                                                int[] aCameraFilterTargetsID,
                                                double[] aUseFilterTargetsWeight)
    {
        // Enum ordinals stand in for the illuminant and observer ids on the native side.
        int illuminantType = aIlluminantType.ordinal();
        int theObserverTypeId = theObserverType.ordinal();
        return jniApplyCameraCorrectionMatrix(illuminantType,
                theObserverTypeId,
                aNumberOfLabs,
                aCameraLABColorTargetsList,
                aCameraLABTargetsMatrix,
                aCameraFilterTargetsID,
                aUseFilterTargetsWeight);
    }

    /**
     * Both enum arrays are converted to ordinal arrays before the native call. A null array or a
     * null element throws NullPointerException here. The two arrays may differ in length, because
     * neither length is checked against aNumberOfLabs.
     */
    public double[] computeBestMatchToLabsUsingCorrectionParameters(double[] aCogCorrectedLabs,
             CEIlluminantType[] aIlluminantType,
            CEObserverType[] theObserverType,
            int aNumberOfLabs,
            double[] theMatchListOfLabColors,
            int[] aWhichFilterColorResult,
            double[] aUseFilterTargetsWeight)
    {
        // Converts each illuminant to its ordinal, keeping the element order.
        int length = aIlluminantType.length;
        int[] ordinals = new int[length];
        for (int i = 0; i < length; i++) {
            ordinals[i] = aIlluminantType[i].ordinal();
        }
        // Reuses length for the observer array, which may be a different size from the illuminant
        // array.
        length = theObserverType.length;
        int[] results = new int[length];
        for (int i = 0; i < length; i++) {
            results[i] = theObserverType[i].ordinal();
        }

        return jniComputeBestMatchToLabsUsingCorrectionParameters(aCogCorrectedLabs,
                ordinals,
                results,
                aNumberOfLabs,
                theMatchListOfLabColors,
                aWhichFilterColorResult,
                aUseFilterTargetsWeight);
    }

    /**
     * Converts the enums to ordinals in the same way as
     * computeBestMatchToLabsUsingCorrectionParameters, then runs the CIE94 best-match search.
     */
    public double[] computeBestMatchesUsingLabsDelta94(double[] aCogCorrectedLabs,
                                                      CEIlluminantType[] aIlluminantType,
                                                      CEObserverType[] theObserverType,
                                                      int aNumberOfLabs,
                                                      double[] theMatchListOfLabColors,
                                                      double kl,
                                                      double kc,
                                                      double kh)
    {
        // Converts each illuminant to its ordinal, keeping the element order.
        int length = aIlluminantType.length;
        int[] ordinals = new int[length];
        for (int i = 0; i < length; i++) {
            ordinals[i] = aIlluminantType[i].ordinal();
        }
        // Converts each observer to its ordinal in the same way.
        length = theObserverType.length;
        int[] results = new int[length];
        for (int i = 0; i < length; i++) {
            results[i] = theObserverType[i].ordinal();
        }

        return jniComputeBestMatchesUsingLabsDelta94(aCogCorrectedLabs,
                ordinals,
                results,
                aNumberOfLabs,
                theMatchListOfLabColors,
                kl,
                kc,
                kh);
    }


    /**
     * Picks the native conversion that matches the colour space. Adobe RGB has its own path; every
     * other value, including ones added later, falls through to the sRGB conversion.
     */
    public double[] getRgbsFromLab(final CEColorSpace aColorSpace, final double[] aLabs)
    {
        double[] mRgbs;
        switch (aColorSpace)
        {
            // The default label shares the sRGB branch, so an unlisted colour space never leaves
            // mRgbs unassigned.
            default:
            case RGB:
            case SRGB:
                mRgbs = jniGetAndroidColorFromLabD65(aLabs);
                break;
            case ADOBE_RGB:
                mRgbs = jniGetAdobeRgbFromD65Lab(aLabs);
                break;
        }

        return mRgbs;
    }

}
