package com.fendador.coloreyesdk;

/**
 * Receives mode change notifications inside the SDK.
 */
public interface InternalModeListener {
    /**
     * Method used internally for changing the modes.
     *
     * @param mode - Next mode.
     */
    void onInternalModeChange(CEMode mode);
}
