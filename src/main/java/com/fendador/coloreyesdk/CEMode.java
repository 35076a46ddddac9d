package com.fendador.coloreyesdk;

/**
 * Reported during the QR code and measurement cycles.  Are reported state changes of where we are
 * at in the application.
 */
public enum CEMode {
    /**
     * Order follows one cycle: QR scan, delay, two picture analyses, then the result.
     */
    NONE,                      // Initial setting, not doing anything right now.
    SCANNING_QR_CODE,         // Looking for a valid QR code.
    PROCESSING_QR_CODE,          // QRcode has been identified.  Waiting before starting measurement cycles.
    ANALYZING_PICTURE_1,    // Analyzing the first of the recorded pictures.
    ANALYZING_PICTURE_2,    // Analyzing the second of the recorded pictures.
    PROCESSING_MEASUREMENT, // Pulling together the extracted colors.
    COMPLETED_MEASUREMENT,  // The measurement has completed.
}
