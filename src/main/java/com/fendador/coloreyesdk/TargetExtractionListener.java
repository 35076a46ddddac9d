package com.fendador.coloreyesdk;

import com.fendador.targetextraction.ImageInfo;
import com.fendador.ucpsdk.CEExtractedColor;
import com.fendador.ucpsdk.CEVendorColor;
import com.fendador.ucpsdk.UcpException;

import java.util.ArrayList;

/**
 * Listener methods for the ColorEye helper class
 */
interface TargetExtractionListener {

    //method fired when the target is found and the ui should be updated
    void onTargetFound(ImageInfo sampleInfo);

    //the color extracted from the target
    void onExtractedColor(CEExtractedColor extractedColor);

    /**
     * Reports failures raised during extraction or matching.
     */
    void onError(UcpException e);

    /**
     * Receives the vendor colors matched to the extracted color.
     */
    void onMatchFound(ArrayList<CEVendorColor> list);
}
