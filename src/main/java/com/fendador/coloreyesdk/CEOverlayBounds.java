/*
 * Holds four overlay corner points. The constructor stores the given PointF references themselves,
 * so later changes to those objects show through here.
 */
package com.fendador.coloreyesdk;

import android.graphics.PointF;

public class CEOverlayBounds {
    public PointF mUpperLeftCorner;
    public PointF mUpperRightCorner;
    public PointF mLowerLeftCorner;
    public PointF mLowerRightCorner;

    public CEOverlayBounds(PointF upperLeftPoint, PointF upperRightPoint, PointF lowerLeftPoint, PointF lowerRightPoint) {
          mUpperLeftCorner = upperLeftPoint;
          mUpperRightCorner = upperRightPoint;
          mLowerLeftCorner = lowerLeftPoint;
          mLowerRightCorner = lowerRightPoint;
    }
}
