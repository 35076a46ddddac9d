/*
 * Finds the pixels covered by a four-cornered image region and reduces their colours to one patch
 * colour. Both corner arrays hold four x, y pairs. Corners 0 and 1 form one edge and 2 and 3 the
 * opposite edge, with 0–2 and 1–3 joining them; mPixelBorders gives the corners in pixel space and
 * mBorders in patch space. The constructor takes the integer bounding box and scans it row by row
 * to list covered pixel positions, which getPixel and getPixelCoord return by index. setPixel
 * stores colours in call order, raised to gamma 2.2 so sums and averages use linear values, and
 * getPatchRGB or getPatchRgbStandardDeviation reduce them afterwards.
 */
package com.fendador.ucpsdk;

class PatchPixelSampler {
	/**
	 * Integer bounding box of the pixel corners, from the floor of the smallest x and y to the
	 * ceil of the largest.
	 */
	private long[] mMinVals;
	private long[] mMaxVals;
	private double[] mBorders = new double[8];
	private double[] mPixelBorders = new double[8];
	/**
	 * Set once mInitialRGB has been turned from a running sum into a mean.
	 */
	boolean mComputedInitial = false;
	/**
	 * Running sum of linear RGB while pixels are added, then their mean.
	 */
	private double[] mInitialRGB = new double[3];
	/**
	 * Flat R, G, B triples of linear input, one per listed pixel; it keeps length 1 when no pixel
	 * is listed, and setPixel then returns false before writing.
	 */
	private double[] mPixelRGB;
	private double mGamma;
	private long mPixelsSet;
	private long mNumberOfPixels;
	/**
	 * Flat x, y pairs of listed pixels in absolute image coordinates, sized for every pixel of the
	 * bounding box.
	 */
	private long[] mPixelCoords;
	/**
	 * Selects averaging of the middle sorted values in getPatchRGB instead of the plain mean.
	 */
	private boolean mSuppressNoise;
	double mAveragePercentForNoiseSupression;
			
	public PatchPixelSampler (double[] inBorders, double[] inPixelBorders) {
		mMinVals = new long[2];
		mMaxVals = new long[2];
		mBorders = inBorders.clone();
		mPixelBorders = inPixelBorders.clone();	
		mSuppressNoise = false;		 
		mPixelCoords = new long[1];
		mPixelRGB = new double[1];
		mInitialRGB[0] = 0;
		mInitialRGB[1] = 0;
		mInitialRGB[2] = 0;
		mGamma = 2.2;
		mComputedInitial = false;
		mAveragePercentForNoiseSupression = 50;
		
		// Floor for the minimum and ceil for the maximum keep every corner inside the box; x
		// corners 0.3 and 2.6 give 0 and 3.
		mMinVals[0] = (long)Math.min(Math.floor(mPixelBorders[0]),
									Math.min(Math.floor(mPixelBorders[2]), 
			                        Math.min(Math.floor(mPixelBorders[4]),
			                        Math.floor(mPixelBorders[6]))));
		mMinVals[1] = (long)Math.min(Math.floor(mPixelBorders[1]),
                Math.min(Math.floor(mPixelBorders[3]), 
                Math.min(Math.floor(mPixelBorders[5]),
                Math.floor(mPixelBorders[7]))));
		mMaxVals[0] = (long)Math.max(Math.ceil(mPixelBorders[0]),
                Math.max(Math.ceil(mPixelBorders[2]), 
                Math.max(Math.ceil(mPixelBorders[4]),
                Math.ceil(mPixelBorders[6]))));
		mMaxVals[1] = (long)Math.max(Math.ceil(mPixelBorders[1]),
                Math.max(Math.ceil(mPixelBorders[3]), 
                Math.max(Math.ceil(mPixelBorders[5]),
                Math.ceil(mPixelBorders[7]))));
		
		
		// Two slots per box pixel; a box from 0..2 by 0..2 needs 2*3*3 = 18.
		mPixelCoords = new long[(int)(2*(mMaxVals[0] - mMinVals[0] + 1)*(mMaxVals[1] - mMinVals[1] + 1))];
		mNumberOfPixels = 0;
		
		// Needs the box and mPixelCoords set first, and its pixel count sizes mPixelRGB below.
		fillPolygon();
		if (mNumberOfPixels > 0)
		{
			mPixelRGB = new double[(int)(3*mNumberOfPixels)];
		}
	
		mPixelsSet = 0;	
	}
	
