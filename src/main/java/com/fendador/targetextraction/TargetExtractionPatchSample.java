package com.fendador.targetextraction;

class TargetExtractionPatchSample {

	/**
	 * Fraction of a patch, following the 0.5 patchweight used to place the first center.
	 */
	private final float BORDER_PATCH = 0.5f;

	private class PatchBounds {

		public PatchBounds(FloatingPoint tl, FloatingPoint br, double rows,
				double cols) {
			topLeft = tl;
			bottomRight = br;
			numRows = rows;
			numCols = cols;
		}

		FloatingPoint topLeft;
		FloatingPoint bottomRight;
		double numRows;
		double numCols;
	};

	private class FloatingPoint {
		public FloatingPoint(double _h, double _v) {
			h = _h;
			v = _v;
		};

		public double h;
		public double v;
	}

	/**
	 * Verifies, if the current crop is valid. Invalid crop means, that some of
	 * the edges of the crop are folded back.
	 */
	boolean mValidCrop;

	/** eight coordinates for crop corners (4 x/y pairs) */
	double[] mCropPoints = new double[8];

	public void setSampleSize(double sampleSize) {
		m_dSampleSize = sampleSize;
	}

	double m_dSampleSize;

	/**
	 * perspective information about the edges of the crop
	 */

	double mHorzDistVp1;
	double mHorzDistVp2;
	double mVertDistVp1;
	double mVertDistVp2;

	double mHorzDist1;
	double mHorzDist2;
	double mVertDist1;
	double mVertDist2;

	double mAfacth1;
	double mAfacth2;
	double mAfactv1;
	double mAfactv2;
	boolean mVertNotParallel;
	boolean mHorzNotParallel;
	int mVertLeftPoint1;
	int mVertRightPoint1;
	int mHorzTopPoint1;
	int mHorzBottomPoint1;

	int mCntRects;

	int mNumRects;

	PatchBounds[] mPatchBounds;

	/**
	 * dimension of patches
	 */
	double patchSize = .3;

	// public constructor

	/**
	 * constructor without arguments
	 */
	public TargetExtractionPatchSample() {

		mCntRects = 0;
		// One slot is preallocated, and addArea grows the array beyond that.
		mNumRects = 1;
		mPatchBounds = new PatchBounds[1];
		m_dSampleSize = 0.5;
		mValidCrop = false;
	}

	/**
	 * constructor with the number of patch areas
	 * 
	 * @param numRects
	 *            - number of patch areas
	 */
	public TargetExtractionPatchSample(int numRects) {

		mCntRects = 0;
		// mNumRects counts slots, not filled areas. Loops over mNumRects expect every slot to be
		// filled through addArea.
		mPatchBounds = new PatchBounds[numRects];
		if (mPatchBounds != null)
			mNumRects = numRects;
		else
			mNumRects = 0;
		m_dSampleSize = 0.5;
	}

	public boolean addArea(double h0, double v0, double h1, double v1,
			double rows, double cols) {
		FloatingPoint tl = new FloatingPoint(h0, v0);
		FloatingPoint br = new FloatingPoint(h1, v1);
		PatchBounds bounds = new PatchBounds(tl, br, rows, cols);
		return addArea(bounds);
	}

	/**
	 * adds a patch area, growing the storage if needed
	 * 
	 * @param patchBounds
	 *            area to add
	 * @return always true
	 */
	public boolean addArea(PatchBounds patchBounds) {

		// Storage grows by exactly one slot per add once full, copying the existing areas each
		// time.
		if (mCntRects >= mNumRects) {

			PatchBounds[] tmp = new PatchBounds[mCntRects + 1];
			System.arraycopy(mPatchBounds, 0, tmp, 0, mNumRects);
			mNumRects = mCntRects + 1;
			mPatchBounds = tmp;

		}

		mPatchBounds[mCntRects] = patchBounds;
		mCntRects++;

		return true;
	}

