/*
 * Answers layout questions for reference targets: which patch indices are center, glare, bubble or
 * marker cells, where the target's center lies, and where those indices move when the card is
 * rotated. The index tables are static fields filled through the assign methods, which must run
 * before any VERSION_3_COLOR_EYE query. Other versions use indices fixed in code. The engine also
 * counts the lines in a stream and copies raw spectral doubles from fixed byte offsets into an
 * output buffer.
 */
package com.fendador.ucpsdk;

import android.graphics.PointF;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A low level class thats performs math for operating on reference targets.
 */

class ReferenceTargetMathEngine
{
	private static ReferenceTargetMathEngine mInstance;
	
	/**
	 * These tables are static, so one assignment is shared by every caller. Each stays null until
	 * its assign method runs, and a VERSION_3_COLOR_EYE query made earlier throws
	 * NullPointerException in rotateIndicies.
	 */
	private static int[] mCenterPatchIndicies;
	
	private static int[] mGlarePatchIndicies;

	private static int[] mBubblePatchIndicies;

	private static int[] mArucoSymbolIndicies;
	private static int[] mArucoSymbolIds;

	private static int[] mSaturatedIndices;

	private static int[] mWhiteIndicies;

	private static int[] mBlackIndicies;

	private ReferenceTargetMathEngine()
	{

	}
	
	public static ReferenceTargetMathEngine getInstance()
	{
		if(mInstance == null)
		{
			mInstance = new ReferenceTargetMathEngine();
		}
		
		return mInstance;
	}
	
	public static void assignCenterPatchIndicies(int[] patchIndicies)
	{
		mCenterPatchIndicies = patchIndicies;
	}
	
	public static void assignGlareIndicies(int[] glareIndicies)
	{
		mGlarePatchIndicies = glareIndicies;
	}

	public static void assignBubbleIndicies(int[] bubbleIndicies)
	{
		mBubblePatchIndicies = bubbleIndicies;
	}

	public static void assignArucoSymbolIndicies(int[] arucoIndices)
	{
		mArucoSymbolIndicies = arucoIndices;
	}

	public static void assignArucoSymbolIds(int[] arucoIds)
	{
		mArucoSymbolIds = arucoIds;
	}	
	
	public static void assignSaturatedPatchIndicies(int[] patchIndicies)
	{
		mSaturatedIndices = patchIndicies;
	}

	public static void assignWhitePatchIndicies(int[] patchindicies)
	{
		mWhiteIndicies = patchindicies;
	}

	public static void assignBlackPatchIndicies(int[] patchindices)
	{
		mBlackIndicies = patchindices;
	}	
	
	/**
	 * Reads the stream to its end, so afterwards it is consumed and closed; a caller that needs
	 * the bytes again must use a fresh stream. A read failure is held until the reader is closed
	 * and then rethrown as a GENERIC_INTERNAL_ERROR UcpException. A failure while closing is
	 * thrown first and replaces it.
	 */
	public int getNumberOfLinesInFile(ByteArrayInputStream referenceStream) throws UcpException
	{
		int numberOfLinesInFile = 0;

		// Count the lines in the stream.
		BufferedReader rd = null;
		Exception savedException = null;

		try
		{
			rd = new BufferedReader(new InputStreamReader(referenceStream));

			while (rd.readLine() != null)
			{
				numberOfLinesInFile++;
			}
		}
		catch(Exception ex)
		{
			savedException = ex;
		}
		finally
		{
			try 
			{
				// Make sure we always close the reader.
				if(rd != null)
				{
					rd.close();
				}
			}
			catch (IOException ex) 
			{
				throw new UcpException(ex.getLocalizedMessage(), UcpExceptionType.GENERIC_INTERNAL_ERROR, ex.getStackTrace());
			}
		}

		if(savedException != null)
		{
			throw new UcpException(savedException.getLocalizedMessage(), UcpExceptionType.GENERIC_INTERNAL_ERROR, savedException.getStackTrace());
		}

		return numberOfLinesInFile;
	}

