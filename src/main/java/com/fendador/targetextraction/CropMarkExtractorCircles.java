package com.fendador.targetextraction;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;

import com.fendador.imageclasses.FendadorImage;
import com.fendador.ucpsdk.CropMarkCoordinates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Use OpenCV library to perform blob analysis on bitmap to find circles.
 * Determine whether sets of detected circles form a rectangle.
 */
public class CropMarkExtractorCircles implements CropMarkExtractor {

  // Factor by which the image is scaled down for circle detection
  private static final int SCALE_FACTOR = 2;
  /**
   * The side of the centered square crop is the relevant bitmap side divided by this. For example,
   * a 4000x3000 landscape bitmap gives a 2000x2000 region at (1000, 500).
   */
  private static final int CROP_FACTOR = 2;
  // Amount allowed for side length differences when determining whether set of detected circles are
  // intended
  // to form a rectangle
  private static final int RECTANGLE_TOLERANCE = 50;
  // Factor used to determine if measurement photograph is sharp enough for crop mark extraction
  private static final float SHARPNESS_FACTOR = 5f;

  DisplayMetrics mDisplayMetrics;
  private FendadorImage mCameraImage;
  private boolean mIsLandscapeOrientation;
  private Bitmap mCroppedBitmapWithCropMarksShown;
  private Context mContext;
  private Rect mRegionOfInterest;
  private boolean mIsVersion3Card = false;
  private int mMeasurementNumber = 0;

  static {
    // Both the OpenCV load and the native library load run once, when the class is first used. A
    // failed initDebug is only logged, and loadLibrary still runs.
    if (!OpenCVLoader.initDebug()) {
      Log.e("CropMarkExtractorAruco", "OpenCV library not found.");
    }
    System.loadLibrary("aruco_opencv");
  }

  /**
   * Constructor for CropMarkExtractor
   *
   * @param context is the context of the activity where target extraction is started
   * @param cameraImage takes in just the camera image as it's all that is needed to use openCV.
   */
  public CropMarkExtractorCircles(Context context, FendadorImage cameraImage) {
    // The image is cropped here, so the image held after construction is already the centered
    // square, not the original frame.
    this.mContext = context;
    this.mDisplayMetrics = context.getResources().getDisplayMetrics();
    this.mCameraImage = cameraImage;
    cropBitmapAndAssignUpdatesToCameraImage();
  }

  // This method allows the image to be updated of the extractor
  @Override
  public void updateImage(FendadorImage cameraImage) {
    // The new image is cropped and, in portrait, rotated at once, so callers must pass uncropped
    // frames every time.
    this.mCameraImage = cameraImage;
    cropBitmapAndAssignUpdatesToCameraImage();
  }

  // This method can be used to get the bitmap before crop marks are extracted
  public FendadorImage getCameraImage() {
    // This returns the cropped, possibly rotated image, because the constructor and updateImage
    // replace its bitmap.
    return mCameraImage;
  }

  // True: Use version3 extraction scheme, False: Use default extraction scheme.
  public void setExtractionSchemeForVersion3(boolean isVersion3Card) {
    this.mIsVersion3Card = isVersion3Card;
  }

  /**
   * This value is only passed on to the task that saves the annotated bitmap.
   */
  public void setMeasurement(int measurementNumber) {
    this.mMeasurementNumber = measurementNumber;
  }

  /**
   * Analyze Bitmap to find targets.
   *
   * @return an ImageInfo holding the camera image and the crop marks found, which are null if the
   *     circles do not form a valid target; null if the photograph is not sharp enough or four
   *     circles are not detected.
   */
  @Override
  public synchronized ImageInfo getCropMarksAroundTarget() {
    if (mCameraImage.getBitmap() == null) {
      return null;
    }

    // We need to make a copy of the image since we make changes to it.
    Bitmap img =
        Bitmap.createScaledBitmap(
            mCameraImage.getBitmap(),
            mCameraImage.getBitmap().getWidth() / SCALE_FACTOR,
            mCameraImage.getBitmap().getHeight() / SCALE_FACTOR,
            false);

    // Convert bitmap to a OpenCV Mat object
    Mat returnMat = new Mat();
    // This keeps the colour version, which is used later only for drawing the found circles.
    Utils.bitmapToMat(img, returnMat);

    // Make a gray version of the Mat to send into the blurring function, and performing blob
    // analysis.
    // The returnMat, which is the color version, is used for drawing circles higlighted the found
    // circles.
    Mat imgMat = new Mat();
    Imgproc.cvtColor(returnMat, imgMat, Imgproc.COLOR_RGB2GRAY);

    // Blurry frames are rejected before blurring and circle search. Sharpness is measured on the
    // unblurred gray image, because blurring first would lower the score.
    if (checkWhetherPhotographIsSharp(imgMat) < SHARPNESS_FACTOR) {
      return null;
    }

    // A light 3x3 blur reduces noise-driven false circles in HoughCircles.
    Imgproc.GaussianBlur(imgMat, imgMat, new org.opencv.core.Size(3.0, 3.0), 0.0);

    // Returns a 3 channel Mat with circle parameters
    Mat circles = new Mat();
    // Every detection parameter is tied to the scaled width. For example, 1000 columns give a
    // minimum center distance of 500 and radii from 15 to 62 pixels.
    int minimumDistanceBetweenCircles = imgMat.cols() / 2;
    int minimumCircleRadius = imgMat.cols() / 64;
    int maximumCircleRadius = imgMat.cols() / 16;
    // The accumulator resolution is the screen density, so the detection resolution depends on the
    // device, not on the image.
    Imgproc.HoughCircles(
        imgMat,
        circles,
        Imgproc.HOUGH_GRADIENT,
        mDisplayMetrics.density,
        minimumDistanceBetweenCircles,
        100.0,
        30.0,
        minimumCircleRadius,
        maximumCircleRadius);

    // Exactly four circles are required. Three or five detected circles return null, the same as
    // an unsharp photo.
    if (circles.cols() == 4) {
      Mat mat = new Mat();
      Utils.bitmapToMat(mCameraImage.getBitmap(), mat);
      FendadorImage cameraImage = mCameraImage;
      // The full-resolution Mat is passed in but is not read by findTarget.
      CropMarkCoordinates cropMarkCoordinates = findTarget(circles, mat);
      if (cropMarkCoordinates != null) {
        saveBitmapWithCirclesDrawn(returnMat, circles, cropMarkCoordinates);
      }
      // A non-null ImageInfo can still carry null crop marks, which means four circles were found
      // but did not form a rectangle. Callers must check both.
      return new ImageInfo(cameraImage, cropMarkCoordinates);
    } else {
      return null;
    }
  }

