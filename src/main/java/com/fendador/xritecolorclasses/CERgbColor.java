package com.fendador.xritecolorclasses;

import android.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A color in RGB color space
 */
public class CERgbColor extends ColorValue implements Serializable {
    private static final int EXPECTED_NUMBER_OF_RGB_VALUES = 3;
    private double mRed;
    private double mGreen;
    private double mBlue;
    /**
     * These are lazily cached HSV parts. Zero means "not computed yet", and no setter clears them,
     * so they go stale after setRed, setGreen or setBlue.
     */
    private double mSaturation, mBrightness, mHue;

    /**
     * Creates a new CERgbColor with all rgb-values set to 0
     */
    public CERgbColor() {
        super(new double[]{0.0, 0.0, 0.0}, CEColorSpace.RGB);

        mRed = 0;
        mGreen = 0;
        mBlue = 0;
    }

    /**
     * Creates a new CERgbColor with the specified red, green and blue values
     *
     * @param red red value
     * @param green green value
     * @param blue blue value
     */
    public CERgbColor(double red, double green, double blue) {
        super(new double[]{red, green, blue}, CEColorSpace.RGB);
        mRed = red;
        mGreen = green;
        mBlue = blue;
    }

    /**
     * Creates a new CERgbColor with the specified red, green and blue values
     *
     * @param coordinates red, green and blue values as double[]
     */
    public CERgbColor(double[] coordinates) {
        super(coordinates, CEColorSpace.RGB);

        // Arrays of the wrong length turn into black instead of failing. A null array still throws
        // in the superclass.
        if (coordinates != null && coordinates.length == EXPECTED_NUMBER_OF_RGB_VALUES) {
            mRed = coordinates[0];
            mGreen = coordinates[1];
            mBlue = coordinates[2];
        } else {
            super.setCoordinates(new double[]{0.0, 0.0, 0.0}, CEColorSpace.RGB);
            mRed = 0.0;
            mGreen = 0.0;
            mBlue = 0.0;
        }
    }

    /**
     * Instantiates a new color instance from the provided Android color.
     *
     * @param color The Android color integer to create this color object from
     */
    public CERgbColor(int color) {
        // Alpha is dropped, and only the 0..255 channel values are kept.
        super(new double[]{Color.red(color), Color.green(color), Color.blue(color)}, CEColorSpace.RGB);
        mRed = Color.red(color);
        mGreen = Color.green(color);
        mBlue = Color.blue(color);
    }

    /**
     * Assigns the coordinates in the provided color space to this instance of the class.
     *
     * @param coordinates The red, green and blue values as double[].
     * @param space The color space of the transmitted coordinates
     */
    @Override
    public void setCoordinates(double[] coordinates, CEColorSpace space) {
        super.setCoordinates(coordinates, space);
        mRed = coordinates[0];
        mGreen = coordinates[1];
        mBlue = coordinates[2];
        mSaturation = mBrightness = mHue = 0;
    }

    @Override
    public int getAndroidColor() {
        // The channels are rounded to the nearest integer. Color.rgb expects values in 0..255.
        return Color.rgb((int) Math.round(mRed), (int) Math.round(mGreen), (int) Math.round(mBlue));
    }

    @Override
    public int getAndroidColor(int alpha) {
        return Color.argb(alpha, (int) Math.round(mRed), (int) Math.round(mGreen), (int) Math.round(mBlue));
    }

    /**
     * Builds a double array that consists of all color values from the given list
     *
     * @param colorValues Contains all color values that should be contained within the new array
     * @return Returns a double array consisting of all color values
     */
    public static double[] toDoubleArray(ArrayList<CERgbColor> colorValues) {
        // The result is a flat array [r0,g0,b0,r1,...]. For example, two colors give 6 entries. An
        // empty list gives an empty array.
        double[] coordinates = new double[colorValues.size() * 3];
        int i = 0;
        for (CERgbColor colorValue : colorValues) {
            coordinates[i*3] = colorValue.mRed;
            coordinates[i*3+1] = colorValue.mGreen;
            coordinates[i*3+2] = colorValue.mBlue;
            i++;
        }
        return coordinates;
    }

    /**
     * Builds a double array that consists of all color values from the given list
     *
     * @param colorValues Contains all color values that should be contained within the new array
     * @return Returns a double array consisting of all color values
     */
    public static double[] toDoubleArray(ColorValueArrayList colorValues) {
        int numberOfColorValues = colorValues.size();
        CERgbColor[] colors = new CERgbColor[numberOfColorValues];
        double[] coordinates = new double[colorValues.size() * 3];

        // The list must hold only CERgbColor items, or toArray fails with an ArrayStoreException.
        colorValues.toArray(colors);

        int i = 0;
        for (CERgbColor colorValue : colors) {
            coordinates[i*3] = colorValue.mRed;
            coordinates[i*3+1] = colorValue.mGreen;
            coordinates[i*3+2] = colorValue.mBlue;
            i++;
        }
        return coordinates;
    }

    /**
     * Gets the red part of the RGB-Color
     *
     * @return Red value of the color
     */
    public double getRed() {
        return mRed;
    }

    /**
     * Sets the red part of the RGB-Color
     *
     * @param red Red value of the color
     */
    public void setRed(double red) {
        mRed = red;
        // The write goes straight into the stored array, so it also changes any array that was
        // given to setCoordinates or returned by getCoordinates.
        mCoordinates[0] = red;
        mSaturation = mBrightness = mHue = 0;
    }

    /**
     * Gets the green part of the RGB-Color
     *
     * @return Green value of the color
     */
    public double getGreen() {
        return mGreen;
    }

    /**
     * Sets the green part of the RGB-Color
     *
     * @param green Green value of the color
     */
    public void setGreen(double green) {
        mGreen = green;
        mCoordinates[1] = green;
        mSaturation = mBrightness = mHue = 0;
    }

    /**
     * Gets the blue part of the RGB-Color
     *
     * @return Blue value of the color
     */
    public double getBlue() {
        return mBlue;
    }

    /**
     * Sets the blue part of the RGB-Color
     *
     * @param blue Blue value of the color
     */
    public void setBlue(double blue) {
        mBlue = blue;
        mCoordinates[2] = blue;
        mSaturation = mBrightness = mHue = 0;
    }

    /**
     * Calculates the HSV saturation within the RGB colorspace and returns it
     * @return HSV saturation value
     */
    public double getHsvSaturation() {
        // A real saturation of 0, as in grays, is computed again on every call, because 0 is also
        // the "not cached" marker.
        if(0 == mSaturation) {
            float[] hsv = new float[3];
            Color.RGBToHSV((int) Math.round(getRed()), (int) Math.round(getGreen()), (int) Math.round(getBlue()), hsv);
            mSaturation = hsv[1];
        }
        return mSaturation;
    }

    /**
     * Calculates the HSV value within the RGB colorspace and returns it
     * @return HSV value
     */
    public double getHsvValue() {
        if(0 == mBrightness) {
            float[] hsv = new float[3];
            Color.RGBToHSV((int) Math.round(getRed()), (int) Math.round(getGreen()), (int) Math.round(getBlue()), hsv);
            mBrightness = hsv[2];
        }
        return mBrightness;
    }

    /**
     * Calculates the HSV hue within the RGB colorspace and returns it
     * @return HSV hue value
     */
    public double getHue() {
        if(0 == mHue) {
            float[] hsv = new float[3];
            Color.RGBToHSV((int) Math.round(getRed()), (int) Math.round(getGreen()), (int) Math.round(getBlue()), hsv);
            mHue = hsv[0];
        }
        return mHue;
    }
}