	/**
	 * Maps patch indices on a grid of 8 columns by 9 rows (index = row*8 + column, 72 cells) to
	 * their positions after the card is rotated. With offsetRotate the angle gains 270 degrees
	 * modulo 360, so 90 becomes 0 and 0 becomes 270. When the effective angle is 0 and the input
	 * is non-empty, the input array itself is returned, not a copy. Any angle other than 0, 90,
	 * 180 or 270 leaves every entry 0.
	 */
	private int[] rotateIndicies(int[] indices, int rotationAmount, boolean offsetRotate)
	{
		int[] adjusted = new int[indices.length];

		int rotation = rotationAmount;

		// Offset rotation by 270 degrees if requested.
		if(offsetRotate)
		{
			rotation += 270;
			rotation = rotation % 360;
		}

		for(int i = 0; i < indices.length; i++)
		{
			switch(rotation)
			{
				case 0:
					return indices;
				case 90:
					int cols = indices[i] % 8;
					int rows = (int) Math.floor((float)indices[i]/8);
					// Example: index 10 is column 2, row 1. The row flips to 9-1-1 = 7, giving 7 +
					// 2*9 = 25.
					rows = 9 - rows - 1;
					adjusted[i] = rows + cols*9;
					break;
				case 180:
					int oldIndex = indices[i];
				    // Example: index 0 maps to 71 and index 71 maps to 0, reversing the order of
				    // the 72 cells.
				    int newIndex = (9*8) - oldIndex - 1;
				    adjusted[i] = newIndex;
				    break;
				case 270:
					int xIndex = indices[i] % 8;
					// The divisor equals 8, the same row computation as in the 90-degree case.
					int yIndex = (int) Math.floor( (float)(indices[i]) / (7.0f+1.0f));
					// Example: index 10 is column 2, row 1. The column flips to 8-2-1 = 5, giving
					// 1 + 5*9 = 46.
					xIndex = 8 - xIndex - 1;
				    adjusted[i] = yIndex+xIndex*9;
				    break;
			}
		}

		return adjusted;
	}

	/**
	 * For VERSION_3_COLOR_EYE, joins the glare, center, marker and bubble indices in that order,
	 * each rotated with the 270-degree offset. An index that appears in several tables appears
	 * more than once in the result. Other versions get 27, 28, 35 and 36, which on an 8-wide grid
	 * form the 2x2 block at rows 3-4 and columns 3-4, whatever the rotation.
	 */
	public int[] getInvalidPatchIndicies(ReferenceTargetVersion version, int rotationAmount)
	{
		if(version == ReferenceTargetVersion.VERSION_3_COLOR_EYE)
		{
			int[] invalidPatchIndicies = concat(getGlarePatchIndicies(version, rotationAmount, true), getCenterPatchIndicies(version, rotationAmount, true));
			invalidPatchIndicies = concat(invalidPatchIndicies, getArucoSymbolPatchIndicies(version, rotationAmount));
			invalidPatchIndicies = concat(invalidPatchIndicies, getBubblePatchIndicies(version, rotationAmount));
			return invalidPatchIndicies;
		}
		else
		{
			return new int[] {27, 28, 35, 36};
		}

	}

    /**
     * Returns a new array holding all of a followed by all of b. If either argument is null, the
     * call throws NullPointerException.
     */
    public int[] concat(int[] a, int[] b) 
	{
       int aLen = a.length;
       int bLen = b.length;
       int[] c= new int[aLen+bLen];
	   
       System.arraycopy(a, 0, c, 0, aLen);
       System.arraycopy(b, 0, c, aLen, bLen);
	   
       return c;
    } 
	
	public int[] getGlarePatchIndicies(ReferenceTargetVersion version, int rotationAmount, boolean offsetRotate)
	{
		int[] glarePatchIndicies;

		if(version == ReferenceTargetVersion.VERSION_3_COLOR_EYE)
		{
			// When the effective angle is 0, this returns the static table itself, so a caller
			// writing into the result changes every later answer.
			glarePatchIndicies = rotateIndicies(mGlarePatchIndicies, rotationAmount, offsetRotate);
			return glarePatchIndicies;
		}

		// Returns null for any version other than VERSION_3_COLOR_EYE, so callers must check
		// before use.
		return null;
	}

	public int[] getBubblePatchIndicies(ReferenceTargetVersion version, int rotationAmount)
	{
		int[] bubblePatchIndicies;

		if(version == ReferenceTargetVersion.VERSION_3_COLOR_EYE)
		{
			// Always applies the 270-degree offset, unlike the glare and center getters, which let
			// the caller choose.
			bubblePatchIndicies = rotateIndicies(mBubblePatchIndicies, rotationAmount, true);
			return bubblePatchIndicies;
		}
		else
		{
			return null;
		}
	}

	public int[] getArucoSymbolPatchIndicies(ReferenceTargetVersion version, int rotationAmount)
	{
		int[] arucoPatchIndices;

		if(version == ReferenceTargetVersion.VERSION_3_COLOR_EYE)
		{
			arucoPatchIndices = rotateIndicies(mArucoSymbolIndicies, rotationAmount, true);
			return arucoPatchIndices;
		}
		else
		{
			return null;
		}	
	}

