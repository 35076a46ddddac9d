package com.fendador.ucpsdk;

import java.io.Serializable;

/**
 * Possible flash mode modes available to set through the camera object.
 *
 */
public enum FlashMode implements Serializable {
    /**
     * TORCH mode
     */
    TORCH("torch"),
    /**
     * OFF mode
     */
    OFF("off");

    /**
     * What a flash mode looks like
     */
    public String mParameterDescription;

    /**
     * Constructor.
     *
     * @param parameterDescription the type of flash mode
     */
    FlashMode(String parameterDescription) {
        // Each constant keeps the lowercase text from its declaration, and callers read it through
        // the public field.
        mParameterDescription = parameterDescription;
    }
}
