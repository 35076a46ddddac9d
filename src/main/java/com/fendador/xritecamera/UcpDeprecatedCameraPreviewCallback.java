/*
 * Preview frames from the deprecated camera reach onPreviewFrame, which builds a FendadorImage
 * from each frame it keeps and hands it to the wrapped callback. Without snapshot settings only
 * the first frame is used, and the class then unregisters itself from the camera; with settings, a
 * frame is used whenever the inherited interval check passes.
 */
package com.fendador.xritecamera;

import android.hardware.Camera;

import com.fendador.imageclasses.FendadorCameraImageType;
import com.fendador.imageclasses.FendadorImage;
import com.fendador.imageclasses.FendadorImageSize;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Turns raw preview frames into FendadorImage objects. It keeps one frame, or in snapshot mode one
 * frame per interval.
 */
class UcpDeprecatedCameraPreviewCallback extends UcpImageCallbackExtended
{
	UcpDeprecatedCameraPreviewCallback( UcpImageCallback pCallback )
	{
		super( pCallback );
	}

	UcpDeprecatedCameraPreviewCallback( UcpImageCallback pCallback,
			SnapshotSettings pSettings )
	{
		super( pCallback, pSettings );
	}

	@Override
	public void onPictureCaptured()
	{
		mPreviewCallback.onPictureCaptured();
	}

	@Override
	public void onPictureFrameReady( FendadorImage pFendadorImage )
	{
		mPreviewCallback.onPictureFrameReady( pFendadorImage );
	}

	public void onPreviewFrame(byte[] data, Camera camera, FendadorSize pPreviewSize, int pImageFormat, int pRotation)
	{
		if ( mSnapshotSettings == null )
		{
			extractBitmapOnBackgroundThread( data, pPreviewSize, pImageFormat, pRotation );
			// Removing the callback stops further frames, so a single picture produces exactly one
			// image.
			camera.setPreviewCallback(null);
		}
		else
		{
			if ( hasEnoughTimePassedForSnapshot() )
			{
				extractBitmapOnBackgroundThread( data, pPreviewSize, pImageFormat, pRotation  );
			}
		}
	}

	void extractBitmapOnBackgroundThread( final byte[] pImageBytes, final FendadorSize pPreviewSize, final int pImageFormat, final int rotation)
	{
		// This fires on the delivering thread, before the image has been built.
		onPictureCaptured();

		TimerTask	imageExtractorTask	= new TimerTask()
		{
			@Override
			public void run()
			{
				android.os.Process.setThreadPriority ( Thread.MAX_PRIORITY );
				FendadorImage fendadorImage = new FendadorImage( pImageBytes,
						FendadorCameraImageType.getImageTypeFromCameraValue(pImageFormat),
						new FendadorImageSize(pPreviewSize.width, pPreviewSize.height) );
				onPictureFrameReady(fendadorImage);
			}
		};
		// Each frame gets a new Timer; the task runs about 5 ms later on that timer's thread,
		// keeping image construction off the frame-delivering thread.
		Timer	timer	= new Timer ( );

		timer.schedule ( imageExtractorTask, 5 );
	}
}