	/**
	 * Computes one sample rectangle per patch for the crop with corners c0..c3 (top left, top
	 * right, bottom left, bottom right). Patches are numbered row by row inside each area and area
	 * by area, so patches must hold at least countPatches() entries.
	 */
	public void calcPatches(ShortPoint c0, ShortPoint c1, ShortPoint c2,
			ShortPoint c3, ShortRect[] patches) {

		PatchBounds[] patchBounds = mPatchBounds;

		double patchwidth, patchheight;
		double patchweight = .5;
		double deltah, deltav;

		double[] point0 = new double[2];
		double[] point1 = new double[2];

		double[] result = new double[2];

		// calculate patch coordinates

		mCropPoints[0] = c0.mHorizontal;
		mCropPoints[1] = c0.mVertical;

		mCropPoints[2] = c1.mHorizontal;
		mCropPoints[3] = c1.mVertical;

		mCropPoints[4] = c2.mHorizontal;
		mCropPoints[5] = c2.mVertical;

		mCropPoints[6] = c3.mHorizontal;
		mCropPoints[7] = c3.mVertical;

		/**
		 * calculate required fields
		 */

		computePerspective();

		// calculate point "in the middle" to see if it's within boundaries
		point0[0] = 0.5;
		point0[1] = 0.5;
		computePixelLocation(point0, point1);

		mValidCrop = true;
		// check, if "middle" point is within polygon
		if (point0[0] < 0 || point0[0] > 1.0) {
			// not within polygon
			mValidCrop = false;
		} else if (point0[1] < 0 || point0[1] > 1.0) {
			// not within polygon
			mValidCrop = false;
		} else if (point1[0] < Math.min(mCropPoints[0], Math.min(
				mCropPoints[2], Math.min(mCropPoints[4], mCropPoints[6])))) {
			// not within polygon
			mValidCrop = false;
		} else if (point1[0] > Math.max(mCropPoints[0], Math.max(mCropPoints[2],
				Math.max(mCropPoints[4], mCropPoints[6])))) {
			// not within polygon
			mValidCrop = false;
		} else if (point1[1] < Math.min(mCropPoints[1], Math.min(
				mCropPoints[3], Math.min(mCropPoints[5], mCropPoints[7])))) {
			// not within polygon
			mValidCrop = false;
		} else if (point1[1] > Math.max(mCropPoints[1], Math.max(mCropPoints[3],
				Math.max(mCropPoints[5], mCropPoints[7])))) {
			// not within polygon
			mValidCrop = false;
		}

		int i, j, k;
		i = 0;
		j = 0;
		k = 0;

		// Area coordinates are normalized, 0 to 1 across the crop. Example: an area from 0 to 1
		// with 2 rows gives a patch height of 0.5 and patch centers at 0.25 and 0.75.
		while (i < mNumRects) {

			// rect width = bottomRight[i].h - topLeft[i].h;
			patchwidth = patchBounds[k].bottomRight.h
					- patchBounds[k].topLeft.h;
			// rect height = bottomRight[i].v - topLeft[i].v;
			patchheight = patchBounds[k].bottomRight.v
					- patchBounds[k].topLeft.v;
			// patch width = rect width / columns
			patchwidth /= patchBounds[k].numCols;
			// patch height = rect height / rows
			patchheight /= patchBounds[k].numRows;

			deltav = patchheight * patchweight;
			deltav += patchBounds[k].topLeft.v;

			// Centers start half a patch in from the area edge and step one patch at a time. The
			// loop ends once a center reaches the bottom or right edge, so rows times cols centers
			// are produced.
			while (deltav < patchBounds[k].bottomRight.v) {
				deltah = patchwidth * patchweight;
				deltah += patchBounds[k].topLeft.h;
				while (deltah < patchBounds[k].bottomRight.h) {

					// compute target vector in the "straight world"
					point0[0] = deltah;
					point0[1] = deltav;
					// convert to "snapshot-relative" pixels
					computePixelLocation(point0, result);
					// The center is mapped first. A second point, offset by patchSize *
					// m_dSampleSize of a patch, is mapped next, and its pixel distance from the
					// mapped center gives the half size of the rectangle.
					point0[0] = point0[0] + patchSize * m_dSampleSize
							* patchwidth;
					point0[1] = point0[1] + patchSize * m_dSampleSize
							* patchheight;
					computePixelLocation(point0, point1);

					// assign data to patches
					patches[j] = new ShortRect();
					// The rectangle is centered on the mapped center and uses the absolute
					// offsets, so it stays well formed whichever way the perspective flips the
					// axes. Math.ceil is applied before the cast to short.
					patches[j].mLeft = (short) Math.ceil(result[0]
							- Math.abs(point1[0] - result[0]));
					patches[j].mRight = (short) Math.ceil(result[0]
							+ Math.abs(point1[0] - result[0]));
					patches[j].mTop = (short) Math.ceil(result[1]
							- Math.abs(point1[1] - result[1]));
					patches[j].mBottom = (short) Math.ceil(result[1]
							+ Math.abs(point1[1] - result[1]));
					j++;
					deltah += patchwidth;
				}

				deltav += patchheight;
			}

			i++;
			k++;
		}
	}

