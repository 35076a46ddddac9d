/*
 * Orders camera sizes by pixel area, and uses that order to choose a preview size that matches a
 * target aspect ratio.
 */
package com.fendador.xritecamera;

import android.util.Log;
import android.util.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class UcpLollipopComparator implements Comparator<Size> {

    @Override
    public int compare(Size lhs, Size rhs) {
        // Multiplies in long so large areas cannot overflow int, then signum turns the long
        // difference into -1, 0 or 1.
        return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
    }

    /**
     * Keeps the sizes whose aspect ratio is within 0.1 of previewSize and whose area reaches the
     * pixel minimum, then returns the smallest of them by area. For a 1920x1080 target (ratio
     * about 1.78), 1280x720 is too small and 1440x1080 (1.33) has the wrong shape, while 1920x1080
     * qualifies. With no match it falls back to sizes[0], so an empty array throws.
     */
    public static Size chooseOptimalPreviewWindowSize(Size[] sizes, int width, int height, Size previewSize) {
        List<Size> optimalSizes = new ArrayList<Size>();
        float optimalAspectRatio = (float) previewSize.getWidth() / (float) previewSize.getHeight();

        for (Size size : sizes) {
            float aspect = (float) size.getWidth() / (float) size.getHeight();

            if (Math.abs(aspect - optimalAspectRatio) <= .1) {
                // Find the preview window where the size is at least
                // 1.68 megapixels
                if (size.getHeight() * size.getWidth() >= (1000 * 1000) + (680 * 1000)) {
                    optimalSizes.add(size);
                }
            }
        }

        if (optimalSizes.size() > 0) {
            Log.d("FendadorCamera", "Size and aspect ratio " + Collections.min(optimalSizes, new UcpLollipopComparator()).toString() + " used.");
            return Collections.min(optimalSizes, new UcpLollipopComparator());
        } else {
            Log.w("FendadorCamera", "Couldn't find any suitable preview size, " + sizes[0].toString() + " used.");
            return sizes[0];
        }
    }

}
