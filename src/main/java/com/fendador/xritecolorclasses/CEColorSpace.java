/*
 * Lists the color spaces a color value can be stored in, each with a description string.
 * getColorSpace maps a description back to its constant by scanning the constants in declaration
 * order.
 */
package com.fendador.xritecolorclasses;

public enum CEColorSpace {
    XYZ("XYZ"),
    LAB("LAB"),
    LUV("LUV"),
    YCB("YCB"),
    YXY("YXY"),
    RGB("RGB"),
    GRAY("GRAY"),
    HSV("HSV"),
    HLS("HLS"),
    CMYK("CMYK"),
    CMY("CMY"),
    SPECTRAL("SPECTRAL"),
    FIVE_COLOR("FIVE_COLOR"),
    SIX_COLOR("SIX_COLOR"),
    SEVEN_COLOR("SEVEN_COLOR"),
    EIGHT_COLOR("EIGHT_COLOR"),
    LCH("LCH"),
    UNKNOWN("UNKNOWN"),
    /**
     * The description differs from the constant name here, so getColorSpace("SRGB") yields UNKNOWN
     * and only "sRGB" matches.
     */
    SRGB("sRGB"),
    ADOBE_RGB("ADOBE_RGB");

    private String mColorSpaceDescription;

    CEColorSpace(String colorSpaceDescription) {
        mColorSpaceDescription = colorSpaceDescription;
    }

    public String getDescription() {
        return mColorSpaceDescription;
    }

    /**
     * Matching is exact and case-sensitive; a null or unmatched description returns UNKNOWN rather
     * than throwing.
     */
    public static CEColorSpace getColorSpace(String description) {
        CEColorSpace[] colorSpaces = CEColorSpace.values();
        for (CEColorSpace colorSpace : colorSpaces) {
            if (colorSpace.mColorSpaceDescription.equals(description)) {
                return colorSpace;
            }
        }
        return UNKNOWN;
    }
}
