/*
 * Holds one XYZ reading, keeping named X, Y and Z fields alongside the base class coordinate
 * array, and each setter updates both so the getters and the coordinates agree. Android color
 * conversion is not supported and throws.
 */
package com.fendador.xritecolorclasses;

import java.util.ArrayList;

public class XyzColorValue extends ColorValue 
{
	public XyzColorValue ()
	{
		super(new double[] {0,0,0}, CEColorSpace.XYZ);
		mX = 0;
		mY = 0;
		mZ = 0;
	}
	public XyzColorValue (double x, double y, double z)
	{
		super(new double[] {x,y,z}, CEColorSpace.XYZ);
		mX = x;
		mY = y;
		mZ = z;
	}
	
	/**
	 * Anything other than a three-element array, including null, resets both the coordinates and
	 * the fields to zero.
	 */
	public XyzColorValue (double[] values) 
	{
		super(values, CEColorSpace.XYZ);
		if (values != null && values.length == 3)
		{
			mX = values[0];
			mY = values[1];
			mZ = values[2];
		}
		else
		{
			super.setCoordinates(new double[] {0,0,0}, CEColorSpace.XYZ);
			mX = 0;
			mY = 0;
			mZ = 0;
		}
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
	
	
	public double getX() 
	{
		return mX;
	}
	public void setX(double x) 
	{
		mX = x;
		mCoordinates[0] = mX;
	}
	public double getY() 
	{
		return mY;
	}
	public void setY(double y) 
	{
		mY = y;
		mCoordinates[1] = mY;
	}
	public double getZ() 
	{
		return mZ;
	}
	public void setZ(double z) 
	{
		mZ = z;
		mCoordinates[2] = mZ;
	}
	/**
	 * Packs X, Y, Z per value in list order from the named fields, so two values give six doubles
	 * and an empty list gives an empty array.
	 */
	public static double[] toDoubleArray(ArrayList<XyzColorValue> xyz) 
	{
		double[] data = new double[xyz.size() * 3];
		
		int i = 0;
		for (XyzColorValue value : xyz) 
		{
			data[i*3] = value.mX;
			data[i*3+1] = value.mY;
			data[i*3+2] = value.mZ;
			i++;
		}
		return data;
	}
	private double mX;
	private double mY;
	private double mZ;
	
}