	/*
	 * calc Patches but without the patch rectangles: only the crop's validity
	 */

	public void calcPatches(ShortPoint c0, ShortPoint c1, ShortPoint c2,
			ShortPoint c3) {

		double[] point0 = new double[2];
		double[] point1 = new double[2];

		// calculate patch coordinates

		mCropPoints[0] = c0.mHorizontal;
		mCropPoints[1] = c0.mVertical;

		mCropPoints[2] = c1.mHorizontal;
		mCropPoints[3] = c1.mVertical;

		mCropPoints[4] = c2.mHorizontal;
		mCropPoints[5] = c2.mVertical;

		mCropPoints[6] = c3.mHorizontal;
		mCropPoints[7] = c3.mVertical;

		/**
		 * calculate required fields
		 */

		computePerspective();

		// calculate point "in the middle" to see if it's within boundaries
		point0[0] = 0.5;
		point0[1] = 0.5;
		computePixelLocation(point0, point1);

		mValidCrop = true;
		// check, if "middle" point is within polygon
		if (point0[0] < 0 || point0[0] > 1.0) {
			// not within polygon
			mValidCrop = false;
		} else if (point0[1] < 0 || point0[1] > 1.0) {
			// not within polygon
			mValidCrop = false;
		} else if (point1[0] < Math.min(mCropPoints[0], Math.min(
				mCropPoints[2], Math.min(mCropPoints[4], mCropPoints[6])))) {
			// not within polygon
			mValidCrop = false;
		} else if (point1[0] > Math.max(mCropPoints[0], Math.max(mCropPoints[2],
				Math.max(mCropPoints[4], mCropPoints[6])))) {
			// not within polygon
			mValidCrop = false;
		} else if (point1[1] < Math.min(mCropPoints[1], Math.min(
				mCropPoints[3], Math.min(mCropPoints[5], mCropPoints[7])))) {
			// not within polygon
			mValidCrop = false;
		} else if (point1[1] > Math.max(mCropPoints[1], Math.max(mCropPoints[3],
				Math.max(mCropPoints[5], mCropPoints[7])))) {
			// not within polygon
			mValidCrop = false;
		}
	}

	/**
	 * @return number of patches
	 */
	public int countPatches() {

		PatchBounds[] bounds = mPatchBounds;
		int i, j;
		i = 0;
		j = 0;

		// An invalid crop reports no patches at all.
		if (mValidCrop == false)
			return 0;

		while (i < mNumRects) {

			// The compound assignment narrows the double product of rows and cols back to int.
			j += bounds[i].numRows * bounds[i].numCols;
			i++;
		}
		return j;
	}

