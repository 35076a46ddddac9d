package com.fendador.ucpsdk;

import android.content.Context;
import android.content.res.AssetManager;

import com.fendador.imageclasses.FendadorImage;
import com.fendador.logginghelper.LogManager;
import com.fendador.xritecolorclasses.CERgbColor;

import java.util.ArrayList;

/**
 * Runs the image checks and turns a card image, or a flash on/off pair, into a computed color for
 * the named reference target.
 */
public class ColorCodeFinder {

    static int mNumberOfMeasurements;

    AssetManager mAssetManager;

    /**
     * This detector is created with null and only gets its patch data later, through
     * setPatchInformation in canDetermineMeasurementWithCriteria.
     */
    SkinInconsistencyDetector mSkinDetector = new SkinInconsistencyDetector(null);
    AngleDetection mAngleDetector = new AngleDetection();

    private ColorCodeFinder() {
    }

    public ColorCodeFinder(AssetManager assetManager) {
        mAssetManager = assetManager;
    }


    /**
     * For use with a remote logging tool
     *
     * @param context
     */
    public void setContext(Context context) {
        // Sets a static field, so the context is shared by every instance and is used by the
        // LogManager and LoggerMatchData calls.
        PatchCalculation.mContext = context;
    }


    /**
     * Catches known issues with the image feed that make it impossible to proceed.
     *
     * @param bitmap
     * @param cropMarks
     * @param deviceName
     * @throws UcpException on invalid crop marks, a null bitmap or glare
     */
    public void preprocessImage(FendadorImage bitmap, CropMarkCoordinates cropMarks,
                                     String deviceName) throws UcpException {
        preprocessImage(bitmap, cropMarks, deviceName, null);
    }

    /**
     * Catches known issues with the image feed that make it impossible to proceed.
     *
     * @param fendadorImage Image to process
     * @param cropMarks  Where the crop marks are found
     * @param deviceName Name of the overall object being scanned
     * @throws UcpException on invalid crop marks, a null bitmap or glare
     */
    public void preprocessImage(FendadorImage fendadorImage, CropMarkCoordinates cropMarks,
                                String deviceName,
                                ArrayList<AcceptanceCriteria> acceptanceCriteria) throws
            UcpException {
        // When the crop marks and the bitmap are both missing, the crop-mark error is the one
        // reported.
        if (fendadorImage == null || (fendadorImage != null
                && fendadorImage.getBitmap() == null) || cropMarks == null) {
            if (cropMarks == null) {
                throw new UcpException("Invalid crop marks for target.",
                        UcpExceptionType.INVALID_CROP_MARKS, Thread.currentThread()
                        .getStackTrace());
            }
            throw new UcpException("Null bitmap detected.", UcpExceptionType.NULL_BITMAP,
                    Thread.currentThread().getStackTrace());
        }

        PatchInformation patchInformation = new PatchInformation();

        // Marks the patch data as needed only for the acceptance checks and glare detection, not
        // for the full color computation.
        patchInformation.mJustNeedAcceptanceCriteriaInfo = true;

        // Glare on the card is thrown from inside this call, before the crop-mark result is
        // checked.
        boolean validCropMarkOrientation = canFindCropMarks(fendadorImage, cropMarks,
                deviceName, patchInformation);

        if (!validCropMarkOrientation) {
            throw new UcpException("Invalid crop marks for target.",
                    UcpExceptionType.INVALID_CROP_MARKS, Thread.currentThread().getStackTrace());
        }

        if (acceptanceCriteria != null) {
            for (AcceptanceCriteria ac : acceptanceCriteria) {
                // A criterion rejects the image by throwing a UcpException, as the angle check
                // does, or by returning false, as the skin check does on an inconsistency.
                if (!canDetermineMeasurementWithCriteria(ac, cropMarks, patchInformation)) {
                    throw new UcpException("Skin inconsistency detected under the card.",
                            UcpExceptionType.SKIN_INCONSISTENCY_DETECTED, Thread.currentThread().getStackTrace());
                }
            }
        }
    }

