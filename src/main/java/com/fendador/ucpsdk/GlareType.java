package com.fendador.ucpsdk;

/**
 * <h1>GlareType</h1>
 * <p/>
 * <p>
 * The specific type of glare that has been detected.
 * </p>
 *
 */
enum GlareType {
    /**
     * Glare found in the surrounding "glossy" patch
     */
    GLARE_DETECTED_IN_PATCH,

    /**
     * Glare found, tilt left advice
     */
    AVOID_GLARE_BY_TILTING_LEFT,

    /**
     * Glare found, tilt right advice
     */
    AVOID_GLARE_BY_TILTING_RIGHT,

    /**
     * Glare found, tilt up advice
     */
    AVOID_GLARE_BY_TILTING_UPWARD,

    /**
     * Glare found, tilt down advice
     */
    AVOID_GLARE_BY_TILTING_DOWNWARD,

}
