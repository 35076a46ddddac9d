package com.fendador.ucpsdk;

import android.graphics.Point;

import java.util.ArrayList;

/**
 * <h1>CropMarkCoordinates</h1>
 *
 * This class encapsulates the crop mark coordinates for an image.
 *
 */
public class CropMarkCoordinates {
    // PRIVATE E N U M
    /**
     * Differentiates the origins for the sorting of points.
     */
    private enum ProcessedImageType {
        /**
         * Indicates the crop marks were detected in the standard image
         */
        STANDARD,
        /**
         * Indicates the crop marks were detected in the raw image
         */
        RAW
    }

    /**
     * ArrayList holding the crop marks in the following order top left, top
     * right, bottom left, bottom right
     */
    ArrayList<Point> mSortedCropMarks = new ArrayList<Point>();

    /**
     * ArrayList holding the raw crop marks in the following order top left, top
     * right, bottom left, bottom right
     */
    ArrayList<Point> mSortedRawCropMarks = new ArrayList<Point>();

    /**
     * Specifies which crop marks were found. The size of the ArrayList is
     * always four and the following values are placed at the specified indices:
     * 0 = top left; 1 = top right; 2 = bottom left; 3 = bottom right
     */
    ArrayList<Boolean> mMarkersExist = new ArrayList<Boolean>();

    /**
     * Indicates if all crop marks were found and could be sorted
     */
    boolean mAreCropMarksValid;

    /**
     * Indicates the amount the image containing the crop marks should be
     * rotated. 0 = no rotation; 1 = right; 2 = 180; 3 = left
     */
    int mRotation;

    /**
     * Rotation vector to be used with the calculation of all profiles
     */
    float[] mRotationVector;

    /**
     * Translation vector to be used with the calculation of all profiles
     */
    float[] mTranslationVector;

    /**
     * Constructor
     *
     * @param cropPoints
     *            crop point coordinates
     * @param markersExist
     *            If a crop point was found to be valid
     */
    public CropMarkCoordinates(ArrayList<Point> cropPoints, ArrayList<Boolean> markersExist) {
        // The flags are copied. allMarkersFound reads indices 0 to 3, so markersExist needs at
        // least four entries.
        mMarkersExist = new ArrayList<Boolean>(markersExist);

        // If any marker is missing, the sort is skipped, mAreCropMarksValid stays false and
        // getSortedPoints returns an empty list.
        if (allMarkersFound()) {
            mAreCropMarksValid = sortCropPoints(cropPoints, ProcessedImageType.STANDARD);
        }
    }

    /**
     * Constructor
     *
     * @param cropPoints
     *            crop point coordinates
     * @param cropPointsRaw
     *            raw crop point coordinates
     * @param markersExist
     *            If a crop point was found to be valid
     */
    public CropMarkCoordinates(ArrayList<Point> cropPoints, ArrayList<Point> cropPointsRaw,
            ArrayList<Boolean> markersExist) {
        mMarkersExist = new ArrayList<Boolean>(markersExist);
        boolean cropPointsValid, rawCropPointsValid;

        if (allMarkersFound()) {
            cropPointsValid = sortCropPoints(cropPoints, ProcessedImageType.STANDARD);
            mAreCropMarksValid = cropPointsValid;

            // Raw points are sorted only after the standard ones succeed. A null raw list keeps
            // the standard result and leaves the raw sorted list empty.
            if (cropPointsRaw != null && cropPointsValid) {
                rawCropPointsValid = sortCropPoints(cropPointsRaw, ProcessedImageType.RAW);
                // Both sorts must succeed for the marks to count as valid.
                mAreCropMarksValid = cropPointsValid & rawCropPointsValid;
            }
        } else {
            cropPointsValid = false;
            mAreCropMarksValid = cropPointsValid;
        }
    }

    /**
     * Evaluates whether all markers were found
     *
     * @return A true or a false on whether all markers were found or not.
     */
    private boolean allMarkersFound() {
        if ((mMarkersExist.get(0) && mMarkersExist.get(1) && mMarkersExist.get(2) && mMarkersExist
                .get(3))) {
            return true;
        } else
            return false;
    }

    /**
     * Returns which markers were found among the four crop markers. The array
     * returned will always be of size 4. The following index values represent
     * the following coordinates: 0 = top left; 1 = top right; 2 = bottom left;
     * 3 = bottom right
     *
     * @return ArrayList of booleans indicating which markers were found
     */
    public ArrayList<Boolean> whichMarkersExist() {
        // This returns the internal list, so a caller's changes affect this object.
        return mMarkersExist;
    }

    /**
     * Returns whether the crop points are valid or not
     *
     * @return true if the crop points are valid else false
     */
    public boolean areCropMarksValid() {
        return mAreCropMarksValid;
    }

    /**
     * Sets the rotation
     *
     * @param rotation 0 = none, 1 = right, 2 = vertically flip
     */
    public void setRotation(int rotation) {
        mRotation = rotation;
    }

