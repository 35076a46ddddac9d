// Stand-in for Play services' vision API, which this host lacks: one detected barcode.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;

    public String rawValue;
}
