/*
 * Shared constants: a log tag, the UNKNOWN sentinel, the brightness step and floor on a 0-to-1
 * scale, and the message thrown by unimplemented color methods.
 */
package com.fendador.xritecolorclasses;

public class ConstantsFendadorColor
{
	public static final String LOG_TAG = "FendadorColorClasses";
	/**
	 * Sentinel marking a brightness that has not been read or set yet.
	 */
	public static final float UNKNOWN = -1.0f;
	public static final double BRIGHTNESS_CHANGE_VALUE = 0.2;
	public static final double BRIGHTNESS_NUMBER_OF_CHANGES = 5;
	public static final double NUMBER_BRIGHTNESS_PATCHES = 6;
	public static final float MINIMUM_BRIGHTNESS = 0.03f;
	public static final String INCOMPLETE_METHOD_DESCRIPTION = "Not yet implemented.";

}
