package com.fendador.ucpsdk;

/**
 * Size of a reference target, or of its centre area, in patches.
 */
class ReferenceTargetSize {
    private final int mWidth;
    private final int mHeight;

    /**
     * Stored as given; a centre size is 0 by 0 when the header has none.
     */
    ReferenceTargetSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
