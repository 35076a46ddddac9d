// Stand-in for OpenCV's Android Utils: converts between Bitmap pixels and an RGBA Mat (CV_8UC4),
// as the Android build does, on top of the openpnp OpenCV.
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {
    private Utils() {
    }

    /** Fills mat with the bitmap's pixels as 8-bit RGBA. */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        OpenCVLoader.initDebug();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // getPixels gives unpremultiplied colours, while the Android build copies the bitmap's
        // premultiplied ones.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            rgba[4 * i] = (byte) Color.red(p);
            rgba[4 * i + 1] = (byte) Color.green(p);
            rgba[4 * i + 2] = (byte) Color.blue(p);
            rgba[4 * i + 3] = (byte) Color.alpha(p);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** Writes mat (8-bit gray, RGB or RGBA, of the bitmap's size) into the bitmap. */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        OpenCVLoader.initDebug();
        Mat rgba = mat;
        if (mat.channels() == 1) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.channels() == 3) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        }
        int width = rgba.cols();
        int height = rgba.rows();
        if (width != bitmap.getWidth() || height != bitmap.getHeight()) {
            throw new IllegalArgumentException("The Mat and the Bitmap differ in size");
        }
        byte[] data = new byte[width * height * 4];
        rgba.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.argb(data[4 * i + 3] & 0xff, data[4 * i] & 0xff, data[4 * i + 1] & 0xff, data[4 * i + 2] & 0xff);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