  /**
   * Crop input bitmap image to a centered square and update bitmap in FendadorImage object. In
   * portrait orientation the cropped bitmap is rotated by 90 degrees.
   */
  private void cropBitmapAndAssignUpdatesToCameraImage() {

    // With no bitmap, the image and mRegionOfInterest are left as they were, and mRegionOfInterest
    // stays null if this is the first call.
    if (mCameraImage == null || mCameraImage.getBitmap() == null) {
      Log.w(TargetExtractionConstants.LOG_TAG, TargetExtractionConstants.WARNING_CROP_WITHOUT_BITMAP);
      return;
    }

    if (mContext.getResources().getConfiguration().orientation
        == Configuration.ORIENTATION_LANDSCAPE) {
      mIsLandscapeOrientation = true;
    } else {
      mIsLandscapeOrientation = false;
    }

    mRegionOfInterest = new Rect();
    if (mIsLandscapeOrientation) {
      // The square side is taken from the width in landscape and from the height in portrait, and
      // the square is then centered on both axes.
      mRegionOfInterest.width = mCameraImage.getBitmap().getWidth() / CROP_FACTOR;
      mRegionOfInterest.height = mCameraImage.getBitmap().getWidth() / CROP_FACTOR;
    } else {
      mRegionOfInterest.width = mCameraImage.getBitmap().getHeight() / CROP_FACTOR;
      mRegionOfInterest.height = mCameraImage.getBitmap().getHeight() / CROP_FACTOR;
    }
    mRegionOfInterest.x = (mCameraImage.getBitmap().getWidth() - mRegionOfInterest.width) / 2;
    mRegionOfInterest.y = (mCameraImage.getBitmap().getHeight() - mRegionOfInterest.height) / 2;

    // Convert bitmap to a OpenCV Mat object
    Mat returnMat = new Mat();
    Utils.bitmapToMat(mCameraImage.getBitmap(), returnMat);

    // This submatrix shares the data of returnMat. Only the copy into inputBitmap below is kept.
    org.opencv.core.Mat croppedImage = new Mat(returnMat, mRegionOfInterest);
    Bitmap inputBitmap =
        Bitmap.createBitmap(
            mRegionOfInterest.width, mRegionOfInterest.height, Bitmap.Config.ARGB_8888);
    Utils.matToBitmap(croppedImage, inputBitmap);

    // Rotate the crop when the screen is in portrait mode
    if (!mIsLandscapeOrientation) {
      // Because the crop is square, a 90 degree rotation keeps its width and height.
      Matrix matrix = new Matrix();
      matrix.postRotate(90);
      inputBitmap =
          Bitmap.createBitmap(
              inputBitmap, 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight(), matrix, true);
    }

    // This replaces the bitmap in the shared image object, so any other holder of this FendadorImage
    // sees the cropped version.
    mCameraImage.setBitmap(inputBitmap);
  }