	/**
	 * Returns the sampler for the patch at index, counted in the same order calcPatches uses. It
	 * returns null for an invalid crop, for an index past the last patch, or when any of the four
	 * sample corners maps outside the crop's bounding box.
	 */
	public TargetExtractionPatchPixelSampler getPixelSampler(int index) {

		if (mValidCrop == false)
			return null;

		double[] origSamples = new double[4 * 2];
		double[] result = new double[2];
		double[] normResult = new double[8];

		long cnt = 0;
		int i = 0;
		double j = 0, patchheight, patchwidth;
		double deltah, deltav;
		boolean v1, v2, v3, v4;
		double patchweight = .5;
		PatchBounds[] bounds = mPatchBounds;
		while (j < mNumRects) {
			patchwidth = bounds[i].bottomRight.h - bounds[i].topLeft.h;
			patchheight = bounds[i].bottomRight.v - bounds[i].topLeft.v;
			patchwidth /= bounds[i].numCols;
			patchheight /= bounds[i].numRows;

			deltav = patchheight * patchweight;
			deltav += bounds[i].topLeft.v;

			while (deltav < bounds[i].bottomRight.v) {
				deltah = patchwidth * patchweight;
				deltah += bounds[i].topLeft.h;
				while (deltah < bounds[i].bottomRight.h) {
					if (cnt == index) {
						// these are the original samples within the image
						origSamples[0] = deltah - m_dSampleSize * .5
								* patchwidth;
						origSamples[1] = deltav - m_dSampleSize * .5
								* patchheight;
						origSamples[2] = deltah + m_dSampleSize * .5
								* patchwidth;
						origSamples[3] = deltav - m_dSampleSize * .5
								* patchheight;

						origSamples[4] = deltah - m_dSampleSize * .5
								* patchwidth;
						origSamples[5] = deltav + m_dSampleSize * .5
								* patchheight;
						origSamples[6] = deltah + patchwidth
								* (m_dSampleSize * .5);
						origSamples[7] = deltav + patchheight
								* (m_dSampleSize * .5);

						double[] TL = { origSamples[0], origSamples[1] };
						v1 = computePixelLocation(TL, result);
						normResult[0] = result[0];
						normResult[1] = result[1];

						double[] TR = { origSamples[2], origSamples[3] };
						v2 = computePixelLocation(TR, result);
						normResult[2] = result[0];
						normResult[3] = result[1];

						double[] BL = { origSamples[4], origSamples[5] };
						v3 = computePixelLocation(BL, result);
						normResult[4] = result[0];
						normResult[5] = result[1];

						double[] BR = { origSamples[6], origSamples[7] };
						v4 = computePixelLocation(BR, result);
						normResult[6] = result[0];
						normResult[7] = result[1];

						// A corner only fails when its normalized point lies within 0 to 1 and
						// still maps outside the box, so all four are checked before building the
						// sampler.
						if ((v1 && v2 && v3 && v4) == false)
							return null;
						return new TargetExtractionPatchPixelSampler(
								origSamples, normResult);
					}
					cnt++;
					deltah += patchwidth;
				}
				deltav += patchheight;
			}
			j++;
			i++;
		}

		return null;
	}

	/**
	 * computes intersection of two lines, each given by two points.
	 * 
	 * @return false if the lines are parallel
	 */
	public boolean computeIntersection(double[] lean0p1, double[] lean0p2,
			double[] lean1p1, double[] lean1p2, double[] result) {

		double slope1, slope2;
		double c1, c2;

		// A line is treated as vertical when its two h values differ by less than 1e-10. This
		// avoids dividing by a near zero h difference when computing the slope.
		if (Math.abs(lean0p1[0] - lean0p2[0]) < 1e-10) {

			if (Math.abs(lean1p1[0] - lean1p2[0]) < 1e-10) {

				// When both lines are vertical, result is still filled with a point of the first
				// line so callers always receive a defined value.
				result[0] = lean0p1[0];
				result[1] = lean0p1[1];

				return false; // parallel lines
			}
			slope2 = (lean1p1[1] - lean1p2[1]) / (lean1p1[0] - lean1p2[0]);
			c2 = lean1p2[1] - slope2 * lean1p2[0];

			result[0] = lean0p1[0];
			result[1] = result[0] * slope2 + c2;

			return true;
		}

		slope1 = (lean0p1[1] - lean0p2[1]) / (lean0p1[0] - lean0p2[0]);
		c1 = lean0p1[1] - slope1 * lean0p1[0];

		// line 1 fine
		if (Math.abs(lean1p1[0] - lean1p2[0]) < 1e-10) {

			result[0] = lean1p1[0];
			result[1] = result[0] * slope1 + c1;
			return true;
		}
		slope2 = (lean1p1[1] - lean1p2[1]) / (lean1p1[0] - lean1p2[0]);
		c2 = lean1p1[1] - slope2 * lean1p1[0];

		// Only exactly equal slopes count as parallel here.
		if (slope1 == slope2) {

			result[0] = lean1p1[0];
			result[1] = lean1p1[1];

			return false;
		}

		result[0] = (c2 - c1) / (slope1 - slope2);
		result[1] = slope2 * result[0] + c2;

		return true;
	}