    /**
     * Primary interface method responsible for initiating the image feed.
     * <p/>
     * X-Rite executable method that converts a static photographic imagery.
     *
     * @param fendadorImage     FendadorImage object which can have a jpeg and/or rawImage data
     * @param cropMarks      Derived set of points for which the target card was aligned
     * @param cameraSettings Hardware settings applied, attached to the result
     * @param deviceName     Name of the target device as provided in getSupportedTargets()
     * @param attributes     Key/value pairs that need to get attached to a given calculation
     * @return CEExtractedColor which consists of a CETrueColor value and a host of other
     * pertinent information
     * @throws UcpException on invalid crop marks, a null bitmap or mismatching raw data
     */
    public CEExtractedColor extractColorFromImage(FendadorImage fendadorImage,
                                                  CropMarkCoordinates cropMarks,
                                                  CameraSettings cameraSettings,
                                                  String deviceName,
                                                  Attributes attributes) throws UcpException {

        UcpLog ucpLog = UcpLog.getInstance();

        if (ucpLog != null) {
            // Clears the log at the start of a new set of measurements: on the forehead location
            // for cosmetic attributes, and on every call for ColorEye attributes.
            if (attributes instanceof CosmeticAttributes) {
                CosmeticAttributes cosmeticAttributes = (CosmeticAttributes) attributes;
                // Reference comparison, so this matches only when foreheadLocation() returns the
                // same instance, not an equal one.
                if (cosmeticAttributes == CosmeticAttributes.foreheadLocation()) {
                    ucpLog.clear();
                }
            }else if (attributes instanceof ColorEyeAttributes) {
                ucpLog.clear();
            }

            ucpLog.setReferenceFileName(deviceName);
        }

        // Nulls for data
        if (fendadorImage.getBitmap() == null) {
            throw new UcpException("Null bitmap detected.", UcpExceptionType.NULL_BITMAP,
                    Thread.currentThread().getStackTrace());
        } else if (cropMarks == null) {
            throw new UcpException("Invalid crop marks for target.",
                    UcpExceptionType.INVALID_CROP_MARKS, Thread.currentThread().getStackTrace());
        } else if (fendadorImage.getRawBytes() != null && cropMarks.mSortedRawCropMarks == null) {
            throw new UcpException("Raw crop marks were not provided to accompany the raw data.",
                    UcpExceptionType.INVALID_RAW_CROP_MARKS, Thread.currentThread()
                    .getStackTrace());
        } else if ((fendadorImage.getRawBytes() != null) && ((fendadorImage.getRawImageSize() == null)
                || (fendadorImage.getRawImageSize().getWidth() * fendadorImage.getRawImageSize()
                .getHeight() * 2 != fendadorImage.getRawBytes().length))) {
            throw new UcpException("The raw image size doesn't match up as expected with the " +
                    "supplied byte "
                    + "stream.", UcpExceptionType.INCOMPATIBLE_RAW_IMAGE_SIZE,
                    Thread.currentThread()
                            .getStackTrace());
        }

        // The target is resolved from deviceName through the asset manager, and the same target is
        // used for extraction and computation.
        ReferenceTarget target = ReferenceTargetManager.getInstance().createReferenceTarget
                (mAssetManager, deviceName);

        PatchExtraction patchExtraction = new PatchExtraction(cropMarks);
        PatchInformation patchInformation = new PatchInformation();

        ArrayList<CERgbColor> extractedPatchColors = patchExtraction.extractPatchColorsFrom
                (fendadorImage, target, patchInformation);

        if (extractedPatchColors == null) {
            throw new UcpException("Invalid computed color values", UcpExceptionType
                    .PATCH_COLORS_WERE_NOT_EXTRACTED, Thread.currentThread().getStackTrace());
        }

        ArrayList<CERgbColor> extractedPatchCenterColors = patchExtraction.extractCenterColorsFrom
                (fendadorImage, target, patchInformation);

        // The log entry is written before the center colors are null-checked, so a failed center
        // extraction still gets logged.
        if (UcpLog.getInstance() != null) {
            UcpLog.getInstance().writeDataBlock(fendadorImage.getBitmap(), cropMarks, attributes,
                    extractedPatchColors, extractedPatchCenterColors);
        }

        if (extractedPatchCenterColors == null) {
            throw new UcpException("Center of target could not be extracted.",
                    UcpExceptionType.CENTER_COLORS_WERE_NOT_EXTRACTED, Thread.currentThread()
                    .getStackTrace());
        }

        PatchCalculation patchCalculations = new PatchCalculation();
        CEExtractedColor colorCalculation = patchCalculations.computeTheColor
                (extractedPatchColors, extractedPatchCenterColors, target, cropMarks.getRotation());

        // Attributes and camera settings are only attached to the result and play no part in the
        // computed color.
        colorCalculation.setAttribute(attributes);
        colorCalculation.setCameraSettings(cameraSettings);

        return colorCalculation;
    }

