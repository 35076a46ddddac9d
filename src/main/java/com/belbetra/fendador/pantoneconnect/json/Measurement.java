/*
 * Pairs a Lab color with spectral values; the constructor always uses one shared array holding a
 * single 0.0.
 */
package com.belbetra.fendador.pantoneconnect.json;

public class Measurement {

    private static final double[] EMPTY_SPECTRALS = new double[] {0.0};

    public Lab lab;
    public double[] spectrals;

    private Measurement() {}

    public Measurement(final Lab lab) {
        spectrals = EMPTY_SPECTRALS;
        this.lab = lab;
    }
}
