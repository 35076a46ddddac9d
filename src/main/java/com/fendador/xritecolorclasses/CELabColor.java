package com.fendador.xritecolorclasses;

import java.io.Serializable;

/**
 * A color in LAB color space
 */
public class CELabColor extends ColorValue implements Serializable {
    /**
     * The L, a and b fields mirror mCoordinates. Every setter must keep both copies the same.
     */
    private double mL;
    private double mA;
    private double mB;
    CEIlluminantType mIlluminantType = CEIlluminantType.D65;
    public static final int EXPECTED_NUMBER_OF_LABS = 3;

    /**
     * Creates a new CELabColor with the illuminant D65 and the specified L*a*b* values.
     *
     * @param l L value as double
     * @param a a value as double
     * @param b b value as double
     */
    public CELabColor(double l, double a, double b) {
        super(new double[]{l, a, b}, CEColorSpace.LAB);
        mL = l;
        mA = a;
        mB = b;
    }

    /**
     * Creates a new CELabColor with the illuminant D65 and the specified L*a*b* values.
     *
     * @param coordinates L, a, b values as double[]
     */
    public CELabColor(double[] coordinates) {
        // A null array throws in the superclass copy before the check below is reached. Only
        // arrays of the wrong length fall back to zeros.
        super(coordinates, CEColorSpace.LAB);

        if (coordinates != null && coordinates.length == EXPECTED_NUMBER_OF_LABS) {
            mL = coordinates[0];
            mA = coordinates[1];
            mB = coordinates[2];
        } else {
            // The fallback resets the stored coordinates as well, so getCoordinates and
            // getL/getA/getB stay in agreement.
            super.setCoordinates(new double[]{0.0, 0.0, 0.0}, CEColorSpace.LAB);
            mL = 0.0;
            mA = 0.0;
            mB = 0.0;
        }
    }

    /**
     * Assigns the coordinates in the provided color space to this instance of the class.
     *
     * @param coordinates The coordinates of the color in the color space as double[].
     * @param space The color space of the transmitted coordinates
     */
    @Override
    public void setCoordinates(double[] coordinates, CEColorSpace space) {
        // The array is stored without a copy, and it must have at least three entries, or the
        // index below throws.
        super.setCoordinates(coordinates, space);
        mL = coordinates[0];
        mA = coordinates[1];
        mB = coordinates[2];
    }

    /**
     * Creates a new CELabColor with the specified illuminant and the specified L*a*b* values.
     *
     * @param coordinates L, a, b values as double[]
     * @param illuminantType The illuminant type
     */
    public CELabColor(double[] coordinates, CEIlluminantType illuminantType) {
        // The same length fallback applies as in the single-argument constructor. Only the
        // illuminant differs.
        super(coordinates, CEColorSpace.LAB);
        mIlluminantType = illuminantType;

        if (coordinates != null && coordinates.length == EXPECTED_NUMBER_OF_LABS) {
            mL = coordinates[0];
            mA = coordinates[1];
            mB = coordinates[2];
        } else {
            super.setCoordinates(new double[]{0.0, 0.0, 0.0}, CEColorSpace.LAB);
            mL = 0.0;
            mA = 0.0;
            mB = 0.0;
        }
    }

    /**
     * Creates a new CELabColor with the specified illuminant and the specified L*a*b* values.
     *
     * @param l L value as double
     * @param a a value as double
     * @param b b value as double
     * @param illuminantType The illuminant type
     */
    public CELabColor(double l, double a, double b, CEIlluminantType illuminantType) {
        super(new double[]{l, a, b}, CEColorSpace.LAB);
        mIlluminantType = illuminantType;
        mL = l;
        mA = a;
        mB = b;
    }

    /**
     * Returns the currently used illuminant of the color
     *
     * @return The illuminant type
     */
    public CEIlluminantType getIlluminantType() {
        return mIlluminantType;
    }

    /**
     * Returns the L value
     *
     * @return The L value
     */
    public double getL() {
        return mL;
    }

    /**
     * Returns the a value
     *
     * @return The a value
     */
    public double getA() {
        return mA;
    }

    /**
     * Returns the B value
     *
     * @return The b value
     */
    public double getB() {
        return mB;
    }

    @Override
    public int getAndroidColor() {
        // LAB cannot be turned into an Android color int here. Callers must catch this exception
        // or avoid the call.
        throw new NumberFormatException(ConstantsFendadorColor.INCOMPLETE_METHOD_DESCRIPTION);
    }

    /**
     * Not implemented for LAB colors.
     *
     * Throws NumberFormatException
     *
     * @param alpha The alpha value
     * @return Never returns normally
     */
    @Override
    public int getAndroidColor(int alpha) {
        throw new NumberFormatException(ConstantsFendadorColor.INCOMPLETE_METHOD_DESCRIPTION);
    }
}
