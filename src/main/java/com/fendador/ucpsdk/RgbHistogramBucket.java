package com.fendador.ucpsdk;

/**
 * One sampled pixel's red, green and blue values, collected for the acceptance criteria.
 */
class RgbHistogramBucket {
    private final int mRedBucket;
    private final int mGreenBucket;
    private final int mBlueBucket;

    /**
     * Stored as given; nothing clamps the values to 0..255.
     */
    RgbHistogramBucket(int red, int green, int blue) {
        mRedBucket = red;
        mGreenBucket = green;
        mBlueBucket = blue;
    }

    public int getRedBucket() {
        return mRedBucket;
    }

    public int getGreenBucket() {
        return mGreenBucket;
    }
}
