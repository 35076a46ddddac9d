/*
 * Receives the device-support check result as a flag plus exception.
 */
package com.fendador.coloreyesdk;

public interface CEListenerDeviceSupported {
    void isDeviceSupported(final boolean supported, final CEException ex);
}
