/*
 * A mutable rectangle with 16-bit edges held in public fields, all zero by default. The
 * four-argument constructor takes top, left, bottom and right, which differs from the field
 * declaration order.
 */
package com.fendador.targetextraction;

final class ShortRect {
    public short mLeft;
    public short mTop;
    public short mBottom;
    public short mRight;

    public ShortRect() {
        mTop = mLeft = mBottom = mRight = 0;
    }

    public ShortRect(final short top, final short left, final short bottom, final short right) {
        mTop = top;
        mLeft = left;
        mBottom = bottom;
        mRight = right;
    }
}