	public void setSuppressNoise( boolean inVal)
	{
		mSuppressNoise = inVal;
	}
	
	private static enum IntersectionType
	{
		noIntersect, oneIntersect, horizontalIntersect
	}
	
	/**
	 * Widens the running x interval [retVal1, retVal2] with the point where one edge meets the
	 * horizontal line currLineY; an edge counts when its end y values bracket the line, ends
	 * included. A vertical edge gives its x, a horizontal edge lying on the line gives both ends,
	 * and any other edge is solved from y = slope*x + b. The callers shown ignore the returned
	 * type.
	 */
	private IntersectionType intersect(double currLineY, double[] coord1, double[] coord2, double[] retVal1, double[] retVal2)
	{
		double xVal;
		double slopeVal;
		IntersectionType retFlag = IntersectionType.noIntersect;		
		
		if (((coord1[1] <= currLineY) && (coord2[1] >= currLineY)) || ((coord1[1] >= currLineY) && (coord2[1] <= currLineY)))
		{
			if (coord1[0] == coord2[0])
			{
				retVal1[0] = Math.min(coord1[0], retVal1[0]);
				retVal2[0] = Math.max(coord1[0], retVal2[0]);
				retFlag = IntersectionType.oneIntersect;				
			}
			else if (coord1[1] == coord2[1])
			{
				retVal1[0] = Math.min(coord1[0], retVal1[0]);
				retVal2[0] = Math.max(coord1[0], retVal2[0]);	
				retVal1[0] = Math.min(coord2[0], retVal1[0]);
				retVal2[0] = Math.max(coord2[0], retVal2[0]);			
				retFlag = IntersectionType.horizontalIntersect;							
			}
			else
			{
				slopeVal = (coord2[1] - coord1[1])/(coord2[0] - coord1[0]);
				// b = y2 - slope*x2 is the intercept; edge (0,0)-(2,4) on line y = 1 has slope 2
				// and b 0, so x = 0.5.
				xVal = (currLineY - (coord2[1] - slopeVal*coord2[0]))/slopeVal;
				retVal1[0] = Math.min(xVal, retVal1[0]);
				retVal2[0] = Math.max(xVal, retVal2[0]);	
				retFlag = IntersectionType.oneIntersect;
			}	
		}
		
		return retFlag;			
	}
			
