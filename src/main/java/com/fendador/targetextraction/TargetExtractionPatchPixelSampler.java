package com.fendador.targetextraction;

class TargetExtractionPatchPixelSampler
{
	
	private double mBorders[] = new double[8];
	private double mPixelBorders[] = new double[8];
	private double mInitialRGB[] = new double[3];
	private long mMinVals[] = new long[2];
	private long mMaxVals[] = new long[2];
	boolean mComputedInitial = false;
	private enum IntersectionType {noIntersect, oneIntersect, horizontalIntersect};
	private boolean mSuppressNoise;
	private long mPixelCoords[];
	private double mPixelRGB[];
	private double mGamma;
	double mAveragePercentForNoiseSupression;
	private long mNumberOfPixels; // number of pixel coordinates stored in mPixelCoords
	private long mPixelsSet; // number of filled (current) entries in mPixelRGB
	
	public TargetExtractionPatchPixelSampler(double Borders[], double PixelBorders[]){
		mBorders = Borders.clone();
		mPixelBorders = PixelBorders.clone();
		
		//by default do not supress noise
		mSuppressNoise = false;
		mPixelCoords = new long[] {0};
		mPixelRGB = new double[] {0};		
		mInitialRGB[0] = 0.0;
		mInitialRGB[1] = 0.0;
		mInitialRGB[2] = 0.0;
		mGamma = 2.2;
		mComputedInitial = false;
		mAveragePercentForNoiseSupression = 50;
		
		// find the minimum and maximum vals for x and y for the computing scan lines
		mMinVals[0] = (long)Math.min(Math.floor(PixelBorders[0]), Math.min(Math.floor(PixelBorders[2]), Math.min(Math.floor(PixelBorders[4]), Math.floor(PixelBorders[6]))));
		mMinVals[1] = (long)Math.min(Math.floor(PixelBorders[1]), Math.min(Math.floor(PixelBorders[3]), Math.min(Math.floor(PixelBorders[5]), Math.floor(PixelBorders[7]))));
		mMaxVals[0] = (long)Math.max(Math.ceil(PixelBorders[0]), Math.max(Math.ceil(PixelBorders[2]), Math.max(Math.ceil(PixelBorders[4]), Math.ceil(PixelBorders[6]))));
		mMaxVals[1] = (long)Math.max(Math.ceil(PixelBorders[1]), Math.max(Math.ceil(PixelBorders[3]), Math.max(Math.ceil(PixelBorders[5]), Math.ceil(PixelBorders[7]))));
		// The buffer holds two longs (x, y) per pixel of the inclusive integer bounding box. For a
		// box spanning x 10..12 and y 5..6, that is 2*3*2 = 12 entries.
		mPixelCoords = new long[(int)(2*(mMaxVals[0] - mMinVals[0] +1)*(mMaxVals[1] - mMinVals[1] +1))];
		mNumberOfPixels = 0;
		
		// set the mPixelCoords array
		this.fillPolygon();
		// mPixelRGB keeps its one-element placeholder when the scan finds no pixels.
		if (mNumberOfPixels > 0) {
			mPixelRGB = new double[(int) (mNumberOfPixels * 3)];
		}
		mPixelsSet = 0;
	}
	
