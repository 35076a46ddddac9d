package com.fendador.xritecamera;

/**
 * The facing of a camera.
 */
enum FendadorCameraFacing {
    /**
     * Which side of the device the camera faces.
     */
    FRONT_CAMERA,
    BACK_CAMERA
}
