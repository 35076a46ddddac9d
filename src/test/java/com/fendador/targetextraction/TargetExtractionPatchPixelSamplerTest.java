package com.fendador.targetextraction;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TargetExtractionPatchPixelSamplerTest {
    /**
     * Patch corners in the same order as the quad's: (0,0), (1,0), (0,1), (1,1).
     */
    private static final double[] UNIT = {0, 0, 1, 0, 0, 1, 1, 1};

    @Test
    public void aSlightlyRotatedRectangleMapsItsCentreToThePatchCentre() {
        // corners 0..3: top left, top right, bottom left, bottom right; opposite edges parallel
        double[] quad = {10, 0, 110, 10, 0, 100, 100, 110};
        double[] patch = new double[2];
        // (55, 55) is the mean of the corners: x is (10+110+0+100)/4 and y is (0+10+100+110)/4.
        new TargetExtractionPatchPixelSampler(UNIT, quad).getPatchCoords(new double[]{55, 55}, patch);
        assertEquals(0.5, patch[0], 1e-9);
        assertEquals(0.5, patch[1], 1e-9);
        new TargetExtractionPatchPixelSampler(UNIT, quad).getPatchCoords(new double[]{100, 110}, patch);
        assertEquals(1, patch[0], 1e-9);
        assertEquals(1, patch[1], 1e-9);
    }

    @Test
    public void eachRowOfASlantedQuadCoversTheSpansAtItsTopAndBottom() {
        // at height y the quad spans x = y .. y + 10, so row r (r .. r + 1) covers r .. r + 11
        double[] quad = {0, 0, 10, 0, 10, 10, 20, 10};
        // 10 rows of 12 pixels each.
        assertEquals(10 * 12, new TargetExtractionPatchPixelSampler(UNIT, quad).getNumberOfPixels());
    }
}
