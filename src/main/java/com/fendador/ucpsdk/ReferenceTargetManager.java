/*
 * Caches loaded reference targets by the path the caller passed and tracks the one used last.
 * createReferenceTarget first checks the user settings for a license and for access to the path,
 * even when the target is already cached. On a cache miss it loads the file, trying the assets
 * with a .cetarget suffix and then the plain path on disk. Each successful call records the target
 * as current and keeps the file's base name, from which getReferenceTargetVersion reads the
 * version number.
 */
package com.fendador.ucpsdk;

import android.content.res.AssetManager;
import android.util.Log;

import java.util.HashMap;

/**
 * A low level class manages creating and maintining the reference target files.
 */

class ReferenceTargetManager
{
	/**
	 * Keyed by the unmodified caller path, not the suffixed file name, so "a" and "a.cetarget" are
	 * cached as separate entries.
	 */
	static HashMap<String, ReferenceTarget> mReferenceFiles;
	private static ReferenceTarget mReferenceTarget;
	static ReferenceTargetManager mReferenceTargetManager;

	String mLastUsedReferenceFileName;

	private ReferenceTargetManager()
	{
		// The map is static but created here, so it exists only after getInstance has run once.
		ReferenceTargetManager.mReferenceFiles = new HashMap<String, ReferenceTarget>();
	}

	static ReferenceTargetManager getInstance()
	{
		if(mReferenceTargetManager == null)
		{
			mReferenceTargetManager = new ReferenceTargetManager();
		}
		
		return mReferenceTargetManager;
	}

	ReferenceTarget getReferenceTarget()
	{
		return mReferenceTarget;
	}

	ReferenceTarget createReferenceTarget(AssetManager assetManager, String path) throws UcpException
	{
		ReferenceTarget target = null;

		target = ReferenceTargetManager.mReferenceFiles.get(path);

		// The license checks run before the cache result is used. A cached path is therefore still
		// refused if the settings no longer allow it.
		if(UserSettingsFactory.getInstance().getSettings() == null)
		{
			throw new UcpException("A license key was not provided to the SDK, or the license key provided does not match internal records.",UcpExceptionType.NO_VALID_LICENSE_KEY_PROVIDED, Thread.currentThread().getStackTrace());
		}
		else if(!UserSettingsFactory.getInstance().getSettings().isAuthorizedForUseOfReferenceFile(path))
		{
			throw new UcpException("Unauthorized request for the selected UCP card. The license key provided doesn't allow acess to this target.",UcpExceptionType.NO_ACCESS_ALLOWED_TO_TARGET, Thread.currentThread().getStackTrace());
		}
		
		// We haven't used this reference file yet.  So create a new reference target to load all of the data from the file.
		if(target == null)
		{
			String targetFileName = "";

			// For example, "cards/x" becomes "cards/x.cetarget", while "cards/x.cetarget" is kept
			// as is.
			if(!path.endsWith(".cetarget"))
			{
				targetFileName = path + ".cetarget";
			}
			else
			{
				targetFileName = path;
			}

			try
			{
				target = ReferenceTarget.createTargetFromFile(assetManager, targetFileName);
			}
			catch(UcpException uex)
			{
				// Only a missing file moves on to the full-path attempt; any other failure is
				// rethrown unchanged.
				if(uex.getExceptionType() == UcpExceptionType.TARGET_REFERENCE_FILE_NOT_FOUND)
				{
					Log.d("UniversalColorPickerSDK", "File not found in assets directory, checking at full path to target.");
				}
				else
				{
					throw uex;
				}
			}

			if(target == null)
			{
				// Uses the original path without the added suffix and a null asset manager, so it
				// reads from disk. If this also fails, its own exception propagates to the caller.
				target = ReferenceTarget.createTargetFromFullPathFile(path);
			}

			// If target is still null at this point, we couldn't find the file so we should throw.
			if(target == null)
			{
				throw new UcpException("The reference file was not found.", UcpExceptionType.TARGET_REFERENCE_FILE_NOT_FOUND, Thread.currentThread().getStackTrace());
			}
				
			// Save the reference data for future use.
			ReferenceTargetManager.mReferenceFiles.put(path, target);
		}

		// Example: "dir/ucp_a_2_b_c.cetarget" gives "ucp_a_2_b_c". Only the text from the last dot
		// onward is removed.
		String[] pathSplit = path.split("/");

		mLastUsedReferenceFileName = pathSplit[pathSplit.length - 1];
		
		if(mLastUsedReferenceFileName.contains("."))
		{
			mLastUsedReferenceFileName = mLastUsedReferenceFileName.substring(0, mLastUsedReferenceFileName.lastIndexOf('.'));
		}
		
		mReferenceTarget = target;

		return target;
	}
	
	public String getReferenceFileName()
	{
		return mLastUsedReferenceFileName;
	}
	
	public ReferenceTargetVersion getReferenceTargetVersion() throws UcpException
	{
		// Requires a prior successful createReferenceTarget call. The version is the third field
		// from the end after splitting on underscores: "ucp_a_2_b_c" splits into ucp, a, 2, b, c,
		// and length-3 selects "2", giving VERSION_2_UCP. With fewer than three fields, or a
		// non-numeric field, the call throws an unchecked exception instead of UcpException.
		String[] splitFileName = mLastUsedReferenceFileName.split("_");

		int version = Integer.parseInt(splitFileName[splitFileName.length - 3]);

		switch(version)
		{
			case 1:
				return ReferenceTargetVersion.VERSION_1;
			case 2:
				return ReferenceTargetVersion.VERSION_2_UCP;
			case 3:
				return ReferenceTargetVersion.VERSION_3_COLOR_EYE;
			default:
				throw new UcpException("The reference card file version is invalid.", UcpExceptionType.INVALID_TARGET_REFERENCE_FILE_VERSION, Thread.currentThread().getStackTrace());
		}
	}

}