	public void fillPolygon() {
		double currLineY;
		long pixelLineX;
		long pixelLineXEnd;
		long pixelLineY;
		double[] currentMinLineX = new double[1];
		double[] currentMaxLineX = new double[1];
		double[] lastMinLineX = new double[1];
		double[] lastMaxLineX = new double[1];
		double[] coord1 = new double[2];
		double[] coord2 = new double[2];
		
		
		// 1e20 and -1 mean no crossing yet, so the first real crossing replaces them through min
		// and max.
		lastMinLineX[0] = 1e20;
		lastMaxLineX[0] = -1;
		currLineY = mMinVals[1];
		
		coord1[0] = mPixelBorders[0];
		coord1[1] = mPixelBorders[1];
		coord2[0] = mPixelBorders[2];
		coord2[1] = mPixelBorders[3];
		intersect(currLineY, coord1, coord2, lastMinLineX, lastMaxLineX);
		coord1[0] = mPixelBorders[0];
		coord1[1] = mPixelBorders[1];
		coord2[0] = mPixelBorders[4];
		coord2[1] = mPixelBorders[5];
		intersect(currLineY, coord1, coord2, lastMinLineX, lastMaxLineX);	
		coord1[0] = mPixelBorders[2];
		coord1[1] = mPixelBorders[3];
		coord2[0] = mPixelBorders[6];
		coord2[1] = mPixelBorders[7];
		intersect(currLineY, coord1, coord2, lastMinLineX, lastMaxLineX);				
		coord1[0] = mPixelBorders[4];
		coord1[1] = mPixelBorders[5];
		coord2[0] = mPixelBorders[6];
		coord2[1] = mPixelBorders[7];
		intersect(currLineY, coord1, coord2, lastMinLineX, lastMaxLineX);
		
		// Nothing hit on the first line: start from the next one
		if (lastMinLineX[0] == 1e20)
		{
			currLineY++;
			coord1[0] = mPixelBorders[0];
			coord1[1] = mPixelBorders[1];
			coord2[0] = mPixelBorders[2];
			coord2[1] = mPixelBorders[3];
			intersect(currLineY, coord1, coord2, lastMinLineX, lastMaxLineX);
			coord1[0] = mPixelBorders[0];
			coord1[1] = mPixelBorders[1];
			coord2[0] = mPixelBorders[4];
			coord2[1] = mPixelBorders[5];
			intersect(currLineY, coord1, coord2, lastMinLineX, lastMaxLineX);	
			coord1[0] = mPixelBorders[2];
			coord1[1] = mPixelBorders[3];
			coord2[0] = mPixelBorders[6];
			coord2[1] = mPixelBorders[7];
			intersect(currLineY, coord1, coord2, lastMinLineX, lastMaxLineX);				
			coord1[0] = mPixelBorders[4];
			coord1[1] = mPixelBorders[5];
			coord2[0] = mPixelBorders[6];
			coord2[1] = mPixelBorders[7];
			intersect(currLineY, coord1, coord2, lastMinLineX, lastMaxLineX);
		}
	
		// Line currLineY closes row currLineY - 1; running to one past the box bottom lets the
		// last row use the line below it.
		for (currLineY = currLineY + 1; (currLineY <= mMaxVals[1] + 1); currLineY++)
		{
			coord1[0] = mPixelBorders[0];
			coord1[1] = mPixelBorders[1];
			coord2[0] = mPixelBorders[2];
			coord2[1] = mPixelBorders[3];
			currentMinLineX[0] = 1e20;
			currentMaxLineX[0] = -1;	
					
			intersect(currLineY, coord1, coord2, currentMinLineX, currentMaxLineX);
			coord1[0] = mPixelBorders[0];
			coord1[1] = mPixelBorders[1];
			coord2[0] = mPixelBorders[4];
			coord2[1] = mPixelBorders[5];
			intersect(currLineY, coord1, coord2, currentMinLineX, currentMaxLineX);	
			coord1[0] = mPixelBorders[2];
			coord1[1] = mPixelBorders[3];
			coord2[0] = mPixelBorders[6];
			coord2[1] = mPixelBorders[7];
			intersect(currLineY, coord1, coord2, currentMinLineX, currentMaxLineX);				
			coord1[0] = mPixelBorders[4];
			coord1[1] = mPixelBorders[5];
			coord2[0] = mPixelBorders[6];
			coord2[1] = mPixelBorders[7];
			intersect(currLineY, coord1, coord2, currentMinLineX, currentMaxLineX);				
			
			// Taking both lines' extremes covers slanted edges that reach further at one end of
			// the row than the other.
			pixelLineX = (long)Math.floor(Math.min(lastMinLineX[0] - mMinVals[0], currentMinLineX[0] - mMinVals[0]));
			pixelLineXEnd = (long)Math.ceil(Math.max(lastMaxLineX[0] - mMinVals[0], currentMaxLineX[0] - mMinVals[0]));
			pixelLineY = (long)(currLineY - 1 - mMinVals[1]);
			// A row is emitted when the current line crosses the quad, and also the partly covered
			// last row inside the box when the bottom line has no crossing.
			if (currentMinLineX[0] != 1e20 || (lastMinLineX[0] != 1e20 && currLineY <= mMaxVals[1]))
			{			
				for (; pixelLineX <= pixelLineXEnd; pixelLineX++)
				{
					// Caps the count at the box's pixel count so writes stay inside mPixelCoords.
					if (mNumberOfPixels < (mMaxVals[0] - mMinVals[0] + 1)*(mMaxVals[1] - mMinVals[1] + 1))
					{
					mPixelCoords[(int)(2*mNumberOfPixels)] = pixelLineX + mMinVals[0];	 
					mPixelCoords[(int)(2*mNumberOfPixels + 1)] = pixelLineY + mMinVals[1];
					mNumberOfPixels++;
					}
				}	
			}
			
			// This line's crossings become the upper line of the next row.
			lastMinLineX[0] = currentMinLineX[0];
			lastMaxLineX[0] = currentMaxLineX[0];
		}
	}

