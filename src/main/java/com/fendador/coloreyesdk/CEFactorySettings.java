/*
 * Mutable options read by CEFactory, such as the post-QR delay in milliseconds.
 */
package com.fendador.coloreyesdk;

public class CEFactorySettings {
    public int mQrProcessingMillisecondsDelay = 0;
    public boolean mUsingExternalMatchingSystem = false;

    public CEFactorySettings() { }
}
