package com.fendador.xritecamera;

public enum FendadorCameraFocusMode {
    /**
     * Focus mode off.
     */
    OFF("off", 0),

    /**
     * Auto focus mode.
     */
    AUTO("auto", 1),

    /**
     * Macro (close-up) focus mode. Focuses on objects up close.
     */
    MACRO("macro", 2),

    /**
     * Continuous auto focus mode intended for video recording.
     */
    CONTINUOUS_VIDEO("continuous-video", 3),

    /**
     * Continuous auto focus mode intended for taking pictures.
     */
    CONTINUOUS_PICTURE("continuous-picture", 4),

    /**
     * Extended depth of field (EDOF). Focusing is done digitally without
     * actually moving the lens.
     */
    EDOF("edof", 5),

    /**
     * Focus is fixed.
     */
    FIXED("fixed", -100),

    /**
     * Focus is set at infinity.
     */
    INFINITY("infinity", -101);

    private String mDescription;
    private int mValue;

    /**
     * Each mode carries a parameter string and an integer code; the codes must stay unique for the
     * reverse lookup.
     */
    FendadorCameraFocusMode(String description, int value) {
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
     * Maps a parameter string back to its mode. Unknown strings give OFF instead of an error; a
     * null argument throws.
     */
    public static FendadorCameraFocusMode getFocusMode(String description) {
        if (description.equals(OFF.getDescription())) {
            return OFF;
        } else if (description.equals(AUTO.getDescription())) {
            return AUTO;
        } else if (description.equals(MACRO.getDescription())) {
            return MACRO;
        } else if (description.equals(CONTINUOUS_VIDEO.getDescription())) {
            return CONTINUOUS_VIDEO;
        } else if (description.equals(CONTINUOUS_PICTURE.getDescription())) {
            return CONTINUOUS_PICTURE;
        } else if (description.equals(EDOF.getDescription())) {
            return EDOF;
        } else if (description.equals(FIXED.getDescription())) {
            return FIXED;
        } else if (description.equals(INFINITY.getDescription())) {
            return INFINITY;
        } else {
            return OFF;
        }
    }

    /**
     * Reverse of getValue; any unlisted code falls back to OFF.
     */
    public static FendadorCameraFocusMode getFocusMode(int focusMode) {
        int mode = focusMode;

        switch (mode) {
            case 0:
                return OFF;
            case 1:
                return AUTO;
            case 2:
                return MACRO;
            case 3:
                return CONTINUOUS_VIDEO;
            case 4:
                return CONTINUOUS_PICTURE;
            case 5:
                return EDOF;
            // FIXED and INFINITY use negative codes outside the 0 to 5 range.
            case -100:
                return FIXED;
            case -101:
                return INFINITY;
            default:
                return OFF;
        }
    }

}
