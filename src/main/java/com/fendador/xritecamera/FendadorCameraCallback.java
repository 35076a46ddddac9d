/*
 * Receives camera-open results: the opened camera, its closing, or a thrown failure.
 */
package com.fendador.xritecamera;

public interface FendadorCameraCallback {
    public void onCameraOpened(FendadorUcpCamera fendadorCamera);
    public void onCameraClosed();
    public void onExceptionThrown(FendadorCameraException e);
}
