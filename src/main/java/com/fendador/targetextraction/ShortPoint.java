/*
 * A mutable pair of 16-bit coordinates with public fields; the no-argument constructor starts it
 * at (0, 0).
 */
package com.fendador.targetextraction;

final class ShortPoint {
    public short mHorizontal;
    public short mVertical;

    public ShortPoint() {
        mHorizontal = mVertical = 0;
    }

    public ShortPoint(final short horizontalPoint, final short verticalPoint) {
        mHorizontal = horizontalPoint;
        mVertical = verticalPoint;
    }
}