    /**
     * Primary interface method responsible for initiating the image feed.
     * <p/>
     * <p/>
     * X-Rite executable method that converts a static photographic flash pair imagery.
     *
     * @param flashOnFendadorImage  FendadorImage image with data stored with the flash on
     * @param flashOffFendadorImage FendadorImage image with data stored with the flash off
     * @param flashOnCropMarks   CropMarkCoordinates numbers that were detected for the
     *                           flash on crop marks
     * @param flashOffCropMarks  CropMarkCoordinates numbers that were detected for the
     *                           flash off crop marks
     * @param flashOnSettings    Hardware related settings applied to the flash on imagery
     * @param flashOffSettings   Hardware related settings applied to the flash off imagery
     * @param deviceName         Name of the target device as provided in getSupportedTargets()
     * @param attributes         Key/ Value pairs
     * @return CEExtractedColor which consists of a CETrueColor value and a host of other
     * pertinent information
     * @throws UcpException on invalid crop marks, a null bitmap, unexpected camera settings
     *                      or mismatching raw data
     */
    public CEExtractedColor extractColorFromFlashPairImagery(FendadorImage flashOnFendadorImage,
                                                             FendadorImage flashOffFendadorImage,
                                                             CropMarkCoordinates flashOnCropMarks,
                                                             CropMarkCoordinates flashOffCropMarks,
                                                             CameraSettings flashOnSettings,
                                                             CameraSettings flashOffSettings,
                                                             String deviceName,
                                                             Attributes attributes) throws
            UcpException {

        UcpLog ucpLog = UcpLog.getInstance();

        // A previously stored cloud error aborts the measurement right away
        if (CloudDeviceData.getInstance().getUcpException() != null) {
            throw CloudDeviceData.getInstance().getUcpException();
        } else {
            if (ucpLog != null) {
                ucpLog.clear();
                ucpLog.setReferenceFileName(deviceName);

            } else {
                // Disable the LogManager from running on this one
                LogManager.IS_LOGGING_ENABLED = false;
                LogManager.IS_IMAGE_LOGGING_ENABLED = false;
            }
        }

        // Nulls for data
        if (flashOnFendadorImage.getBitmap() == null || flashOffFendadorImage.getBitmap() == null) {
            throw new UcpException("Null bitmap detected.", UcpExceptionType.NULL_BITMAP,
                    Thread.currentThread().getStackTrace());

        }

        // The bitmaps are logged before the camera settings and crop marks are checked, so
        // rejected pairs are logged too.
        LogManager.getInstance().logBitmaps(PatchCalculation.mContext, flashOnFendadorImage
                .getBitmap(), flashOffFendadorImage.getBitmap());

        // The first image must be taken with the flash in TORCH mode and the second with the flash
        // OFF. Swapping the two arguments fails this check.
        if (flashOnSettings == null || flashOnSettings.mFlashMode != FlashMode.TORCH ||
                flashOffSettings == null || flashOffSettings.mFlashMode != FlashMode.OFF) {
            throw new UcpException("The camera settings were not as expected. " +
                    "For effectiveness, be sure the flash is designed to be the first " +
                    "measurement.", UcpExceptionType.INVALID_CAMERA_SETTINGS_FOR_PAIR,
                    Thread.currentThread().getStackTrace());
        }

        if (flashOnFendadorImage.getRawImageSize() != null) {
            // Only the flash-on size is checked for null. A flash-off image with no raw bytes
            // passes null raw bytes to logRawFiles, and the pair is rejected later.
            LogManager.getInstance().logRawFiles(PatchCalculation.mContext, flashOnFendadorImage
                    .getCameraCharacteristics(), flashOnFendadorImage.getCaptureResult(),
                    flashOnFendadorImage.getRawImageSize().getWidth(), flashOnFendadorImage
                            .getRawImageSize().getHeight(), flashOnFendadorImage.getRawBytes(),
                    flashOffFendadorImage.getRawBytes());
        }

        // The checks run in a set order: crop marks, then raw crop marks, then each raw size, then
        // raw data that is present for only one image. The first failure decides the exception
        // type.
        if (flashOnCropMarks == null || flashOffCropMarks == null) {
            throw new UcpException("Invalid crop marks for target.",
                    UcpExceptionType.INVALID_CROP_MARKS, Thread.currentThread().getStackTrace());
        } else if ((flashOnFendadorImage.getRawBytes() != null && flashOnCropMarks
                .getSortedRawPoints() == null) || (flashOffFendadorImage.getRawBytes() != null &&
                flashOffCropMarks.getSortedRawPoints() == null)) {
            throw new UcpException("Raw crop marks were not provided to accompany the raw data.",
                    UcpExceptionType.INVALID_RAW_CROP_MARKS, Thread.currentThread()
                    .getStackTrace());
        } else if (flashOnFendadorImage.getRawBytes() != null && ((flashOnFendadorImage
                .getRawImageSize() == null) || (flashOnFendadorImage.getRawImageSize().getWidth
                () * flashOnFendadorImage.getRawImageSize()
                .getHeight() * 2 != flashOnFendadorImage.getRawBytes().length))) {
            throw new UcpException("The raw image size doesn't match up as expected with the " +
                    "supplied byte stream.", UcpExceptionType.INCOMPATIBLE_RAW_IMAGE_SIZE,
                    Thread.currentThread().getStackTrace());
        } else if (flashOffFendadorImage.getRawBytes() != null && ((flashOffFendadorImage
                .getRawImageSize() == null) || (flashOffFendadorImage.getRawImageSize().getWidth
                () * flashOffFendadorImage.getRawImageSize()
                .getHeight() * 2 != flashOffFendadorImage.getRawBytes().length))) {
            throw new UcpException("The raw image size doesn't match up as expected with the " +
                    "supplied byte stream.", UcpExceptionType.INCOMPATIBLE_RAW_IMAGE_SIZE,
                    Thread.currentThread().getStackTrace());
        } else if ((flashOnFendadorImage.getRawBytes() != null && flashOffFendadorImage.getRawBytes
                () == null) || (flashOnFendadorImage.getRawBytes() == null &&
                flashOffFendadorImage.getRawBytes() != null)) {
            throw new UcpException("Raw image data was only provided for one of two measurements",
                    UcpExceptionType.NOT_ENOUGH_RAW_DATA_PROVIDED, Thread.currentThread()
                    .getStackTrace());
        }

        ReferenceTarget target = ReferenceTargetManager.getInstance().createReferenceTarget
                (mAssetManager, deviceName);

        PatchInformation patchInformation1 = new PatchInformation();
        PatchInformation patchInformation2 = new PatchInformation();

        PatchExtraction patchExtraction1 = new PatchExtraction(flashOnCropMarks);
        PatchExtraction patchExtraction2 = new PatchExtraction(flashOffCropMarks);

        ArrayList<CERgbColor> extractedPatchColors1 = patchExtraction1.extractPatchColorsFrom
                (flashOnFendadorImage, target, patchInformation1);

        ArrayList<CERgbColor> extractedPatchColors2 = patchExtraction2.extractPatchColorsFrom
                (flashOffFendadorImage, target, patchInformation2);

        if (extractedPatchColors1 == null || extractedPatchColors2 == null) {
            throw new UcpException("Invalid computed color values", UcpExceptionType
                    .PATCH_COLORS_WERE_NOT_EXTRACTED, Thread.currentThread().getStackTrace());
        }

        ArrayList<CERgbColor> extractedPatchCenterColors1 = patchExtraction1
                .extractCenterColorsFrom(flashOnFendadorImage, target, patchInformation1);
        ArrayList<CERgbColor> extractedPatchCenterColors2 = patchExtraction2
                .extractCenterColorsFrom(flashOffFendadorImage, target, patchInformation2);

        // Force a clean up
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();

        // Only the flash-on image and its colors are written to the log.
        if (UcpLog.getInstance() != null) {
            UcpLog.getInstance().writeDataBlock(flashOnFendadorImage.getBitmap(), flashOnCropMarks,
                    attributes,
                    extractedPatchColors1, extractedPatchCenterColors1);
        }


        if (extractedPatchCenterColors1 == null || extractedPatchCenterColors2 == null) {
            throw new UcpException("Center of target could not be extracted.",
                    UcpExceptionType.CENTER_COLORS_WERE_NOT_EXTRACTED, Thread.currentThread()
                    .getStackTrace());
        }

        PatchCalculation patchCalculations = new PatchCalculation();
        // The result takes its rotation from the flash-on crop marks only, and the flash-off image
        // is passed on as well.
        CEExtractedColor colorCalculation = patchCalculations.computeTheColor
                (extractedPatchColors1, extractedPatchCenterColors1, extractedPatchColors2,
                        extractedPatchCenterColors2, target, flashOnCropMarks.getRotation(),
                        flashOffFendadorImage);

        colorCalculation.setAttribute(attributes);
        // Only the flash-on settings are attached to the result.
        colorCalculation.setCameraSettings(flashOnSettings);

        return colorCalculation;
    }

