package com.fendador.xritecamera;

import android.os.Build;

/**
 *	Determine if a given attribute or container is available on this runtime.
 *
 */
class CompatibilityManager
{
	// Build version from android.os.Build.VERSION.SDK_INT.
	private static final int OPERATING_SYSTEM = Build.VERSION.SDK_INT;

	// Android marker name.
	private static final int LOLLIPOP = Build.VERSION_CODES.LOLLIPOP;

	// Should we be using Lollipop camera.
	public static boolean isLollipopCompatible()
	{
		// Both values are read once at class load, so the result is fixed for the life of the
		// process.
		return OPERATING_SYSTEM >= LOLLIPOP;
	}
}