	/**
	 * perspective correction function
	 * 
	 */
	public void computePerspective() {

		double[] lean0p1 = new double[2];
		double[] lean0p2 = new double[2];
		double[] lean1p1 = new double[2];
		double[] lean1p2 = new double[2];
		double[] horzVP = new double[2]; // vanishing point for horizontal lines
		double[] vertVP = new double[2]; // vanishing point for vertical lines

		boolean ret;

		// mCropPoints holds the corners as h/v pairs in the order tl, tr, bl, br.
		lean0p1[0] = mCropPoints[0 + 0]; // tl
		lean0p1[1] = mCropPoints[0 + 1]; // tl
		lean0p2[0] = mCropPoints[2 + 0]; // tr
		lean0p2[1] = mCropPoints[2 + 1]; // tr
		lean1p1[0] = mCropPoints[4 + 0]; // bl
		lean1p1[1] = mCropPoints[4 + 1]; // bl
		lean1p2[0] = mCropPoints[6 + 0]; // br
		lean1p2[1] = mCropPoints[6 + 1]; // br

		// horizontal edges of square
		ret = computeIntersection(lean0p1, lean0p2, lean1p1, lean1p2, horzVP);
		mHorzNotParallel = ret;

		lean0p1[0] = mCropPoints[0 + 0]; // tl
		lean0p1[1] = mCropPoints[0 + 1]; // tl
		lean0p2[0] = mCropPoints[4 + 0]; // bl
		lean0p2[1] = mCropPoints[4 + 1]; // bl
		lean1p1[0] = mCropPoints[2 + 0]; // tr
		lean1p1[1] = mCropPoints[2 + 1]; // tr
		lean1p2[0] = mCropPoints[6 + 0]; // br
		lean1p2[1] = mCropPoints[6 + 1]; // br

		// vertical edges of square
		ret = computeIntersection(lean0p1, lean0p2, lean1p1, lean1p2, vertVP);
		mVertNotParallel = ret;

		if (mHorzNotParallel == true) {

			// calculate vector lengths
			mHorzDist1 = (mCropPoints[0 + 0] - mCropPoints[2 + 0])
					* (mCropPoints[0 + 0] - mCropPoints[2 + 0])
					+ (mCropPoints[0 + 1] - mCropPoints[2 + 1])
					* (mCropPoints[0 + 1] - mCropPoints[2 + 1]);
			mHorzDist1 = Math.sqrt(mHorzDist1);

			double tmp = (mCropPoints[0 + 0] - horzVP[0])
					* (mCropPoints[0 + 0] - horzVP[0])
					+ (mCropPoints[0 + 1] - horzVP[1])
					* (mCropPoints[0 + 1] - horzVP[1]);
			tmp = Math.sqrt(tmp);

			mHorzDistVp1 = (mCropPoints[2 + 0] - horzVP[0])
					* (mCropPoints[2 + 0] - horzVP[0])
					+ (mCropPoints[2 + 1] - horzVP[1])
					* (mCropPoints[2 + 1] - horzVP[1]);
			mHorzDistVp1 = Math.sqrt(mHorzDistVp1);

			// use the corner farther from the vanishing point

			if (mHorzDistVp1 > tmp)
				mHorzTopPoint1 = 1;
			else {
				mHorzTopPoint1 = 0;
				mHorzDistVp1 = tmp;
			}

			// For edge length d and far corner distance D, the factor is D/(D-d) - 1. Example: d =
			// 100 and D = 400 give 1/3. The factor grows without limit as the edge nears the
			// vanishing point.
			mAfacth1 = 1.0 / (1.0 - mHorzDist1 / mHorzDistVp1) - 1;

			mHorzDist2 = (mCropPoints[4 + 0] - mCropPoints[6 + 0])
					* (mCropPoints[4 + 0] - mCropPoints[6 + 0])
					+ (mCropPoints[4 + 1] - mCropPoints[6 + 1])
					* (mCropPoints[4 + 1] - mCropPoints[6 + 1]);
			mHorzDist2 = Math.sqrt(mHorzDist2);

			tmp = (mCropPoints[4 + 0] - horzVP[0])
					* (mCropPoints[4 + 0] - horzVP[0])
					+ (mCropPoints[4 + 1] - horzVP[1])
					* (mCropPoints[4 + 1] - horzVP[1]);
			tmp = Math.sqrt(tmp);

			mHorzDistVp2 = (mCropPoints[6 + 0] - horzVP[0])
					* (mCropPoints[6 + 0] - horzVP[0])
					+ (mCropPoints[6 + 1] - horzVP[1])
					* (mCropPoints[6 + 1] - horzVP[1]);
			mHorzDistVp2 = Math.sqrt(mHorzDistVp2);

			if (mHorzDistVp2 > tmp)
				mHorzBottomPoint1 = 3;
			else {
				mHorzBottomPoint1 = 2;
				mHorzDistVp2 = tmp;
			}

			mAfacth2 = 1.0 / (1 - mHorzDist2 / mHorzDistVp2) - 1;
		}

		if (mVertNotParallel == true) {

			// calculate vector lengths
			mVertDist1 = (mCropPoints[0 + 0] - mCropPoints[4 + 0])
					* (mCropPoints[0 + 0] - mCropPoints[4 + 0])
					+ (mCropPoints[0 + 1] - mCropPoints[4 + 1])
					* (mCropPoints[0 + 1] - mCropPoints[4 + 1]);
			mVertDist1 = Math.sqrt(mVertDist1);

			double tmp = (mCropPoints[0 + 0] - vertVP[0])
					* (mCropPoints[0 + 0] - vertVP[0])
					+ (mCropPoints[0 + 1] - vertVP[1])
					* (mCropPoints[0 + 1] - vertVP[1]);
			tmp = Math.sqrt(tmp);

			mVertDistVp1 = (mCropPoints[4 + 0] - vertVP[0])
					* (mCropPoints[4 + 0] - vertVP[0])
					+ (mCropPoints[4 + 1] - vertVP[1])
					* (mCropPoints[4 + 1] - vertVP[1]);
			mVertDistVp1 = Math.sqrt(mVertDistVp1);

			// mVertLeftPoint1 is 0 for tl and 2 for bl, and mVertRightPoint1 is 1 for tr and 3 for
			// br, naming the corner farther from the vertical vanishing point.
			if (mVertDistVp1 > tmp) // use the corner farther from the
									// vanishing point
				mVertLeftPoint1 = 2;
			else {
				mVertLeftPoint1 = 0;
				mVertDistVp1 = tmp;
			}

			mAfactv1 = 1.0 / (1.0 - mVertDist1 / mVertDistVp1) - 1;

			mVertDist2 = (mCropPoints[2 + 0] - mCropPoints[6 + 0])
					* (mCropPoints[2 + 0] - mCropPoints[6 + 0])
					+ (mCropPoints[2 + 1] - mCropPoints[6 + 1])
					* (mCropPoints[2 + 1] - mCropPoints[6 + 1]);
			mVertDist2 = Math.sqrt(mVertDist2);

			tmp = (mCropPoints[2 + 0] - vertVP[0])
					* (mCropPoints[2 + 0] - vertVP[0])
					+ (mCropPoints[2 + 1] - vertVP[1])
					* (mCropPoints[2 + 1] - vertVP[1]);
			tmp = Math.sqrt(tmp);

			mVertDistVp2 = (mCropPoints[6 + 0] - vertVP[0])
					* (mCropPoints[6 + 0] - vertVP[0])
					+ (mCropPoints[6 + 1] - vertVP[1])
					* (mCropPoints[6 + 1] - vertVP[1]);
			mVertDistVp2 = Math.sqrt(mVertDistVp2);

			if (mVertDistVp2 > tmp) // use the corner farther from the
									// vanishing point
				mVertRightPoint1 = 3;
			else {
				mVertRightPoint1 = 1;
				mVertDistVp2 = tmp;
			}

			mAfactv2 = 1.0 / (1 - mVertDist2 / mVertDistVp2) - 1;
		}
	}

