package com.fendador.ucpsdk;

/**
 * <h1>MacPoint</h1>
 * <p>
 * A utility class to allow a horizontal and vertical position to be stored.
 * </p>
 *
 */
class MacPoint {
    /**
     * Horizontal position
     */
    public short h;
    /**
     * Vertical position
     */
    public short v;

    /**
     * Constructor
     *
     * @param h
     *            horizontal
     * @param v
     *            vertical
     */
    public MacPoint(short h, short v) {
        // Both coordinates are 16-bit shorts, so values must stay within -32768 to 32767.
        this.h = h;
        this.v = v;
    }

    /**
     * Blank constructor
     */
    public MacPoint() {

    }
}
