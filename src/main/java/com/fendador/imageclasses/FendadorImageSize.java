package com.fendador.imageclasses;

/**
 * Width and height of a camera image, in pixels.
 */
public class FendadorImageSize {
    private final int mWidth;
    private final int mHeight;

    /**
     * Stored as given; zero or negative sizes are not rejected.
     */
    public FendadorImageSize(int width, int height) {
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