	public void setSuppressNoise(boolean suppress){
		mSuppressNoise = suppress;
	}
	
	
	/**
	 * minx and maxx are one-element arrays used as in/out parameters. They are only widened, never
	 * reset, so callers must seed them with 1e20 and -1. A vertical edge contributes one x. A
	 * horizontal edge lying on yval contributes both endpoints.
	 */
	private IntersectionType intersect(double yval, double pt1[], double pt2[], double minx[], double maxx[]) {
		IntersectionType thisRet = IntersectionType.noIntersect;
		
		if ((pt1[1] <= yval && pt2[1] >= yval) || (pt1[1] >= yval && pt2[1] <= yval)) {
			if (pt1[0] == pt2[0]) {
				minx[0] = Math.min(pt1[0], minx[0]);
				maxx[0] = Math.max(pt1[0], maxx[0]);
				thisRet = IntersectionType.oneIntersect;
			} else if (pt1[1] == pt2[1]) {
				minx[0] = Math.min(pt1[0], minx[0]);
				maxx[0] = Math.max(pt1[0], maxx[0]);
				minx[0] = Math.min(pt2[0], minx[0]);
				maxx[0] = Math.max(pt2[0], maxx[0]);
				thisRet = IntersectionType.horizontalIntersect;
			} 
			else{
				// This branch is reached only when the edge is neither vertical nor horizontal, so
				// the slope is finite and non-zero.
				double slope = (pt2[1] - pt1[1])/(pt2[0] - pt1[0]);
				double yint = pt2[1] - slope*pt2[0];
				double x = (yval - yint) / slope;
				minx[0] = Math.min(x, minx[0]);
				maxx[0] = Math.max(x, maxx[0]);
				thisRet = IntersectionType.oneIntersect;
			}
		}
		
		return thisRet;
	}

	
	/**
	 * Scan-converts the quad whose corners are 0,1 / 2,3 / 4,5 / 6,7. The edges used are 0-1, 0-2,
	 * 1-3 and 2-3, so corners 0 and 3 are opposite each other. Each emitted row covers the union
	 * of the x-extents at yval-1 and at yval, which keeps slanted edges from dropping pixels.
	 */
	public void fillPolygon() {

		double minx1[] = {0};
		double maxx1[] = {0};
		double minx[] = {1e20};
		double maxx[] = {-1};
		double yval = mMinVals[1];
		
		double edge1[] = new double[2], edge2[] = new double[2];
		
		// find the first line that intersects the polygon
		edge1[0] = mPixelBorders[0]; edge1[1] = mPixelBorders[1];
		edge2[0] = mPixelBorders[2]; edge2[1] = mPixelBorders[3];
		this.intersect(yval, edge1, edge2, minx, maxx);
		edge1[0] = mPixelBorders[0]; edge1[1] = mPixelBorders[1];
		edge2[0] = mPixelBorders[4]; edge2[1] = mPixelBorders[5];
		this.intersect(yval, edge1, edge2, minx, maxx);
		edge1[0] = mPixelBorders[2]; edge1[1] = mPixelBorders[3];
		edge2[0] = mPixelBorders[6]; edge2[1] = mPixelBorders[7];
		this.intersect(yval, edge1, edge2, minx, maxx);
		edge1[0] = mPixelBorders[4]; edge1[1] = mPixelBorders[5];
		edge2[0] = mPixelBorders[6]; edge2[1] = mPixelBorders[7];
		this.intersect(yval, edge1, edge2, minx, maxx);	

		// increment yval and try again if we haven't found an intersection yet
		if(minx[0]==1e20){
			yval++;
			edge1[0] = mPixelBorders[0]; edge1[1] = mPixelBorders[1];
			edge2[0] = mPixelBorders[2]; edge2[1] = mPixelBorders[3];
			this.intersect(yval, edge1, edge2, minx, maxx);
			edge1[0] = mPixelBorders[0]; edge1[1] = mPixelBorders[1];
			edge2[0] = mPixelBorders[4]; edge2[1] = mPixelBorders[5];
			this.intersect(yval, edge1, edge2, minx, maxx);
			edge1[0] = mPixelBorders[2]; edge1[1] = mPixelBorders[3];
			edge2[0] = mPixelBorders[6]; edge2[1] = mPixelBorders[7];
			this.intersect(yval, edge1, edge2, minx, maxx);
			edge1[0] = mPixelBorders[4]; edge1[1] = mPixelBorders[5];
			edge2[0] = mPixelBorders[6]; edge2[1] = mPixelBorders[7];
			this.intersect(yval, edge1, edge2, minx, maxx);	
		}
		
		yval++;
		
		while (yval <= mMaxVals[1]+1) { // need to add one to mMaxVals[1] because in the below math we subtract 1 from yval

			// set up minx1 and maxx1 for the current line
			minx1[0] = 1e20;
			maxx1[0] = -1;
			edge1[0] = mPixelBorders[0]; edge1[1] = mPixelBorders[1];
			edge2[0] = mPixelBorders[2]; edge2[1] = mPixelBorders[3];
			this.intersect(yval, edge1, edge2, minx1, maxx1);
			edge1[0] = mPixelBorders[0]; edge1[1] = mPixelBorders[1];
			edge2[0] = mPixelBorders[4]; edge2[1] = mPixelBorders[5];
			this.intersect(yval, edge1, edge2, minx1, maxx1);
			edge1[0] = mPixelBorders[2]; edge1[1] = mPixelBorders[3];
			edge2[0] = mPixelBorders[6]; edge2[1] = mPixelBorders[7];
			this.intersect(yval, edge1, edge2, minx1, maxx1);
			edge1[0] = mPixelBorders[4]; edge1[1] = mPixelBorders[5];
			edge2[0] = mPixelBorders[6]; edge2[1] = mPixelBorders[7];
			this.intersect(yval, edge1, edge2, minx1, maxx1);

			// set the scanl lines for the current line
			long beginx = (long)Math.floor(Math.min((minx[0]-mMinVals[0]), (minx1[0]-mMinVals[0])));
			long endx = (long)Math.ceil(Math.max((maxx[0]-mMinVals[0]), (maxx1[0]-mMinVals[0])));
			long currY = (long)(yval - 1 - mMinVals[1]); // mPixelCoords is offset by (mMinVals[0],mMinVals[1]) so adjust for this
			
			// A row is emitted when the current line crosses the quad, and also the partly covered
			// last row inside the box when the bottom line has no crossing.
			if(minx1[0]!=1e20 || (minx[0]!=1e20 && yval <= mMaxVals[1])){
				// at each line add every pixel of the scan line
				for (long currX = beginx; currX <= endx; currX++) {
					// This guards the fixed-size buffer, which is sized for every pixel in the
					// bounding box.
					if (mNumberOfPixels < (mMaxVals[0]-mMinVals[0]+1)*(mMaxVals[1]-mMinVals[1]+1)) {
						mPixelCoords[(int) (2*mNumberOfPixels)] = currX + mMinVals[0];
						mPixelCoords[(int) (2*mNumberOfPixels + 1)] = currY + mMinVals[1];
						mNumberOfPixels++;
					}
				}
			}
			yval = yval + 1;
			// The current row's extents become the previous row's extents. The values are copied,
			// since minx1 and maxx1 are reset at the start of each pass.
			maxx[0] = maxx1[0];
			minx[0] = minx1[0];
		}
	}
	