  /**
   * Determine crop mark locations based on four circles detected in frame. Determine if set
   * of four detected circles form a rectangle. If a rectangle is formed, then we will say the
   * circles are crop marks.
   *
   * @param circles circles detected by HoughCircles on the scaled-down image.
   * @param bit input color bitmap as an OpenCV mat
   * @return object containing the crop mark locations.
   */
  private CropMarkCoordinates findTarget(Mat circles, Mat bit) {
    ArrayList<Point> cropPoints = new ArrayList<>();
    // Circle centers are scaled back to full-resolution coordinates and rounded. For example,
    // 250.4 becomes 501.
    cropPoints.add(
        new Point(
            (int) Math.round(circles.get(0, 0)[0] * SCALE_FACTOR),
            (int) Math.round(circles.get(0, 0)[1] * SCALE_FACTOR)));
    cropPoints.add(
        new Point(
            (int) Math.round(circles.get(0, 1)[0] * SCALE_FACTOR),
            (int) Math.round(circles.get(0, 1)[1] * SCALE_FACTOR)));
    cropPoints.add(
        new Point(
            (int) Math.round(circles.get(0, 2)[0] * SCALE_FACTOR),
            (int) Math.round(circles.get(0, 2)[1] * SCALE_FACTOR)));
    cropPoints.add(
        new Point(
            (int) Math.round(circles.get(0, 3)[0] * SCALE_FACTOR),
            (int) Math.round(circles.get(0, 3)[1] * SCALE_FACTOR)));
    // An empty list returned here means fewer than four points were given.
    ArrayList<Point> sortedPoints = getSortedCropPoints(cropPoints);

    if (sortedPoints.size() != 4) {
      return null;
    }

    // Confirm detected circles form a rectangle
    if (isRectangle(
        sortedPoints.get(0), sortedPoints.get(1), sortedPoints.get(2), sortedPoints.get(3))) {
      // The radius of the first circle, times SCALE_FACTOR (2), is its radius at full resolution.
      // That single value is used to push all four corners outward. For example, a scaled radius
      // of 20 moves each corner 40 pixels.
      double radius = 2 * circles.get(0, 0)[2];
      ArrayList<Boolean> isCrossSolidArray =
          new ArrayList<Boolean>(Arrays.asList(new Boolean[sortedPoints.size()]));
      Collections.fill(isCrossSolidArray, true);

      // Crop marks defined as boundary around color chart, so these coordiantes are for
      // boundary. They are in the order: top left, top right, bottom left, bottom right
      ArrayList<Point> points = new ArrayList<Point>();
      // Each corner is pushed away from the card's center by that radius, so the boundary encloses
      // the marks rather than passing through their centers.
      points.add(
          new Point(
              (int) Math.round(sortedPoints.get(0).x - radius),
              (int) Math.round(sortedPoints.get(0).y - radius)));
      points.add(
          new Point(
              (int) Math.round(sortedPoints.get(1).x + radius),
              (int) Math.round(sortedPoints.get(1).y - radius)));
      points.add(
          new Point(
              (int) Math.round(sortedPoints.get(2).x - radius),
              (int) Math.round(sortedPoints.get(2).y + radius)));
      points.add(
          new Point(
              (int) Math.round(sortedPoints.get(3).x + radius),
              (int) Math.round(sortedPoints.get(3).y + radius)));

      // We add the version 3 card extraction scheme which is slightly different from the version 2
      // card that we use within this class.
      int rotation = 0;
      // For version 3 cards, the corners and their order are replaced by those from the
      // orientation step. A null result there, meaning the sampling grid left the bitmap, rejects
      // the target.
      if (mIsVersion3Card) {
        CropMarkCoordinates cropMarkCoordinates =
            extendCirclesProperlyForVersion3(
                new CropMarkCoordinates(points, isCrossSolidArray));
        if (cropMarkCoordinates == null) {
          return null;
        }
        rotation = cropMarkCoordinates.getRotation();
        points = cropMarkCoordinates.getSortedPoints();
      }

      // Skip saving crop mark information
      if (mCameraImage.getRawBytes() == null
          || mCameraImage.getRawImageSize() == null
          || mCameraImage.getRawBytes().length
              != (mCameraImage.getRawImageSize().getWidth()
                  * mCameraImage.getRawImageSize().getHeight()
                  * 2)) {
        CropMarkCoordinates imageCropMarkCoordinates = new CropMarkCoordinates(points, isCrossSolidArray);
        imageCropMarkCoordinates.setRotation(rotation);
        return imageCropMarkCoordinates;
      }

      // Raw coordinates are derived from the already extended and reordered points.
      ArrayList<Point> rawPoints = convertImageCropsToRawCrops(points);
      CropMarkCoordinates cropMarkCoordinates =
          new CropMarkCoordinates(points, rawPoints, isCrossSolidArray);
      saveRawPhotograph(cropMarkCoordinates);
      // The rotation is 0 unless the version 3 scheme set it.
      cropMarkCoordinates.setRotation(rotation);
      return cropMarkCoordinates;
    }
    return null;
  }

