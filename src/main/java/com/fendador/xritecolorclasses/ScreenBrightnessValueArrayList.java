/*
 * Plain list of ScreenBrightnessValue readings with no added behaviour.
 */
package com.fendador.xritecolorclasses;

import java.util.ArrayList;

public class ScreenBrightnessValueArrayList extends ArrayList<ScreenBrightnessValue>
{
	private static final long serialVersionUID = -3812201062998596241L;
}
