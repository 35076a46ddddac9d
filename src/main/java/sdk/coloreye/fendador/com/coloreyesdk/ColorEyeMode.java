package sdk.coloreye.fendador.com.coloreyesdk;

/**
 * The mode describes what stage we are currently analyzing
 */
public enum ColorEyeMode {
    /**
     * Starting mode of the factory, reported to each new listener.
     */
    SCANNING_QR_CODE,
    /**
     * Entered from QR scanning once a code is found.
     */
    ANALYZING_FLASH_FRAME,
    ANALYZING_NON_FLASH_FRAME,
    PROCESSING_RESULT,
    COMPLETED_MEASUREMENT
}
