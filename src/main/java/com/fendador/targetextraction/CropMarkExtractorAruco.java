/*
 * Prepares camera frames for target detection and finds the target's crop marks in them. The
 * constructor and updateImage crop a centred square from the image's bitmap, rotate it for
 * portrait devices, and write it back into the image. They record where the square was taken in
 * mRegionOfInterest. getCropMarksAroundTarget then checks brightness and asks native code for
 * ArUco corners. It orders four symbols by position, picks one corner per symbol according to
 * which identifier sorts first, and, when raw sensor data exists, maps those corners back to
 * raw-image coordinates using the stored crop offsets. Debug flags add drawn rectangles or circles
 * to the working Mat, to mModifiedBitmap, or directly into the raw bytes.
 */
package com.fendador.targetextraction;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.fendador.imageclasses.FendadorImage;
import com.fendador.ucpsdk.CropMarkCoordinates;
import com.fendador.ucpsdk.UcpException;
import com.fendador.ucpsdk.UcpExceptionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class CropMarkExtractorAruco implements CropMarkExtractor {

    private Context mContext;
    private boolean mIsLandscapeOrientation;
    /**
     * Set by prepPhotoForCropping and read later by convertImageCropsToRawCrops to add the crop
     * offset back; it stays null if no bitmap was present when cropping ran.
     */
    private Rect mRegionOfInterest;
    /**
     * Halves the bitmap's width (landscape) or height (portrait) to get the square's side, and is
     * also used as the centring divisor.
     */
    private static final int CROP_FACTOR = 2;
    DisplayMetrics mDisplayMetrics;
    private FendadorImage mCameraImage;
    /**
     * Mean gray level of the last analysed frame, 0 to 255; it stays 0 until
     * getCropMarksAroundTarget has run once.
     */
    private float mImageAnalyzedExposure;
    /**
     * Static, so it is shared by every instance and holds the last debug image drawn by any of
     * them.
     */
    public static Bitmap mModifiedBitmap;

    /** Constructor for CropMarkExtractorAruco */
    public CropMarkExtractorAruco(Context context, FendadorImage cameraImage) {
        // Cropping runs here at once, so the caller's image has its bitmap replaced by the crop
        // before the first extraction.
        mContext = context;
        mDisplayMetrics = mContext.getResources().getDisplayMetrics();
        mCameraImage = cameraImage;
        prepPhotoForCropping();
    }

    @Override
    public void updateImage(FendadorImage cameraImage) {
        // Crops the new image in place as well; passing the same image twice would crop its
        // already-cropped bitmap a second time.
        mCameraImage = cameraImage;
        prepPhotoForCropping();
    }

    /**
     * Returns the value from the most recent getCropMarksAroundTarget call, including one that
     * ended in the dark-environment exception.
     */
    public float getImageAnalyzedExposure() {
        return mImageAnalyzedExposure;
    }

    /**
     * Works on the cropped bitmap left by prepPhotoForCropping, so its coordinates are
     * cropped-image coordinates. Returns null when there is no bitmap or the native detector finds
     * nothing. Otherwise it returns an ImageInfo even when fewer than four marks were found, with
     * the marks object describing what was seen.
     */
    @Override
    public synchronized ImageInfo getCropMarksAroundTarget() throws UcpException {

        if (mCameraImage.getBitmap() == null) {
            return null;
        }

        // The RGBA Mat is converted twice: to RGB for the detector and for debug drawing, and to
        // gray for both the brightness check and detection.
        Mat bitmap = new Mat();
        Utils.bitmapToMat(mCameraImage.getBitmap(), bitmap);
        Mat bitmapColor = new Mat();
        Imgproc.cvtColor(bitmap, bitmapColor, Imgproc.COLOR_RGBA2RGB);
        Mat bitmapGray = new Mat();
        Imgproc.cvtColor(bitmap, bitmapGray, Imgproc.COLOR_RGBA2GRAY);
        // Core.mean returns one value per channel; the gray Mat has a single channel, so val[0] is
        // the average brightness.
        mImageAnalyzedExposure = (float)Core.mean(bitmapGray).val[0];
        // A frame at or below the threshold unlocks exposure so the camera can adapt, then aborts
        // with DARK_ENVIRONMENT_DETECTED before any detection runs.
        if (mImageAnalyzedExposure <= TargetExtractionConstants.MINIMUM_EXPOSURE_THRESHOLD) {
            mCameraImage.setExposureLocked(false);
            throw new UcpException("Low light environment detected.",
                    UcpExceptionType.DARK_ENVIRONMENT_DETECTED, Thread.currentThread().getStackTrace());
        }

        // The native call receives raw Mat addresses, so both Mats must stay referenced until it
        // returns, as the locals here do.
        float[] arucoPoints = jniGetArucoCorners(bitmapGray.getNativeObjAddr(), bitmapColor.getNativeObjAddr());

        if (arucoPoints == null) {
            return null;
        }

        CropMarkCoordinates cropMarks = findTarget(arucoPoints); // Holds crop marks in *cropped image* coordinates.
        // Debug drawing needs exactly four sorted points, because the patch layout is defined by
        // four corners.
        if (cropMarks != null && cropMarks.getSortedPoints().size() == 4) {
            if (TargetExtractionConstants.IS_DRAWING_RECTANGLES) {
                drawRectangles(bitmapColor, cropMarks.getSortedPoints());
            }
            if (TargetExtractionConstants.IS_DRAWING_CROP_POINTS) {
                saveBitmapWithCirclesDrawn(bitmapColor, cropMarks);
            }
        }

        ImageInfo imageInfo = new ImageInfo(mCameraImage, cropMarks);
        return imageInfo;
    }

    /**
     * Implemented in the aruco_opencv library loaded by the static block; a null result means no
     * corners were returned.
     */
    public native float[] jniGetArucoCorners(long addrGray, long addrColor);

    /**
     * Returns four flags, one per known identifier (923, 1001, 1007, 241 in slots 0 to 3). Unknown
     * identifiers are ignored and repeated ones just set the same flag again.
     */
    private ArrayList<Boolean> checkWhichSymbolsFound(ArrayList<ArucoSymbol> finalSymbols) {
        ArrayList<Boolean> symbolsFound = new ArrayList<Boolean>(Arrays.asList(new Boolean[4]));
        Collections.fill(symbolsFound, false);
        for (int i = 0; i < finalSymbols.size(); i++) {
            if (finalSymbols.get(i).getIdentifier() == 923) {
                symbolsFound.set(0, true);
            } else if (finalSymbols.get(i).getIdentifier() == 1001) {
                symbolsFound.set(1, true);
            } else if (finalSymbols.get(i).getIdentifier() == 1007) {
                symbolsFound.set(2, true);
            } else if (finalSymbols.get(i).getIdentifier() == 241) {
                symbolsFound.set(3, true);
            }
        }
        return symbolsFound;
    }

    /**
     * Builds crop marks from the native corner array. A result holding raw coordinates is returned
     * only when four marks are valid and the image carries both raw bytes and a raw size;
     * otherwise the cropped-coordinate marks from getCropMarks are returned, which may hold null
     * or empty points.
     */
    private CropMarkCoordinates findTarget(float[] arucoPoints) {
        ArrayList<ArucoSymbol> symbols = ArucoSymbol.getSymbols(arucoPoints, 1);

        if (symbols == null) {
            return null;
        }

        ArrayList<Boolean> symbolsFound = checkWhichSymbolsFound(symbols);
        ArrayList<ArucoSymbol> finalSymbols = getSortedSymbols(symbols);
        CropMarkCoordinates cropMarks = getCropMarks(finalSymbols, symbolsFound);

        // The size test must come first: with fewer than four symbols getCropMarks passes a null
        // point list, and the short-circuit keeps areCropMarksValid from running on it.
        if (finalSymbols.size() == 4 && cropMarks.areCropMarksValid()) {
            cropMarks.setRotationVector(finalSymbols.get(0).getRotationVector());
            cropMarks.setTranslationVector(finalSymbols.get(0).getTranslationVector());
            int rotation = cropMarks.getRotation();
            // The new object below is built from scratch, so rotation and the pose vectors of the
            // first sorted symbol are copied onto it explicitly.
            if (mCameraImage.getRawBytes() != null && mCameraImage.getRawImageSize() != null) {
                ArrayList<Point> rawCropMarks = convertImageCropsToRawCrops(cropMarks.getSortedPoints()); // Holds crop marks in *full-size image* coordinates.
                CropMarkCoordinates cropMarksWithRaw = new CropMarkCoordinates(cropMarks.getSortedPoints(), rawCropMarks, symbolsFound); // Holds crop marks in both cropped and full-size image coordinates.
                // Drawing into the raw bytes happens before returning, so callers get the raw
                // buffer already marked when the rectangle flag is on.
                saveRawPhotograph(cropMarksWithRaw);
                cropMarksWithRaw.setRotation(rotation);
                if (finalSymbols.size() == 4) {
                    cropMarksWithRaw.setRotationVector(finalSymbols.get(0).getRotationVector());
                    cropMarksWithRaw.setTranslationVector(finalSymbols.get(0).getTranslationVector());
                }
                return cropMarksWithRaw;
            }
        }
        return cropMarks;

    }

    /**
     * Maps four sorted cropped-image points to raw sensor coordinates. It undoes the crop offset,
     * undoes the portrait rotation with (x, y) to (y, W - x), reorders the points, then scales.
     * Example with image size 4000x3000, ROI at x=500, y=1000, and raw 8000x6000: point (100, 200)
     * becomes (1100, 700), then (700, 3000 - 1100) = (700, 1900), then ×2 gives (1400, 3800).
     */
    private ArrayList<Point> convertImageCropsToRawCrops(ArrayList<Point> markCoordinatesImage) {
        ArrayList<Point> markCoordinatesRaw = new ArrayList<>();
        ArrayList<Point> crops = new ArrayList<>();
        ArrayList<Point> offsetCrops = new ArrayList<>();

        // The names are crossed: imageHeight holds the image size's width and imageWidth its
        // height, matching the rotated frame the points live in.
        int imageHeight = mCameraImage.getImageSize().getWidth();
        int imageWidth = mCameraImage.getImageSize().getHeight();

        // The ROI's y is added to point x and its x to point y, because the cropped bitmap was
        // rotated 90 degrees, which swapped its axes.
        int xOffsetCroppedImage = mRegionOfInterest.y;
        int yOffsetCroppedImage = mRegionOfInterest.x;

        for (Point p : markCoordinatesImage) {
            offsetCrops.add(new Point(p.x + xOffsetCroppedImage, p.y + yOffsetCroppedImage));
        }

        // Reorders the points: output slots 0 to 3 take inputs 1, 3, 0 and 2.
        crops.add(new Point(offsetCrops.get(1).y, imageWidth - offsetCrops.get(1).x));
        crops.add(new Point(offsetCrops.get(3).y, imageWidth - offsetCrops.get(3).x));
        crops.add(new Point(offsetCrops.get(0).y, imageWidth - offsetCrops.get(0).x));
        crops.add(new Point(offsetCrops.get(2).y, imageWidth - offsetCrops.get(2).x));

        // The default scale is the raw size over the processed image size; on API 23 and later it
        // is replaced below.
        float xScalerWidth = 0;
        float yScalerHeight = 0;
        xScalerWidth = (float) mCameraImage.getRawImageSize().getWidth() / (float) imageHeight;
        yScalerHeight = (float) mCameraImage.getRawImageSize().getHeight() / (float) imageWidth;

        float xOffset = 0;
        float yOffset = 0;

        // On API 23 and later, the scale comes from the pre-correction active array, and its left
        // and top are added as offsets. The offsets are zeroed when the array's width equals the
        // raw width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // API 23
            xScalerWidth = mCameraImage.getCameraCharacteristics().get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE).width() / (float) imageHeight;
            yScalerHeight = mCameraImage.getCameraCharacteristics().get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE).height() / (float) imageWidth;
            xOffset = mCameraImage.getCameraCharacteristics().get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE).left;
            yOffset = mCameraImage.getCameraCharacteristics().get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE).top;
            float widthDiff = mCameraImage.getCameraCharacteristics().get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE).right;
            widthDiff -= mCameraImage.getCameraCharacteristics().get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE).left;
            // Offsets only apply when the pre-correction array width differs from the raw image width
            if (widthDiff == mCameraImage.getRawImageSize().getWidth()) {
                xOffset = 0;
                yOffset = 0;
            }
        }

        // The (int) casts truncate toward zero, so each raw coordinate can be up to one pixel
        // short of the exact scaled value.
        markCoordinatesRaw.add(new Point((int)((crops.get(0).x*xScalerWidth)+xOffset), (int)((crops.get(0).y*yScalerHeight)+yOffset)));
        markCoordinatesRaw.add(new Point((int)((crops.get(1).x*xScalerWidth)+xOffset), (int)((crops.get(1).y*yScalerHeight)+yOffset)));
        markCoordinatesRaw.add(new Point((int)((crops.get(2).x*xScalerWidth)+xOffset), (int)((crops.get(2).y*yScalerHeight)+yOffset)));
        markCoordinatesRaw.add(new Point((int)((crops.get(3).x*xScalerWidth)+xOffset), (int)((crops.get(3).y*yScalerHeight)+yOffset)));

        return markCoordinatesRaw;
    }

    /**
     * Picks one corner (index 0 or 1) from each sorted symbol. The choice, and the rotation
     * stored, depend on which identifier sorted first. With not exactly four symbols the point
     * list is null and rotation 0. With four symbols whose first identifier is none of the known
     * ones, the list stays empty.
     */
    private CropMarkCoordinates getCropMarks(ArrayList<ArucoSymbol> finalSymbols, ArrayList<Boolean> symbolsFound) {
        int rotation = 0;
        ArrayList<Point> cropMarks = new ArrayList<>();

        if (finalSymbols.size() != 4) {
            cropMarks = null;
        } else if(finalSymbols.get(0).getIdentifier() == 923) { // No rotation of image
            rotation = 0;
            cropMarks.add(new Point(finalSymbols.get(0).getArucoPoints().get(0)));
            cropMarks.add(new Point(finalSymbols.get(1).getArucoPoints().get(1)));
            cropMarks.add(new Point(finalSymbols.get(2).getArucoPoints().get(0)));
            cropMarks.add(new Point(finalSymbols.get(3).getArucoPoints().get(1)));
        } else if (finalSymbols.get(0).getIdentifier() == 1001) { // Rotate image 90 degrees CW
            rotation = 270;
            cropMarks.add(new Point(finalSymbols.get(0).getArucoPoints().get(1)));
            cropMarks.add(new Point(finalSymbols.get(1).getArucoPoints().get(1)));
            cropMarks.add(new Point(finalSymbols.get(2).getArucoPoints().get(0)));
            cropMarks.add(new Point(finalSymbols.get(3).getArucoPoints().get(0)));

        } else if (finalSymbols.get(0).getIdentifier() == 1007) { // Rotate image 90 degrees CCW
            rotation = 90;
            cropMarks.add(new Point(finalSymbols.get(0).getArucoPoints().get(0)));
            cropMarks.add(new Point(finalSymbols.get(1).getArucoPoints().get(0)));
            cropMarks.add(new Point(finalSymbols.get(2).getArucoPoints().get(1)));
            cropMarks.add(new Point(finalSymbols.get(3).getArucoPoints().get(1)));

        } else if (finalSymbols.get(0).getIdentifier() == 241) { // Rotate image 180 degrees
            rotation = 180;
            cropMarks.add(new Point(finalSymbols.get(0).getArucoPoints().get(1)));
            cropMarks.add(new Point(finalSymbols.get(1).getArucoPoints().get(0)));
            cropMarks.add(new Point(finalSymbols.get(2).getArucoPoints().get(1)));
            cropMarks.add(new Point(finalSymbols.get(3).getArucoPoints().get(0)));
        }

        // Pose vectors come from the first sorted symbol whenever any symbol exists, even when no
        // crop marks were chosen.
        CropMarkCoordinates cropMarkCoordinates = new CropMarkCoordinates(cropMarks, symbolsFound);
        cropMarkCoordinates.setRotation(rotation);
        if (finalSymbols.size() > 0) {
            cropMarkCoordinates.setRotationVector(finalSymbols.get(0).getRotationVector());
            cropMarkCoordinates.setTranslationVector(finalSymbols.get(0).getTranslationVector());
        }
        return cropMarkCoordinates;

    }

    /**
     * Chooses four symbols by the position of their corner 0 and returns them as topRight,
     * bottomRight, topLeft, bottomLeft. Fewer than four symbols are returned unchanged and
     * unordered; with more than four, only the two smallest-x and then the two smallest-y of the
     * rest are kept.
     */
    private ArrayList<ArucoSymbol> getSortedSymbols(ArrayList<ArucoSymbol> symbols) {
        ArrayList<ArucoSymbol> finalSymbols = new ArrayList<>();

        if (symbols.size() < 4) {
            return symbols;
        }

        // These empty placeholders are overwritten by the loops whenever at least four symbols are
        // present.
        ArucoSymbol topLeft = new ArucoSymbol();
        ArucoSymbol topRight = new ArucoSymbol();
        ArucoSymbol bottomLeft = new ArucoSymbol();
        ArucoSymbol bottomRight = new ArucoSymbol();

        // The first pass tracks the two smallest x values. When a new minimum appears, the old
        // minimum moves to second place. For x = 50, 10, 400, 380 it ends with topRight at x=10
        // and topLeft at x=50.
        int lowestX = Integer.MAX_VALUE;
        int secondLowestX = Integer.MAX_VALUE;
        int lowestY = Integer.MAX_VALUE;
        int secondLowestY = Integer.MAX_VALUE;

        // Looking for top left and top right ArucoSymbols
        for (int i = 0; i < symbols.size(); i++) {
            if (symbols.get(i).getArucoPoints().get(0).x < lowestX) {
                if (lowestX < secondLowestX) {
                    secondLowestX = lowestX;
                    topLeft = topRight;
                }
                lowestX = symbols.get(i).getArucoPoints().get(0).x;
                topRight = symbols.get(i);
            }

            // The identity check stops the symbol just made the minimum from also being taken as
            // the second smallest.
            if (symbols.get(i).getArucoPoints().get(0).x < secondLowestX && symbols.get(i) != topRight) {
                secondLowestX = symbols.get(i).getArucoPoints().get(0).x;
                topLeft = symbols.get(i);
            }
        }

        // After this swap, topLeft holds the one of the pair with the larger or equal y.
        if (topLeft.getArucoPoints().get(0).y < topRight.getArucoPoints().get(0).y) {
            ArucoSymbol tempSymbol = topLeft;
            topLeft = topRight;
            topRight = tempSymbol;
        }

        for (int i = 0; i < symbols.size(); i++) {
            // The second pass repeats the two-smallest search on y, skipping the two symbols
            // already chosen; bottomRight gets the smallest y and bottomLeft the next.
            if (symbols.get(i).getArucoPoints().get(0).y < lowestY && symbols.get(i) != topRight && symbols.get(i) != topLeft) {
                if (lowestY < secondLowestY) {
                    secondLowestY = lowestY;
                    bottomLeft = bottomRight;
                }
                lowestY = symbols.get(i).getArucoPoints().get(0).y;
                bottomRight = symbols.get(i);
            }

            if (symbols.get(i).getArucoPoints().get(0).y < secondLowestY && symbols.get(i) != topRight && symbols.get(i) != topLeft && symbols.get(i) != bottomRight) {
                secondLowestY = symbols.get(i).getArucoPoints().get(0).y;
                bottomLeft = symbols.get(i);
            }
        }

        if (bottomLeft.getArucoPoints().get(0).y < bottomRight.getArucoPoints().get(0).y) {
            ArucoSymbol tempSymbol = bottomLeft;
            bottomLeft = bottomRight;
            bottomRight = tempSymbol;
        }

        // Callers rely on this slot order: getCropMarks reads corners by slot, and slot 0 decides
        // rotation and pose.
        finalSymbols.add(topRight);
        finalSymbols.add(bottomRight);
        finalSymbols.add(topLeft);
        finalSymbols.add(bottomLeft);
        return finalSymbols;
    }

    static {
        // A failed OpenCV init is only logged; loading the native detector library still follows,
        // and System.loadLibrary throws UnsatisfiedLinkError if it is absent.
        if (!OpenCVLoader.initDebug()) {
            Log.e("CropMarkExtractorAruco", "OpenCV library not found.");
        }
        System.loadLibrary("aruco_opencv");
    }

    /**
     * Replaces the image's bitmap with a centred square crop and fills mRegionOfInterest, which
     * later coordinate mapping depends on. The device configuration, not the bitmap shape, decides
     * the side length. For example, portrait with a 3000x4000 bitmap gives side 2000 at (500,
     * 1000).
     */
    private void prepPhotoForCropping() {
        // Without a bitmap it only warns and leaves the earlier mRegionOfInterest in place.
        if (mCameraImage == null || mCameraImage.getBitmap() == null) {
            Log.w(TargetExtractionConstants.LOG_TAG, TargetExtractionConstants.WARNING_CROP_WITHOUT_BITMAP);
            return;
        }

        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mIsLandscapeOrientation = true;
        } else {
            mIsLandscapeOrientation = false;
        }

        mRegionOfInterest = new Rect();
        if (mIsLandscapeOrientation) {
            mRegionOfInterest.width = mCameraImage.getBitmap().getWidth() / CROP_FACTOR;
            mRegionOfInterest.height = mCameraImage.getBitmap().getWidth() / CROP_FACTOR;
        } else {
            mRegionOfInterest.width = mCameraImage.getBitmap().getHeight() / CROP_FACTOR;
            mRegionOfInterest.height = mCameraImage.getBitmap().getHeight() / CROP_FACTOR;
        }

        // CROP_FACTOR is reused here as the divisor 2 that centers the square. For example, a
        // 4000x3000 landscape bitmap gives a 2000x2000 ROI at (1000, 500).
        mRegionOfInterest.x = (mCameraImage.getBitmap().getWidth() - mRegionOfInterest.width) / CROP_FACTOR;
        mRegionOfInterest.y = (mCameraImage.getBitmap().getHeight() - mRegionOfInterest.height) / CROP_FACTOR;

        Mat bitmap = new Mat();
        Utils.bitmapToMat(mCameraImage.getBitmap(), bitmap);
        // This Mat is a view into the full-frame Mat, not a copy; matToBitmap needs a target of
        // exactly the ROI size, which the bitmap created next has.
        Mat croppedImage = new Mat(bitmap, mRegionOfInterest);
        Bitmap croppedBitmap = Bitmap.createBitmap(mRegionOfInterest.width, mRegionOfInterest.height, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(croppedImage, croppedBitmap);
        if (!mIsLandscapeOrientation) {
            // Rotate the image so ArucoSymbol detection works with a portrait photo
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight(), matrix, true);
        }
        // From here on getBitmap returns the crop, so detection and all point coordinates refer to
        // it.
        mCameraImage.setBitmap(croppedBitmap);
    }

    static private final int CIRCLE_RADIUS = 3;
    static private final double CIRCLE_LINE_THICKNESS = -1; // filled circle
    static private final Scalar CIRCLE_COLOR_BLUE = new Scalar(0xff, 0, 0);
    /**
     * Passed to adjustROI as the left and right growth of the debug image's view.
     */
    static private final int ROI_SIDE = 300; // pixels (for ROI image showing matched points)
    /**
     * Passed to adjustROI as the top and bottom growth of the debug image's view.
     */
    static private final int ROI_POINT = 500; // corner of ROI image showing matched points

    /**
     * Marks each crop point with a filled circle on the RGB Mat and copies the result into the
     * static mModifiedBitmap. The scaling factors of 1 leave points where they are.
     */
    private void saveBitmapWithCirclesDrawn(Mat photo, CropMarkCoordinates cropMarkCoordinates) {

        final double xScalingFactor = 1;
        final double yScalingFactor = 1;
        /* Draw circles at matched points of bitmapColor */
        for (int i = 0; i < cropMarkCoordinates.getSortedPoints().size(); i++) {
            org.opencv.core.Point point = new org.opencv.core.Point(cropMarkCoordinates.getSortedPoints().get(i).x / xScalingFactor, cropMarkCoordinates.getSortedPoints().get(i).y / yScalingFactor);
            Imgproc.circle(photo, point, CIRCLE_RADIUS, CIRCLE_COLOR_BLUE, ((int)CIRCLE_LINE_THICKNESS));
        }
        /* Save single ROI image of matched points of bitmapColor */
        Mat regionOfInterestImage = photo.adjustROI(ROI_POINT, ROI_POINT, ROI_SIDE, ROI_SIDE);
        // adjustROI changes photo's own view and returns it, so the bitmap is sized from the
        // adjusted view, which OpenCV keeps inside the parent matrix.
        Bitmap modifiedBitmapRoi = Bitmap.createBitmap(regionOfInterestImage.width(), regionOfInterestImage.height(), Bitmap.Config.ARGB_8888);
        // The static field is assigned before matToBitmap fills the pixels.
        mModifiedBitmap = modifiedBitmapRoi;
        Utils.matToBitmap(regionOfInterestImage, modifiedBitmapRoi);
    }

    /**
     * Only acts when rectangle drawing is on, and then draws straight into the image's raw byte
     * buffer.
     */
    private void saveRawPhotograph(CropMarkCoordinates cropMarks) {
        if (TargetExtractionConstants.IS_DRAWING_RECTANGLES) {
            drawRawRectangles(cropMarks.getSortedRawPoints());
        }
    }

    /**
     * Outlines sampling patches on the RGB Mat: a 9 by 8 grid spanning slightly beyond the marks,
     * and one central patch in white.
     */
    private void drawRectangles(Mat bitmapColor, ArrayList<Point> cropMarks) {
        ShortRect[] outerRects = extractColorsFrom(cropMarks, -0.01f, -0.01f, 1.0f, .99f, 9, 8);
        ShortRect[] innerRects = extractColorsFrom(cropMarks, 0.375f, 0.425f, 0.625f, .675f, 1, 1);

        for (int i = 0; i < outerRects.length; i++) {
            org.opencv.core.Point topLeft = new org.opencv.core.Point(outerRects[i].mLeft, outerRects[i].mTop);
            org.opencv.core.Point bottomRight = new org.opencv.core.Point(outerRects[i].mRight, outerRects[i].mBottom);
            Imgproc.rectangle(bitmapColor, topLeft, bottomRight, CIRCLE_COLOR_BLUE);
        }

        for (int i = 0; i < innerRects.length; i++) {
            org.opencv.core.Point topLeft = new org.opencv.core.Point(innerRects[i].mLeft, innerRects[i].mTop);
            org.opencv.core.Point bottomRight = new org.opencv.core.Point(innerRects[i].mRight, innerRects[i].mBottom);
            Imgproc.rectangle(bitmapColor, topLeft, bottomRight, new Scalar(0xff, 0xff, 0xff));
        }
    }

    /**
     * Draws the same kind of patch outlines into the raw buffer. Patch counts (8 by 9) and inner
     * fractions are swapped relative to drawRectangles, as the raw points have x and y exchanged
     * by convertImageCropsToRawCrops.
     */
    private void drawRawRectangles(ArrayList<Point> cropMarks) {
        ShortRect[] outerRects = extractColorsFrom(cropMarks, -0.0f, -0.005f, 0.982f, 1.0f, 8, 9);
        ShortRect[] innerRects = extractColorsFrom(cropMarks, 0.425f, 0.375f, 0.675f, .625f, 1, 1);

        for (int i = 0; i < outerRects.length; i++) {
            Point topLeft    = new Point(outerRects[i].mLeft, outerRects[i].mTop);
            Point bottomRight = new Point(outerRects[i].mRight, outerRects[i].mBottom);

            // The buffer is treated as 2 bytes per pixel with a row stride of 2 × raw width, so a
            // pixel (x, y) starts at byte 2·width·y + 2·x. With width 4000, (10, 20) gives 160020.
            byte color = 119;
            int start;
            int end;

            // Draw top line:
            start = 2 * mCameraImage.getRawImageSize().getWidth() * topLeft.y + 2 * topLeft.x;
            // Each step writes the byte, its neighbours on either side, and the same byte one row
            // above and below, so lines are about three rows thick. Rectangles must sit at least
            // one row and one byte inside the buffer, or the writes throw
            // ArrayIndexOutOfBoundsException.
            end = start + (bottomRight.x - topLeft.x) * 2;
            for (int j = start; j < end; j++) {
                mCameraImage.getRawBytes()[j + 0] = color;
                mCameraImage.getRawBytes()[j + 1] = color;
                mCameraImage.getRawBytes()[j - 1] = color;
                mCameraImage.getRawBytes()[j + 2 * mCameraImage.getRawImageSize().getWidth()] = color;
                mCameraImage.getRawBytes()[j - 2 * mCameraImage.getRawImageSize().getWidth()] = color;
            }

            // Draw bottom line:
            start = 2 * mCameraImage.getRawImageSize().getWidth() * bottomRight.y + 2 * bottomRight.x;
            // The bottom edge is walked backwards from the bottom-right pixel by the same byte
            // width as the top edge.
            end = start - (bottomRight.x - topLeft.x) * 2;
            for (int j = start; j > end; j--) {
                mCameraImage.getRawBytes()[j + 0] = color;
                mCameraImage.getRawBytes()[j + 1] = color;
                mCameraImage.getRawBytes()[j - 1] = color;
                mCameraImage.getRawBytes()[j + 2 * mCameraImage.getRawImageSize().getWidth()] = color;
                mCameraImage.getRawBytes()[j - 2 * mCameraImage.getRawImageSize().getWidth()] = color;
            }

            // Draw left line:
            start = 2 * mCameraImage.getRawImageSize().getWidth() * topLeft.y + 2 * topLeft.x;
            // Vertical edges step one full row (2 × width bytes) at a time down the left column,
            // from topLeft.y to bottomRight.y.
            end = 2 * mCameraImage.getRawImageSize().getWidth() * bottomRight.y + 2 * topLeft.x;
            for (int j = start; j < end; j += mCameraImage.getRawImageSize().getWidth() * 2) {
                mCameraImage.getRawBytes()[j + 0] = color;
                mCameraImage.getRawBytes()[j + 1] = color;
                mCameraImage.getRawBytes()[j - 1] = color;
                mCameraImage.getRawBytes()[j + 2 * mCameraImage.getRawImageSize().getWidth()] = color;
                mCameraImage.getRawBytes()[j - 2 * mCameraImage.getRawImageSize().getWidth()] = color;
            }

            // Draw right line:
            start = 2 * mCameraImage.getRawImageSize().getWidth() * bottomRight.y + 2 * bottomRight.x;
            // The right edge is walked upward from the bottom-right pixel to the top row.
            end = 2 * mCameraImage.getRawImageSize().getWidth() * topLeft.y + 2 * bottomRight.x;
            for (int j = start; j > end; j -= mCameraImage.getRawImageSize().getWidth() * 2) {
                mCameraImage.getRawBytes()[j + 0] = color;
                mCameraImage.getRawBytes()[j + 1] = color;
                mCameraImage.getRawBytes()[j - 1] = color;
                mCameraImage.getRawBytes()[j + 2 * mCameraImage.getRawImageSize().getWidth()] = color;
                mCameraImage.getRawBytes()[j - 2 * mCameraImage.getRawImageSize().getWidth()] = color;
            }
        }

        // The central patch is outlined the same way and in the same byte value as the outer grid.
        for (int i = 0; i < innerRects.length; i++) {
            Point topLeft = new Point(innerRects[i].mLeft, innerRects[i].mTop);
            Point bottomRight = new Point(innerRects[i].mRight, innerRects[i].mBottom);

            byte color = 119;
            int start;
            int end;

            // Draw top line:
            start = 2 * mCameraImage.getRawImageSize().getWidth() * topLeft.y + 2 * topLeft.x;
            end = start + (bottomRight.x - topLeft.x) * 2;
            for (int j = start; j < end; j++) {
                mCameraImage.getRawBytes()[j + 0] = color;
                mCameraImage.getRawBytes()[j + 1] = color;
                mCameraImage.getRawBytes()[j - 1] = color;
                mCameraImage.getRawBytes()[j + 2 * mCameraImage.getRawImageSize().getWidth()] = color;
                mCameraImage.getRawBytes()[j - 2 * mCameraImage.getRawImageSize().getWidth()] = color;
            }

            // Draw bottom line:
            start = 2 * mCameraImage.getRawImageSize().getWidth() * bottomRight.y + 2 * bottomRight.x;
            end = start - (bottomRight.x - topLeft.x) * 2;
            for (int j = start; j > end; j--) {
                mCameraImage.getRawBytes()[j + 0] = color;
                mCameraImage.getRawBytes()[j + 1] = color;
                mCameraImage.getRawBytes()[j - 1] = color;
                mCameraImage.getRawBytes()[j + 2 * mCameraImage.getRawImageSize().getWidth()] = color;
                mCameraImage.getRawBytes()[j - 2 * mCameraImage.getRawImageSize().getWidth()] = color;
            }

            // Draw left line:
            start = 2 * mCameraImage.getRawImageSize().getWidth() * topLeft.y + 2 * topLeft.x;
            end = 2 * mCameraImage.getRawImageSize().getWidth() * bottomRight.y + 2 * topLeft.x;
            for (int j = start; j < end; j += mCameraImage.getRawImageSize().getWidth() * 2) {
                mCameraImage.getRawBytes()[j + 0] = color;
                mCameraImage.getRawBytes()[j + 1] = color;
                mCameraImage.getRawBytes()[j - 1] = color;
                mCameraImage.getRawBytes()[j + 2 * mCameraImage.getRawImageSize().getWidth()] = color;
                mCameraImage.getRawBytes()[j - 2 * mCameraImage.getRawImageSize().getWidth()] = color;
            }

            // Draw right line:
            start = 2 * mCameraImage.getRawImageSize().getWidth() * bottomRight.y + 2 * bottomRight.x;
            end = 2 * mCameraImage.getRawImageSize().getWidth() * topLeft.y + 2 * bottomRight.x;
            for (int j = start; j > end; j -= mCameraImage.getRawImageSize().getWidth() * 2) {
                mCameraImage.getRawBytes()[j + 0] = color;
                mCameraImage.getRawBytes()[j + 1] = color;
                mCameraImage.getRawBytes()[j - 1] = color;
                mCameraImage.getRawBytes()[j + 2 * mCameraImage.getRawImageSize().getWidth()] = color;
                mCameraImage.getRawBytes()[j - 2 * mCameraImage.getRawImageSize().getWidth()] = color;
            }
        }
    }

    /**
     * Lays a grid of patchHCount by patchVCount rectangles over the quadrilateral defined by the
     * four crop marks. Left, top, right and bottom are fractions of that area, and negative or
     * above-1 values reach past the marks.
     */
    private ShortRect[] extractColorsFrom(ArrayList<Point> cropMarks, float left, float top, float right, float bottom, int patchHCount, int patchVCount) {

        TargetExtractionPatchSample patchSample = new TargetExtractionPatchSample();
        // The array is sized to hold one rectangle per patch and is filled by calcPatches.
        ShortRect[] areaToSample = new ShortRect[patchHCount * patchVCount];


        patchSample.addArea(left, top, right, bottom, patchHCount, patchVCount);
        // Coordinates are cast to short, so values above 32767 wrap and would misplace the
        // patches.
        patchSample.calcPatches( new ShortPoint((short)cropMarks.get(0).x, (short)cropMarks.get(0).y)
                          , new ShortPoint((short)cropMarks.get(1).x, (short)cropMarks.get(1).y)
                          , new ShortPoint((short)cropMarks.get(2).x, (short)cropMarks.get(2).y)
                          , new ShortPoint((short)cropMarks.get(3).x, (short)cropMarks.get(3).y)
                          , areaToSample);

        return areaToSample;
    }
}