		/**
		 * Returns false for an index outside the listed pixels; the coordinates are cast to 16-bit
		 * short on the way out.
		 */
		public boolean getPixel(long inIndex, MacPoint outPixLocation)
	{
		boolean retFlag = false;
		if ((inIndex >= 0) && (inIndex < mNumberOfPixels))
		{
		outPixLocation.h = (short)mPixelCoords[(int)(2*inIndex)];
		outPixLocation.v = (short)mPixelCoords[(int)(2*(inIndex) + 1)];
		retFlag = true;
		}
		
		return retFlag;
	}
	
	/**
	 * Maps a listed pixel's integer position, with no half-pixel offset, into patch coordinates
	 * through getPatchCoords.
	 */
	boolean getPixelCoord(long inIndex, double[] outPatchCoord)
	{
		boolean retFlag = false;
		double[] pixCoord = new double[2];
		
		if ((inIndex >= 0) && (inIndex < mNumberOfPixels))
		{
			pixCoord[0] = (double)mPixelCoords[(int)(2*inIndex)];
			pixCoord[1] = (double)mPixelCoords[(int)(2*(inIndex) + 1)];
			this.getPatchCoords(pixCoord, outPatchCoord);
			retFlag = true;
		}		
		
		return retFlag;		
	}
	
	
	/**
	 * Stores the triple in slot mPixelsSet, each value raised to 2.2 (0.5 becomes about 0.2176),
	 * and adds it to the running sum; returns false once every listed pixel has a value.
	 */
	public boolean setPixel(double[] inPixelRGB)
	{
		if (mPixelsSet >= mNumberOfPixels)
			return false;
		
	
		mPixelRGB[(int)(3*mPixelsSet)] = Math.pow(inPixelRGB[0], mGamma);
		mPixelRGB[(int)(3*mPixelsSet + 1)] = Math.pow(inPixelRGB[1], mGamma);
		mPixelRGB[(int)(3*mPixelsSet + 2)] = Math.pow(inPixelRGB[2], mGamma);
		this.mInitialRGB[0] += mPixelRGB[(int)(3*mPixelsSet)];
		this.mInitialRGB[1] += mPixelRGB[(int)(3*mPixelsSet + 1)];
		this.mInitialRGB[2] += mPixelRGB[(int)(3*mPixelsSet + 2)];
		
		mPixelsSet++;
		
		return true;		
	}	

	/**
	 * Sorts ascending the inValsSize values at indices 0, inStride, 2*inStride and so on, leaving
	 * other entries alone; with stride 3 over RGB triples it sorts one channel. While left > 0 it
	 * sifts values down from the middle to build a max-heap, then each round moves the heap top to
	 * the end of the shrinking heap and sifts the displaced value down toward the larger child.
	 */
	void heapSortStrided(int inValsSize, double[] inOutVals, int inStride) {
		   if (inValsSize < 2) return; // nothing to sort
		   int left = (inValsSize >> 1);
		   double input;    // Next item in the array.
		   int ending = (inValsSize-1);

		// Sort within each subtree to make it a legitimate heap.
		   int parent, child;

		   while (true) {
		      if (left > 0) { // Build the heap.
		           --left;
		           input = inOutVals[left*inStride];
		      } else {  // repeatedly put the largest value in correct position.
		           input = inOutVals[ending*inStride];
		           inOutVals[ending*inStride] = inOutVals[0];
		           --ending;
		           if (ending == 0) {
		               inOutVals[0] = input;
		               return;
		           }
		      }
		   parent = left;
		   child = 2*left + 1;
		   while (child <= ending)
		   {
		      if (child < ending)
		            if ((inOutVals[child*inStride]) < (inOutVals[(child+1)*inStride]))
		              child++;    // take the larger child.
		      if (input < (inOutVals[child*inStride]))
		      {
		             inOutVals[parent*inStride] = inOutVals[child*inStride];
		             parent = child;
		             child = 2*child + 1;
		       }
		       else
		            child = ending+1;
		   }
		   inOutVals[parent*inStride] = input;
		   }
	}
	
