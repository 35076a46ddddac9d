/*
 * Matches measured colors against the vendor colors from a CEVendorReferenceDataSource and looks
 * vendor colors up by name. Both matching overloads end in the list version. It checks that vendor
 * data exists, asks PatchFindMatcher for the closest requestSize matches to the first extracted
 * color, then logs each match through UcpLog and, when logging is on, through LoggerMatchData.
 * Both findMatch and findMatchByColorName throw VENDOR_DATABASE_CORRUPT when the source returns
 * null or an empty list.
 */
package com.fendador.ucpsdk;

import com.fendador.logginghelper.LogManager;
import com.fendador.logginghelper.LoggerMatchData;
import com.fendador.xritecolorclasses.CERgbColor;

import java.io.IOException;
import java.util.ArrayList;

public class ColorCodeMatcher {

    private CEVendorReferenceDataSource mVendorDataSource;

    public ColorCodeMatcher(CEVendorReferenceDataSource dataSource) {
        mVendorDataSource = dataSource;
    }

    /**
     * Finds the closest vendor colors for a single extracted color.
     *
     * @param extractedColor Color data extracted via another method within the SDK
     * @param requestSize    which determines the number of closest matches returned
     */
    public ArrayList<CEVendorColor> findMatch(CEExtractedColor extractedColor, int requestSize) throws
            UcpException {
        // Wraps the single color in a list so both overloads share one path.
        ArrayList<CEExtractedColor> multiExtractedColors = new ArrayList<>();
        multiExtractedColors.add(extractedColor);
        return findMatch(multiExtractedColors, requestSize);
    }


    /**
     * Finds the closest vendor colors for the first of the given extracted colors and logs
     * the matches.
     */
    public ArrayList<CEVendorColor> findMatch(ArrayList<CEExtractedColor> multiExtractedColors,
                                              int requestSize) throws UcpException {


        UcpLog uLog = UcpLog.getInstance();
        // Get the relevant unit for matching up the projected request.
        ArrayList<CEVendorColor> tempVendorColors = mVendorDataSource.getVendorColors();

        if (tempVendorColors == null || tempVendorColors.isEmpty()) {
            throw new UcpException("The vendor database was corrupted.",
                    UcpExceptionType.VENDOR_DATABASE_CORRUPT, Thread.currentThread()
                    .getStackTrace());

        }

        PatchFindMatcher patchFindMatch = new PatchFindMatcher(tempVendorColors);

        // Only the first element is matched and any further colors in the list are ignored; an
        // empty list makes get(0) throw IndexOutOfBoundsException.
        ArrayList<CEVendorColor> matchedVendorColors = patchFindMatch
                .findClosestMatch(multiExtractedColors.get(0), tempVendorColors, requestSize);

        for (CEVendorColor vendorColor : matchedVendorColors) {
            CERgbColor rgbColor = vendorColor.getEstimatedRgbColorValue();
            // One tab-separated line per match: the name, the estimated red, green and blue, then
            // the delta to the target.
            logMeasurement(uLog, vendorColor.getColorName() + "\t" + rgbColor.getRed()
                    + "\t" + rgbColor.getGreen() + "\t" + rgbColor.getBlue() + "\t" +
                    vendorColor.getDeltaWithTarget());
        }

        writeOutMatches(matchedVendorColors);
        // Called after the loop, so every match line is already in the log when it is written.
        writeOutLog(uLog);
        return matchedVendorColors;
    }

    private void writeOutMatches(ArrayList<CEVendorColor> vendorColors) {
        // Needs both the global logging flag and a UcpLog instance;
        // extractColorFromFlashPairImagery turns the flag off when no UcpLog exists.
        if (LogManager.IS_LOGGING_ENABLED) {
            if (UcpLog.getInstance() != null) {
                ArrayList<String> formattedMatches = new ArrayList<String>();
                ArrayList<Float> deltaEs = new ArrayList<Float>();

                for (CEVendorColor vc : vendorColors) {
                    // Uses the "DisplayName" parameter when present, giving the color name plus "
                    // = " plus the display name; otherwise it uses the bare color name.
                    if (vc.getParameters() != null && vc.getParameters().get("DisplayName") !=
                            null) {
                        formattedMatches.add(vc.getColorName() + " = " + vc
                                .getParameters().get("DisplayName"));
                    } else {
                        formattedMatches.add(vc.getColorName());
                    }
                    // deltaEs stays index-aligned with formattedMatches, one entry per match.
                    deltaEs.add(new Float(vc.getDeltaWithTarget()));
                }

                LoggerMatchData.getInstance(PatchCalculation.mContext).writeOutMatchToFile
                        (formattedMatches, deltaEs);
            }

        }

    }

    private void logMeasurement(UcpLog log, String thisMeasurement) {
        if (log != null) {
            log.logFendadorLabMeasurements(thisMeasurement);
        }

    }

    private void writeOutLog(UcpLog log) {
        if (log != null) {

            try {
                log.writeLog();
            } catch (IOException e) {
                // A failed log write is printed and does not stop the matches from being returned.
                e.printStackTrace();
            }

        }


    }


    /**
     * Just generate a CEVendorColor based on it's name.
     *
     * @param colorName
     * @return
     */
    public CEVendorColor findMatchByColorName(String colorName) throws UcpException {
        ArrayList<CEVendorColor> vendorColors = mVendorDataSource.getVendorColors();

        if (vendorColors == null || vendorColors.isEmpty()) {
            throw new UcpException("The vendor database was corrupted.",
                    UcpExceptionType.VENDOR_DATABASE_CORRUPT, Thread.currentThread()
                    .getStackTrace());
        }

        CEVendorColor vendorColorLookup = null;

        // Returns the first color whose name matches ignoring case. A null colorName matches none
        // and so ends in VENDOR_COLORS_NOT_FOUND.
        for (CEVendorColor vendorColor : vendorColors) {
            if (vendorColor.getColorName().equalsIgnoreCase(colorName)) {
                vendorColorLookup = vendorColor;
                break;
            }
        }

        if (vendorColorLookup == null) {
            throw new UcpException("Vendor colors not found.",
                    UcpExceptionType.VENDOR_COLORS_NOT_FOUND, Thread.currentThread()
                    .getStackTrace());
        }

        return vendorColorLookup;
    }

}