	public boolean getPixel(long index, ShortPoint point) {
		
		if ((index >= 0) && (index < mNumberOfPixels)) {
			// Coordinates are cast to short, so values outside -32768..32767 wrap around.
			point.mHorizontal = (short)mPixelCoords[(int)(2*index)];
			point.mVertical = (short)mPixelCoords[(int)(2*index + 1)];
			return true;
		} else {
			return false;
		}
		
	}
	
	boolean getPixelCoord(long index, double PatchCoord[]){
		if ((index >= 0) && (index < mNumberOfPixels)) {
			double pnt[] = new double[2];
			pnt[0] = (double)mPixelCoords[(int)(2*index)];
			pnt[1] = (double)mPixelCoords[(int)(2*index + 1)];
			this.getPatchCoords(pnt, PatchCoord);
			return true;
		} else {
			return false;
		}
	}
	
	public boolean setPixel(double rgb[]){
		// There are exactly mNumberOfPixels slots, filled in the same order as mPixelCoords. Extra
		// calls return false and change nothing.
		if(mPixelsSet>=mNumberOfPixels){
			return false;
		}else{
			// Values are raised to the power gamma so that averaging happens on linearised values.
			// For example, 0.5^2.2 is about 0.218. getPatchRGB undoes this with the power 1/gamma.
			mPixelRGB[(int)(3*mPixelsSet)] = Math.pow(rgb[0],mGamma);
			mPixelRGB[(int)(3*mPixelsSet+1)] = Math.pow(rgb[1],mGamma);
			mPixelRGB[(int)(3*mPixelsSet+2)] = Math.pow(rgb[2],mGamma);
			mInitialRGB[0] += mPixelRGB[(int)(3*mPixelsSet)];
			mInitialRGB[1] += mPixelRGB[(int)(3*mPixelsSet+1)];
			mInitialRGB[2] += mPixelRGB[(int)(3*mPixelsSet+2)];

			mPixelsSet++;

			return true;
		}
	}

