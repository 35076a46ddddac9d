/*
 * Carries the metadata parsed from a reference target file: descriptive strings, grid size, patch
 * counts and physical sizes. Its values are set only through its two constructors and read back
 * through getters. The first constructor takes column and row counts. The second omits them, so
 * both counts stay 0. getNumberOfSets returns the numberOfSets argument, which ReferenceTarget
 * uses as the number of spectral sets to decrypt.
 */
package com.fendador.ucpsdk;

/**
 * A low level class which contains meta data information about the reference target file.  
 */
class ReferenceTargetHeader 
{
	private ReferenceTargetVersion mReferenceTargetVersion;

	private String mOriginator;

	private String mDescriptor;	

	private String mTimeCreated;	

	private String mManufacturer;

	private String mProductionDate;	

	private String mSerial;	

	private String mMaterial;	

	private int mNumberOfRows;	

	private int mNumberOfColumns;

	private int mNumberOfLinesInFile;

	private int mNumberOfCenterPatches;

	/**
	 * Holds the numberOfSets constructor argument, which is read back through getNumberOfSets.
	 */
	private int mNumValidPatches;

	private ReferenceTargetSize mSizeOfTarget;
	private ReferenceTargetSize mSizeOfCenterPatches;

	/**
	 * The parameters take columns before rows, so callers must pass the column count first.
	 */
	ReferenceTargetHeader(ReferenceTargetVersion version, String originator, String descriptor, String timeCreated, String manufacturer, 
			String productionDate, String serial, String material, int numberOfColumns, int numberOfRows, 
			int numberOfSets, ReferenceTargetSize sizeOfTarget, int numberOfCenterPatches, ReferenceTargetSize sizeOfCenterPatches)
	{
		mReferenceTargetVersion 	= version;
		mOriginator 				= originator;
		mDescriptor					= descriptor;
		mTimeCreated				= timeCreated;	
		mManufacturer 				= manufacturer;	
		mProductionDate				= productionDate;	
		mSerial						= serial;	
		mMaterial					= material;	
		mNumberOfColumns			= numberOfColumns;
		mNumberOfRows				= numberOfRows;	
		mSizeOfTarget				= sizeOfTarget;	
		mSizeOfCenterPatches		= sizeOfCenterPatches;	
		mNumberOfCenterPatches		= numberOfCenterPatches;
		mNumValidPatches			= numberOfSets;
	}

	/**
	 * Leaves mNumberOfColumns and mNumberOfRows at their default of 0. For headers built this way,
	 * getNumberOfColumns and getNumberOfRows therefore return 0.
	 */
	ReferenceTargetHeader(ReferenceTargetVersion version, String originator, String descriptor, String timeCreated, String manufacturer, 
			String productionDate, String serial, String material, ReferenceTargetSize sizeOfTarget, 
			ReferenceTargetSize sizeOfCenterPatches, int numberOfSets, int numberOfCenterPatches)
	{
		mReferenceTargetVersion 	= version;
		mOriginator 				= originator;
		mDescriptor					= descriptor;
		mTimeCreated				= timeCreated;	
		mManufacturer 				= manufacturer;	
		mProductionDate				= productionDate;	
		mSerial						= serial;	
		mMaterial					= material;	
		mSizeOfTarget				= sizeOfTarget;	
		mSizeOfCenterPatches		= sizeOfCenterPatches;	
		mNumValidPatches			= numberOfSets;
		mNumberOfCenterPatches		= numberOfCenterPatches;
	}

	public int getNumberOfColumns()
	{
		return mNumberOfColumns;
	}

	public int getNumberOfRows()
	{
		return mNumberOfRows;
	} 

	public int getNumberOfCenterPatches()
	{
		return mNumberOfCenterPatches;
	}

	public int getNumberOfLinesInFile()
	{
		return mNumberOfLinesInFile;
	}

	public int getNumberOfSets()
	{
		return mNumValidPatches;
	}	
	
	public ReferenceTargetSize getSizeOfTarget()
	{
		return mSizeOfTarget;
	}
	
	/**
	 * Returns the value passed as sizeOfCenterPatches.
	 */
	public ReferenceTargetSize getSizeOfMiddlePatch()
	{
		return mSizeOfCenterPatches;
	}
	
	public String getOriginator()
	{
		return mOriginator;
	}
	public String getDescriptor()
	{
		return mDescriptor;
	}
	public String getTimeCreated()
	{
		return mTimeCreated;
	}
	public String getManufacturer()
	{
		return mManufacturer;
	}
	public String getProductionDate()
	{
		return mProductionDate;
	}
	public String getSerial()
	{
		return mSerial;
	}
	public String getMaterial()
	{
		return mMaterial;
	}
}