    /**
     * The angle check can only throw, and it never changes the result. The skin check turns the
     * result false when an inconsistency is found.
     */
    private boolean canDetermineMeasurementWithCriteria(AcceptanceCriteria acceptanceCriteria,
                                                        CropMarkCoordinates cropMarks,
                                                        PatchInformation patchInformation) throws
            UcpException {
        boolean canDetermineMeasurement = true;

        switch (acceptanceCriteria) {

            case FORCE_ANGLE_TILT_FROM_CARD:
                mAngleDetector.checkForCorrectCardAngle(cropMarks);
                break;

            case SKIN_CONSISTENCY_UNDER_CARD:
                mSkinDetector.setPatchInformation(patchInformation);
                boolean skinInconsistencyFound = mSkinDetector.skinInconsistencyFoundFromFourCenterPatches();
                canDetermineMeasurement = !skinInconsistencyFound;
                break;

            default:
                break;
        }

        return canDetermineMeasurement;
    }


    /**
     * A preliminary method for evaluating whether or not crop mark locations were reported
     * as valid inputs.
     *
     * @param fendadorImage
     * @param cropMarks
     * @param deviceName
     * @return boolean
     * @throws UcpException when glare is detected on the card
     */
    private boolean canFindCropMarks(FendadorImage fendadorImage, CropMarkCoordinates cropMarks,
                                     String deviceName,
                                     PatchInformation patchInformation) throws
            UcpException {

        ReferenceTarget target = ReferenceTargetManager.getInstance().createReferenceTarget
                (mAssetManager, deviceName);

        PatchExtraction patchExtraction = new PatchExtraction(cropMarks);

        ArrayList<CERgbColor> extractedPatchList = patchExtraction.extractPatchColorsFrom
                (fendadorImage, target, patchInformation);

        GlareDetector glareDetector = new GlareDetector(patchInformation);

        if (glareDetector.glareFoundOnCard()) {
            throw new UcpException("Glare was detected in the glossy patches around the " +
                    "measurement window.", UcpExceptionType.GLARE_DETECTED, Thread
                    .currentThread().getStackTrace());
        }

        boolean cropMarksValid = false;

        if (extractedPatchList != null) {
            cropMarksValid = true;
        }

        return cropMarksValid;
    }
}