	// Heap sort of the first n elements taken every inStride-th entry of inOutVals.
	// This allows sorting one channel of an interleaved array [r1 g1 b1 r2 g2 b2 ...]
	// in place when inStride = 3, leaving the other channels untouched.
	void heapSortStrided(int n, double[] inOutVals, int inStride)
	{
		if (n < 2) return; // nothing to sort
		// l walks down from n/2 to build the max-heap. After that, r shrinks as the largest
		// element is swapped to the end.
		for (int l = n >> 1, r = n - 1; ; )
		{
			double t;
			if (l > 0)
			{
				t = inOutVals[--l * inStride];
			}
			else
			{
				t = inOutVals[r * inStride];
				inOutVals[r * inStride] = inOutVals[0];
				if (--r == 0)
				{
					inOutVals[0] = t;
					return;
				}
			}
			int i = l;
			for (int j = (l << 1) + 1; j <= r; )
			{
				if (j < r)
				{
					double j1 = inOutVals[j * inStride];
					j++;
					double j2 = inOutVals[j * inStride];
					j--;
					if (j1 < j2)
					{
						j++;
					}
				}
				double j1 = inOutVals[j * inStride];
				if (t < j1)
				{
					inOutVals[i * inStride] = inOutVals[j * inStride];
					// Moves the hole down to the larger child j, then sets j to that child's left
					// child (2*i+1).
					j += 1 + (i = j);
				}
				else
				{
					// Forces the sift-down loop to end once t is not smaller than the larger
					// child.
					j = r + 1;
				}
			}
			inOutVals[i * inStride] = t;
		}
	}

	public boolean getPatchRGB(double RGB[]) {
		if(mPixelsSet<=0){
			return false;
		}
		else{
			try{
				
				// mInitialRGB holds a running sum from setPixel until this point, and after this
				// it holds the mean. The flag makes sure the sum is divided only once, whichever
				// getter runs first.
				if (!mComputedInitial) {
					mInitialRGB[0] /= mPixelsSet;
					mInitialRGB[1] /= mPixelsSet;
					mInitialRGB[2] /= mPixelsSet;
					mComputedInitial = true;
				}
	
				// set the initial RGB values
				System.arraycopy(mInitialRGB, 0, RGB, 0, 3);
	
				if (mSuppressNoise) {
	
					/* sort red values */
					heapSortStrided((int) mPixelsSet, mPixelRGB, 3);
					/* sort green values */
					double[] greenVals = new double[mPixelRGB.length - 1];
					System.arraycopy(mPixelRGB, 1, greenVals, 0, greenVals.length);
					heapSortStrided((int) mPixelsSet, greenVals, 3);
					System.arraycopy(greenVals, 0, mPixelRGB, 1, greenVals.length);
					/* sort blue values */
					double[] blueVals = new double[mPixelRGB.length - 2];
					System.arraycopy(mPixelRGB, 2 , blueVals, 0, blueVals.length);
					heapSortStrided((int) mPixelsSet, blueVals, 3);
					System.arraycopy(blueVals, 0, mPixelRGB, 2, blueVals.length);
					
					// average the middle 20% of the sorted array of r,g and b
					RGB[0] = 0;
					RGB[1] = 0;
					RGB[2] = 0;
					
					int numberOfPixelsAveraged = 0;
					
					// The window is the pixel ranks floor(0.4n) to floor(0.6n)-1, for example
					// ranks 4 and 5 when n is 10. When n is 1 the window is empty, and the
					// mean is kept.
					for(int i=(int)Math.floor(mPixelsSet*0.4f);
							i<Math.floor(mPixelsSet*0.6f);i++){
						RGB[0] += mPixelRGB[3*i];
						RGB[1] += mPixelRGB[3*i+1];
						RGB[2] += mPixelRGB[3*i+2];
						numberOfPixelsAveraged++;
					}
					
					// After sorting, each channel is ordered on its own, so a given index can mix
					// r, g and b from different pixels.
					if (numberOfPixelsAveraged > 0) {
						RGB[0] = RGB[0]/numberOfPixelsAveraged;
						RGB[1] = RGB[1]/numberOfPixelsAveraged;
						RGB[2] = RGB[2]/numberOfPixelsAveraged;
					} else {
						System.arraycopy(mInitialRGB, 0, RGB, 0, 3);
					}
				}
	
				// raise RGB values to the appropriate power by the inverse of gamma
				RGB[0] = Math.pow(RGB[0], 1 / mGamma);
				RGB[1] = Math.pow(RGB[1], 1 / mGamma);
				RGB[2] = Math.pow(RGB[2], 1 / mGamma);
				
			}
			catch(Exception e){
				return false;
			}
			return true;
		}
	}
	