	/**
	 * Writes the patch colour as the mean of the set pixels, or with noise suppression as the mean
	 * of the middle sorted values, converted back with exponent 1/2.2; returns false when no pixel
	 * is set or any exception occurs.
	 */
	public boolean getPatchRGB( double[] inOutRGB)
	{
		if (mPixelsSet < 1)
		return false;

		int j, k;
		double[] sortedRedPix;
		
		try
		{		
		// The sum is divided only once and getPatchRgbStandardDeviation shares this step, so all
		// setPixel calls need to come before the first call to either.
		if (!mComputedInitial)
		{
			this.mInitialRGB[0] /= this.mPixelsSet;
			this.mInitialRGB[1] /= this.mPixelsSet;
			this.mInitialRGB[2] /= this.mPixelsSet;
			mComputedInitial = true;
		}
		System.arraycopy(mInitialRGB, 0, inOutRGB, 0, 3);
		
		if (mSuppressNoise)
		{
		// Sorts each channel on its own: red in place at offset 0, green and blue through copies
		// shifted by 1 and 2 so the same stride-3 sort applies. Afterwards a triple no longer
		// holds one pixel's values, and each channel's middle values are averaged separately.
		heapSortStrided((int)mPixelsSet, mPixelRGB, 3);
		sortedRedPix = new double[mPixelRGB.length - 1];
		System.arraycopy(mPixelRGB, 1, sortedRedPix, 0, mPixelRGB.length - 1);
		heapSortStrided((int)mPixelsSet, sortedRedPix, 3);
		System.arraycopy(sortedRedPix, 0, mPixelRGB, 1, mPixelRGB.length - 1);    
		sortedRedPix = new double[mPixelRGB.length - 2];
		System.arraycopy(mPixelRGB, 2, sortedRedPix, 0, mPixelRGB.length - 2);
		heapSortStrided((int)mPixelsSet, sortedRedPix, 3);
		System.arraycopy(sortedRedPix, 0, mPixelRGB, 2, mPixelRGB.length - 2);    

		inOutRGB[0] = 0;
		inOutRGB[1] = 0;
		inOutRGB[2] = 0;
		j = 0;
		// Averages only the middle fifth of the sorted values. With 10 pixels, k runs over 4 and
		// 5, so j = 2. With very few pixels the range can be empty, and then the mean is kept.
		for (k = (int)(Math.floor(mPixelsSet*0.4f)); k < Math.floor(mPixelsSet*0.6f); k++)
		{
		inOutRGB[0] += mPixelRGB[(int)(3*k)];
		inOutRGB[1] += mPixelRGB[(int)(3*k + 1)];
		inOutRGB[2] += mPixelRGB[(int)(3*k + 2)];
		j++;
		}

		if (j > 0) {
		inOutRGB[0] /= j;
		inOutRGB[1] /= j;
		inOutRGB[2] /= j;
		} else {
		System.arraycopy(mInitialRGB, 0, inOutRGB, 0, 3);
		}
		}
	
		// Undoes the linearization; a linear mean of 0.2176 returns to about 0.5.
		inOutRGB[0] = Math.pow(inOutRGB[0], 1/mGamma);
		inOutRGB[1] = Math.pow(inOutRGB[1], 1/mGamma);
		inOutRGB[2] = Math.pow(inOutRGB[2], 1/mGamma);
		
		}
		catch (Exception e) {
			return false;
		}
		
		return true;			
	}
	
