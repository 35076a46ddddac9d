package com.fendador.ucpsdk;

import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Environment;

import com.fendador.imageclasses.FendadorImage;
import com.fendador.xritecolorclasses.CERgbColor;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class is responsible for extracting RGB color values from the user's
 * image.
 * <p/>
 * Current usage: This class will extract rgb color values from the image for
 * all patches on the reference target.
 */
class PatchExtraction {
    private double[] mRawPixel = new double[3];
    private ByteBuffer mRawBuffer;
    private int mRotation = 0;
    private CropMarkCoordinates mCropMarkCoordinates;

    private final String mBitmapDirectory = "TargetExtractionLog";
    private final File rootPath = Environment.getExternalStorageDirectory();
    private final File externalDirectory = new File(rootPath, mBitmapDirectory + "/");

    /**
     * Instantiates a new instance of the PatchExtraction class.
     *
     * @param mCropMarkCoordinates The crop marks of the target, also providing the rotation
     */
    PatchExtraction(CropMarkCoordinates mCropMarkCoordinates) {
        this.mCropMarkCoordinates = mCropMarkCoordinates;
        mRotation = this.mCropMarkCoordinates.getRotation();
    }

    /**
     * Extracts the patch colors. This method extracts the average color for each patch on the reference target enclosed by the
     * crop marks. After setting the rotation and extracting the patch colors, this method removes the patches marked as invalid
     * for the reference target, unless only acceptance criteria information is needed.
     *
     * @param mFendadorImage The image to extract the colors from
     * @param mReferenceTarget The reference target
     * @param mInformation Will contain RGB histogram, standard deviation and rgb information if need to find acceptance criteria
     * @return An ArrayList of RGB values for the Patches
     * @throws UcpException Throws an exception when the crop marks or the bitmap are invalid or if patch colors could not be extracted
     */
    ArrayList<CERgbColor> extractPatchColorsFrom(final FendadorImage mFendadorImage, ReferenceTarget mReferenceTarget, PatchInformation mInformation) throws UcpException {
        ArrayList<CERgbColor> mFirstPatchExtractionAttempt;

        // The crop marks are checked first, because the corner points taken from them define the
        // sampling grid.
        if (!mCropMarkCoordinates.areCropMarksValid()) {
            throw new UcpException("Invalid crop marks for target.", UcpExceptionType.INVALID_CROP_MARKS, Thread.currentThread().getStackTrace());
        }

        // The rotation is copied into the information object before extraction, because
        // extractColorsFrom reads it from there to choose the rows and columns order.
        mInformation.mRotation = mRotation;

        mFirstPatchExtractionAttempt = extractRgbColors(mFendadorImage, mReferenceTarget, mInformation);

        if (mFirstPatchExtractionAttempt == null) {
            throw new UcpException("Invalid computed color values", UcpExceptionType.PATCH_COLORS_WERE_NOT_EXTRACTED, Thread.currentThread().getStackTrace());
        }

        // In acceptance-criteria mode the list holds only center and glare patches, so indices
        // into the full list would not apply. Invalid-patch removal is skipped.
        if (!mInformation.mJustNeedAcceptanceCriteriaInfo) {
            mFirstPatchExtractionAttempt = removeInvalidPatches(mFirstPatchExtractionAttempt, mReferenceTarget);
        }

        return mFirstPatchExtractionAttempt;
    }

    /**
     * Extracts the center color of the reference target
     *
     * @param mFendadorImage The image to extract the colors from
     * @param mReferenceTarget The reference target to extract colors from
     * @param mInformation Will contain RGB histogram, standard deviation and rgb information if need to find acceptance criteria
     * @return An ArrayList of RGB values for the Patches
     * @throws UcpException Throws an exception when the crop marks or the bitmap are invalid or if patch colors could not be extracted
     */
    ArrayList<CERgbColor> extractCenterColorsFrom(final FendadorImage mFendadorImage, ReferenceTarget mReferenceTarget, PatchInformation mInformation) throws UcpException {
        ArrayList<CERgbColor> mRgbColorList = null;

        if (!mCropMarkCoordinates.areCropMarksValid()) {
            throw new UcpException("Invalid crop marks for target.", UcpExceptionType.INVALID_CROP_MARKS, Thread.currentThread().getStackTrace());
        }

        // Both target versions sample one patch covering the central region of the target: 0.425
        // to 0.675 horizontally and 0.375 to 0.625 vertically.
        if(mReferenceTarget.mVersion == ReferenceTargetVersion.VERSION_2_UCP) {
            mRgbColorList = extractColorsFrom(mFendadorImage, 0.425f, 0.375f, 0.675f, 0.625f, 1, 1, mInformation);
        } else if(mReferenceTarget.mVersion == ReferenceTargetVersion.VERSION_3_COLOR_EYE) {
            mRgbColorList = extractColorsFrom(mFendadorImage, 0.425f, 0.375f, 0.675f, 0.625f, 1, 1, mInformation);
        } else {
            throw new UcpException("Invalid computed color values", UcpExceptionType.PATCH_COLORS_WERE_NOT_EXTRACTED, Thread.currentThread().getStackTrace());
        }

        return mRgbColorList;
    }

