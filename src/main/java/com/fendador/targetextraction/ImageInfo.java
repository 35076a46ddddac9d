package com.fendador.targetextraction;

import com.fendador.imageclasses.FendadorImage;
import com.fendador.ucpsdk.CropMarkCoordinates;

/**
 * This class holds {@link FendadorImage} and {@link CropMarkCoordinates} taken at
 * the same time together. It is returned by {@link CropMarkFinder}.
 */
public class ImageInfo {

    /**
     * The camera image {@link FendadorImage}
     */
    private FendadorImage mCameraImage;

    /**
     * The crop mark coordinates {@link CropMarkCoordinates}
     */
    private CropMarkCoordinates mCropMarkCoords;

    /**
     * Package-private, so only the extraction code in this package creates these pairs.
     */
    ImageInfo(final FendadorImage aFendadorImage,
              final CropMarkCoordinates aCropMarkCoords) {
        this.mCameraImage = aFendadorImage;
        this.mCropMarkCoords = aCropMarkCoords;
    }

    public FendadorImage getCameraImage() {
        return mCameraImage;
    }

    public CropMarkCoordinates getCropMarkCoordinates() {
        return mCropMarkCoords;
    }

}