	/**
	 * Gives each channel's population standard deviation of the linear values around the mean,
	 * divided by 255^2.2, the linear value of 255. Results are added onto outRgbStandardDeviation,
	 * so it must arrive zeroed. The per-channel sorting in getPatchRGB leaves this unchanged,
	 * since each channel keeps the same set of values.
	 */
	boolean getPatchRgbStandardDeviation(double[] outRgbStandardDeviation)
	{
		double maxVal  = Math.pow(255, mGamma);
		
	
	if (this.mPixelsSet < 1)
		return false;
	
	if (!mComputedInitial)
	{
		this.mInitialRGB[0] /= this.mPixelsSet;
		this.mInitialRGB[1] /= this.mPixelsSet;
		this.mInitialRGB[2] /= this.mPixelsSet;
		mComputedInitial = true;
	}
	
	double[] currentPatchRGB = mInitialRGB.clone();
	currentPatchRGB[0] = currentPatchRGB[0];
	currentPatchRGB[1] = currentPatchRGB[1];
	currentPatchRGB[2] = currentPatchRGB[2];
	
	int i;
	
	for (i = 0; i < this.mPixelsSet; i++)
	{
		outRgbStandardDeviation[0] += (currentPatchRGB[0] - this.mPixelRGB[3*i])*(currentPatchRGB[0] - this.mPixelRGB[3*i]);
		outRgbStandardDeviation[1] += (currentPatchRGB[1] - this.mPixelRGB[3*i + 1])*(currentPatchRGB[1] - this.mPixelRGB[3*i + 1]);
		outRgbStandardDeviation[2] += (currentPatchRGB[2] - this.mPixelRGB[3*i + 2])*(currentPatchRGB[2] - this.mPixelRGB[3*i + 2]);
	}
	
	outRgbStandardDeviation[0] = Math.sqrt(outRgbStandardDeviation[0]/this.mPixelsSet)/maxVal;
	outRgbStandardDeviation[1] = Math.sqrt(outRgbStandardDeviation[1]/this.mPixelsSet)/maxVal;
	outRgbStandardDeviation[2] = Math.sqrt(outRgbStandardDeviation[2]/this.mPixelsSet)/maxVal;
	
	
	return true;
	} 
	