    /**
     * Gets the rotation
     *
     * @return the rotation of the plane
     */
    public int getRotation() {
        return mRotation;
    }

    /**
     * Sets the rotation vector
     *
     * @param vector
     *            The rotation vector for the plane
     */
    public void setRotationVector(float[] vector) {
        mRotationVector = vector;
    }

    /**
     * Gets the rotation vector
     *
     * @return the rotation vector for the plane
     */
    public float[] getRotationVector() {
        return mRotationVector;
    }

    /**
     * Sets the translation vector
     *
     * @param vector
     *            The translation vector for the plane
     */
    public void setTranslationVector(float[] vector) {
        mTranslationVector = vector;
    }

    /**
     * Gets the translation vector
     *
     * @return the translation vector for the plane
     */
    public float[] getTranslationVector() {
        return mTranslationVector;
    }

    /**
     * Returns the crop mark coordinates. These crop marks are ordered in the
     * following manner: top left, top right, bottom left, bottom right.
     *
     * @return ArrayList containing the crop mark coordinates
     */
    public ArrayList<Point> getSortedPoints() {
        return mSortedCropMarks;
    }

    /**
     * Returns the raw crop mark coordinates. These crop marks are ordered in
     * the following manner: top left, top right, bottom left, bottom right.
     *
     * @return ArrayList containing the raw crop mark coordinates
     */
    public ArrayList<Point> getSortedRawPoints() {
        return mSortedRawCropMarks;
    }

    /**
     * Sorts the points in the following order: top left, top right, bottom
     * left, bottom right
     *
     * @param points
     *            a list of points to be sorted
     * @param type
     *            tells which type of image was processed: standard or raw
     * @return true if the points were sorted, false if fewer than four points were given
     */
    private boolean sortCropPoints(ArrayList<Point> points, ProcessedImageType type) {
        int i, minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, secondMinX = Integer.MAX_VALUE, secondMinY = Integer.MAX_VALUE;
        Point topLeft = new Point(), topRight = new Point(), bottomLeft = new Point(), bottomRight = new Point();
        ArrayList<Point> cropPoints = new ArrayList<Point>();

        // Fewer than four points leaves this type's sorted list as it was and reports failure.
        // With more than four points, only four are kept.
        if (points == null || points.size() < 4) {
            return false;
        }

        // Find 2 points with the smallest x values
        for (i = 0; i < points.size(); i++) {
            if (points.get(i).x < minX) {
                // When a new smallest x arrives, the previous smallest moves into the second slot,
                // so the two smallest x values are both kept.
                if (minX < secondMinX) {
                    topRight = topLeft;
                    secondMinX = minX;
                }
                minX = points.get(i).x;
                topLeft = points.get(i);
            }
            // Points are compared by reference, so two distinct Point objects with equal
            // coordinates can both be chosen.
            if (points.get(i).x < secondMinX && points.get(i) != topLeft) {
                secondMinX = points.get(i).x;
                topRight = points.get(i);
            }
        }

        // Assign the smaller y value of the two points with the smallest x
        // values to the topLeft point
        if (topRight.y < topLeft.y) {
            // Of the two leftmost points, the one with the smaller y ends up in topLeft.
            Point temp = topRight;
            topRight = topLeft;
            topLeft = temp;
        }

        // Find the two points with the smallest y values among the remaining points
        for (i = 0; i < points.size(); i++) {
            // The second pass skips the two leftmost points and picks the two smallest y values
            // among the rest.
            if (points.get(i).y < minY && points.get(i) != topLeft && points.get(i) != topRight) {
                if (minY < secondMinY) {
                    bottomLeft = bottomRight;
                    secondMinY = minY;
                }
                minY = points.get(i).y;
                bottomRight = points.get(i);
            }
            if (points.get(i).y < secondMinY && points.get(i) != topLeft
                    && points.get(i) != topRight && points.get(i) != bottomRight) {
                secondMinY = points.get(i).y;
                bottomLeft = points.get(i);
            }
        }

        // Assign the smaller y value of the two remaining points to the
        // bottomRight point
        if (bottomLeft.y < bottomRight.y) {
            // After this swap, bottomRight holds the smaller y of the pair and bottomLeft the
            // larger.
            Point temp = bottomLeft;
            bottomLeft = bottomRight;
            bottomRight = temp;
        }

        // Set the crop points in the arraylist with the correct order
        cropPoints.add(topLeft);
        // The list is filled from topLeft, bottomRight, topRight, bottomLeft. For points (10,10),
        // (100,12), (12,90), (95,95) that gives (10,10), (100,12), (12,90), (95,95): top left, top
        // right, bottom left, bottom right in the image.
        cropPoints.add(bottomRight);
        cropPoints.add(topRight);
        cropPoints.add(bottomLeft);

        if (type == ProcessedImageType.RAW) {
            // Each successful sort replaces the whole list for its type instead of adding to it.
            mSortedRawCropMarks = cropPoints;
        } else {
            mSortedCropMarks = cropPoints;
        }

        return true;
    }
}
