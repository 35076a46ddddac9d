package com.fendador.ucpsdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PatchPixelSamplerTest {
    @Test
    public void aSlightlyRotatedRectangleMapsItsCentreToThePatchCentre() {
        // corners 0..3: top left, top right, bottom left, bottom right; opposite edges parallel
        PatchPixelSampler sampler = new PatchPixelSampler(new double[]{0, 0, 1, 0, 0, 1, 1, 1},
                new double[]{10, 0, 110, 10, 0, 100, 100, 110});
        double[] patch = new double[2];
        // (55, 55) is the mean of the four corners, so it maps to the patch centre.
        sampler.getPatchCoords(new double[]{55, 55}, patch);
        assertEquals(0.5, patch[0], 1e-9);
        assertEquals(0.5, patch[1], 1e-9);
    }
}