  /**
   * Sorts the four detected circles in the following order: top left, top right, bottom left,
   * bottom right
   *
   * @param unsortedCropPoints the found circles
   * @return array of sorted points.
   */
  private ArrayList<Point> getSortedCropPoints(ArrayList<Point> unsortedCropPoints) {
    // Top left and top right could be switched, but these still end up in right order since both
    // top points have to be less than left bottom, and right bottom points.
    ArrayList<Point> sortedPoints = new ArrayList<Point>();
    // Fewer than four points give an empty list. findTarget treats that as no target.
    if (unsortedCropPoints.size() < 4) {
      return sortedPoints;
    }
    Point topLeftPoint = new Point();
    Point topRightPoint = new Point();
    Point bottomLeftPoint = new Point();
    Point bottomRightPoint = new Point();
    int leastX = Integer.MAX_VALUE;
    int secondLeastX = Integer.MAX_VALUE;

    // This first pass keeps the two points with the smallest x, as the top pair.
    for (int i = 0; i < unsortedCropPoints.size(); i++) {
      if (unsortedCropPoints.get(i).x < leastX) {
        if (leastX < secondLeastX) {
          secondLeastX = leastX;
          topRightPoint = topLeftPoint;
        }
        leastX = unsortedCropPoints.get(i).x;
        topLeftPoint = unsortedCropPoints.get(i);
      }
      if ((unsortedCropPoints.get(i).x < secondLeastX) && (unsortedCropPoints.get(i) != topLeftPoint)) {
        secondLeastX = unsortedCropPoints.get(i).x;
        topRightPoint = unsortedCropPoints.get(i);
      }
    }
    // The lower of the two top points is placed second.
    if (topRightPoint.y < topLeftPoint.y) {
      Point tempPoint = topRightPoint;
      topRightPoint = topLeftPoint;
      topLeftPoint = tempPoint;
    }
    int leastY = Integer.MAX_VALUE;
    int secondLeastY = Integer.MAX_VALUE;

    // The second pass ranks the two remaining points by y.
    for (int i = 0; i < unsortedCropPoints.size(); i++) {
      if ((unsortedCropPoints.get(i).y < leastY) &&
              (unsortedCropPoints.get(i) != topLeftPoint) && (unsortedCropPoints.get(i) != topRightPoint)) {
        if (leastY < secondLeastY) {
          secondLeastY = leastY;
          bottomLeftPoint = bottomRightPoint;
        }
        leastY = unsortedCropPoints.get(i).y;
        bottomRightPoint = unsortedCropPoints.get(i);
      }
      if ((unsortedCropPoints.get(i).y < secondLeastY) &&
              (unsortedCropPoints.get(i) != topLeftPoint) && (unsortedCropPoints.get(i) != topRightPoint) &&
              (unsortedCropPoints.get(i) != bottomRightPoint)) {
        secondLeastY = unsortedCropPoints.get(i).y;
        bottomLeftPoint = unsortedCropPoints.get(i);
      }
    }
    if (bottomLeftPoint.y < bottomRightPoint.y) {
      Point tempPoint = bottomRightPoint;
      bottomRightPoint = bottomLeftPoint;
      bottomLeftPoint = tempPoint;
    }
    // The list order is exactly what isRectangle and findTarget index by position, so changing it
    // changes which pairs are measured as sides.
    sortedPoints.add(topLeftPoint);
    sortedPoints.add(bottomRightPoint);
    sortedPoints.add(topRightPoint);
    sortedPoints.add(bottomLeftPoint);
    return sortedPoints;
  }

  /**
   * Take crop location as determined in the cropped camera image returned by the Android camera API
   * and convert it so that the coordinate is that of the returned frame buffer.
   *
   * @param unsortedRawPoints should be in the upper left, upper right, lower left, lower right
   *     order
   * @return an array of size 4 containing the transformed coordinates.
   */
  private ArrayList<Point> convertImageCropsToRawCrops(ArrayList<Point> unsortedRawPoints) {

    ArrayList<Point> sortedRawPoints = new ArrayList<>();
    ArrayList<Point> imageCropPoints = new ArrayList<>();
    ArrayList<Point> uncroppedImagePoints = new ArrayList<>();

    // The scale factors below use the image size reported by FendadorImage, not the dimensions of the
    // cropped bitmap.
    int bitmapWidth = mCameraImage.getImageSize().getWidth();
    int bitmapHeight = mCameraImage.getImageSize().getHeight();
    int xOffset = mRegionOfInterest.x;
    int yOffset = mRegionOfInterest.y;

    // Shift x by yOffset and y by xOffset
    for (Point point : unsortedRawPoints) {
      // Crop offsets are added back so that the points refer to the uncropped image.
      uncroppedImagePoints.add(new Point(point.x + yOffset, point.y + xOffset));
    }

    // Rotation mirroring transformation mapping image coordinates to frame buffer coordinates.
    imageCropPoints.add(new Point(
            uncroppedImagePoints.get(1).y,
            bitmapHeight - uncroppedImagePoints.get(1).x));
    imageCropPoints.add(new Point(
            uncroppedImagePoints.get(3).y,
            bitmapHeight - uncroppedImagePoints.get(3).x));
    imageCropPoints.add(new Point(
            uncroppedImagePoints.get(0).y,
            bitmapHeight - uncroppedImagePoints.get(0).x));
    imageCropPoints.add(new Point(
            uncroppedImagePoints.get(2).y,
            bitmapHeight - uncroppedImagePoints.get(2).x));

    // Use the image size and frame buffer size to determine how to map from image coordinates to
    // frame buffer coordinates.
    float xFactor = (float) mCameraImage.getRawImageSize().getWidth() / bitmapWidth;
    float yFactor = (float) mCameraImage.getRawImageSize().getHeight() / bitmapHeight;

    // Assign it in accordance to how the library expects it ordered.
    sortedRawPoints.add(new Point((int) (imageCropPoints.get(0).x * xFactor),
            (int) (imageCropPoints.get(0).y * yFactor)));
    sortedRawPoints.add(new Point((int) (imageCropPoints.get(1).x * xFactor),
            (int) (imageCropPoints.get(1).y * yFactor)));
    sortedRawPoints.add(new Point((int) (imageCropPoints.get(2).x * xFactor),
            (int) (imageCropPoints.get(2).y * yFactor)));
    sortedRawPoints.add(new Point((int) (imageCropPoints.get(3).x * xFactor),
            (int) (imageCropPoints.get(3).y * yFactor)));
    return sortedRawPoints;
  }

