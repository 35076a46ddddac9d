package com.fendador.ucpsdk;

import com.fendador.mobilesdks.BabyPrism;
import com.fendador.xritecolorclasses.CEColorSpace;
import com.fendador.xritecolorclasses.CERgbColor;
import com.fendador.xritecolorclasses.CESpectralColor;

import java.util.HashMap;

/**
 * Helpers for colours measured by XAMS sensors, whose "spectra" hold 6 or 8 sensor values and
 * need the database's correction matrices (CEVendorColor.mCorrInts / mCorrDoubles).
 */
class XamsConverter {
    static final String CORRECTION_MATRIX_INTS = "CORRECTION_MATRIX_INTS";
    static final String CORRECTION_MATRIX_FLOATS = "CORRECTION_MATRIX_FLOATS";
    /**
     * Spaces, commas or both separate values: "1, 2 3" gives 1, 2 and 3.
     */
    private static final String VALUE_DELIMITER = "[\\s,]+";

    /**
     * One instance is shared by every conversion.
     */
    private static final BabyPrism mBabyPrism = new BabyPrism();

    private XamsConverter() {
    }

    /**
     * A colour's parameters may carry its own correction matrices under the database header's key
     * names; those replace the current ones. Missing matrices become empty ones.
     */
    static void updateCorrections(HashMap<String, String> parameters) {
        String ints = parameters.get(CORRECTION_MATRIX_INTS);
        // An absent or blank entry keeps the matrix left by the previous colour, since these are
        // static.
        if (ints != null && !ints.trim().isEmpty()) {
            String[] values = ints.trim().split(VALUE_DELIMITER);
            CEVendorColor.mCorrInts = new int[values.length];
            for (int i = 0; i < values.length; i++) {
                CEVendorColor.mCorrInts[i] = Integer.parseInt(values[i]);
            }
        }
        String floats = parameters.get(CORRECTION_MATRIX_FLOATS);
        if (floats != null && !floats.trim().isEmpty()) {
            String[] values = floats.trim().split(VALUE_DELIMITER);
            CEVendorColor.mCorrDoubles = new double[values.length];
            for (int i = 0; i < values.length; i++) {
                CEVendorColor.mCorrDoubles[i] = Double.parseDouble(values[i]);
            }
        }
        // Null matrices become empty so their lengths can be passed below.
        if (CEVendorColor.mCorrInts == null) {
            CEVendorColor.mCorrInts = new int[0];
        }
        if (CEVendorColor.mCorrDoubles == null) {
            CEVendorColor.mCorrDoubles = new double[0];
        }
    }

    /**
     * The sensor values are converted to the intermediate colours (X, L, Y, a, Z, b for D65 first),
     * and the D65 Lab value to sRGB.
     */
    static CERgbColor retrieveRgbFromLab(HashMap<String, String> parameters, CESpectralColor color) {
        updateCorrections(parameters);
        double[] sensorValues = color.getCoordinates();
        // The correction matrices are set first, because the lengths and arrays are read from the
        // statics.
        double[] intermediate = mBabyPrism.jniComputeIntermediateColors(sensorValues, sensorValues.length,
                CEVendorColor.mCorrInts.length, CEVendorColor.mCorrInts,
                CEVendorColor.mCorrDoubles.length, CEVendorColor.mCorrDoubles);
        // Needs at least six intermediate values; fewer throw ArrayIndexOutOfBoundsException.
        double[] lab = {intermediate[1], intermediate[3], intermediate[5]};
        return new CERgbColor(mBabyPrism.getRgbsFromLab(CEColorSpace.SRGB, lab));
    }
}
