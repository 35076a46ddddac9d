package com.fendador.ucpsdk;

/**
 * <h1>FloatingPoint</h1>
 *
 * <p>
 * A utility class to allow a horizontal and vertical position to be stored as
 * decimal places.
 * </p>
 *
 */
class FloatingPoint {
    /**
     * Horizontal position
     */
    public double h;
    /**
     * Vertical position
     */
    public double v;

    /**
     * Constructor
     *
     * @param h
     *            horizontal
     * @param v
     *            vertical
     */
    public FloatingPoint(double h, double v) {
        // Both values are stored as given, with no rounding or range check.
        this.h = h;
        this.v = v;
    }
}