  /**
   * Measures sharpness as the mean absolute response of a second derivative filter applied along
   * x and along y.
   *
   * @param imgSrc grayscale image
   * @return mean filter response, or 0 if the result is empty
   */
  private double checkWhetherPhotographIsSharp(Mat imgSrc) {
    // The second-derivative kernel (-1, 2, -1) is paired with a 3-tap Gaussian on the other axis,
    // so each pass measures curvature along one axis while smoothing along the other.
    Mat kernelXData = new Mat(3, 1, CvType.CV_64F);
    kernelXData.put(0, 0, -1, 2, -1);
    Mat kernelXInt = Imgproc.getGaussianKernel(3, -1, CvType.CV_64F);
    Mat imageXSep = new Mat();

    // A CV_64F output keeps negative responses, which an 8-bit output would clip to zero before
    // the absolute value is taken.
    Imgproc.sepFilter2D(imgSrc, imageXSep, CvType.CV_64F, kernelXData, kernelXInt);

    Mat kernelYInt = Imgproc.getGaussianKernel(3, -1, CvType.CV_64F);
    Mat imageYSep = new Mat();

    Imgproc.sepFilter2D(imgSrc, imageYSep, CvType.CV_64F, kernelYInt, kernelXData);

    // Taking absdiff against zero gives the absolute value, so opposite-signed edges do not cancel
    // in the mean.
    Core.absdiff(imageXSep, Scalar.all(0), imageXSep);
    Core.absdiff(imageYSep, Scalar.all(0), imageYSep);

    Mat sum = new Mat();
    Core.add(imageXSep, imageYSep, sum);
    Scalar scalar;
    // An empty image scores 0, which is below SHARPNESS_FACTOR, so it is rejected.
    if (!sum.empty()) {
      // Get mean value
      scalar = Core.mean(sum);
      return scalar.val[0];
    }
    return 0.0;
  }

  /**
   * Determine length of sides for rectangle consisting of four points. Check that deviation in
   * their lengths is within a tolerance.
   *
   * @param topLeftPoint point
   * @param topRightPoint point
   * @param bottomLeftPoint point
   * @param bottomRightPoint point
   * @return true if rectangle, or false otherwise
   */
  private boolean isRectangle(
      Point topLeftPoint, Point topRightPoint, Point bottomLeftPoint, Point bottomRightPoint) {
    // All four distances are truncated to int before they are compared with the tolerance.
    int hypotenuseOne =
        (int)
            Math.sqrt(
                Math.pow(topLeftPoint.x - topRightPoint.x, 2)
                    + Math.pow(topLeftPoint.y - topRightPoint.y, 2));
    int hypotenuseTwo =
        (int)
            Math.sqrt(
                Math.pow(bottomLeftPoint.x - bottomRightPoint.x, 2)
                    + Math.pow(bottomLeftPoint.y - bottomRightPoint.y, 2));
    int hypotenuseThree =
        (int)
            Math.sqrt(
                Math.pow(topLeftPoint.y - bottomLeftPoint.y, 2)
                    + Math.pow(topLeftPoint.x - bottomLeftPoint.x, 2));
    int hypotenuseFour =
        (int)
            Math.sqrt(
                Math.pow(topRightPoint.y - bottomRightPoint.y, 2)
                    + Math.pow(topRightPoint.x - bottomRightPoint.x, 2));
    int largestSide =
        Math.max(
            Math.max(hypotenuseOne, hypotenuseTwo), Math.max(hypotenuseThree, hypotenuseFour));
    int[] sides = {hypotenuseOne, hypotenuseTwo, hypotenuseThree, hypotenuseFour};
    for (int i = 0; i < 4; i++) {
      // Only shortfall from the longest side is tested, so all four sides must lie within 50
      // pixels of the maximum. For example, sides of 1000, 990, 960 and 1040 fail, because 1040 -
      // 960 = 80.
      if (largestSide - sides[i] > RECTANGLE_TOLERANCE) {
        return false;
      }
    }
    return true;
  }

  /**
   * Draw circles showing detected crop marks and save the bitmap to storage.
   *
   * @param inputMat scaled-down color image on which the circles are drawn.
   * @param circles circles detected by HoughCircles on the scaled-down image.
   * @param cropMarkCoordinates the crop marks found for the circles.
   */
  private void saveBitmapWithCirclesDrawn(
      Mat inputMat, Mat circles, CropMarkCoordinates cropMarkCoordinates) {

    // One circle is drawn per detected circle, using circle i's own radius with the i-th crop mark
    // point.
    for (int i = 0; i < circles.cols(); i++) {
      // The boundary corners were pushed outward by one full-size radius. Dividing by SCALE_FACTOR
      // and stepping inward by the scaled radius brings each one back near its circle center on
      // the scaled image.
      org.opencv.core.Point center =
          new org.opencv.core.Point(
              cropMarkCoordinates.getSortedPoints().get(i).x / SCALE_FACTOR,
              cropMarkCoordinates.getSortedPoints().get(i).y / SCALE_FACTOR);

      int radius = (int) Math.round(circles.get(0, i)[2]);
      switch (i) {
        case 0:
          center.x += radius;
          center.y += radius;
          break;
        case 1:
          center.x -= radius;
          center.y += radius;
          break;
        case 2:
          center.x += radius;
          center.y -= radius;
          break;
        case 3:
          center.x -= radius;
          center.y -= radius;
          break;
      }
      // draw the circle center
      Imgproc.circle(inputMat, center, 3, new Scalar(255f, 255f, 0f), -1, 8, 0);
      // draw the circle outline
      Imgproc.circle(inputMat, center, radius, new Scalar(255f, 255f, 0f), 1, 8, 0);
    }
    // The bitmap has the scaled size, which is half of the cropped image in each dimension.
    mCroppedBitmapWithCropMarksShown =
        Bitmap.createBitmap(inputMat.width(), inputMat.height(), Bitmap.Config.ARGB_8888);
    Utils.matToBitmap(inputMat, mCroppedBitmapWithCropMarksShown);
    // Saving runs asynchronously, so the stored bitmap field must not be changed while the task
    // may still read it.
    ImageSaveAsyncTask mImageSaveAsyncTask =
        new ImageSaveAsyncTask(
            mContext, mCroppedBitmapWithCropMarksShown,
            mMeasurementNumber);
    mImageSaveAsyncTask.execute();
  }

