package com.fendador.coloreyesdk;

/**
 * Reported when the system positions markers over the expected locations.
 */
@SuppressWarnings("unused")
public enum CEMarkerPosition {
    UPPER_LEFT,
    UPPER_RIGHT,
    LOWER_LEFT,
    LOWER_RIGHT
}
