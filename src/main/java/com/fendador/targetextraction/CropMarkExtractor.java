/*
 * Contract for crop mark finders; callers may swap the image with updateImage before rerunning
 * detection.
 */
package com.fendador.targetextraction;

import com.fendador.imageclasses.FendadorImage;
import com.fendador.ucpsdk.UcpException;

interface CropMarkExtractor {

    ImageInfo getCropMarksAroundTarget() throws UcpException;
    void updateImage(FendadorImage aFendadorImage);
}