	/**
	 * computes a pixel-location within the target image out of a normalized
	 * corrdinate. Normalized coordinates are between 0 and 1, supposing in a
	 * "straight look-down" view 0/0 would be mCropPoints[0+0/1] and 1/1 would
	 * be mCropPoints[6/7]. Additional points outside these values will be
	 * scaled, such as corrected perspective is pointing to normalized values of
	 * 0 to 1. A point outside a range of 0 to 1 in a normalized coordinates
	 * system would also be outside a range of 0 to 1 in corrected perspective.
	 * 
	 * @param inCoord
	 *            normalized coordinate (h/v)
	 * @param outCoord
	 *            resulting pixel location (h/v)
	 * @return false if a normalized point within 0 to 1 maps outside the
	 *         crop's bounds
	 */
	public boolean computePixelLocation(double[] inCoord, double[] outCoord) {

		double[] lean0p1 = new double[2];
		double[] lean0p2 = new double[2];
		double[] lean1p1 = new double[2];
		double[] lean1p2 = new double[2];

		double c, s;
		double cm;
		double a;

		if (mHorzNotParallel == true) {

			c = mHorzDistVp1;

			// vertoffset here
			if (mHorzTopPoint1 == 0) {
				cm = inCoord[0];
			} else
				cm = 1.0 - inCoord[0];

			s = mAfacth1;
			// This gives the fraction of the edge covered, measured from the far corner: a = D*(1
			// - 1/(s*cm + 1))/d. It yields 0 at cm = 0 and 1 at cm = 1, so the crop corners are
			// reproduced. Example: d = 100, D = 400, s = 1/3 and cm = 0.5 give a = 4/7, about
			// 0.571, instead of the linear 0.5.
			a = c * (1.0 - 1.0 / (s * cm + 1.0));

			a /= mHorzDist1;
			// vaus überlagern (waagerecht)
			// lean0+ b*(lean1-lean0)
			if (mHorzTopPoint1 == 0) {
				lean0p1[0] = mCropPoints[0 + 0] * (1.0 - a) + mCropPoints[2 + 0]
						* a;
				lean0p1[1] = mCropPoints[0 + 1] * (1.0 - a) + mCropPoints[2 + 1]
						* a;
			} else {
				lean0p1[0] = (mCropPoints[2 + 0]) * (1.0 - a)
						+ mCropPoints[0 + 0] * a;
				lean0p1[1] = (mCropPoints[2 + 1]) * (1.0 - a)
						+ mCropPoints[0 + 1] * a;
			}

			c = mHorzDistVp2;

			// vertoffset here
			if (mHorzBottomPoint1 == 2) {
				cm = inCoord[0];
			} else
				cm = 1.0 - inCoord[0];

			s = mAfacth2;
			a = c * (1.0 - 1.0 / (s * cm + 1.0));

			a /= mHorzDist2;
			// vaus überlagern (waagerecht)
			// lean0+ b*(lean1-lean0)
			if (mHorzBottomPoint1 == 2) {
				lean1p1[0] = mCropPoints[4 + 0] * (1.0 - a) + mCropPoints[6 + 0]
						* a;
				lean1p1[1] = mCropPoints[4 + 1] * (1.0 - a) + mCropPoints[6 + 1]
						* a;
			} else {
				lean1p1[0] = (mCropPoints[6 + 0]) * (1.0 - a)
						+ mCropPoints[4 + 0] * a;
				lean1p1[1] = (mCropPoints[6 + 1]) * (1.0 - a)
						+ mCropPoints[4 + 1] * a;
			}

		} else {

			// With parallel top and bottom edges there is no foreshortening, so plain linear
			// interpolation along h is used.
			lean0p1[0] = (1.0 - inCoord[0]) * mCropPoints[0 + 0]
					+ inCoord[0] * mCropPoints[2 + 0];

			lean0p1[1] = (1.0 - inCoord[0]) * mCropPoints[0 + 1]
					+ inCoord[0] * mCropPoints[2 + 1];

			lean1p1[0] = (1.0 - inCoord[0]) * mCropPoints[4 + 0]
					+ inCoord[0] * mCropPoints[6 + 0];

			lean1p1[1] = (1.0 - inCoord[0]) * mCropPoints[4 + 1]
					+ inCoord[0] * mCropPoints[6 + 1];

		}

		if (mVertNotParallel == true) {

			c = mVertDistVp1;
			// vertoffset here
			if (mVertLeftPoint1 == 0) {
				cm = inCoord[1];
			} else
				cm = 1.0 - inCoord[1];

			s = mAfactv1;
			a = c * (1.0 - 1.0 / (s * cm + 1.0));

			a /= mVertDist1;

			if (mVertLeftPoint1 == 0) { // just overlay leftVertVP with
										// leftPoint0
				lean0p2[0] = (mCropPoints[0 + 0]) * (1.0 - a)
						+ mCropPoints[4 + 0] * a;
				lean0p2[1] = (mCropPoints[0 + 1]) * (1.0 - a)
						+ mCropPoints[4 + 1] * a;
			} else {
				lean0p2[0] = (mCropPoints[4 + 0]) * (1.0 - a)
						+ mCropPoints[0 + 0] * a;
				lean0p2[1] = (mCropPoints[4 + 1]) * (1.0 - a)
						+ mCropPoints[0 + 1] * a;
			}

			c = mVertDistVp2;

			// vertoffset here
			if (mVertRightPoint1 == 1) {
				cm = inCoord[1];
			} else
				cm = 1.0 - inCoord[1];

			s = mAfactv2;
			a = c * (1.0 - 1.0 / (s * cm + 1.0));

			a /= mVertDist2;
			// overlay of VP (vertical)
			// Point0+ b*(vp1-point0)
			if (mVertRightPoint1 == 1) {
				lean1p2[0] = (mCropPoints[2 + 0]) * (1.0 - a)
						+ mCropPoints[6 + 0] * a;
				lean1p2[1] = (mCropPoints[2 + 1]) * (1.0 - a)
						+ mCropPoints[6 + 1] * a;
			} else {
				lean1p2[0] = (mCropPoints[6 + 0]) * (1.0 - a)
						+ mCropPoints[2 + 0] * a;
				lean1p2[1] = (mCropPoints[6 + 1]) * (1.0 - a)
						+ mCropPoints[2 + 1] * a;
			}

		} else {
			// for vertical lines linear interpolation
			lean0p2[0] = (1.0 - inCoord[1]) * mCropPoints[0 + 0]
					+ inCoord[1] * mCropPoints[4 + 0];
			lean0p2[1] = (1.0 - inCoord[1]) * mCropPoints[0 + 1]
					+ inCoord[1] * mCropPoints[4 + 1];

			lean1p2[0] = (1.0 - inCoord[1]) * mCropPoints[2 + 0]
					+ inCoord[1] * mCropPoints[6 + 0];
			lean1p2[1] = (1.0 - inCoord[1]) * mCropPoints[2 + 1]
					+ inCoord[1] * mCropPoints[6 + 1];
		}

		// calculate intersection of lean0p1-lean1p1 and lean0p2-lean1p2 to get
		// new point
		computeIntersection(lean0p1, lean1p1, lean0p2, lean1p2, outCoord);

		// only points within the normalized range are checked against the
		// polygon
		if (!(inCoord[0] >= 0 && inCoord[0] <= 1.0 && inCoord[1] >= 0
				&& inCoord[1] <= 1.0))
			return true;

		// check, if point is within polygon
		if (outCoord[0] < Math.min(
				mCropPoints[0],
				Math.min(mCropPoints[2],
						Math.min(mCropPoints[4], mCropPoints[6]))))
			return false;

		if (outCoord[0] > Math.max(
				mCropPoints[0],
				Math.max(mCropPoints[2],
						Math.max(mCropPoints[4], mCropPoints[6]))))
			return false;

		if (outCoord[1] < Math.min(
				mCropPoints[1],
				Math.min(mCropPoints[3],
						Math.min(mCropPoints[5], mCropPoints[7]))))
			return false;

		if (outCoord[1] > Math.max(
				mCropPoints[1],
				Math.max(mCropPoints[3],
						Math.max(mCropPoints[5], mCropPoints[7]))))
			return false;

		return true;
	}
}
