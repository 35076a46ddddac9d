/*
 * Holds a spectral color as an array of samples in the SPECTRAL space, along with the wavelength
 * range those samples cover. Both getAndroidColor variants throw NumberFormatException.
 */
package com.fendador.xritecolorclasses;

import java.io.Serializable;

public class CESpectralColor extends ColorValue implements Serializable {
    public static final int EXPECTED_NUMBER_OF_SPECTRALS = 36;

    public CESpectralRange spectralRange;

    public CESpectralColor() {
        super(new double[EXPECTED_NUMBER_OF_SPECTRALS], CEColorSpace.SPECTRAL);
        // With 36 samples, the default range runs from 380 to 380 + 35 * 10 = 730 in steps of 10.
        spectralRange = new CESpectralRange(EXPECTED_NUMBER_OF_SPECTRALS, 380.0, 380.0 + (EXPECTED_NUMBER_OF_SPECTRALS - 1.0)*10.0, 10.0);
    }

    public CESpectralColor(double[] coordinates) {
        super(coordinates, CEColorSpace.SPECTRAL);
        // The range starts at 380 in steps of 10 and ends where the array's count reaches.
        spectralRange = new CESpectralRange(coordinates.length, 380.0, 380.0 + (coordinates.length - 1.0)*10.0, 10.0);
    }

    /**
     * The given range is stored as passed, with no check that its count matches the coordinate
     * array length.
     */
    public CESpectralColor(double[] coordinates, CESpectralRange spectralRange) {
        super(coordinates, CEColorSpace.SPECTRAL);
        this.spectralRange = spectralRange;
    }

    @Override
    public int getAndroidColor() {
        throw new NumberFormatException(ConstantsFendadorColor.INCOMPLETE_METHOD_DESCRIPTION);
    }

    @Override
    public int getAndroidColor(int alpha) {
        throw new NumberFormatException(ConstantsFendadorColor.INCOMPLETE_METHOD_DESCRIPTION);
    }
}