    /**
     * Trims previously extracted patch colors down to only *valid* patches found on the reference target.
     *
     * @param allCorrectedPatches A list of RGB values for all the corrected patches
     * @param mReferenceTarget The reference target
     * @return An ArrayList of RGB values with only the valid patches
     */
    ArrayList<CERgbColor> removeInvalidPatches(ArrayList<CERgbColor> allCorrectedPatches, ReferenceTarget mReferenceTarget) {
        ArrayList<CERgbColor> correctedColors;

        // Invalid indices refer to positions in the full, unfiltered list, so they must all be
        // below its size. They are looked up before any element is removed, so removing entries
        // does not shift them.
        final int [] invalidPatches = mReferenceTarget.getInvalidPatchIndicies(mCropMarkCoordinates.mRotation);
        ArrayList<CERgbColor> rawInvalidPatches = new ArrayList<>();

        correctedColors = new ArrayList<>();

        for (int i = 0; i < invalidPatches.length; i++) {
            CERgbColor current = allCorrectedPatches.get(invalidPatches[i]);
            rawInvalidPatches.add(current);
        }

        // removeAll compares with equals, so every valid patch whose color equals an invalid
        // patch's color is removed too. This also mutates the caller's list.
        allCorrectedPatches.removeAll(rawInvalidPatches);

        for(CERgbColor correctedPatches : allCorrectedPatches) {
            correctedColors.add(correctedPatches);
        }

        return correctedColors;
    }

    /**
     * Adjusts the RGB values according to the rotation
     *
     * @param mInitialPatchColors An ArrayList of RGB colors extracted from the algorithm before rotation
     * @return An ArrayList of RGB values for the rotated Patches
     */
    ArrayList<CERgbColor> handleRotationForRgbPatches(ArrayList<CERgbColor> mInitialPatchColors) {
        // This assumes a grid of exactly 72 patches stored row by row as 9 rows of 8. A 90-degree
        // turn produces 8 rows of 9. For example, the input at row 0, col 0 moves to row 0, col 8.
        if (this.mRotation == 90) {

            CERgbColor[][] rgb = new CERgbColor[9][8];
            int tempindex = 0;
            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < 8; j++) {
                    rgb[i][j] = mInitialPatchColors.get(tempindex);
                    tempindex++;
                }
            }

