/*
 * Holds the preview-size policy for opening a camera, which is SUGGESTED unless another type is
 * given.
 */
package com.fendador.xritecamera;

public class FendadorCameraSettings {

    public enum PreviewSizeType {SUGGESTED, BEST_FITTING,}

    PreviewSizeType mPreviewSizeType = PreviewSizeType.SUGGESTED;


    public FendadorCameraSettings() {

    }

    public FendadorCameraSettings(PreviewSizeType previewSizeType) {
        this.mPreviewSizeType = previewSizeType;
    }

}