	public int[] getCenterPatchIndicies(ReferenceTargetVersion version, int rotationAmount, boolean offsetRotate)
	{
		// Only the fixed branch fills this four-slot array; the rotated branch replaces it.
		int[] centerPatchIndicies = new int[4];
		
		if(version == ReferenceTargetVersion.VERSION_3_COLOR_EYE)
		{
			centerPatchIndicies = rotateIndicies(mCenterPatchIndicies, rotationAmount, offsetRotate);
			return centerPatchIndicies;
		}
		else
		{
			centerPatchIndicies[0] = 27;
			centerPatchIndicies[1] = 28;
			centerPatchIndicies[2] = 35;
			centerPatchIndicies[3] = 36;
		}

		return centerPatchIndicies;
	}

	
	public PointF getCenterOfTarget(ReferenceTargetVersion version, int rotationAmount)
	{
		// (3.5, 3.5) is halfway between 0 and 7 on both axes. For VERSION_3_COLOR_EYE, 0 degrees
		// moves y to 4.5, halfway between 0 and 8, and 90 degrees moves x to 4.5. Every other
		// angle, including values outside the four cases, keeps (3.5, 3.5).
		PointF centerOfTarget = new PointF(3.5f,3.5f);
		
		if(version == ReferenceTargetVersion.VERSION_3_COLOR_EYE)
		{
			switch(rotationAmount)
			{
				case 0:
					centerOfTarget = new PointF(3.5f,4.5f);
					break;
				case 90:
					centerOfTarget = new PointF(4.5f,3.5f);
					break;
				case 180:
					centerOfTarget = new PointF(3.5f,3.5f);
					break;
				case 270:
					centerOfTarget = new PointF(3.5f,3.5f);
					break;
			}
		}
		else
		{
			centerOfTarget = new PointF(3.5f,3.5f);
		}
				
		return centerOfTarget;
	}

	/**
	 * Copies one block of 36 doubles from each listed byte offset of the source and appends the
	 * blocks to the destination in the listed order, so this list fixes the output order. There
	 * are 63 blocks, 288 bytes each. Writes are relative and start at the destination's current
	 * position, which ends just after the last value. Too little room makes putDouble throw
	 * BufferOverflowException.
	 */
	public void prepareRawSpectralColorValues(ByteBuffer rawSpectralColorValues, ByteBuffer rawSpectralColorValueBuffer)
	{
		//ROW 1
		updateSpectrals(0x0EA0, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x17A0, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x1F80, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x2640, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x2AC0, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x32A0, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x3BA0, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x44A0, rawSpectralColorValues, rawSpectralColorValueBuffer);

		//ROW 2
		updateSpectrals(0x05A0, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x0D80, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x1680, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x1E60, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x2520, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x29A0, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x3180, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x3A80, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x4380, rawSpectralColorValues, rawSpectralColorValueBuffer);

		//ROW 3
		updateSpectrals(0x0480, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x0C60, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x1560, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x1D40, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x2400, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x3060, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x3960, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x4260, rawSpectralColorValues, rawSpectralColorValueBuffer);

		//ROW 4
		updateSpectrals(0x0360, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x0B40, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x1440, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x2F40, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x3840, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x4140, rawSpectralColorValues, rawSpectralColorValueBuffer);

		//ROW 5
		updateSpectrals(0x0240, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x0A20, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x1320, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x1C20, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x3720, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x4020, rawSpectralColorValues, rawSpectralColorValueBuffer);

		//ROW 6
		updateSpectrals(0x0120, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x0900, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x1200, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x1B00, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x22E0, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x2E20, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x3600, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x3F00, rawSpectralColorValues, rawSpectralColorValueBuffer);

		//ROW 7
		updateSpectrals(0x0000, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x07E0, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x10E0, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x19E0, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x21C0, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x2880, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x2D00, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x34E0, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x3DE0, rawSpectralColorValues, rawSpectralColorValueBuffer);

		//ROW 8
		updateSpectrals(0x06C0, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x0FC0, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x18C0, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x20A0, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x2760, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x2BE0, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x33C0, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x3CC0, rawSpectralColorValues, rawSpectralColorValueBuffer);
		updateSpectrals(0x45C0, rawSpectralColorValues, rawSpectralColorValueBuffer);
	}

	/**
	 * Reads 36 consecutive doubles, 8 bytes apart, from byte startLocation onward. For example,
	 * startLocation 0x0120 (288) reads bytes 288 through 575. The source must hold at least
	 * startLocation + 288 bytes, or getDouble throws IndexOutOfBoundsException.
	 */
	private void updateSpectrals(int startLocation, ByteBuffer rawSpectralColorValues, ByteBuffer rawSpectralColorValueBuffer)
	{
		// Reset position to 0.
		((Buffer) rawSpectralColorValues).position(0);
		
		double value = 0;
		
		for(int i = 0; i < 36; i++)
		{
			// An absolute read, so it neither depends on nor moves the source position. Byte order
			// follows the source buffer's setting.
			value = rawSpectralColorValues.getDouble((i*8)+startLocation);
			rawSpectralColorValueBuffer.putDouble(value);
		}
	}
}
