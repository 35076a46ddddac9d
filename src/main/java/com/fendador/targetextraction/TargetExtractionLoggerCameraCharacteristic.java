package com.fendador.targetextraction;

/**
 * This enum contains any camera characteristic that could be of interest when extracting a target
 * patch.  The purpose of this enum is each to have a way to filter on the camera characteristic
 * when getting a specific piece of information.
 */
enum TargetExtractionLoggerCameraCharacteristic {
    /**
     * Order matters to any code that relies on ordinal values, so add new entries at the end.
     */
    UNIQUE_PHONE_ID,

    //----        Black level constants ---- //
    BLACK_LEVEL,
    BLACK_LEVEL_DYNAMIC,
    BLACK_LEVEL_REGIONS,
    /**
     *   Maximum raw remapped value for SENSOR_INFO_DYNAMIC_WHITE_LEVEL
     */
    WHITE_LEVEL,

    /**
     * Maximum raw remapped value
     */
    WHITE_LEVEL_DYNAMIC,

    /**
     * The two illuminants pair with the numbered forward, color and calibration matrices below.
     */
    REFERENCE_ILLUMINANT_ONE,
    REFERENCE_ILLUMINANT_TWO,

    TONE_MAP_CURVE_POINTS,
    TONE_MAP_AVAILABLE_TONE_MAP_MODES,
    SENSOR_INFO_PIXEL_ARRAY_SIZE,
    SENSOR_INFO_COLOR_FILTER_ARRANGEMENT,
    SENSOR_FORWARD_MATRIX1,
    SENSOR_FORWARD_MATRIX2,
    SENSOR_COLOR_TRANSFORM1,
    SENSOR_COLOR_TRANSFORM2,
    SENSOR_CALIBRATION_TRANSFORM1,
    SENSOR_CALIBRATION_TRANSFORM2,

    /**
     * Distortion coefficients for radial and tangential lens distortion. Units unspecified, but they
     * are a set of coefficients that define a continuous, invertible mapping from 2D pixel
     * coordinates to 2D pixel coordinates. Applying this mapping to an image will produce an
     * undistorted image. This has been replaced by LENS_DISTORTION.
     */
    LENS_RADIAL_DISTORTION,

    LENS_INTRINSIC_CALIBRATION,
    LENS_INFO_AVAILABLE_FILTER_DENSITIES,
    CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE,
    SENSOR_NEUTRAL_COLOR_POINT,
    SENSOR_GREEN_SPLIT,
    COLOR_CORRECTION_MODE,
    COLOR_CORRECTION_GAINS,
};
