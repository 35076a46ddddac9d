package com.fendador.ucpsdk;

import java.util.ArrayList;

/**
 * Interface for a list of {@link CEVendorColor} objects that get passed to the matching algorithm.
 */
public interface CEVendorReferenceDataSource
{
	/**
	 * Request the list of CEvendorColor objects
	 *
	 *
	 * @return	The list of CEVendorColors that are used for color matching
	 *
	 */
	public ArrayList<CEVendorColor> getVendorColors();
}
