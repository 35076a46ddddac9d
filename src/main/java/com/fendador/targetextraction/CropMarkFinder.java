package com.fendador.targetextraction;

import android.content.Context;

import com.fendador.imageclasses.FendadorImage;
import com.fendador.logginghelper.LogManager;
import com.fendador.ucpsdk.UcpException;

/**
 * Main Target Extraction entry point class.
 * It has one public constructor.
 * As the SDK supports different Target Extraction methods,
 * clients should use different methods to get crop marks.
 * (see {@link #getCircleCropMarks(FendadorImage)} and
 * {@link #getArucoCropMarks(FendadorImage)})
 */
public class CropMarkFinder {

    //  Android context
    private Context mContext;

    /**
     * Caches the last extractor so that repeated calls with the same method reuse it. Switching
     * methods replaces it.
     */
    private CropMarkExtractor mExtractor;

    // This constructor is private to prevent the default constructor
    // from being used.
    @SuppressWarnings("unused")
    private CropMarkFinder(){}

    /**
     * Constructor
     * @param aContext Android context
     */
    public CropMarkFinder(final Context aContext) {
        mContext = aContext;
    }

    /**
     * Method finds a target in the image and crop marks by using the ArUco algorithm.
     * For more information see {@link CropMarkFinder}
     *
     * @param aFendadorImage
     * @return {@link ImageInfo}
     * @throws UcpException
     */
    public ImageInfo getArucoCropMarks(FendadorImage aFendadorImage) throws UcpException {

        // The cached extractor is reused only when it has the same type; it is given the new image
        // before extraction.
        if (mExtractor != null && mExtractor instanceof CropMarkExtractorAruco) {
            mExtractor.updateImage(aFendadorImage);
        } else {
            mExtractor = new CropMarkExtractorAruco(mContext, aFendadorImage);
        }

        return mExtractor.getCropMarksAroundTarget();
    }

    /**
     * Method finds a target in the image and crop marks around the target
     * by using the image processing algorithm that detects crop mark circles.
     * For more information see {@link CropMarkFinder}
     *
     * @param aFendadorImage
     * @return {@link ImageInfo}
     * @throws UcpException
     */
    public ImageInfo getCircleCropMarks(FendadorImage aFendadorImage) throws UcpException {

        if (mExtractor != null && mExtractor instanceof CropMarkExtractorCircles) {
            mExtractor.updateImage(aFendadorImage);
        } else {
            mExtractor = new CropMarkExtractorCircles(mContext, aFendadorImage);
        }

        return mExtractor.getCropMarksAroundTarget();
    }

    /**
     * Sets a process-wide flag that affects every instance, not just this finder.
     */
    public static void enableLogging(boolean isLogging) {
        LogManager.IS_LOGGING_ENABLED = isLogging;
    }

    /**
     * Sets a static measurement step that every later extraction shares.
     */
    public static void updateLogger(int theMeasurementStep) {
        TargetExtractionConstants.LOGGING_MEASUREMENT_STEP = theMeasurementStep;
    }

    /**
     * Sets a process-wide image-logging flag that applies to all finders.
     */
    public static void enableImageLogging(boolean isImageLogging) {
        LogManager.IS_IMAGE_LOGGING_ENABLED = isImageLogging;
    }
}
