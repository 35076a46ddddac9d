// Stand-in for Play services' vision API, which this host lacks. Without Play services the
// detector is not operational, so callers decode with their own fallback (zxing).
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

public class BarcodeDetector {
    private BarcodeDetector() {
    }

    /**
     * Always false here; Play services gives true once ready.
     */
    public boolean isOperational() {
        return false;
    }

    /** Nothing to free: this stand-in holds no native resources. */
    public void release() {
    }

    public SparseArray<Barcode> detect(Frame frame) {
        throw new IllegalStateException("The barcode detector is not operational");
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
