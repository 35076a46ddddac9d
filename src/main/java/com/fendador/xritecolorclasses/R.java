package com.fendador.xritecolorclasses;

/**
 * Accessor class used to access all the resources (attachable files) in the java
 * library
 *
 */
public final class R
{
	private R(){}
}
