package com.fendador.ucpsdk;

import com.fendador.logginghelper.LogManager;
import com.fendador.mobilesdks.BabyPrism;
import com.fendador.xritecolorclasses.CEColorSpace;
import com.fendador.xritecolorclasses.CEIlluminantType;
import com.fendador.xritecolorclasses.CELabColor;
import com.fendador.xritecolorclasses.CEObserverType;
import com.fendador.xritecolorclasses.CERgbColor;
import com.fendador.xritecolorclasses.CESpectralColor;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class is the default matcher for the ColorEngine.
 *
 */
class PatchFindMatcher {

    /**
     * The list of colors to match toward.
     */
    private ArrayList<CEVendorColor> mVendorColors;
    BabyPrism mBabyPrism = new BabyPrism();

    /**
     * Constructor
     *
     * @param vendorColors a list of CEVendorColors to compare against.
     */
    PatchFindMatcher(ArrayList<CEVendorColor> vendorColors) {
        mVendorColors = vendorColors;
    }

    /**
     * Finds the closest matches to the extracted color.<br/>
     * Spectral reference colors are matched spectrally, otherwise the Lab values are used.<br/>
     * Using the delta e values returned, a list of N colors closest to the
     * extracted color is created.
     *
     * @param closestToExtractedColor matches closest to
     * @param referenceColors         colors to match against.
     * @param colorsToFind            how many colors to find.
     * @return {@code ArrayList} of best matching colors.
     */
    ArrayList<CEVendorColor> findClosestMatch(CEExtractedColor closestToExtractedColor, ArrayList<CEVendorColor> referenceColors,
                                                     int colorsToFind) throws UcpException {
        // The first reference color alone decides whether the whole list is matched spectrally or
        // by Lab values.
        if (referenceColors == null || referenceColors.get(0).getProtectedSpectralColorValue() == null) {
            return getLabDatabaseClosestMatch(closestToExtractedColor, referenceColors, colorsToFind);
        } else {
            return getSpectralDatabaseClosestMatch(closestToExtractedColor, referenceColors, colorsToFind);
        }
    }

    /**
     * This method calls specific Babyprism methods to get the best or closest match or spectral values.
     *
     * @param closestToExtractedColor Extracted color from the PatchFinder to get spectral values from
     * @param referenceColors         Target list of colors to remain ordered
     * @param colorsToFind            how many colors to find
     * @return A list of {@link com.fendador.ucpsdk.CEVendorColor} ordered to match the
     * extracted color
     */
    private ArrayList<CEVendorColor> getSpectralDatabaseClosestMatch(CEExtractedColor closestToExtractedColor, ArrayList<CEVendorColor> referenceColors,
                                                                     int colorsToFind) {
        // This is a flat array of mNumberOfSpectrals values per color; 3 colors with 16 spectrals
        // need 48 slots.
        double[] babyPrismReference = new double[referenceColors.size() * CEVendorColor.mNumberOfSpectrals];
        CESpectralColor specColor;
        int referenceIndex = 0;

        //Fill array with value to run against
        for (CEVendorColor color : referenceColors) {
            specColor = color.getProtectedSpectralColorValue();
            for (int i = 0; i < CEVendorColor.mNumberOfSpectrals; i++) {
                babyPrismReference[referenceIndex++] = specColor.getCoordinates()[i];
            }
        }
        // This runs before the static correction arrays are read by the calls below.
        XamsConverter.updateCorrections(closestToExtractedColor.mParameters);
        double[] extractedIntermediateColors =
                mBabyPrism.jniComputeIntermediateColors(closestToExtractedColor
                                .getProtectedSpectralColorValue()
                                .getCoordinates(),
                        CEVendorColor.mNumberOfSpectrals,
                        CEVendorColor.mCorrInts.length,
                        CEVendorColor.mCorrInts,
                        CEVendorColor.mCorrDoubles.length,
                        CEVendorColor.mCorrDoubles);

        // Get closest extracted color in 0-100 space
        double[] xyzd65 = new double[]{extractedIntermediateColors[0] * 100, extractedIntermediateColors[2] * 100,
                extractedIntermediateColors[4] * 100};

        // The lab values
        double[] labd65 = new double[]{extractedIntermediateColors[1], extractedIntermediateColors[3], extractedIntermediateColors[5]};

        // Get closest extracted color in 0-100 space
        double[] xyzf11 = new double[]{extractedIntermediateColors[6] * 100, extractedIntermediateColors[8] * 100,
                extractedIntermediateColors[10] * 100};

        // The lab values
        double[] labf11 = new double[]{extractedIntermediateColors[7], extractedIntermediateColors[9], extractedIntermediateColors[11]};
        double[] bestMatches;
        //Check for xams sensors
        if (CEVendorColor.mNumberOfSpectrals == 6 || CEVendorColor.mNumberOfSpectrals == 8 || CEVendorColor.mNumberOfSpectrals == 16) {
            bestMatches = mBabyPrism.jniComputeXamsSensorMatch(closestToExtractedColor
                            .getProtectedSpectralColorValue()
                            .getCoordinates(),
                    referenceColors.size(),
                    babyPrismReference,
                    CEVendorColor.mNumberOfSpectrals,
                    CEVendorColor.mCorrInts.length,
                    CEVendorColor.mCorrInts,
                    CEVendorColor.mCorrDoubles.length,
                    CEVendorColor.mCorrDoubles);
        }
        //Use the cloud device correction data if it exists
        else if (CloudDeviceData.getInstance().mCorrectionInts != null
                && CloudDeviceData.getInstance().mCorrectionFloats != null) {
            // This overwrites the static correction arrays, so every later match in the process
            // also uses the cloud device data.
            CEVendorColor.mCorrInts = CloudDeviceData.getInstance().mCorrectionInts;
            CEVendorColor.mCorrDoubles = CloudDeviceData.getInstance().mCorrectionFloats;

            bestMatches =
                    mBabyPrism.jniComputeBestSpectralMatch(closestToExtractedColor.getProtectedSpectralColorValue().getCoordinates(),
                            babyPrismReference, colorsToFind, CEVendorColor.mCorrInts,
                            CEVendorColor.mCorrDoubles);
        }
        //Otherwise use the current correction data
        else {
            bestMatches =
                    mBabyPrism.jniComputeBestSpectralMatch(closestToExtractedColor.getProtectedSpectralColorValue().getCoordinates(),
                            babyPrismReference, colorsToFind, CEVendorColor.mCorrInts,
                            CEVendorColor.mCorrDoubles);
        }

        ArrayList<CEVendorColor> bestMatchingMaterial = new ArrayList<CEVendorColor>();

        //Fill aray with materials with DeltaE value
        for (int colorIndex = 0; colorIndex < colorsToFind; colorIndex++) {

            // bestMatches holds pairs of (index, deltaE), so it needs at least 2 × colorsToFind
            // entries. The index is looked up in mVendorColors, so referenceColors must be in the
            // same order as mVendorColors.
            CEVendorColor match = mVendorColors.get((int) Math.round(bestMatches[colorIndex * 2]));
            // The delta is written onto the shared vendor color object, so a later match call
            // overwrites it.
            match.setDeltaDistance(bestMatches[colorIndex * 2 + 1]);

            if (CEVendorColor.mNumberOfSpectrals == 6 || CEVendorColor.mNumberOfSpectrals == 8 || CEVendorColor.mNumberOfSpectrals == 16) {
                // We only want to populate the temp db's row with this data if we are logging. Otherwise, ignore.
                if (LogManager.IS_LOGGING_ENABLED) {
                    // Add the colors we picked up from the initial phases of this calculation. Replace
                    // the match's estimated RGB with the values in 0-1 sRGB
                    match.setEstimatedRgbColorValue(new CERgbColor(
                            mBabyPrism.getRgbsFromLab(CEColorSpace.SRGB, labd65)));

                    // Values are joined with commas, for example "41.24,21.26,1.93".
                    match.getParameters().put("xyzd65", xyzd65[0] + "," + xyzd65[1] + "," + xyzd65[2]);
                    match.getParameters().put("labd65", labd65[0] + "," + labd65[1] + "," + labd65[2]);
                    match.getParameters().put("xyzf11", xyzf11[0] + "," + xyzf11[1] + "," + xyzf11[2]);
                    match.getParameters().put("labf11", labf11[0] + "," + labf11[1] + "," + labf11[2]);
                }
            }

            bestMatchingMaterial.add(match);
        }
        return bestMatchingMaterial;
    }