	boolean getPatchRgbStandardDeviation(double RgbStandardDeviation[]){
		if(mPixelsSet<=0){
			return false;
		}else{
			// compute the initial RGB if it hasn't been done yet
			if(!mComputedInitial){
				mInitialRGB[0] /= mPixelsSet;
				mInitialRGB[1] /= mPixelsSet;
				mInitialRGB[2] /= mPixelsSet;
				mComputedInitial = true;
			}
			
			// extractedTerm is the computed RGB values of the estimated patch
			double extractedTerm[] = mInitialRGB.clone();
			extractedTerm[0] = extractedTerm[0];
			extractedTerm[1] = extractedTerm[1];
			extractedTerm[2] = extractedTerm[2];
			for(int i=0;i<this.mPixelsSet;i++){
				RgbStandardDeviation[0] += (extractedTerm[0]-mPixelRGB[3*i])*(extractedTerm[0]-mPixelRGB[3*i]);
				RgbStandardDeviation[1] += (extractedTerm[1]-mPixelRGB[3*i+1])*(extractedTerm[1]-mPixelRGB[3*i+1]);
				RgbStandardDeviation[2] += (extractedTerm[2]-mPixelRGB[3*i+2])*(extractedTerm[2]-mPixelRGB[3*i+2]);
			}

			// The population standard deviation uses the mean of the linearised values and is
			// divided by 255^gamma. Values added to RgbStandardDeviation accumulate onto whatever
			// the caller passed in.
			RgbStandardDeviation[0] = Math.sqrt(RgbStandardDeviation[0]/mPixelsSet)/Math.pow(255, mGamma);
			RgbStandardDeviation[1] = Math.sqrt(RgbStandardDeviation[1]/mPixelsSet)/Math.pow(255, mGamma);
			RgbStandardDeviation[2] = Math.sqrt(RgbStandardDeviation[2]/mPixelsSet)/Math.pow(255, mGamma);

			return true;
		}
	}
	
