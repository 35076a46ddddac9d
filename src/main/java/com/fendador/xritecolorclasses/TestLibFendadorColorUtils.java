/*
 * Package-private wrappers that pass straight through to equals and the two getAndroidColor
 * variants; a null first argument throws NullPointerException.
 */
package com.fendador.xritecolorclasses;

class TestLibFendadorColorUtils 
{
	public boolean isEqual(Object a, Object b)
	{
		return a.equals(b);
	}
	
	public int getAndroidColor(ColorValue colorValue)
	{
		return colorValue.getAndroidColor();
	}

	public int getAndroidColorWithAlpha(ColorValue colorValue, int alphaValue)
	{
		return colorValue.getAndroidColor(alphaValue);
	}
}
