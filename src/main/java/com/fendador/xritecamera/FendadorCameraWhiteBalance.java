/*
 * Maps white balance modes between their string descriptions and integer values. OFF is the result
 * for any description or value that matches no constant. Each constant carries both forms, and the
 * two static lookups invert getDescription and getValue.
 */
package com.fendador.xritecamera;

public enum FendadorCameraWhiteBalance {
    /**
     * Automatic white balance mode. The camera continuously adjusts white
     * balance.
     */
    AUTO("auto", 1),

    /**
     * Daylight white balance.
     */
    DAYLIGHT("daylight", 5),

    /**
     * Cloudy daylight white balance.
     */
    CLOUDY_DAYLIGHT("cloudy-daylight", 6),

    /**
     * Fluorescent light white balance.
     */
    FLUORESCENT("fluorescent", 3),

    /**
     * Incandescent light white balance.
     */
    INCANDESCENT("incandescent", 2),

    /**
     * Automatic white balance mode is off.
     */
    OFF("off", 0),

    /**
     * Shade white balance.
     */
    SHADE("shade", 8),

    /**
     * Twilight white balance.
     */
    TWILIGHT("twilight", 7),

    /**
     * Warm fluorescent light white balance.
     */
    WARM_FLUORESCENT("warm-fluorescent", 4);

    private String mDescription;
    private int mValue;

    FendadorCameraWhiteBalance(String description, int value) {
        this.mDescription = description;
        this.mValue = value;
    }

    public String getDescription() {
        return this.mDescription;
    }

    public int getValue() {
        return this.mValue;
    }

    /**
     * Compares each constant's description with equals, so matching is exact and case-sensitive:
     * "shade" gives SHADE, while "Shade" falls through to OFF. A null description throws
     * NullPointerException at the first equals call. Because OFF is also the fallback, a real
     * "off" and an unknown string give the same result.
     */
    public static FendadorCameraWhiteBalance getWhiteBalance(String description) {
        if (description.equals(OFF.getDescription())) {
            return OFF;
        } else if (description.equals(AUTO.getDescription())) {
            return AUTO;
        } else if (description.equals(INCANDESCENT.getDescription())) {
            return INCANDESCENT;
        } else if (description.equals(FLUORESCENT.getDescription())) {
            return FLUORESCENT;
        } else if (description.equals(WARM_FLUORESCENT.getDescription())) {
            return WARM_FLUORESCENT;
        } else if (description.equals(DAYLIGHT.getDescription())) {
            return DAYLIGHT;
        } else if (description.equals(CLOUDY_DAYLIGHT.getDescription())) {
            return CLOUDY_DAYLIGHT;
        } else if (description.equals(TWILIGHT.getDescription())) {
            return TWILIGHT;
        } else if (description.equals(SHADE.getDescription())) {
            return SHADE;
        } else {
            return OFF;
        }
    }

    /**
     * Reverses getValue with a switch over the nine values 0 to 8, so
     * getWhiteBalance(SHADE.getValue()) gives SHADE. Any other number, such as 9 or -1, returns
     * OFF.
     */
    public static FendadorCameraWhiteBalance getWhiteBalance(int whiteBalance) {

        switch (whiteBalance) {
            case 0:
                return OFF;
            case 1:
                return AUTO;
            case 6:
                return CLOUDY_DAYLIGHT;
            case 5:
                return DAYLIGHT;
            case 3:
                return FLUORESCENT;
            case 2:
                return INCANDESCENT;
            case 8:
                return SHADE;
            case 7:
                return TWILIGHT;
            case 4:
                return WARM_FLUORESCENT;
            default:
                return OFF;
        }
    }
}
