/*
 * Static tuning values, a log tag and a message shared across target extraction. The booleans
 * IS_DRAWING_CROP_POINTS and IS_DRAWING_RECTANGLES and LOGGING_MEASUREMENT_STEP are not final, so
 * a change at run time is seen by every reader.
 */
package com.fendador.targetextraction;

class TargetExtractionConstants {
    public static final int RECTANGLE_TOLERANCE = 50;
    public static final int SCALE_FACTOR = 1;
    /**
     * Used as the log tag by ImageSaveAsyncTask.
     */
    public static final String LOG_TAG = "CropMarkExtractor";

    public static final float MEAN_THRESHOLD = 60.0f;
    public static final float SHARPNESS_FACTOR = 5.0f;
    public static final float MINIMUM_EXPOSURE_THRESHOLD = 50.0f;

    public static final int HALF_THE_SCREEN = 2;

    public static final String WARNING_CROP_WITHOUT_BITMAP = "Bitmap not provided to library";

    public static boolean IS_DRAWING_CROP_POINTS = false;
    public static boolean IS_DRAWING_RECTANGLES = false;

    public static int LOGGING_MEASUREMENT_STEP = 1;

    /*
     * NOTE: For the remainder of the variables, ranges from 0.0-1.0 represent the percent of the rectangle's area to digest.
     */
    static final float PATCH_CENTER_AREA_LEFT = 0.425f;
    static final float PATCH_CENTER_AREA_TOP = 0.375f;
    static final float PATCH_CENTER_AREA_RIGHT = 0.675f;
    static final float PATCH_CENTER_AREA_BOTTOM = 0.625f;

    /**
     * These are the non-raw center values with the horizontal and vertical edges swapped. Left
     * 0.375 and top 0.425 here match top 0.375 and left 0.425 above, and each span is still 0.25.
     */
    static final float PATCH_RAW_CENTER_AREA_LEFT = 0.375f;
    static final float PATCH_RAW_CENTER_AREA_TOP = 0.425f;
    static final float PATCH_RAW_CENTER_AREA_RIGHT = 0.625f;
    static final float PATCH_RAW_CENTER_AREA_BOTTOM = 0.675f;

    /**
     * These two go below 0.0, outside the 0.0 to 1.0 range described above.
     */
    static final float PATCH_AREA_LEFT = -0.01f;
    static final float PATCH_AREA_TOP = -0.01f;
    static final float PATCH_AREA_RIGHT = 0.99f;
    static final float PATCH_AREA_BOTTOM = 1.0f;

    /**
     * The raw whole-area edges differ from the non-raw ones: here the top is 0 and the bottom
     * stops at 0.982.
     */
    static final float PATCH_RAW_AREA_LEFT = -0.005f;
    static final float PATCH_RAW_AREA_TOP = -0.0f;
    static final float PATCH_RAW_AREA_RIGHT = 1.0f;
    static final float PATCH_RAW_AREA_BOTTOM = 0.982f;

}