  /**
   * Determine the orientation of the target card. Pixels are sampled on an 8x8 grid spanned by the
   * crop marks and compared with a reference pattern for each orientation; the orientation with the
   * smallest total difference wins.
   *
   * @param pointOne upper left crop mark location
   * @param pointTwo upper right crop mark location
   * @param pointThree lower left crop mark location
   * @param pointFour lower right crop mark location
   * @return 0, 90, 180 or 270, or -1 if the sampling grid leaves the bitmap
   */
  private int getOrientation(Point pointOne, Point pointTwo, Point pointThree, Point pointFour) {
    // Reference pixel values of the card pattern, one matrix per orientation
    double[][] matrixForLowDensityCard =
        new double[][]{
            {
              -5853533.0,
              -2431282.0,
              -2103342.0,
              -6050144.0,
              -6213329.0,
              -15880288.0,
              -2236454.0,
              -6116191.0
            },
            {
              -2805636.0,
              -2168357.0,
              -10604483.0,
              -3916450.0,
              -5996751.0,
              -7195071.0,
              -7393946.0,
              -13471155.0
            },
            {
              -5589847.0,
              -4504239.0,
              -8138077.0,
              0.0,
              0.0,
              -6340190.0,
              -2779827.0,
              -6181984.0
            },
            {
              -2958368.0,
              -9384992.0,
              0.0,
              0.0,
              0.0,
              0.0,
              -11911770.0,
              -1971844.0
            },
            {
              -13295276.0,
              -1314792.0,
              0.0,
              0.0,
              0.0,
              0.0,
              -13416409.0,
              -4334476.0
            },
            {
              -5655640.0,
              -2435540.0,
              -1577565.0,
              0.0,
              0.0,
              -8428749.0,
              -4755891.0,
              -6247777.0
            },
            {
              -1577649.0,
              -3086916.0,
              -13820808.0,
              -16741930.0,
              -7561128.0,
              -6086297.0,
              -14270373.0,
              -2432747.0
            },
            {
              -6116191.0, -14012631.0, -8813704.0, -6642020.0, -5063503.0, -3747640.0, -2629159.0, -6313568.0
            }
          };
    double[][] matrixAlongLongSide =
        new double[][]{
            {
              -6313568.0,
              -2629159.0,
              -3747640.0,
              -5063503.0,
              -6642020.0,
              -8813704.0,
              -14012631.0,
              -6116191.0
            },
            {
              -2432747.0,
              -14270373.0,
              -6086297.0,
              -7561128.0,
              -16741930.0,
              -13820808.0,
              -3086916.0,
              -1577649.0
            },
            {
              -6247777.0,
              -4755891.0,
              -8428749.0,
              0.0,
              0.0,
              -1577565.0,
              -2435540.0,
              -5655640.0
            },
            {
              -4334476.0,
              -13416409.0,
              0.0,
              0.0,
              0.0,
              0.0,
              -1314792.0,
              -13295276.0
            },
            {
              -1971844.0,
              -11911770.0,
              0.0,
              0.0,
              0.0,
              0.0,
              -9384992.0,
              -2958368.0
            },
            {
              -6181984.0,
              -2779827.0,
              -6340190.0,
              0.0,
              0.0,
              -8138077.0,
              -4504239.0,
              -5589847.0
            },
            {
              -13471155.0,
              -7393946.0,
              -7195071.0,
              -5996751.0,
              -3916450.0,
              -10604483.0,
              -2168357.0,
              -2805636.0
            },
            {
              -6116191.0, -2236454.0, -15880288.0, -6213329.0, -6050144.0, -2103342.0, -2431282.0, -5853533.0
            }
          };
    double[][] matrixForHighDensityCard =
        new double[][]{
            {
              -6116191.0,
              -13471155.0,
              -6181984.0,
              -1971844.0,
              -4334476.0,
              -6247777.0,
              -2432747.0,
              -6313568.0
            },
            {
              -2236454.0,
              -7393946.0,
              -2779827.0,
              -11911770.0,
              -13416409.0,
              -4755891.0,
              -14270373.0,
              -2629159.0
            },
            {
              -15880288.0,
              -7195071.0,
              -6340190.0,
              0.0,
              0.0,
              -8428749.0,
              -6086297.0,
              -3747640.0
            },
            {
              -6213329.0,
              -5996751.0,
              0.0,
              0.0,
              0.0,
              0.0,
              -7561128.0,
              -5063503.0
            },
            {
              -6050144.0,
              -3916450.0,
              0.0,
              0.0,
              0.0,
              0.0,
              -16741930.0,
              -6642020.0
            },
            {
              -2103342.0,
              -10604483.0,
              -8138077.0,
              0.0,
              0.0,
              -1577565.0,
              -13820808.0,
              -8813704.0
            },
            {
              -2431282.0,
              -2168357.0,
              -4504239.0,
              -9384992.0,
              -1314792.0,
              -2435540.0,
              -3086916.0,
              -14012631.0
            },
            {
              -5853533.0, -2805636.0, -5589847.0, -2958368.0, -13295276.0, -5655640.0, -1577649.0, -6116191.0
            }
          };
    double[][] matrixAlongShortSide =
        new double[][]{
            {
              -6116191.0,
              -1577649.0,
              -5655640.0,
              -13295276.0,
              -2958368.0,
              -5589847.0,
              -2805636.0,
              -5853533.0
            },
            {
              -14012631.0,
              -3086916.0,
              -2435540.0,
              -1314792.0,
              -9384992.0,
              -4504239.0,
              -2168357.0,
              -2431282.0
            },
            {
              -8813704.0,
              -13820808.0,
              -1577565.0,
              0.0,
              0.0,
              -8138077.0,
              -10604483.0,
              -2103342.0
            },
            {
              -6642020.0,
              -16741930.0,
              0.0,
              0.0,
              0.0,
              0.0,
              -3916450.0,
              -6050144.0
            },
            {
              -5063503.0,
              -7561128.0,
              0.0,
              0.0,
              0.0,
              0.0,
              -5996751.0,
              -6213329.0
            },
            {
              -3747640.0,
              -6086297.0,
              -8428749.0,
              0.0,
              0.0,
              -6340190.0,
              -7195071.0,
              -15880288.0
            },
            {
              -2629159.0,
              -14270373.0,
              -4755891.0,
              -13416409.0,
              -11911770.0,
              -2779827.0,
              -7393946.0,
              -2236454.0
            },
            {
              -6313568.0, -2432747.0, -6247777.0, -4334476.0, -1971844.0, -6181984.0, -13471155.0, -6116191.0
            }
          };

    // Size of one cell of the 8x8 sampling grid; pixels are sampled at the cell centers
    int horizontalDistance = pointFour.x - pointOne.x;
    // Rows are spaced by the vertical gap between the second and third points, and columns by the
    // horizontal gap between the fourth and first, each divided into 8 cells. Samples are taken at
    // cell centers.
    int cellHeight = (int) ((pointThree.y - pointTwo.y) / 8f);
    int halfCellHeight = (int) (cellHeight / 2f);
    int cellWidth = (int) (horizontalDistance / 8f);
    int halfCellWidth = (int) (cellWidth / 2f);
    int bitmapHeight = mCameraImage.getBitmap().getHeight();
    int bitmapWidth = mCameraImage.getBitmap().getWidth();
    int differenceAt0 = 0;
    int differenceAt180 = 0;
    int differenceAt90 = 0;
    int differenceAt270 = 0;
    for (int i = 0; i < 8; i++) {
      for (int j = 0; j < 8; j++) {
        int y = pointOne.y + cellHeight * j + halfCellHeight;
        // A single sample outside the bitmap aborts with -1, which makes the version 3 path reject
        // the target.
        if (y >= bitmapHeight || y < 0) {
          return -1;
        }
        int x = pointOne.x + cellWidth * i + halfCellWidth;
        if (x >= bitmapWidth || x < 0) {
          return -1;
        }
        // getPixel returns a packed ARGB int. Opaque colours are negative, which matches the
        // negative reference values.
        int pixel = mCameraImage.getBitmap().getPixel(x, y);

        // Only cells with non-zero reference values are compared: 52 of the 64 cells.
        if (isValidComparisonLocation(i, j)) {
          // Each difference is cast back to int as it is added, so a sum beyond the int range
          // would wrap.
          differenceAt0 = (int) (differenceAt0 + Math.abs(matrixAlongLongSide[i][j] - pixel));
          differenceAt180 = (int) (differenceAt180 + Math.abs(matrixForLowDensityCard[i][j] - pixel));
          differenceAt90 = (int) (differenceAt90 + Math.abs(matrixForHighDensityCard[i][j] - pixel));
          differenceAt270 = (int) (differenceAt270 + Math.abs(matrixAlongShortSide[i][j] - pixel));
        }
      }
    }

    ArrayList<Integer> cumulativeSum = new ArrayList<Integer>();
    cumulativeSum.add(differenceAt0);
    cumulativeSum.add(differenceAt180);
    cumulativeSum.add(differenceAt90);
    cumulativeSum.add(differenceAt270);

    // On ties, indexOf returns the first minimum, so the precedence is 0, 180, 90, then 270.
    int minimumDifference = Collections.min(cumulativeSum);
    int returnIndex = cumulativeSum.indexOf(minimumDifference);

    switch (returnIndex) {
      case 0:
        return 0;
      case 1:
        return 180;
      case 2:
        return 90;
      case 3:
        return 270;
    }
    return 270;
  }

