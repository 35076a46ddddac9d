/*
 * Exposure modes as bare constants, with no description or numeric value attached.
 */
package com.fendador.xritecamera;

public enum FendadorCameraExposureMode {
    OFF,
    ON,
    ON_AUTO_FLASH,
    ON_ALWAYS_FLASH,
    ON_AUTO_FLASH_REDEYE
}
