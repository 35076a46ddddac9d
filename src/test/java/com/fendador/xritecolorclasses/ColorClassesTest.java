package com.fendador.xritecolorclasses;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ColorClassesTest {
    @Test
    public void anRgbColorFollowsItsNewValues() {
        CERgbColor color = new CERgbColor(new double[]{0, 255, 0});
        // Pure green has hue 120; after setRed(255) the colour is yellow, hue 60, so the hue
        // follows the current values.
        assertEquals(120, color.getHue(), 1e-3);
        color.setRed(255);
        assertEquals(60, color.getHue(), 1e-3);

        color.setCoordinates(new double[]{0, 0, 255}, CEColorSpace.RGB);
        assertEquals(255, color.getBlue(), 0);
        // Opaque ARGB: alpha 0xff with blue 0xff.
        assertEquals(0xff0000ff, color.getAndroidColor());
    }

    @Test
    public void equalColorsAreOneSetEntryAndTheListMirrorFollowsEveryChange() {
        // Equal coordinates give equal hash codes, so the set keeps one.
        assertEquals(1, new HashSet<>(Arrays.asList(new CERgbColor(new double[]{1, 2, 3}), new CERgbColor(new double[]{1, 2, 3}))).size());

        ColorValueArrayList list = new ColorValueArrayList();
        list.add(new CERgbColor(new double[]{1, 2, 3}));
        list.add(new CERgbColor(new double[]{4, 5, 6}));
        list.set(0, new CERgbColor(new double[]{7, 8, 9}));
        // colorAtIndex follows set as well as add.
        assertEquals(list.get(0), list.colorAtIndex(0));
        list.clear();
        assertEquals(0, list.size());
    }
}
