/*
 * Callbacks through which CEFactory reports errors, mode changes, extracted and matched colors,
 * and detected card corners when a listener is set.
 */
package com.fendador.coloreyesdk;

import com.fendador.ucpsdk.CEExtractedColor;
import com.fendador.ucpsdk.CEVendorColor;

import java.util.ArrayList;

public interface CEListener {
    void onError(CEException ex);
    void onModeChanged(CEMode mode);
    void onColorsMatched(ArrayList<CEVendorColor> vendorColors);
    void onColorExtracted(CEExtractedColor extractedColor);
    void onMarkersDetected(ArrayList<CEMarkerPosition> positions);
}
