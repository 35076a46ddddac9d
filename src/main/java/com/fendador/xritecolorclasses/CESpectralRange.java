/*
 * Describes sampled wavelengths by count, start, end and step. The default covers 36 samples from
 * 380 to 730 in steps of 10.
 */
package com.fendador.xritecolorclasses;

import java.io.Serializable;

public class CESpectralRange implements Serializable {
    public int mCount;
    public double mStart, mEnd, mSteps;

    public CESpectralRange() {
        mCount = 36;
        mStart = 380.0;
        mSteps = 10.0;
        mEnd = mStart + (mCount - 1.0)*mSteps;
    }

    /**
     * The end is taken as given, not derived from count and steps.
     */
    public CESpectralRange(int count, double start, double end, double steps) {
        mCount = count;
        mStart = start;
        mEnd = end;
        mSteps = steps;
    }
}