	/**
	 * Inverts the bilinear map of the pixel quad to get the fractions a (along corner 0 to 1) and
	 * b (along corner 0 to 2). The same fractions are then applied to the mBorders quad. Corner 0
	 * maps to a=0, b=0, and corner 3 maps to a=1, b=1.
	 */
	void getPatchCoords(double pnt[], double ret[]) {
		// pnt is samplePoint, ret is the patch coords

		double x1 = mPixelBorders[0];
		double x2 = mPixelBorders[2];
		double x3 = mPixelBorders[4];
		double x4 = mPixelBorders[6];
		double y1 = mPixelBorders[1];
		double y2 = mPixelBorders[3];
		double y3 = mPixelBorders[5];
		double y4 = mPixelBorders[7];
		double x = pnt[0];
		double y = pnt[1];
		double a, b;
		
		// calculate the a and b values with the quadratic formula
		if ((Math.abs(y1-y2)<1e-20) && (Math.abs(y3-y4)<1e-20)) { // lines are horizontal
			// handle horizontal line case 
			a = ((x1-x3)*y + x3*y1 - x1*y3 + x*(-y1+y3))/((x1-x2-x3+x4)*y + x3*y1 - x4*y1 - x1*y3 + x2*y3);
			b = (-y+y1)/(y1-y3);
		}
		else {
			double radicand = (y*(x1-x3) + x3*y1 - x1*y3 + x*(-y1+y3))*4*(x4*(y1-y2) + x3*(-y1+y2) + (y3-y4)*(x1-x2)) + Math.pow((x1-x2-x3+x4)*y + 2*x3*y1 - x4*y1 - x3*y2 - 2*x1*y3 + x2*y3 + (-y1+y2+y3-y4)*x + x1*y4, 2);
			if (radicand >= 0) {
				double radic = Math.sqrt(radicand);
				b = (y*x1 - y*x2 - x3*y + y*x4 - x*y1 + 2*x2*y1 - x4*y1 + x*y2 - 2*x1*y2 + x3*y2 + x*y3 - x2*y3 - x*y4 + x1*y4 + radic)*(1.0/(((y1-y3)*x2 + x4*(-y1+y3) - (x1-x3)*(y2-y4))*2));
				a = -(-y*x1 + y*x2 + x3*y - y*x4 + x*y1 - 2*x3*y1 + x4*y1 - x*y2 + x3*y2 - x*y3 + 2*x1*y3 - x2*y3 + x*y4 - x1*y4 + radic)*(1.0/(((y1-y2)*x3 + (-y1+y2)*x4 - (y3-y4)*(x1-x2))*2));
			} else {
				// no real solution
				b = 0;
				a = 0;
			}
		}
		// With a pair of opposite edges parallel, as in a slightly rotated rectangle, a quadratic
		// above is only linear and its formula divides by zero: solve the linear equation instead.
		if (Double.isNaN(a + b) || Double.isInfinite(a + b)) {
			double ex = x2-x1, ey = y2-y1, fx = x3-x1, fy = y3-y1, gx = x1-x2-x3+x4, gy = y1-y2-y3+y4, hx = x-x1, hy = y-y1;
			if (Double.isNaN(b) || Double.isInfinite(b)) b = -(hx*ey - hy*ex)/(ex*fy - ey*fx + hx*gy - hy*gx);
			a = Math.abs(ex + b*gx) > Math.abs(ey + b*gy) ? (hx - b*fx)/(ex + b*gx) : (hy - b*fy)/(ey + b*gy);
		}
			
		//Calculate patch coordinates
		ret[0] = (mBorders[0]*(1-a) + mBorders[2]*a)*(1-b) + (mBorders[4]*(1-a) + mBorders[6]*a)*b;
		ret[1] = (1-b)*(mBorders[1]*(1-a) + mBorders[3]*a) + b*((1-a)*mBorders[5] + a*mBorders[7]);

	}
	
	public void getBorders(double worldCoords[]) {
		if (worldCoords != null) {
			System.arraycopy(mBorders, 0, worldCoords, 0, Math.min(mBorders.length, worldCoords.length));
		}
	}
	
	public void getPixelBorders(double pixelCoords[]) {
		if (pixelCoords != null) {
			System.arraycopy(mPixelBorders, 0, pixelCoords, 0, Math.min(mPixelBorders.length, pixelCoords.length));
		}
	}

	public void getPixelBorders(double pixelCoords[], int offset) {
		// This always copies all 8 values, so the target needs at least offset+8 slots.
		System.arraycopy(mPixelBorders, 0, pixelCoords, offset, 8);
	}
	
	public long getNumberOfSetPixels() {
		return mPixelsSet;
	}
	
	public long getNumberOfPixels() {
		return mNumberOfPixels;
	}

	/**
	 * Returns whether val lies in the range 0 to 100.
	 */
	public boolean setAveragePercentForNoiseSupression(double val){
		if((val<0)||(val>100)){
			return false;
		}else{
			return true;
		}
	}
	
}
