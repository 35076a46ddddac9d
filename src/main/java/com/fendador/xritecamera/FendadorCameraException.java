/*
 * Checked exception handed to FendadorCameraCallback.onExceptionThrown.
 */
package com.fendador.xritecamera;

public class FendadorCameraException extends Exception {

    private static final long serialVersionUID = 8361916394L;

}
