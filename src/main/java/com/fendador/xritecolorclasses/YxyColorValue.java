package com.fendador.xritecolorclasses;

public class YxyColorValue extends ColorValue 
{
	public YxyColorValue ()
	{
		super(new double[] {0,0,0,0}, CEColorSpace.YXY);
		mBigY = 0;
		mX = 0;
		mLittleY = 0;
		// The fourth value is carried along as a coordinate but is not used by the XYZ conversion.
		mZ = 0;
	}
	public YxyColorValue (double bigY, double x, double littleY, double z)
	{
		super(new double[] {bigY,x,littleY,z}, CEColorSpace.YXY);
		mBigY = bigY;
		mX = x;
		mLittleY = littleY;
		mZ = z;
	}
	
	public YxyColorValue (double[] values) 
	{
		super(values, CEColorSpace.YXY);
		if (values != null && values.length == 4)
		{
			mBigY = values[0];
			mX = values[1];
			mLittleY = values[2];
			mZ = values[3];
		}
		else
		{
			// Invalid input leaves only three coordinates, unlike the four used elsewhere, so
			// later setLittleY still fits but index 3 is absent.
			super.setCoordinates(new double[] {0,0,0}, CEColorSpace.YXY);
			mBigY = 0;
			mX = 0;
			mLittleY = 0;
			mZ = 0;
		}
	}
	
	/**
	 * Gets the reading for an absolute dark level.
	 * 
	 * @return a YxyColorValue with luminance set to 0 and x & y set to 1/3
	 */
	public static YxyColorValue getAmoledDarkReading()
	{
		// Zero luminance at the equal-energy point, one third for each chromaticity.
		return new YxyColorValue(0.0, 1.0f/3.0f, 1.0f/3.0f, 1.0f/3.0f);
	}
	
	/**
	 * Gets a reading to represent an invalid reading.  Specifically, it's an
	 * initialized YxyColorValue which will have all values set to 0. 
	 * 
	 * @return a YxyColorValue with all values set to 0
	 */
	public static YxyColorValue getInvalidReading()
	{
		return new YxyColorValue();
	}
	
	@Override
	public int getAndroidColor() 
	{
		throw new NumberFormatException(ConstantsFendadorColor.INCOMPLETE_METHOD_DESCRIPTION);	
	}
	
	@Override
	public int getAndroidColor(int alpha)
	{
		throw new NumberFormatException(ConstantsFendadorColor.INCOMPLETE_METHOD_DESCRIPTION);	
	}
	
	
	public double getBigY() 
	{
		return mBigY;
	}
	public void setBigY(double bigY) 
	{
		mBigY = bigY;
		mCoordinates[0] = mBigY;
	}
	public double getX() 
	{
		return mX;
	}
	public void setX(double x) 
	{
		mX = x;
		mCoordinates[1] = mX;
	}
	public double getLittleY() 
	{
		return mLittleY;
	}
	public void setLittleY(double littleY) 
	{
		mLittleY = littleY;
		mCoordinates[2] = mLittleY;
	}
	public double getZ() 
	{
		return mZ;
	}
	/**
	 * Unlike the other setters, this does not update the coordinate array.
	 */
	public void setZ(double z) 
	{
		mZ = z;
	}
	
	/**
	 * Rebuilt from a copy of the coordinate array, so the clone shares no array with this value; a
	 * Z set only through setZ is lost.
	 */
	@Override
	public YxyColorValue clone()
	{
		double[] clonedData = new double[mCoordinates.length];
		System.arraycopy(mCoordinates, 0, clonedData, 0, mCoordinates.length);
		return new YxyColorValue(clonedData);
	}
	
	private double mBigY;
	private double mX;
	private double mLittleY;
	private double mZ;
	
}
