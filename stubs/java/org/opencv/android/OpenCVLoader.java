// Stand-in for OpenCV's Android loader: hands on to the openpnp OpenCV build, which carries the
// same org.opencv classes with natives for Linux on x86_64 and ARMv8.
package org.opencv.android;

public class OpenCVLoader {
    private static boolean sLoaded;

    private OpenCVLoader() {
    }

    /** Loads the OpenCV natives; false when they can't be loaded. */
    public static synchronized boolean initDebug() {
        if (!sLoaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                sLoaded = true;
            } catch (Throwable e) {
                return false;
            }
        }
        return true;
    }
}
