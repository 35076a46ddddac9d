package com.fendador.xritecolorclasses;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public abstract class ColorValue implements Serializable {
    double[]            mCoordinates;
    CEColorSpace  mColorSpace;

    private ColorValue() {
    }

    protected ColorValue(double[] coordinates, CEColorSpace colorSpace) {
        // The constructor copies the input, and a null input throws here.
        mCoordinates = Arrays.copyOf(coordinates, coordinates.length);
        mColorSpace = colorSpace;
    }

    /**
     * Returns the coordinates of this color in the associated color space
     *
     * @return The Coordinates in the color space as double[]
     */
    public double[] getCoordinates() {
        // The internal array itself is returned, so changes by the caller change this color.
        return mCoordinates;
    }

    /**
     * Returns the color space that this color value uses
     *
     * @return The color space in which this color value saves its coordinates
     */
    public CEColorSpace getColorSpace() {
        return mColorSpace;
    }

    /**
     * Assigns the coordinates in the provided color space to this instance of the class.
     *
     * @param coordinates The coordinates of the color in the color space as double[].
     * @param colorSpace The color space of the transmitted coordinates
     */
    public void setCoordinates(double[] coordinates, CEColorSpace colorSpace) {
        // Unlike the constructor, this stores the array without making a copy.
        mCoordinates = coordinates;
        mColorSpace = colorSpace;
    }

    /**
     * Returns the number of coordinates that this color value has for its associated color space
     *
     * @return The number of coordinates of this color
     */
    public int getNumberOfCoordinates() {
        return mCoordinates.length;
    }

    /**
     * Returns the color space and all of the coordinates as string
     *
     * @return The color space and all of the coordinates as string
     */
    @Override
    public String toString() {
        String stringRepresentation = "";
        stringRepresentation += "color space = " + mColorSpace.getDescription();
        stringRepresentation += " - coordinates = ";
        for (int i = 0; i < mCoordinates.length; i++) {
            stringRepresentation += "[" + i + "] = " + mCoordinates[i];
            if (i + 1 != mCoordinates.length) {
                stringRepresentation += ", ";
            }
        }
        return stringRepresentation;
    }

    @Override
    public boolean equals(Object object) {
        // Two colors are equal only if they are in the same space and their coordinates are
        // exactly equal. hashCode matches this.
        if (object instanceof ColorValue) {
            ColorValue other = (ColorValue) object;
            if (mColorSpace == other.getColorSpace()) {
                if (Arrays.equals(mCoordinates, other.getCoordinates())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hashCode(mColorSpace) + Arrays.hashCode(mCoordinates);
    }

    public abstract int getAndroidColor();

    public abstract int getAndroidColor(int alpha);
}
