/*
 * Serializable enum choosing between the back and front camera.
 */
package com.fendador.ucpsdk;

import java.io.Serializable;

public enum CameraPosition implements Serializable{
    BACK_CAMERA,
    FRONT_CAMERA
}
