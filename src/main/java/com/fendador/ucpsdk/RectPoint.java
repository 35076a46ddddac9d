/*
 * Holds a rectangle as two Android PointF corners, top-left and bottom-right; the constructor and
 * setters keep the given objects themselves, so later changes to those objects show here.
 */
package com.fendador.ucpsdk;

import android.graphics.PointF;

class RectPoint{
	private PointF mTopLeft;
	private PointF mBottomRight;
	
	public RectPoint(PointF topLeft, PointF bottomRight)
	{
		this.mTopLeft = topLeft;
		this.mBottomRight = bottomRight;
	}
	public PointF getTopLeft() {
		return mTopLeft;
	}
	public void setTopLeft(PointF topLeft) {
		this.mTopLeft = topLeft;
	}
	public PointF getBottomRight() {
		return mBottomRight;
	}
	public void setBottomRight(PointF bottomRight) {
		this.mBottomRight = bottomRight;
	}
};
