package com.fendador.xritecolorclasses;

/**
 * Pairs a color reading with the screen brightness it was taken at, copying the reading's
 * coordinates and space into itself and keeping the original in mColorValue; both Android color
 * conversions throw NumberFormatException.
 */
public class ScreenBrightnessValue extends ColorValue 
{
	ScreenBrightnessValue()
	{
		super(new double[] {0,0,0}, CEColorSpace.XYZ);
	}
	
	public ScreenBrightnessValue(ColorValue colorValue, double screenBrightness)
	{
		super(colorValue.getCoordinates(), colorValue.getColorSpace());
		mColorValue = colorValue;
		mScreenBrightness = screenBrightness;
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

	public double mScreenBrightness;
	public ColorValue mColorValue;
}