    /**
     * This method calls specific Babyprism methods to get the best or closest match or lab values.
     *
     * @param closestToExtractedColor Extracted color from the PatchFinder to get Lab values from
     * @param referenceColors         Target list of colors to remain ordered
     * @param colorsToFind            how many colors to find
     * @return A list of {@link com.fendador.ucpsdk.CEVendorColor} ordered to match the
     * extracted color
     */
    private ArrayList<CEVendorColor> getLabDatabaseClosestMatch(CEExtractedColor closestToExtractedColor, ArrayList<CEVendorColor> referenceColors,
                                                                int colorsToFind) {
        // Measurement and references are compared under D65 and A, both with the 10 degree
        // observer.
        CEIlluminantType[] referenceIlluminants = {CEIlluminantType.D65, CEIlluminantType.A};
        CEObserverType[] referenceObservers = {CEObserverType.TEN, CEObserverType.TEN};

        // This holds six values: L, a, b under D65, then L, a, b under A.
        double[] labFromMeasurement = new double[referenceIlluminants.length * 3];
        int labFromMeasurementIndex = 0;
        int labFromReferenceIndex = 0;

        for (int illuminantIndex = 0; illuminantIndex < referenceIlluminants.length; illuminantIndex++) {
            CELabColor labFromExtraction = closestToExtractedColor.getProtectedOriginalLabColorValue(
                    referenceIlluminants[illuminantIndex]);

            labFromMeasurement[labFromMeasurementIndex++] = labFromExtraction.getL();
            labFromMeasurement[labFromMeasurementIndex++] = labFromExtraction.getA();
            labFromMeasurement[labFromMeasurementIndex++] = labFromExtraction.getB();
        }

        // There are two Lab triples per color. A color with more than two Lab values runs past the
        // array; fewer leave trailing zeros and shift later colors.
        double[] labFromReference = new double[referenceColors.size() * referenceIlluminants.length * 3];

        for (CEVendorColor color : referenceColors) {
            for (CELabColor vendorColor : color.getLabColorValues()) {
                labFromReference[labFromReferenceIndex++] = vendorColor.getL();
                labFromReference[labFromReferenceIndex++] = vendorColor.getA();
                labFromReference[labFromReferenceIndex++] = vendorColor.getB();
            }
        }

        // The matching itself is delegated to the current user settings.
        double[] bestMatches = UserSettingsFactory.getInstance().getSettings().computeBestMatches(labFromMeasurement, referenceIlluminants, referenceObservers, referenceColors.size(), labFromReference);

        ArrayList<CEVendorColor> bestMatchingMaterial = new ArrayList<CEVendorColor>();

        for (int colorIndex = 0; colorIndex < colorsToFind; colorIndex++) {

            CEVendorColor match = mVendorColors.get((int) Math.round(bestMatches[colorIndex * 2]));
            match.setDeltaDistance(bestMatches[colorIndex * 2 + 1]);
            bestMatchingMaterial.add(match);
        }

        return bestMatchingMaterial;
    }
}