	// Inverts the bilinear mapping of the pixel quadrilateral to get (x, y) in [0, 1],
	// then maps that onto the patch borders.
	void getPatchCoords(double[] inPixelLocation, double[] outPatchLocation)
	{
		double x0, x1, x2, x3, y0, y1, y2, y3, Px, Py,
	    x0_x2, y0_y2, y0_y1, x0_x1, y2_y3, y2_y0, y1_y0, sqrtTerm,
	    x, y, xInv, yInv;
		x0 = mPixelBorders[0];
		x1 = mPixelBorders[2];
		x2 = mPixelBorders[4];
		x3 = mPixelBorders[6];
		y0 = mPixelBorders[1];
		y1 = mPixelBorders[3];
		y2 = mPixelBorders[5];
		y3 = mPixelBorders[7];		
		Px = inPixelLocation[0];
		Py = inPixelLocation[1];
		
		x0_x2 = x0 - x2;
		y0_y2 = y0 - y2;
		y0_y1 = y0 - y1;
		x0_x1 = x0 - x1;
		y2_y3 = y2 - y3;			
			
		// Top and bottom edges both horizontal: y is linear in Py and x follows from it. Pixel
		// corners (0,0),(2,0),(0,2),(2,2) with point (1,1) give y = -1/-2 = 0.5 and x = 2/4 = 0.5.
		if ((Math.abs(y0_y1) < 1e-20) && ((Math.abs(y2_y3) < 1e-20)))
		{
		x = ((x0_x2)*Py - x0*y2 + x2*y0 - Px*(y0_y2 ))/(-x3*y0 + (x0_x1 - x2 + x3)*Py + x1*y2 - x0*y2 + x2*y0);
		y = (-Py + y0)/(y0_y2);	
		}
		else
		{
	  y2_y0 = -y0 + y2;
	  y1_y0 = -y0 + y1;
	  // Discriminant of the quadratic in y; only the + root is taken, and a negative discriminant
	  // yields (0, 0).
	  sqrtTerm = (Py*x0_x2 + x2*y0 - x0*y2 + Px*y2_y0)*4*(x3*y0_y1 + x2*y1_y0 + y2_y3*x0_x1);
	  sqrtTerm += Math.pow((x0_x1 - x2 + x3)*Py + x2*2*y0 - x3*y0 - x2*y1 - x0*2*y2 + x1*y2 + (y1_y0 + y2 - y3)*Px + x0*y3, 2);
	  if (sqrtTerm >= 0)
	  {
		  sqrtTerm = Math.sqrt(sqrtTerm);
	      y = (Py*x0 - Py*x1 - x2*Py + Py*x3 - Px*y0 + x1*2*y0 - x3*y0 + Px*y1 - x0*2*y1 + x2*y1 + Px*y2 - x1*y2 - Px*y3 + x0*y3 + sqrtTerm)
	    		  * (1/((y0_y2*x1 + x3*y2_y0 - x0_x2*(y1 - y3))*2));
	      x = -(-Py*x0 + Py*x1 + x2*Py - Py*x3 + Px*y0 - x2*2*y0 + x3*y0 - Px*y1 + x2*y1 - Px*y2 + x0*2*y2 - x1*y2 + Px*y3 - x0*y3 + sqrtTerm)
	    		  * (1/((y0_y1*x2 + y1_y0*x3 - y2_y3*x0_x1)*2));
		  }
	  else
	  {
	  x = 0; y = 0;
	  }
	  }
		// With a pair of opposite edges parallel, as in a slightly rotated rectangle, a quadratic
		// above is only linear and its formula divides by zero: solve the linear equation instead.
		if (Double.isNaN(x + y) || Double.isInfinite(x + y))
		{
			double ex = x1 - x0, ey = y1 - y0, fx = x2 - x0, fy = y2 - y0, gx = x0 - x1 - x2 + x3, gy = y0 - y1 - y2 + y3, hx = Px - x0, hy = Py - y0;
			if (Double.isNaN(y) || Double.isInfinite(y)) y = -(hx*ey - hy*ex)/(ex*fy - ey*fx + hx*gy - hy*gx);
			// Divides by whichever component of ex + y*gx and ey + y*gy is larger in size, so a
			// near-zero divisor is not used.
			x = Math.abs(ex + y*gx) > Math.abs(ey + y*gy) ? (hx - y*fx)/(ex + y*gx) : (hy - y*fy)/(ey + y*gy);
		}
		
		yInv = (1 - y);

		xInv = (1 - x);
		
		
		// Bilinear blend of the patch corners with the solved weights; x = y = 0.5 gives the
		// average of all four corners.
		outPatchLocation[0] = (mBorders[0]*(xInv)  + mBorders[2]*(x))*(yInv) + 
				               (mBorders[4]*(xInv) + mBorders[6]*(x))*(y);
		outPatchLocation[1] = (yInv)*(mBorders[1]*(xInv) + mBorders[3]*(x)) + 
				               (y)*((xInv)*mBorders[5] + (x)*mBorders[7]);

	}
	
	/**
	 * Copies as many values as both arrays hold; a null array is ignored.
	 */
	public void getBorders(double[] outBorders)
	{
		if (outBorders != null)
			System.arraycopy(mBorders, 0, outBorders, 0, Math.min(mBorders.length, outBorders.length));
	}
	
	public void getPixelBorders(double[] outPixelBorders)
	{
		if (outPixelBorders != null)
			System.arraycopy(mPixelBorders, 0, outPixelBorders, 0, Math.min(mPixelBorders.length, outPixelBorders.length));
	}
	
	/**
	 * Writes all eight values starting at inStartIdx, so the array needs room for them.
	 */
	public void getPixelBorders(double[] outPixelBorders, int inStartIdx)
	{
		System.arraycopy(mPixelBorders, 0, outPixelBorders, inStartIdx, 8);
	}
	
	public long getNumberOfSetPixels()
	{
		return mPixelsSet;
	}
	
	public long getNumberOfPixels()
	{
		return mNumberOfPixels;
	}
	
	/**
	 * Only checks that the value lies in 0..100 inclusive and reports the outcome.
	 */
	public boolean setAveragePercentForNoiseSupression(double inAveragePercentForNoiseSupression)
	{
		if ((inAveragePercentForNoiseSupression < 0) || (inAveragePercentForNoiseSupression > 100))
			return false;
		
		return true;
	}
};