            CERgbColor[][] rgbRotated = new CERgbColor[8][9];

            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < 8; j++) {
                    rgbRotated[j][9 - 1 - i] = rgb[i][j];
                }
            }

            ArrayList<CERgbColor> correctedRgb = new ArrayList<>();

            for (CERgbColor[] rgbToCorrect : rgbRotated) {
                correctedRgb.addAll(Arrays.asList(rgbToCorrect));
            }

            return correctedRgb;

        } else if (this.mRotation == 180) {

            // A 180-degree rotation simply reverses the list in place. The caller's list is
            // modified and returned.
            int size = mInitialPatchColors.size() - 1;

            for(int i = 0; i < size; i++, size--) {
                CERgbColor temp = mInitialPatchColors.get(i);
                mInitialPatchColors.set(i, mInitialPatchColors.get(size));
                mInitialPatchColors.set(size, temp);
            }

            return mInitialPatchColors;

        } else if (this.mRotation == 270) {

            CERgbColor[][] rgb = new CERgbColor[9][8];
            int tempindex = 0;
            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < 8; j++) {
                    rgb[i][j] = mInitialPatchColors.get(tempindex);
                    tempindex++;
                }
            }

            CERgbColor[][] rgbRotated = new CERgbColor[8][9];

            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < 8; j++) {
                    // For 270 degrees, input (i, j) moves to (7 - j, i). For example, the input at
                    // row 0, col 0 moves to row 7, col 0.
                    rgbRotated[8 - j - 1][i] = rgb[i][j];
                }
            }

            ArrayList<CERgbColor> correctedRgb = new ArrayList<>();

            for (CERgbColor[] rgbToCorrect : rgbRotated) {
                correctedRgb.addAll(Arrays.asList(rgbToCorrect));
            }

            return correctedRgb;

        } else {
            // Any rotation other than 90, 180 or 270 returns the input unchanged.
            return  mInitialPatchColors;
        }
    }

    /**
     * Extract RGB colors for each patch on the given reference target.
     *
     * @param image
     *            The analysis image.
     * @param target
     *            The reference target.
     * @param mInformation
     *            Will contain RGB histogram, standard deviation and rgb information if need to find acceptance criteria
     * @return The extracted patch colors, or null if the colors could not be extracted.
     */
    private ArrayList<CERgbColor> extractRgbColors(final FendadorImage image, ReferenceTarget target, PatchInformation mInformation) throws UcpException {
        ArrayList<CERgbColor> mRgbColorList = null;

        // The target's width is used as the row count and its height as the column count. These
        // are then passed to extractColorsFrom as (numCols, numRows), in its (rows, columns)
        // parameter order.
        final int numRows = target.mRefTargetHeader.getSizeOfTarget().getWidth();
        final int numCols = target.mRefTargetHeader.getSizeOfTarget().getHeight();

        // The area fractions are relative to the crop-mark quad. VERSION_2_UCP extends slightly
        // past the quad on every side (-0.01 to 1.02). VERSION_3_COLOR_EYE uses a tighter box that
        // differs per side.
        if(target.mVersion == ReferenceTargetVersion.VERSION_2_UCP) {
            mRgbColorList = extractColorsFrom(image, -0.01f, -0.01f, 1.02f, 1.02f, numCols, numRows, mInformation);
        } else if(target.mVersion == ReferenceTargetVersion.VERSION_3_COLOR_EYE) {
            mRgbColorList = extractColorsFrom(image, -0.000f, -0.005f, 0.982f, 1.000f, numCols, numRows, mInformation);
        } else {
            throw new UcpException("Invalid computed color values", UcpExceptionType.PATCH_COLORS_WERE_NOT_EXTRACTED, Thread.currentThread().getStackTrace());
        }

        return mRgbColorList;
    }

    /**
     * This method adds an area located inside the bounding coordinates given to the PatchSample instance. The PatchSample class finds and samples pixels
     * and returns the average RGB values found for all the patches. Rows and colums are flipped if the rotation angle is 0 or 180.
     *
     * @param left of the area to be sampled
     * @param top of the area to be sampled
     * @param right of the area to be sampled
     * @param bottom of the area to be sampled
     * @param rows Number of rows to be sampled for the given sample area
     * @param columns Number of columns to be sampled for the given sample area
     * @param information Will contain RGB histogram, standard deviation and rgb information if need to find acceptance criteria for image
     * @return mRgbColorList or null if unable to extract the colors from the PatchSample
     * @throws UcpException Exception thrown if cannot extract colors from the target
     */
    private ArrayList<CERgbColor> extractColorsFrom(final FendadorImage image, float left, float top, float right, float bottom, int rows, int columns, PatchInformation information) throws UcpException {
        ArrayList<CERgbColor> mRgbColorList = new ArrayList<>();
        ReferenceTarget target = ReferenceTargetManager.getInstance().getReferenceTarget();

        final PatchSample mPatchSample = new PatchSample();
        final MacRect[] patchRects = new MacRect[columns * rows];

        ArrayList<Point> mExtractedPoints = mCropMarkCoordinates.getSortedPoints();

        ArrayList<Point> mRotatedExtractedPoints;
        mRotatedExtractedPoints = mCropMarkCoordinates.getSortedRawPoints();

        // The rows and columns passed to addArea are swapped only for raw-point extraction at
        // rotation 0 or 180. The same condition, checked again below, chooses which corner set is
        // used.
        if ((mRotatedExtractedPoints == null) || (mRotatedExtractedPoints.size() == 0) || information.mJustNeedAcceptanceCriteriaInfo) {
            mPatchSample.addArea(left, top, right, bottom, rows, columns);
        } else {
            if(information.mRotation == 0 || information.mRotation == 180){
                mPatchSample.addArea(left, top, right, bottom, columns, rows);
            } else {
                mPatchSample.addArea(left, top, right, bottom, rows, columns);
            }

        }

        MacPoint ul, ll, ur, lr;

        if ((mRotatedExtractedPoints == null) || (mRotatedExtractedPoints.size() == 0) || information.mJustNeedAcceptanceCriteriaInfo) {
            // The points are expected in the order upper-right, upper-left, lower-left,
            // lower-right. Each coordinate is narrowed to a short, so values above 32767 wrap
            // around.
            ur = new MacPoint((short) mExtractedPoints.get(0).x, (short) mExtractedPoints.get(0).y);
            ul = new MacPoint((short) mExtractedPoints.get(1).x, (short) mExtractedPoints.get(1).y);
            ll = new MacPoint((short) mExtractedPoints.get(2).x, (short) mExtractedPoints.get(2).y);
            lr = new MacPoint((short) mExtractedPoints.get(3).x, (short) mExtractedPoints.get(3).y);
        } else {
            ur = new MacPoint((short) mRotatedExtractedPoints.get(0).x, (short) mRotatedExtractedPoints.get(0).y);
            ul = new MacPoint((short) mRotatedExtractedPoints.get(1).x, (short) mRotatedExtractedPoints.get(1).y);
            ll = new MacPoint((short) mRotatedExtractedPoints.get(2).x, (short) mRotatedExtractedPoints.get(2).y);
            lr = new MacPoint((short) mRotatedExtractedPoints.get(3).x, (short) mRotatedExtractedPoints.get(3).y);
        }

        mPatchSample.calcPatches(ur, ul, ll, lr, patchRects);
        final int numberOfPatchesToSample = mPatchSample.countPatches();

        double[] rgbPixelArray = new double[3];
        double[] averageRgbValues;

        if(image.getBitmap() == null)
        {
            throw new UcpException("Bitmap could not be converted to OpenCV.", UcpExceptionType.BITMAP_TO_MAT_CONVERSION_FAILURE, Thread.currentThread().getStackTrace());
        }

        int[] centerPatches = target.getMiddlePatchIndicies(this.mCropMarkCoordinates.mRotation, false);
        int[] glarePatches = target.getGlarePatchIndicies(this.mCropMarkCoordinates.mRotation, false);

        ArrayList<Integer> centerPatchesList = convert(centerPatches);
        ArrayList<Integer> glarePatchesList = convert(glarePatches);

        CameraCharacteristics cameraCharacteristics = image.getCameraCharacteristics();
        // The sensor's CFA arrangement constant chooses the case in reformatForRggb. It is only
        // needed for raw pixels, so an image without it is still sampled from its bitmap.
        Integer patternRGBG = cameraCharacteristics == null ? null : cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);

        int matHeight;
        int matWidth;

        // Bounds are measured against the raw image size whenever raw bytes exist, even on the
        // acceptance path, which reads the bitmap.
        if (image.getRawBytes() == null) {
            matHeight = image.getBitmap().getHeight();
            matWidth = image.getBitmap().getWidth();
        } else {
            matHeight = image.getRawImageSize().getHeight();
            matWidth = image.getRawImageSize().getWidth();
        }

        // The raw buffer is set up only for full extraction of an image with raw bytes. Otherwise
        // pixels come from the bitmap, and mRawBuffer is neither wrapped here nor cleared at the
        // end.
        final boolean usesRawBuffer = !information.mJustNeedAcceptanceCriteriaInfo && image.getRawBytes() != null;
        if(usesRawBuffer) {
            mRawBuffer = ByteBuffer.wrap(image.getRawBytes());
            mRawBuffer.order(ByteOrder.nativeOrder());
        }

        boolean patchesAreExtracted = false;

        for (int i = 0; i < numberOfPatchesToSample; i++) {
            // In acceptance-criteria mode, only the center and glare patches are sampled. This
            // means mRgbColorList holds fewer entries than there are patches, and the entries are
            // not tied to patch indices.
            if (information.mJustNeedAcceptanceCriteriaInfo && (!centerPatchesList.contains(i)) && (!glarePatchesList.contains(i))) {
                continue;
            } else {
                PatchPixelSampler mPatchSampler = mPatchSample.getPixelSampler(i);
                if (mPatchSampler == null) {
                    // A missing sampler for any patch aborts the whole extraction and returns
                    // null. The caller then reports PATCH_COLORS_WERE_NOT_EXTRACTED.
                    return null;
                }
                mPatchSampler.setSuppressNoise(true);


                for (long pixelCounter = 0; pixelCounter < mPatchSampler.getNumberOfPixels(); pixelCounter++) {
                    MacPoint mCurrentPoint = new MacPoint((short) 0, (short) 0);

                    // Points outside the image bounds are skipped below, before any bitmap or
                    // buffer read.
                    if (mPatchSampler.getPixel(pixelCounter, mCurrentPoint)) {
                        int vHeight = (int) mCurrentPoint.v;
                        int hWidth = (int) mCurrentPoint.h;

                        // Only the pixel itself is bounds-checked. The 2x2 block read for a pixel
                        // on the last row or column can reach one row or column past it.
                        if ((vHeight >= matHeight) || (hWidth >= matWidth) || (vHeight < 0) || (hWidth < 0)) {
                            continue;
                        }

                        if(image.getRawBytes() == null){
                            // Bitmap pixels are ARGB ints. These masks and shifts pull out R (bits
                            // 16-23), G (bits 8-15) and B (bits 0-7), each in the range 0..255.
                            // Raw samples use the range 0..32767, so the two sources give values
                            // on different scales.
                            int b1 = (image.getBitmap().getPixel(hWidth, vHeight) & 0xff0000) >> 16;
                            int b2 = (image.getBitmap().getPixel(hWidth, vHeight) & 0xff00) >> 8;
                            int b3 = (image.getBitmap().getPixel(hWidth, vHeight) & 0xff);

                            rgbPixelArray[0] = b1;
                            rgbPixelArray[1] = b2;
                            rgbPixelArray[2] = b3;
                        } else {
                            if (information.mJustNeedAcceptanceCriteriaInfo) {
                                int b1 = (image.getBitmap().getPixel(hWidth, vHeight) & 0xff0000) >> 16;
                                int b2 = (image.getBitmap().getPixel(hWidth, vHeight) & 0xff00) >> 8;
                                int b3 = (image.getBitmap().getPixel(hWidth, vHeight) & 0xff);

                                rgbPixelArray[0] = b1;
                                rgbPixelArray[1] = b2;
                                rgbPixelArray[2] = b3;
                            } else {
                                //Read the pixel from the raw sensor data
                                getRawPixel(matWidth, patternRGBG, vHeight, hWidth);

                                // This assigns a reference to mRawPixel, not a copy. From here on,
                                // rgbPixelArray and mRawPixel are the same array, so every later
                                // raw read also changes what rgbPixelArray holds.
                                rgbPixelArray = mRawPixel;
                            }
                        }
                    }

                    // This runs even when getPixel returned false. In that case the values from
                    // the previous pixel are passed in again.
                    mPatchSampler.setPixel(rgbPixelArray);

                    if (information.mJustNeedAcceptanceCriteriaInfo && centerPatchesList.contains(i)) {
                        //Need pixels to build histogram.
                        RgbHistogramBucket mCenterPixels = new RgbHistogramBucket((int)rgbPixelArray[0],
                                (int)rgbPixelArray[1],
                                (int)rgbPixelArray[2]);
                        information.centerPatchHistogramValues.add(mCenterPixels);
                    }

                    if(information.mJustNeedAcceptanceCriteriaInfo && glarePatchesList.contains(i)) {
                        RgbHistogramBucket mGlarePixels = new RgbHistogramBucket((int)rgbPixelArray[0],
                                (int)rgbPixelArray[1],
                                (int)rgbPixelArray[2]);
                        information.glareHistogramValues.add(mGlarePixels);
                    }
                }

                // getPatchRGB overwrites rgbPixelArray with the patch average. When raw data is
                // used, that array is mRawPixel. If any patch fails, the loop stops, and the
                // method returns null rather than a partial list.
                patchesAreExtracted = mPatchSampler.getPatchRGB(rgbPixelArray);

                if (!patchesAreExtracted) {
                    break;
                }

                //The standard deviation result is not used.
                averageRgbValues = new double[3];

                mPatchSampler.getPatchRgbStandardDeviation(averageRgbValues);

                CERgbColor rgbColor = new CERgbColor(rgbPixelArray[0], rgbPixelArray[1], rgbPixelArray[2]);
                mRgbColorList.add(rgbColor);

                information.standardDevRgbColorValues.add(rgbColor);
            }
        }

        if(usesRawBuffer) {
            mRawBuffer.clear();
        }

        // This flag is also false when no patch was sampled at all, for example when the patch
        // count is zero or every patch was skipped. In those cases the method returns null.
        if(!patchesAreExtracted)
        {
            mRgbColorList = null;
        }

        return mRgbColorList;
    }

    private ArrayList<Integer> convert(int[] array)
    {
        ArrayList<Integer> mArrayList = new ArrayList<>();

        for (int i=0; i<array.length; i++)
        {
            mArrayList.add(array[i]);
        }

        return mArrayList;
    }

    /**
     * Fills mRawPixel as a side effect and returns nothing. Callers must read mRawPixel right
     * after this call, because the next call overwrites it.
     */
    private void getRawPixel(int width, int pattern, int row, int col) {
        double[] rawBayerValue = getRawPixelBayerFormat(width, row, col);
        reformatForRggb(pattern, rawBayerValue);
    }

    /**
     * Maps the four block samples, in the order top-left, top-right, bottom-left, bottom-right,
     * into mRawPixel as R, G, B. The two greens are averaged. The pattern values 0..3 are matched
     * to the CFA layouts named in the cases. Any other value leaves mRawPixel holding the previous
     * pixel's values.
     */
    private void reformatForRggb(int pattern, double[] initialRaw) {
        switch (pattern) {
            case 0: //CFA is RGGB
                mRawPixel[0] = initialRaw[0];
                mRawPixel[1] = (initialRaw[1] + initialRaw[2])/2;
                mRawPixel[2] = initialRaw[3];
                break;
            case 1: //CFA is GRBG
                mRawPixel[0] = initialRaw[1];
                mRawPixel[1] = (initialRaw[0] + initialRaw[3])/2;
                mRawPixel[2] = initialRaw[2];
                break;
            case 2: //CFA is GBRG
                mRawPixel[0] = initialRaw[2];
                mRawPixel[1] = (initialRaw[3] + initialRaw[0])/2;
                mRawPixel[2] = initialRaw[1];
                break;
            case 3: //CFA is BGGR
                mRawPixel[0] = initialRaw[3];
                mRawPixel[1] = (initialRaw[1] + initialRaw[2])/2;
                mRawPixel[2] = initialRaw[0];
                break;
        }
    }

    /**
     * Demosaics a pixel from its 5x5 neighbourhood, assuming red at even row and even column.
     * Green is interpolated along the direction chosen from the signed differences of samples two
     * pixels away. This reads up to two rows or columns past the pixel, so it needs that margin
     * inside the buffer.
     */
    private double[] getLinearInterpolatedPixel(FendadorImage image, int row, int col) {
        double[] interpolatedValues = new double[3];

        if (col%2 == 0) {
            if (row%2 == 0) {
                //Value at col/row
                mRawBuffer.position((col*2) + (row * image.getRawImageSize().getWidth() * 2));
                short redShort = mRawBuffer.getShort();
                double pixelValue = 32767 & redShort;
                interpolatedValues[0] = pixelValue;

                int above = (row - 2) * image.getRawImageSize().getWidth() * 2;
                mRawBuffer.position((col*2) + above);
                short green1 = mRawBuffer.getShort();
                double pixelValueGreen1 = 32767 & green1;

                int sameRowNext = (col + 2) * 2 + (row * image.getRawImageSize().getWidth() * 2);
                mRawBuffer.position(sameRowNext);
                short green2 = mRawBuffer.getShort();
                double pixelValueGreen2 = 32767 & green2;

                int below = (row + 2) * image.getRawImageSize().getWidth() * 2;
                mRawBuffer.position((col*2) + below);
                short green3 = mRawBuffer.getShort();
                double pixelValueGreen3 = 32767 & green3;

                int sameRowBack = (col - 2) * 2 + (row * image.getRawImageSize().getWidth() * 2);
                mRawBuffer.position(sameRowBack);
                short green4 = mRawBuffer.getShort();
                double pixelValueGreen4 = 32767 & green4;

                double verticalDiff = pixelValueGreen1 - pixelValueGreen3;
                double horizontalDiff = pixelValueGreen2 - pixelValueGreen4;

                // The differences are signed rather than absolute. When they are equal, the four
                // adjacent samples are averaged instead.
                if (verticalDiff < horizontalDiff) {
                    //Interpolate vertically
                    int whereRed = (col*2) + ((row - 1) * image.getRawImageSize().getWidth() * 2);
                    mRawBuffer.position(whereRed);
                    short whatRed = mRawBuffer.getShort();
                    double whatRedInt = 32767 & whatRed;

                    int blue = (col*2) + ((row + 1) * image.getRawImageSize().getWidth() * 2);
                    mRawBuffer.position(blue);
                    short greenShort = mRawBuffer.getShort();
                    double greenInt = 32767 & greenShort;

                    pixelValueGreen1 = (whatRedInt + greenInt) / 2;

                } else if (verticalDiff > horizontalDiff) {
                    //Interpolate horizontally
                    int prevCol = ((col - 1) * 2) + (row * image.getRawImageSize().getWidth() * 2);
                    mRawBuffer.position(prevCol);
                    short greenShort1 = mRawBuffer.getShort();
                    double greenInt1 = 32767 & greenShort1;

                    int nextCol = ((col + 1) * 2) + (row * image.getRawImageSize().getWidth() * 2);
                    mRawBuffer.position(nextCol);
                    short greenShort2 = mRawBuffer.getShort();
                    double greenInt2 = 32767 & greenShort2;

                    pixelValueGreen1 = (greenInt1 + greenInt2) / 2;

                } else {
                    //Interpolate in all direction
                    //From the top
                    int whereRed1 = (col*2) + ((row - 1) * image.getRawImageSize().getWidth() * 2);
                    mRawBuffer.position(whereRed1);
                    short whatRedShort1 = mRawBuffer.getShort();
                    double whatRed1 = 32767 & whatRedShort1;

                    int bottom = (col*2) + ((row + 1) * image.getRawImageSize().getWidth() * 2);
                    mRawBuffer.position(bottom);
                    short whatRedShort2 = mRawBuffer.getShort();
                    double redInt2 = 32767 & whatRedShort2;

                    //From the sides
                    int prevCol = ((col - 1) * 2) + (row * image.getRawImageSize().getWidth() * 2);
                    mRawBuffer.position(prevCol);
                    short greenShort1 = mRawBuffer.getShort();
                    double greenInt1 = 32767 & greenShort1;

                    int nextCol = ((col + 1) * 2) + (row * image.getRawImageSize().getWidth() * 2);
                    mRawBuffer.position(nextCol);
                    short greenShort2 = mRawBuffer.getShort();
                    double greenInt2 = 32767 & greenShort2;

                    pixelValueGreen1 = (whatRed1 + redInt2 + greenInt1 + greenInt2) / 4;

                }

                //Blue at col+1 row+1
                int belowRowNextCol = (col+1) * 2 + ((row + 1) * image.getRawImageSize().getWidth() * 2);
                mRawBuffer.position(belowRowNextCol);
                short blue1Short = mRawBuffer.getShort();
                double blue1 = 32767 & blue1Short;

                //Blue at col+1 row-1
                int aboveRowNextCol = (col+1) * 2 + ((row - 1) * image.getRawImageSize().getWidth() * 2);
                mRawBuffer.position(aboveRowNextCol);
                short blue2Short = mRawBuffer.getShort();
                double blue2 = 32767 & blue2Short;

                //Blue at col-1 row+1
                int belowRowPrevCol = (col-1) * 2 + ((row + 1) * image.getRawImageSize().getWidth() * 2);
                mRawBuffer.position(belowRowPrevCol);
                short blue3Short = mRawBuffer.getShort();
                double blue3 = 32767 & blue3Short;

                //Blue at col-1 row-1
                int aboveRowPrevCol = (col-1) * 2 + ((row - 1) * image.getRawImageSize().getWidth() * 2);
                mRawBuffer.position(aboveRowPrevCol);
                short blue4Short = mRawBuffer.getShort();
                double blue4 = 32767 & blue4Short;

                double pixelValueBlue = (blue1 + blue2 + blue3 + blue4) / 4;


                interpolatedValues[1] = pixelValueGreen1;
                interpolatedValues[2] = pixelValueBlue;
            } else {
                //Values at row-1 and row+1
                int aboveRow = col * 2 + ((row - 1) * image.getRawImageSize().getWidth() * 2);
                mRawBuffer.position(aboveRow);
                short aboveShort = mRawBuffer.getShort();
                double aboveValue = 32767 & aboveShort;

                int belowRow = col * 2 + ((row + 1) * image.getRawImageSize().getWidth() * 2);
                mRawBuffer.position(belowRow);
                short belowShort = mRawBuffer.getShort();
                double belowValue = 32767 & belowShort;

                interpolatedValues[0] = (aboveValue + belowValue) / 2;

                //Value at col/row
                int pos = (col*2) + (row * image.getRawImageSize().getWidth() * 2);
                mRawBuffer.position(pos);
                short centerShort = mRawBuffer.getShort();
                interpolatedValues[1] = 32767 & centerShort;

                //Values at col+1 and col-1
                int nextCol = (col + 1) * 2 + (row * image.getRawImageSize().getWidth() * 2);
                mRawBuffer.position(nextCol);
                short nextShort = mRawBuffer.getShort();
                double nextValue = 32767 & nextShort;

                int prevCol = (col - 1) * 2 + (row * image.getRawImageSize().getWidth() * 2);
                mRawBuffer.position(prevCol);
                short prevShort = mRawBuffer.getShort();
                double prevValue = 32767 & prevShort;

                interpolatedValues[2] = (nextValue + prevValue) / 2;
            }
        } else {
            if (row%2 == 0) {
                //Find GB
                //Blue at col+1 row and col-1 row
                int nextClPrevRow = (col+1) * 2 + (row * image.getRawImageSize().getWidth() * 2);
                mRawBuffer.position(nextClPrevRow);
                short blueShort = mRawBuffer.getShort();
                double blue = 32767 & blueShort;

                int prevColPrevRow = (col-1) * 2 + (row * image.getRawImageSize().getWidth() * 2);
                mRawBuffer.position(prevColPrevRow);
                short blue2Short = mRawBuffer.getShort();
                double blue2 = 32767 & blue2Short;

                double pixelValueBlue = (blue + blue2) / 2;
                interpolatedValues[0] = pixelValueBlue;
                //Value at col/row
                int sameRow = (col*2) + (row * image.getRawImageSize().getWidth() * 2);
                mRawBuffer.position(sameRow);
                short redShort = mRawBuffer.getShort();
                double pixelValueRed = 32767 & redShort;
                interpolatedValues[1] = pixelValueRed;

                //Values in the rows above and below
                int aboveRow = col * 2 + ((row - 1) * image.getRawImageSize().getWidth() * 2);
                mRawBuffer.position(aboveRow);
                short greenShort = mRawBuffer.getShort();
                double green = 32767 & greenShort;

                int belowRow = col * 2 + ((row + 1) * image.getRawImageSize().getWidth() * 2);
                mRawBuffer.position(belowRow);
                short green2Short = mRawBuffer.getShort();
                double green2 = 32767 & green2Short;

                double pixelValueGreen = (green + green2) / 2;
                interpolatedValues[2] = pixelValueGreen;

            } else {
                //Diagonal neighbours
                int belowRowNextCol = (col+1) * 2 + ((row + 1) * image.getRawImageSize().getWidth() * 2);
                mRawBuffer.position(belowRowNextCol);
                short corner1Short = mRawBuffer.getShort();
                double corner1 = 32767 & corner1Short;

                int aboveRowNextCol = (col+1) * 2 + ((row - 1) * image.getRawImageSize().getWidth() * 2);
                mRawBuffer.position(aboveRowNextCol);
                short corner2Short = mRawBuffer.getShort();
                double corner2 = 32767 & corner2Short;

                int belowRowPrevCol = (col-1) * 2 + ((row + 1) * image.getRawImageSize().getWidth() * 2);
                mRawBuffer.position(belowRowPrevCol);
                short corner3Short = mRawBuffer.getShort();
                double corner3 = 32767 & corner3Short;

                int aboveRowPrevCol = (col-1) * 2 + ((row - 1) * image.getRawImageSize().getWidth() * 2);
                mRawBuffer.position(aboveRowPrevCol);
                short corner4Short = mRawBuffer.getShort();
                double corner4 = 32767 & corner4Short;

                interpolatedValues[0] = (corner1 + corner2 + corner3 + corner4) / 4;

                //Values two rows and two columns away
                int above = (col*2) + ((row - 2) * image.getRawImageSize().getWidth() * 2);
                mRawBuffer.position(above);
                short green1 = mRawBuffer.getShort();
                double pixelValueGreen1 = 32767 & green1;

                int sameRowNext = (col + 2) * 2 + (row * image.getRawImageSize().getWidth() * 2);
                mRawBuffer.position(sameRowNext);
                short green2 = mRawBuffer.getShort();
                double pixelValueGreen2 = 32767 & green2;

                int below = (col*2) + ((row + 2) * image.getRawImageSize().getWidth() * 2);
                mRawBuffer.position(below);
                short green3 = mRawBuffer.getShort();
                double pixelValueGreen3 = 32767 & green3;

                int sameRowBack = (col - 2) * 2 + (row * image.getRawImageSize().getWidth() * 2);
                mRawBuffer.position(sameRowBack);
                short green4 = mRawBuffer.getShort();
                double pixelValueGreen4 = 32767 & green4;

                double verticalDiff = pixelValueGreen1 - pixelValueGreen3;
                double horizontalDiff = pixelValueGreen2 - pixelValueGreen4;

                double pixelValueGreen;

                if (verticalDiff < horizontalDiff) {
                    //Interpolate vertically
                    int aVertical = col * 2 + ((row - 1) * image.getRawImageSize().getWidth() * 2);
                    mRawBuffer.position(aVertical);
                    short greenShort = mRawBuffer.getShort();
                    double aVertical1 = 32767 & greenShort;

                    int bVertical = col * 2 + ((row + 1) * image.getRawImageSize().getWidth() * 2);
                    mRawBuffer.position(bVertical);
                    short greenShort2 = mRawBuffer.getShort();
                    double bVertical1 = 32767 & greenShort2;

                    pixelValueGreen = (aVertical1 + bVertical1) / 2;
                } else if (verticalDiff > horizontalDiff) {
                    //Interpolate horizontally
                    int positionGreen = (col-1) * 2 + (row * image.getRawImageSize().getWidth() * 2);
                    mRawBuffer.position(positionGreen);
                    short greenShort = mRawBuffer.getShort();
                    double aHorizontal = 32767 & greenShort;

                    int bHorizontal = (col+1) * 2 + (row * image.getRawImageSize().getWidth() * 2);
                    mRawBuffer.position(bHorizontal);
                    short greenShort2 = mRawBuffer.getShort();
                    double bHorizontal1 = 32767 & greenShort2;

                    pixelValueGreen = (aHorizontal + bHorizontal1) / 2;

                } else {
                    //Interpolate in all direction
                    //Vertically
                    int positionGreen = col * 2 + ((row - 1) * image.getRawImageSize().getWidth() * 2);
                    mRawBuffer.position(positionGreen);
                    short greenShort = mRawBuffer.getShort();
                    double aVertical = 32767 & greenShort;

                    int bVertical = col * 2 + ((row + 1) * image.getRawImageSize().getWidth() * 2);
                    mRawBuffer.position(bVertical);
                    short greenShort2 = mRawBuffer.getShort();
                    double bVertical1 = 32767 & greenShort2;

                    //Horizontally
                    int positionGreenH = (col-1) * 2 + (row * image.getRawImageSize().getWidth() * 2);
                    mRawBuffer.position(positionGreenH);
                    short greenShortH = mRawBuffer.getShort();
                    double aHorizontal = 32767 & greenShortH;

                    int bHorizontal = (col+1) * 2 + (row * image.getRawImageSize().getWidth() * 2);
                    mRawBuffer.position(bHorizontal);
                    short greenShort2H = mRawBuffer.getShort();
                    double bHorizontal1 = 32767 & greenShort2H;

                    pixelValueGreen = (aVertical + bVertical1 + aHorizontal + bHorizontal1) / 4;
                }

                interpolatedValues[1] = pixelValueGreen;

                //Value at col/row
                int pos = (col*2) + (row * image.getRawImageSize().getWidth() * 2);
                mRawBuffer.position(pos);
                short blueShort = mRawBuffer.getShort();
                interpolatedValues[2] = 32767 & blueShort;
            }
        }

        return interpolatedValues;
    }

    /**
     * Returns the four 16-bit samples of the 2x2 block aligned to even row and column that holds
     * (row, col), in the order top-left, top-right, bottom-left, bottom-right. Each sample takes 2
     * bytes, so a sample's byte offset is col*2 + row*width*2. For example, with width 4000 the
     * pixel at row 3, col 5 has its block start at row 2, col 4, which is byte offset 8 + 16000 =
     * 16008.
     */
    private double[] getRawPixelBayerFormat(int width, int row, int col) {
        //Reads the four 16-bit values of the 2x2 Bayer block that contains the pixel at col/row.

        double[] bayer = new double[4];

        int ahead = row * width * 2;

        // The parity of col and row decides which corner of its block the pixel is in. The
        // branches below step back one row and/or one column so that every read starts from the
        // block's top-left corner.
        if (col%2 == 0) {
            if (row%2 == 0) { //Find RGGB
                //Get first value at col/row
                int where = (col*2) + ahead;
                mRawBuffer.position(where);
                short whatShort = mRawBuffer.getShort();
                // The mask 32767 keeps the low 15 bits of each sample, so every value falls in
                // 0..32767 and never turns negative when the short is widened.
                bayer[0] = 32767 & whatShort;

                int oneColAfter = (col + 1) * 2 + ahead;
                mRawBuffer.position(oneColAfter);
                short whatShort2 = mRawBuffer.getShort();
                bayer[1] = 32767 & whatShort2;

                int oneRowAhead = (row + 1) * width * 2 + ((col)*2);
                mRawBuffer.position(oneRowAhead);
                short whatShort3 = mRawBuffer.getShort();
                bayer[2] = 32767 & whatShort3;

                int oneColOneRowAhead = (col + 1) * 2 + (row + 1) * width * 2;
                mRawBuffer.position(oneColOneRowAhead);
                short whatShort4 = mRawBuffer.getShort();
                bayer[3] = 32767 & whatShort4;

            } else { //Find GR
                int oneRowBack = (row - 1) * width * 2;
                //Get first value at col,row-1
                int where = (col*2) + oneRowBack;
                mRawBuffer.position(where);
                short whatShort = mRawBuffer.getShort();
                bayer[0] = 32767 & whatShort;

                int oneColAfter = (col + 1) * 2 + oneRowBack;
                mRawBuffer.position(oneColAfter);
                short whatShort2 = mRawBuffer.getShort();
                bayer[1] = 32767 & whatShort2;

                int oneRowAhead = row* width * 2 + ((col)*2);
                mRawBuffer.position(oneRowAhead);
                short whatShort3 = mRawBuffer.getShort();
                bayer[2] = 32767 & whatShort3;

                int oneColOneRowAhead = (col + 1) * 2 + row * width * 2;
                mRawBuffer.position(oneColOneRowAhead);
                short whatShort4 = mRawBuffer.getShort();
                bayer[3] = 32767 & whatShort4;

            }
        } else {
            if (row%2 == 0) { //Find GB
                int oneColBack = (col-1) * 2;

                //Get first value at col-1,row
                int where = oneColBack + ahead;
                mRawBuffer.position(where);
                short whatShort = mRawBuffer.getShort();
                bayer[0] = 32767 & whatShort;

                int sameRow = ((col)*2) + ahead;
                mRawBuffer.position(sameRow);
                short whatShort2 = mRawBuffer.getShort();
                bayer[1] = 32767 & whatShort2;

                int oneRowAhead = (row + 1) * width * 2 + oneColBack;
                mRawBuffer.position(oneRowAhead);
                short whatShort3 = mRawBuffer.getShort();
                bayer[2] = 32767 & whatShort3;

                int oneColAfterOneRowAhead = (row + 1) * width * 2 + ((col)*2);
                mRawBuffer.position(oneColAfterOneRowAhead);
                short whatShort4 = mRawBuffer.getShort();
                bayer[3] = 32767 & whatShort4;

            } else { //Find BG
                int oneColBack = (col-1) * 2;
                // For an odd row and odd column both offsets step back by one, so the pixel itself
                // is bayer[3].
                int aheadOneRowBack = (row - 1) * width * 2;
                //Get first value at col-1,row-1
                int where = oneColBack + aheadOneRowBack;
                mRawBuffer.position(where);
                short whatShort = mRawBuffer.getShort();
                bayer[0] = 32767 & whatShort;

                int sameRow = ((col)*2) + aheadOneRowBack;
                mRawBuffer.position(sameRow);
                short whatShort2 = mRawBuffer.getShort();
                bayer[1] = 32767 & whatShort2;

                int prevColSameRow = ahead + oneColBack;
                mRawBuffer.position(prevColSameRow);
                short whatShort3 = mRawBuffer.getShort();
                bayer[2] = 32767 & whatShort3;

                mRawBuffer.position((col*2) + ahead);
                short whatShort4 = mRawBuffer.getShort();
                bayer[3] = 32767 & whatShort4;

            }
        }

        return bayer;
    }
}
