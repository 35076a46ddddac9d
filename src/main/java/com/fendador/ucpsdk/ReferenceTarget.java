/*
 * Holds the data loaded from one reference target file and answers questions about its patch
 * layout. The factory opens the file either from disk or from the Android assets, then hands the
 * stream to the parser singleton, which fills the protected fields such as the header, version and
 * spectral buffers. Layout queries are forwarded to the math engine singleton together with the
 * stored mVersion. Spectral values stay encrypted in byte buffers and are decrypted again on every
 * request.
 */
package com.fendador.ucpsdk;

import android.content.res.AssetManager;
import android.graphics.PointF;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;

/** 
 * Class that contains expected values for some of the normal slots.  
 */

class ReferenceTarget
{
	private String mReferenceFileName;

	/**
	 * Encrypted spectral values. The getters rewind this buffer and decrypt it on each call, so no
	 * decoded copy is kept here.
	 */
	protected ByteBuffer mSpectralColorValues;
	protected DoubleBuffer mSpectralLocationBuffer;
	protected ReferenceTargetHeader mRefTargetHeader;
	protected AssetManager mAssetManagerF;

	protected ByteBuffer mRawSpectralColorValues;

	protected double[] mRawSpectralLocations;
	protected double[] mSpectralLocations;
	protected double[] mRgbLocations;

	public int[] mMostSaturatedIndices;
	public int[] mMostWhiteIndices;
	public int[] mMostBlackIndices;

	public ReferenceTargetVersion mVersion;

	/**
	 * Private, so instances come only from createTargetFromFile, which runs the parser on the new
	 * object before returning it.
	 */
	private ReferenceTarget(AssetManager assetManager, String path)
	{
		mReferenceFileName = path;
		mAssetManagerF = assetManager;
	}

	/**
	 * Create reference targets from full path.
	 * @param path	The full path to the file on disk
	 * @return	The reference target created from the specified file.
	 * @throws UcpException
	 */
	static ReferenceTarget createTargetFromFullPathFile(String path) throws UcpException
	{
		// A null asset manager makes createTargetFromFile read the path from the file system
		// instead of from the assets.
		return ReferenceTarget.createTargetFromFile(null, path);
	}

	/**
	 * Opens the stream, lets the parser fill the new target, and maps failures to UcpException
	 * types. A missing file becomes TARGET_REFERENCE_FILE_NOT_FOUND, which ReferenceTargetManager
	 * treats as a signal to retry at the plain path. Other I/O errors become
	 * TARGET_REFERENCE_DATA_CORRUPT.
	 */
	static ReferenceTarget createTargetFromFile(AssetManager assetManager, String path) throws UcpException
	{
		try
		{
			ReferenceTarget referenceTarget;
			referenceTarget = new ReferenceTarget(assetManager, path);

			BufferedInputStream is;

			if(assetManager == null)
			{
				is = new BufferedInputStream(new FileInputStream(path));
			}
			else
			{
				is = new BufferedInputStream(assetManager.open(path, AssetManager.ACCESS_BUFFER));
			}
			// The path is passed as the key argument of decryptFile.
			ReferenceTargetParserManagement.getInstance().decryptFile(referenceTarget, path, is);

			return referenceTarget;
		} catch (NullPointerException e) 
		{
			throw new UcpException(e.getLocalizedMessage(), UcpExceptionType.GENERIC_INTERNAL_ERROR, e.getStackTrace());
		}
		catch (FileNotFoundException e) 
		{
			throw new UcpException("The reference file was not found.", UcpExceptionType.TARGET_REFERENCE_FILE_NOT_FOUND, e.getStackTrace());
		}
		catch (IOException e) 
		{
			throw new UcpException("Corrupt reference target data.", UcpExceptionType.TARGET_REFERENCE_DATA_CORRUPT, e.getStackTrace());
		}
	}

	int[] getInvalidPatchIndicies(int rotationAmount)
	{
		// mVersion must have been set by the parser before this call, since the engine picks its
		// branch from it.
		return ReferenceTargetMathEngine.getInstance().getInvalidPatchIndicies(mVersion, rotationAmount);
	}

	int[] getGlarePatchIndicies(int rotationAmount, boolean offsetRotate)
	{
		return ReferenceTargetMathEngine.getInstance().getGlarePatchIndicies(mVersion, rotationAmount, offsetRotate);
	}

	int[] getMiddlePatchIndicies(int rotationAmount, boolean offsetRotate)
	{
		return ReferenceTargetMathEngine.getInstance().getCenterPatchIndicies(mVersion, rotationAmount, offsetRotate);
	}

	PointF getCenterOfTarget(int rotationAmount)
	{
		return ReferenceTargetMathEngine.getInstance().getCenterOfTarget(mVersion, rotationAmount);
	}

	double[] getRgbLocations()
	{
		// Returns the stored array itself, so changes made by the caller alter this target's data.
		return mRgbLocations;
	}
	
	double[] getSpectralColorValues(String key)
	{
		((Buffer) mSpectralColorValues).position(0);

		// The rewind above matters because decryption reads from the buffer's current position.
		// The cast to Buffer keeps the position call valid on runtimes where ByteBuffer does not
		// override it.
		return Encryption.getInstance().decryptSpectrals(mSpectralColorValues, mRefTargetHeader.getNumberOfSets());
	}

	double[] getRawSpectralColorValues(String key)
	{
		((Buffer) mRawSpectralColorValues).position(0);

		return Encryption.getInstance().decryptSpectrals(mRawSpectralColorValues, mRefTargetHeader.getNumberOfSets());
	}

	double[] getSpectralLocations()
	{
		return mSpectralLocations;
	}

	double[] getRawSpectralLocations()
	{
		return mRawSpectralLocations;
	}

	int[] getPossibleMostSaturatedPatchIndices()
	{
		// A fixed list that depends on neither the version nor the loaded file.
		return new int[] {59,39,4,24};
	}

	int[] getPossibleWhitePatchIndices()
	{
		return new int[] {8, 57, 55, 6};
	}

	int[] getPossibleBlackPatchIndices()
	{
		return new int[] {48, 62, 15, 1};
	}
}
