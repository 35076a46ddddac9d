package com.fendador.ucpsdk;

import com.fendador.xritecolorclasses.CERgbColor;

import java.util.ArrayList;

/**
 * <h1>PatchInformation</h1>
 * <p>
 * A description of found patches according to standard deviation metrics.
 * </p>
 */
class PatchInformation {
    /**
     * Standard deviation RGB color values
     */
    public ArrayList<CERgbColor> standardDevRgbColorValues;
    /**
     * Histogram values of the center patch
     */
    public ArrayList<RgbHistogramBucket> centerPatchHistogramValues;
    /**
     * Histogram values used for glare detection
     */
    public ArrayList<RgbHistogramBucket> glareHistogramValues;
    /**
     * Indicates the amount the image should be rotated. 0 = no rotation; 1 =
     * right; 2 = 180;
     */
    public int mRotation;
    /**
     * Indicates that the patch information generated will only be used for acceptance criteria
     */
    public boolean mJustNeedAcceptanceCriteriaInfo = false;

    /**
     * Constructor Creates empty PatchInformation object Fill data members in
     * accordance with calculations
     */
    public PatchInformation() {
        /*
         * Initialize data members
         */
        standardDevRgbColorValues = new ArrayList<CERgbColor>();
        // All three lists start empty rather than null, so callers can iterate them without null
        // checks. An empty glare list makes GlareDetector report no glare.
        centerPatchHistogramValues = new ArrayList<RgbHistogramBucket>();
        glareHistogramValues = new ArrayList<RgbHistogramBucket>();
    }

}