  /**
   * Excludes the center cells of the 8x8 sampling grid, which have no reference values.
   *
   * @param row grid row
   * @param col grid column
   * @return true if the cell is compared
   */
  private boolean isValidComparisonLocation(int row, int col) {
    // This skips the four cells in rows 2 and 5 at columns 3 and 4.
    if (((row == 2) || (row == 5)) && ((col == 3) || (col == 4))) {
      return false;
    }

    // This skips the eight cells in rows 3 and 4 at columns 2 to 5. The twelve skipped cells are
    // exactly the zero entries of the reference matrices.
    if (((row == 3) || (row == 4)) && ((col == 2) || (col == 3) || (col == 4) || (col == 5))) {
      return false;
    }

    return true;
  }

  /**
   * Slightly modify crop mark extraction method if using v3 card. Reorder the orientation so it's
   * correct and adjust the scheme needed to analyze it.
   *
   * @param points the four crop mark locations.
   * @return coordinates with the extended points and the detected rotation, or null if the
   *     orientation could not be determined
   */
  private CropMarkCoordinates extendCirclesProperlyForVersion3(CropMarkCoordinates points) {

    Point pointOne = points.getSortedPoints().get(0);
    Point pointTwo = points.getSortedPoints().get(1);
    Point pointThree = points.getSortedPoints().get(2);
    Point pointFour = points.getSortedPoints().get(3);

    // The incoming points are the outward-pushed boundary corners, so the sampling grid spans the
    // boundary rather than the circle centers.
    int orientation = getOrientation(pointOne, pointTwo, pointThree, pointFour);

    if (orientation == -1) {
      return null;
    }
    if (orientation == 0) {
      // Top Left - Bottom Left * 1.125 distance of the points
      float differenceNegativeSlopeX = (pointThree.x - pointOne.x);
      float differenceNegativeSlopeY = (pointOne.y - pointThree.y);
      // Each case extends a pair of edges to 9/8 of their length from a fixed corner. For example,
      // an 800-pixel edge becomes 900 pixels.
      float distanceNegativeSlopeX = differenceNegativeSlopeX / 8f * 9f;
      pointOne =
          new Point(
              (int) (pointThree.x - distanceNegativeSlopeX),
              (int) (pointThree.y + differenceNegativeSlopeY / 8 * 9));

      // Top Right - Bottom Right * 1.125 distance of the points
      float differenceTopLeftBottomRightX = (pointFour.x - pointTwo.x);
      float differenceTopLeftBottomRightY = (pointTwo.y - pointFour.y);
      pointTwo =
          new Point(
              (int) (pointFour.x - differenceTopLeftBottomRightX / 8 * 9),
              (int) (pointFour.y + differenceTopLeftBottomRightY / 8 * 9));
    } else if (orientation == 270) {
      // Top Left - Top Right * 1.125 distance of the points
      float differenceTopLeftTopRightX = (pointTwo.x - pointOne.x);
      float differenceTopLeftTopRightY = (pointTwo.y - pointOne.y);
      pointTwo =
          new Point(
              (int) (pointOne.x + differenceTopLeftTopRightX / 8 * 9),
              (int) (pointOne.y + differenceTopLeftTopRightY / 8 * 9));
      // Bottom Left - Bottom Right * 1.125 distance of the points
      float differenceBottomLeftBottomRightX = (pointFour.x - pointThree.x);
      int differenceBottomLeftBottomRightY = (pointFour.y - pointThree.y);

      pointFour =
          new Point(
              (int) (pointThree.x + differenceBottomLeftBottomRightX / 8 * 9),
              (int) (pointThree.y + differenceBottomLeftBottomRightY / 8f * 9));
    } else if (orientation == 180) {
      // Top Left - Bottom Left * 1.125 distance of the points
      float differenceNegativeSlopeX = (pointOne.x - pointThree.x);
      float differenceNegativeSlopeY = (pointOne.y - pointThree.y);
      pointThree =
          new Point(
              (int) (pointOne.x - differenceNegativeSlopeX / 8 * 9),
              (int) (pointOne.y - differenceNegativeSlopeY / 8 * 9));

      // Top Right - Bottom Right * 1.125 distance of the points
      float differenceTopLeftBottomRightX = (pointTwo.x - pointFour.x);
      float differenceTopLeftBottomRightY = (pointTwo.y - pointFour.y);
      pointFour =
          new Point(
              (int) (pointTwo.x - differenceTopLeftBottomRightX / 8 * 9),
              (int) (pointTwo.y - differenceTopLeftBottomRightY / 8 * 9));
    } else {
      // Top Left - Top Right * 1.125 distance of the points
      float differenceTopLeftTopRightX = (pointTwo.x - pointOne.x);
      float differenceTopLeftTopRightY = (pointTwo.y - pointOne.y);
      pointOne =
          new Point(
              (int) (pointTwo.x - differenceTopLeftTopRightX / 8 * 9),
              (int) (pointTwo.y - differenceTopLeftTopRightY / 8 * 9));
      // Bottom Left - Bottom Right * 1.125 distance of the points
      float differenceBottomLeftBottomRightX = (pointFour.x - pointThree.x);
      float differenceBottomLeftBottomRightY = (pointFour.y - pointThree.y);
      pointThree =
          new Point(
              (int) (pointFour.x - differenceBottomLeftBottomRightX / 8 * 9),
              (int) (pointFour.y - differenceBottomLeftBottomRightY / 8 * 9));
    }

    ArrayList<Point> cropPoints = new ArrayList<Point>();
    cropPoints.add(pointOne);
    cropPoints.add(pointTwo);
    cropPoints.add(pointThree);
    cropPoints.add(pointFour);
    // Every corner is marked solid again, and the rotation travels with the new coordinates.
    ArrayList<Boolean> isCrossSolidArray =
        new ArrayList<Boolean>(
            Arrays.asList(
                new Boolean[4]));
    Collections.fill(isCrossSolidArray, true);
    CropMarkCoordinates cropMarkCoordinates =
        new CropMarkCoordinates(cropPoints, isCrossSolidArray);
    cropMarkCoordinates.setRotation(orientation);
    return cropMarkCoordinates;
  }

  private void saveRawPhotograph(CropMarkCoordinates cropMarkCoordinates) {}

  private void saveBitmap(Bitmap inputBitmap) {}
}
