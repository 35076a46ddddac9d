package com.fendador.xritecamera;

/**
 *	Settings for capturing multiple snapshots continuously.
 *
 */
public class SnapshotSettings
{
	//	The number of milliseconds between snapshots.
	private long mMillisecondsBetweenFrames;

	//	Half a second, the default number of milliseconds between frames.
	private static final long HALF_SECOND_MS = 500;

	//	Default Constructor.
	public SnapshotSettings()
	{
		// Used when no interval is given, so continuous snapshots are at most two per second.
		mMillisecondsBetweenFrames = HALF_SECOND_MS;
	}

	/**
	 *	Constructor.
	 *
	 *	@param pMillisecondsBetweenFrames	the number of milliseconds between snapshots.
	 */
	public SnapshotSettings( long pMillisecondsBetweenFrames )
	{
		// The value is stored unchecked; zero or a negative value is accepted as is.
		mMillisecondsBetweenFrames = pMillisecondsBetweenFrames;
	}

	/**
	 *	Get the number of milliseconds between frames.
	 *
	 *	@return			number of milliseconds between each frame.
	 */
	public long getMillisecondsBetweenFrames ( )
	{
		return mMillisecondsBetweenFrames;
	}
}
