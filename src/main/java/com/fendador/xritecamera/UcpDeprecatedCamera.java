package com.fendador.xritecamera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.util.Log;
import android.util.Range;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.fendador.ucpsdk.CameraPosition;
import com.fendador.ucpsdk.FlashMode;
import com.fendador.ucpsdk.UcpException;
import com.fendador.ucpsdk.UcpExceptionType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Wraps the android.hardware.Camera API and also receives preview frames, which it forwards to the
 * callback set by takePicture or takeSnapshots.
 */
class UcpDeprecatedCamera extends FendadorUcpCamera implements PreviewCallback
{
	//	A deprecated camera.
	private Camera mCameraDeprecated;

	//	Camera facing attribute.
	private int mFacing;

	//	Index of the connected camera.
	private int mCameraId;

	//	Rotation of the camera.
	private int	mRotation;

	//	Minimum exposure levels in camera units.
	private int mMinimumExposure;

	//	Maximum exposure levels in camera units.
	private int mMaximumExposure;

	//	A reference to the camera parameters.
	private Parameters mParameters;

	//	A reference to the current camera position.
	private CameraPosition mCameraPosition;

	//	A reference to the deprecated preview callback.
	private UcpDeprecatedCameraPreviewCallback mDeprecatedPreviewCallback;

	UcpDeprecatedCamera ( Context pContext )
	{
		super ( pContext );
	}

	/**
	 *	Open the rear facing camera and display preview frames.
	 *
	 *	@param pTextureView		The view we're attaching to to display captured frames.
	 *	@param pPreferredSize	The preferred preview size for the camera to use.
	 *	@param pCallback		Asynchronous callback for when the camera is open to use.
	 *
	 *	@throws UcpException	Indicate we don't support this feature.
	 *							Or indicate that we weren't able to open the camera
	 *
	 */
	void openBackFacingCamera ( FendadorTextureView pTextureView,
		FendadorSize pPreferredSize,
		FendadorCameraCallback pCallback ) throws UcpException
	{
		int numberOfCameras = Camera.getNumberOfCameras();

		mTextureView = pTextureView;

		/*
		 *	Search through all cameras looking for one that supports the back facing camera.
		 */
		for (int i = 0; i < numberOfCameras; i++ )
		{
		    // A fresh CameraInfo is filled for each index so one camera's values never carry over
		    // to the next.
		    CameraInfo info = new CameraInfo();

		    Camera.getCameraInfo( i, info );

		    if ( info.facing == CameraInfo.CAMERA_FACING_BACK )
		    {
		        mFacing = info.facing;
		        mCameraId = i;

				// Only the first back facing camera is opened. If none exists, setupCamera is
				// never called, and without earlier parameters the open fails below.
				setupCamera();

		        break;
		    }
		}

		if ( mParameters == null )
		{
			throw new UcpException("No back facing camera was found.", UcpExceptionType.UNSUPPORTED_DEVICE, new Throwable().getStackTrace());
		}

		// Sizes are worked out after the camera is opened so they come from that camera's
		// parameters.
		prepareTextureForOpeningCamera(FendadorCameraFacing.BACK_CAMERA, pPreferredSize );

		//	Connect preview to surface.
		setPreviewDisplay( pTextureView.getSurfaceTexture() );

		//	Start preview of individual frames.
		startPreviewWindow();

		mCameraPosition = CameraPosition.BACK_CAMERA;

		pCallback.onCameraOpened(this);
	}

	/**
	 *	Open the front facing camera and display preview frames.
	 *
	 *	@param pTextureView		The view we're attaching to to display captured frames.
	 *	@param pPreferredSize	The preferred preview size for the camera to use.
	 *	@param pCallback		Asynchronous callback for when the camera is open to use.
	 *
	 *	@throws UcpException	Indicate we don't support this feature.
	 *							Or indicate that we weren't able to open the camera
	 *
	 */
	void openFrontFacingCamera ( FendadorTextureView pTextureView,
		FendadorSize pPreferredSize,
		FendadorCameraCallback pCallback ) throws UcpException
	{
		int numberOfCameras = Camera.getNumberOfCameras();

		mTextureView = pTextureView;

		/*
		 *	Search through all cameras looking for one that supports the front facing camera.
		 */
		for (int i = 0; i < numberOfCameras; i++ )
		{
		    CameraInfo info = new CameraInfo();

		    Camera.getCameraInfo( i, info );

		    if ( info.facing == CameraInfo.CAMERA_FACING_FRONT)
		    {
		        mFacing = info.facing;
		        mCameraId = i;

				setupCamera();

		        break;
		    }
		}

		if ( mParameters == null )
		{
			throw new UcpException("No front facing camera was found.", UcpExceptionType.UNSUPPORTED_DEVICE, new Throwable().getStackTrace());
		}

		prepareTextureForOpeningCamera(FendadorCameraFacing.FRONT_CAMERA, pPreferredSize );

		//	Connect preview to surface.
		setPreviewDisplay( pTextureView.getSurfaceTexture() );

		startPreviewWindow();

		mCameraPosition = CameraPosition.FRONT_CAMERA;

		pCallback.onCameraOpened(this);
	}

	/**
	 * Opens a camera just long enough to copy its parameters, then releases it. Returns null when
	 * no camera has the requested facing.
	 */
	private Camera.Parameters openCameraToRetrieveParameters( FendadorCameraFacing pFacing )
	{
		int numberOfCameras = Camera.getNumberOfCameras();
		// The switch below overrides this, so any facing other than FRONT_CAMERA searches for the
		// back camera.
		int requestedFacingType = Camera.CameraInfo.CAMERA_FACING_BACK;
		switch (pFacing) {
			case FRONT_CAMERA:
				requestedFacingType = Camera.CameraInfo.CAMERA_FACING_FRONT;
				break;
			default:
				requestedFacingType = Camera.CameraInfo.CAMERA_FACING_BACK;
				break;
		}

		/*
		 *	Search through all cameras looking for one with the requested facing.
		 */
		for ( int i = 0; i < numberOfCameras; i++ )
		{
		    CameraInfo info = new CameraInfo();

		    Camera.getCameraInfo( i, info );

		    if ( info.facing == requestedFacingType )
		    {
				// The camera is opened by mFacing rather than by the index i that matched, so the
				// parameters come from whichever camera mFacing selects.
				Camera camera = Camera.open(mFacing);
				// The result is also cached in mParameters, so later calls on this object read
				// these parameters.
				mParameters = camera.getParameters();

				camera.release();

				return mParameters;
		    }
		}

		return null;
	}

	/**
	 * Turns the display rotation into degrees and combines it with the sensor orientation. For a
	 * front camera at 90 degrees sensor and 90 degrees display, (90 + 90) % 360 = 180, mirrored to
	 * (360 - 180) % 360 = 180.
	 */
	@Override
	protected void alignCameraWindowWithCameraHardware ( )
	{
		CameraInfo	cameraInfo = new CameraInfo();

		// mCameraId is the index of the camera opened by facing.
		Camera.getCameraInfo ( mCameraId, cameraInfo );

		int			displayRotation	= 0;
		int			orientation		= 0;
		WindowManager windowManager = ( WindowManager )mContext.getSystemService(Context.WINDOW_SERVICE);
		int rotation  = windowManager.getDefaultDisplay().getRotation();

		switch ( rotation )
		{
		    case Surface.ROTATION_0:
				displayRotation	= 0;

				break;

		    case Surface.ROTATION_90:
				displayRotation	= 90;

				break;
		    case Surface.ROTATION_180:
				displayRotation	= 180;

				break;
		    case Surface.ROTATION_270:
				displayRotation	= 270;

				break;
		}

		if ( cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT )
		{
		    orientation = ( cameraInfo.orientation + displayRotation ) % 360;
		    orientation = ( 360 - orientation ) % 360;
		}
		else
		{
		    // For a back camera with sensor 90 and display 270 this gives (90 - 270 + 360) % 360 = 180.
		    orientation = ( cameraInfo.orientation - displayRotation + 360 ) % 360;
		}

		// The preview follows the display rotation; pictures and frames keep the sensor
		// orientation.
		mCameraDeprecated.setDisplayOrientation( orientation );

		mParameters.setRotation( cameraInfo.orientation );

		// Kept so preview frames can report their rotation in onPreviewFrame.
		mRotation = cameraInfo.orientation;
	}

	/**
	 * Picks auto white balance, continuous focus and full quality JPEG where supported, caches the
	 * exposure range, then pushes everything to the camera in a single call.
	 */
	@Override
	protected void assignCameraDefaultSettings ( )
	{
		//	Set white balance.
		{
			List<String> whiteBalanceModes = mParameters.getSupportedWhiteBalance();
			// getSupportedWhiteBalance may return null on some cameras.
			if ( whiteBalanceModes == null || !whiteBalanceModes.contains( Camera.Parameters.WHITE_BALANCE_AUTO ) )
			{
				Log.w("FendadorCamera", "White balance auto not available.");
			}
			else
			{
				mParameters.setWhiteBalance( Camera.Parameters.WHITE_BALANCE_AUTO );
			}
		}

		{
			List<String> focusModes = mParameters.getSupportedFocusModes();
			// Continuous picture focus is preferred, with continuous video as the fallback; if
			// neither is supported the focus mode is left unchanged.
			if ( focusModes.contains ( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE ) )
			{
				mParameters.setFocusMode ( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE );
			}
			else if ( focusModes.contains ( Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) )
			{
				mParameters.setFocusMode ( Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO );
			}
			else
			{
				Log.w("FendadorCamera", "Focus mode continuous picture not supported nor is continuous video.");
			}
		}

		if ( mParameters.getSupportedPictureFormats().contains( ImageFormat.JPEG ) == false )
		{
			Log.w("FendadorCamera", "JPEG picture image format not available.");
		}
		else
		{
			mParameters.setPictureFormat ( ImageFormat.JPEG );
			mParameters.setJpegQuality ( 100 );
		}

		mMinimumExposure = mParameters.getMinExposureCompensation ( );
		mMaximumExposure = mParameters.getMaxExposureCompensation ( );

		// Both limits being zero is the API's sign that exposure compensation is not supported.
		// The increase and decrease methods check the same condition.
		if ( mMinimumExposure == 0 && mMaximumExposure == 0 )
		{
			Log.w("FendadorCamera", "exposure levels not supported.");
		}

		// Nothing set on mParameters reaches the hardware until this call.
		mCameraDeprecated.setParameters( mParameters );
	}

	/**
	 * Any camera already open is released first, because only one client may hold a camera at a
	 * time.
	 */
	@Override
	protected void setupCamera ( )
	{
		if ( mCameraDeprecated != null )
		{
			releaseCamera();
		}

		// mFacing holds a CAMERA_FACING_ constant but is passed as a camera index. Back is 0 and
		// front is 1, which match the usual camera ids.
		mCameraDeprecated = Camera.open ( mFacing );

		/*
		 *	Fall back to the default camera if the requested one could not be opened.
		 *
		 */
		if ( mCameraDeprecated == null )
		{
			mCameraDeprecated = Camera.open();
		}

		// Parameters must be read before alignment and default settings, since both write into
		// mParameters.
		mParameters = mCameraDeprecated.getParameters ( );

		alignCameraWindowWithCameraHardware	( );

		assignCameraDefaultSettings ( );
	}

	/**
	 *	Starts running the preview window.
	 *
	 */
	public void startPreviewWindow()
	{
		if ( mCameraDeprecated != null )
		{
			mCameraDeprecated.startPreview();
		}
	}

	/**
	 *	Get the current flash state of the camera.
	 *
	 *	@return		The flash state of the camera
	 */
	@Override
	public FlashMode getFlashMode()
	{
		// Any mode other than torch, including null or auto, is reported as OFF.
		if ( Camera.Parameters.FLASH_MODE_TORCH.equals( mParameters.getFlashMode() ) )
		{
			return FlashMode.TORCH;
		}
		else //Camera.Parameters.FLASH_MODE_OFF
		{
			return FlashMode.OFF;
		}
	}

	/**
	 *	Toggle the flash for the camera.
	 *
	 *	@param pFlashMode		The camera flash mode to set.
	 */
	@Override
	public void toggleFlash ( FlashMode pFlashMode )
	{
		List<String> supportedFlashModes = mParameters.getSupportedFlashModes();

		String flashMode = pFlashMode.mParameterDescription;

		// A null list means the camera has no flash, so the request is ignored.
		if ( supportedFlashModes != null && supportedFlashModes.contains(flashMode) )
		{
			mParameters.setFlashMode ( flashMode );

			try
			{
				mCameraDeprecated.setParameters ( mParameters );
			}
			catch( Exception pException){}
		}
	}

	/**
	 *	The position of the camera we're working with.
	 *
	 *	@return		The position of the camera.
	 */
	@Override
	public CameraPosition getCameraPosition()
	{
		return mCameraPosition;
	}

	/**
	 *	Get the current camera focus mode.
	 *
	 *	@return		The camera focus mode.
	 *	@see		com.fendador.xritecamera.FendadorCameraFocusMode
	 */
	@Override
	public FendadorCameraFocusMode getFocusMode()
	{
		return FendadorCameraFocusMode.getFocusMode(mParameters.getFocusMode());
	}

	/**
	 *	Get a list of the supported focus modes for this camera.
	 *
	 *	@return		List of the supported focus modes of the camera.
	 */
	@Override
	public ArrayList<FendadorCameraFocusMode> getSupportedFocusModes()
	{
		ArrayList<FendadorCameraFocusMode> supportedFocusModesAsEnum = new ArrayList< FendadorCameraFocusMode >();

		// The copy throws if the camera returns null for its supported focus modes.
		ArrayList<String> supportedFocusModes = new ArrayList< String >(mParameters.getSupportedFocusModes());

		for ( String mode : supportedFocusModes )
		{
			supportedFocusModesAsEnum.add( FendadorCameraFocusMode.getFocusMode(mode) );
		}

		return supportedFocusModesAsEnum;
	}

	/**
	 *	Set the focus mode.
	 *
	 *	@param pMode		The camera focus mode to set.
	 *	@return				True if the camera focus mode was able to be set.
	 *
	 *	@see				com.fendador.xritecamera.FendadorCameraFocusMode
	 */
	@Override
	public boolean setFocusMode( FendadorCameraFocusMode pMode )
	{
		List<String> supportedFocusModes = mParameters.getSupportedFocusModes();

		// Unsupported modes are refused before anything changes, so mParameters and the hardware
		// stay in step.
		if ( supportedFocusModes.contains( pMode.getDescription() ) == false )
		{
			return false;
		}

		mParameters.setFocusMode( pMode.getDescription() );

		mCameraDeprecated.setParameters( mParameters );

		return true;
	}

	/**
	 * Get the color bias of the whites in an image taken by the camera.
	 *
	 * @return The color bias of the camera.
	 *
	 * @see com.fendador.xritecamera.FendadorCameraWhiteBalance
	 */
	@Override
	public FendadorCameraWhiteBalance	getWhiteBalance()
	{
		return FendadorCameraWhiteBalance.getWhiteBalance(mParameters.getWhiteBalance());
	}

	/**
	 * Set the color bias of the whites in an image taken by the camera.
	 *
	 * @param pWhiteBalance		The camera white balance to set.
	 * @return					True if the camera white balance mode was able to
	 *							be set.
	 *
	 * @see						com.fendador.xritecamera.FendadorCameraWhiteBalance
	 */
	@Override
	public boolean setWhiteBalance(FendadorCameraWhiteBalance pWhiteBalance)
	{
		List<String> supportedWhiteBalances = mParameters.getSupportedWhiteBalance();

		// Unsupported values are refused, leaving the current white balance in place.
		if ( supportedWhiteBalances.contains(pWhiteBalance.getDescription()) == false )
		{
			return false;
		}

		mParameters.setWhiteBalance(pWhiteBalance.getDescription());

		mCameraDeprecated.setParameters(mParameters);

		return true;
	}

	/**
	 *	Get a list of the supported white balances for this camera.
	 *
	 *	@return		List of the supported white balances for this camera.
	 */
	@Override
	public ArrayList<FendadorCameraWhiteBalance> getSupportedWhiteBalances()
	{
		ArrayList<FendadorCameraWhiteBalance> whiteBalancesAsEnum = new ArrayList<FendadorCameraWhiteBalance>();

		ArrayList<String> whiteBalances = new ArrayList<String>(mParameters.getSupportedWhiteBalance());

		for ( String whiteBalance : whiteBalances )
		{
			whiteBalancesAsEnum.add ( FendadorCameraWhiteBalance.getWhiteBalance(whiteBalance) );
		}

		return whiteBalancesAsEnum;
	}

	/**
	 * Is the ability to lock white balance available?
	 *
	 * @return		True if the ability to lock white balance is available.
	 *
	 * @see			#setWhiteBalanceLock(boolean)
	 * @see			#isWhiteBalanceLocked()
	 */
	@Override
	public boolean isWhiteBalanceLockAvailable()
	{
		return mParameters.isAutoWhiteBalanceLockSupported();
	}

	/**
	 * Lock white balance so changes are no longer taking place automatically.
	 *
	 * @param pLock		True to lock white balance, false otherwise.
	 * @return			True if the ability to set lock white balance and was
	 *					successful.
	 *
	 * @see				#isWhiteBalanceLockAvailable()
	 * @see				#isWhiteBalanceLocked()
	 */
	@Override
	public boolean setWhiteBalanceLock(boolean pLock)
	{
		// Returns true even if setParameters then fails, because that exception is swallowed.
		if( mParameters.isAutoWhiteBalanceLockSupported() == false )
		{
			return false;
		}

		mParameters.setAutoWhiteBalanceLock( pLock );

		try
		{
			mCameraDeprecated.setParameters ( mParameters );
		}
		catch( Exception pException ){}

		return true;
	}

	/**
	 * Is white balance locked?
	 *
	 * @return		True if white balance is locked, false otherwise.
	 *
	 * @see			#setWhiteBalanceLock(boolean)
	 * @see			#isWhiteBalanceLockAvailable()
	 */
	@Override
	public boolean isWhiteBalanceLocked()
	{
		if ( mParameters.isAutoWhiteBalanceLockSupported() == false )
		{
			return false;
		}

		boolean lockState = mParameters.getAutoWhiteBalanceLock();

		return lockState;
	}

	/**
	 * Gets the step in which exposure can be adjusted in EV values.
	 *
	 * Note: This is the only way to retrieve the exposure step.  The upper and lower exposure values provided from
	 * queries like {@link #getMaximumExposure()} and {@link #getMinimumExposure()} are arbitrary.
	 *
	 * @return The step in which to adjust exposure in EV values.
	 */
	@Override
	public float getExposureCompensationStep()
	{
		return mParameters.getExposureCompensationStep();
	}

	/**
	 * Get the minimum exposure in camera units. See {@link #getExposureCompensationStep()} for
	 * retrieving the exposure step in EV values.
	 *
	 * @return	The minimum exposure in camera units.
	 */
	@Override
	public int getMinimumExposure()
	{
		// The value cached by assignCameraDefaultSettings, in compensation steps; 0 when
		// unsupported.
		return mMinimumExposure;
	}

	/**
	 * Get the maximum exposure in camera units. See {@link #getExposureCompensationStep()} for
	 * retrieving the exposure step in EV values.
	 *
	 * @return	The maximum exposure in camera units.
	 */
	@Override
	public int getMaximumExposure()
	{
		return mMaximumExposure;
	}

	/**
	 * Get the current exposure in camera units. See {@link #getExposureCompensationStep()} for
	 * retrieving the exposure step in EV values.
	 *
	 * @return	The current exposure in camera units.
	 */
	@Override
	public int getExposure()
	{
		return mParameters.getExposureCompensation();
	}

	/**
	 *	Increase the exposure presented from the camera by one step.
	 */
	@Override
	public void increaseExposure()
	{
		if (mMinimumExposure == 0 && mMaximumExposure == 0 )
		{
			Log.w("FendadorCamera", "exposure levels not supported.");
		}
		else
		{
		    // Moves one compensation step and stops at the maximum, so repeated calls never go
		    // past the range.
		    if ( mParameters.getExposureCompensation() < mMaximumExposure )
		    {
		    	mParameters.setExposureCompensation ( mParameters.getExposureCompensation() + 1 );

				mCameraDeprecated.setParameters ( mParameters );
		    }
		}
	}

	/**
	 *	Decrease the exposure presented from the camera by one step.
	 */
	@Override
	public void decreaseExposure()
	{
		if ( mMinimumExposure == 0 && mMaximumExposure == 0 )
		{
			Log.w("FendadorCamera", "exposure levels not supported.");
		}
		else
		{
		    // Moves one step down and stops at the minimum.
		    if ( mParameters.getExposureCompensation() > mMinimumExposure )
		    {
				mParameters.setExposureCompensation ( mParameters.getExposureCompensation() - 1 );

				mCameraDeprecated.setParameters ( mParameters );
			}
		}
	}


	/**
	 *	Is the exposure lock feature available?
	 *
	 *	@return		True if exposure lock feature is available.
	 */
	@Override
	public boolean isExposureLockAvailable()
	{
		return mParameters.isAutoExposureLockSupported();
	}

	/**
	 * Is the auto exposure locked?
	 *
	 * @return		True if auto exposure is locked, false otherwise.
	 *
	 * @see			#setExposureLock(boolean)
	 * @see			#isExposureLockAvailable()
	 */
	@Override
	public boolean isAutoExposureLocked()
	{
		if ( mParameters.isAutoExposureLockSupported() == false )
		{
			return false;
		}

		boolean exposureLockState = mParameters.getAutoExposureLock();

		return exposureLockState;
	}

	/**
	 * Set the exposure levels.
	 *
	 * @param	pExposure	The exposure value to set.
	 * @return	True if the ability to set exposure and was successful.
	 *
	 * @deprecated				Exercise caution with the units of value passed to pExposure.
	 * @see						#setFocusDistance(float)
	 */
	@Override
	public boolean setExposure ( int pExposure)
	{
		// When unsupported both limits are 0, so only 0 is accepted.
		if (getMinimumExposure() > pExposure || pExposure > getMaximumExposure())
		{
			return false;
		}

		mParameters.setExposureCompensation( pExposure );
		mCameraDeprecated.setParameters ( mParameters );

		return true;
	}

	/**
	 * Lock auto exposure.
	 *
	 * @param			pExposureLock	True to stop exposure from changing, false otherwise.
	 * @return			True if the ability to set lock exposure and was successful.
	 *
	 * @see				#isExposureLockAvailable()
	 * @see				#isAutoExposureLocked()
	 */
	@Override
	public boolean setExposureLock ( boolean pExposureLock )
	{
		if ( mParameters.isAutoExposureLockSupported() == false )
		{
			return false;
		}

		mParameters.setAutoExposureLock ( pExposureLock );

		try
		{
			mCameraDeprecated.setParameters ( mParameters );
		}
		catch( Exception pException){}

		return true;
	}

	/**
	 * Captures the next preview frame rather than taking a still picture. The callback removes
	 * itself after one frame.
	 */
	@Override
	public void takePicture( UcpImageCallback pCallback )
	{
		mDeprecatedPreviewCallback = new UcpDeprecatedCameraPreviewCallback( pCallback );

		// Replaces any callback already set, so an earlier request that has not fired yet is
		// dropped.
		mCameraDeprecated.setPreviewCallback( this );
	}

	@Override
	public void takeSnapshots( UcpImageCallback pCallback, SnapshotSettings pSnapshotSettings )
	{
		// Frames keep arriving until releaseCamera clears the preview callback; the settings limit
		// how often one is kept.
		mDeprecatedPreviewCallback = new UcpDeprecatedCameraPreviewCallback( pCallback, pSnapshotSettings );

		mCameraDeprecated.setPreviewCallback( this );
	}

	/**
	 *	Connect the preview frames to the surface texture we provide the camera to display the frames on.
	 *
	 *	@param pSurfaceTexture 		The surface we are displaying on.
	 */
	@Override
	void setPreviewDisplay ( SurfaceTexture pSurfaceTexture )
	{
		if ( mCameraDeprecated != null )
		{
			try
			{
				mCameraDeprecated.setPreviewTexture ( pSurfaceTexture );
			}
			catch( IOException pException )
			{
				// A failure is only logged, so the preview may start without a surface to draw on.
				pException.printStackTrace();
			}
		}
	}

	/**
	 *	Set the picture size that the camera should generate. The preview is stopped while the
	 *	size is changed and restarted afterwards.
	 *
	 *	@param pCameraSize		The size of the picture to be taken.
	 */
	@Override
	public void setPictureSize ( FendadorSize pCameraSize )
	{
		// The preview is stopped around the change because a running preview may reject size
		// changes.
		mCameraDeprecated.stopPreview();

		mParameters.setPictureSize( pCameraSize.width, pCameraSize.height );

		mCameraDeprecated.setParameters ( mParameters );

		mCameraDeprecated.startPreview();
	}

	/**
	 *	Set the camera preview size.  Presumably the natural size of the preview window.
	 *	See {@link #setPictureSize(FendadorSize) the picture size} for details.
	 *
	 *	@param pCameraSize		The size of the preview.
	 */
	@Override
	public void setPreviewSize ( FendadorSize pCameraSize )
	{
		mCameraDeprecated.stopPreview ( );

		mParameters.setPreviewSize( pCameraSize.width, pCameraSize.height );

		mCameraDeprecated.setParameters ( mParameters );

		mCameraDeprecated.startPreview ( );
	}

	/**
	 *	The suggested size that the camera would like to generate images.
	 *	Only available AFTER the camera is opened.
	 *
	 *	@return		The camera suggested picture size.
	 */
	@Override
	public FendadorSize getSuggestedPictureSize()
	{
		return mSuggestedPictureSize;
	}

	/**
	 *	The suggested size that the camera would like to generate preview frames.
	 *	This is cropped down to the aspect ratio of the picture size and as close to the natural size
	 *	as possible.
	 *
	 * 	Only available AFTER the camera is opened.
	 *
	 *	@return		The camera preview size.
	 */
	@Override
	public FendadorSize getSuggestedPreviewSize()
	{
		return mSuggestedPreviewSize;
	}

	/**
	 *	The best fitting size that the camera would like to generate images, is inline with the user preference requested when camera was opened.
	 *	Only available AFTER the camera is opened.
	 *
	 *	@return		The camera suggested picture size.
	 */
	@Override
	public FendadorSize getBestFittingPictureSize()
	{
		return mBestFittingPictureSize;
	}

	/**
	 *	The best fitting size that the camera would like to generate preview frames, is inline with the user preference requested when camera was opened.
	 *	This is cropped down to the aspect ratio of the picture size and as close to the natural size
	 *	as possible.
	 *
	 * 	Only available AFTER the camera is opened.
	 *
	 *	@return		The camera preview size.
	 */
	@Override
	public FendadorSize getBestFittingPreviewSize()
	{
		return mBestFittingPreviewSize;
	}

	/**
	 *	Sets the current picture and preview size based off recommendations of the supported sizes
	 *	and attempting to match the passed in preferred size.
	 *
	 *	@param pSize		The preferred size of camera picture and preview frames.
	 *						Please use the suggested sizes to crop these suggestions.
	 */
	@Override
	void calculateBestPictureAndPreviewSizes ( FendadorCameraFacing pCameraFacing, FendadorSize pSize )
	{
		// Reads the screen size in pixels so a preview size matching the screen exactly can be
		// chosen.
		Display display	= ( ( WindowManager )mContext.getSystemService(Context.WINDOW_SERVICE) ).getDefaultDisplay ( );
		Point	size	= new Point ( );

		display.getSize ( size );

		int deviceWidth = size.x;
		int deviceHeight = size.y;

		if ( mParameters == null )
		{
			// Lets sizes be worked out before setupCamera has run, by reading a temporary camera's
			// parameters.
			mParameters = openCameraToRetrieveParameters(pCameraFacing);
		}

		//	Set the preview covering the whole window.
		{
			List<Camera.Size>	rawSupportedPreviewSizes	= mParameters.getSupportedPreviewSizes ( );
			// The largest size sets the aspect ratio that candidate sizes must match.
			Camera.Size				largestPreviewSize		= Collections.max	(	rawSupportedPreviewSizes,
																					new UcpDeprecatedComparator ( ) );

			Camera.Size[]			supportedPreviewSizes	= new Camera.Size [ rawSupportedPreviewSizes.size() ];

			rawSupportedPreviewSizes.toArray ( supportedPreviewSizes );

			Camera.Size				optimalPreviewSize		= UcpDeprecatedComparator.chooseOptimalPreviewSize	(	supportedPreviewSizes,
																															pSize.width,
																															pSize.height,
																															largestPreviewSize );

			mSuggestedPreviewSize = new FendadorSize ( optimalPreviewSize.width, optimalPreviewSize.height );
			mBestFittingPreviewSize = mSuggestedPreviewSize;

			for ( Camera.Size previewSize : supportedPreviewSizes )
			{
				// Width and height are compared crosswise because camera sizes are landscape. A
				// 1080x1920 portrait screen matches a 1920x1080 preview.
				if ( deviceHeight == previewSize.width && deviceWidth == previewSize.height )
				{
					mBestFittingPreviewSize = new FendadorSize ( previewSize.width, previewSize.height );
					break;
				}
			}
		}

		//	Set the picture size as close as possible to the largest picture.
		{
			List<Camera.Size>	rawSupportedPictureSizes	= mParameters.getSupportedPictureSizes ( );
			Camera.Size				largestPictureSize			= Collections.max	(	rawSupportedPictureSizes,
																						new UcpDeprecatedComparator ( ) );

			Camera.Size[]			supportedPictureSizes		= new Camera.Size [ rawSupportedPictureSizes.size() ];

			rawSupportedPictureSizes.toArray ( supportedPictureSizes );

			Camera.Size				optimalPictureSize	= UcpDeprecatedComparator.chooseOptimalPictureSize	(	supportedPictureSizes,
																																pSize.width,
																																pSize.height,
																																largestPictureSize );

			mSuggestedPictureSize = new FendadorSize ( optimalPictureSize.width, optimalPictureSize.height );
			mBestFittingPictureSize = mSuggestedPictureSize;

			// The list holds Camera.Size objects and mSuggestedPreviewSize is an FendadorSize, so
			// this only matches if their equals treats the two types as equal.
			if (rawSupportedPictureSizes.contains(mSuggestedPreviewSize))
			{
				mSuggestedPictureSize = mSuggestedPreviewSize;
				mBestFittingPictureSize = mBestFittingPreviewSize;
			}
		}

		Log.d("FendadorCamera", "suggested picture size is width = " + mSuggestedPictureSize.width + " height = " + mSuggestedPictureSize.height);
		Log.d("FendadorCamera", "best fitting picture size is width = " + mBestFittingPictureSize.width + " height = " + mBestFittingPictureSize.height);
		Log.d("FendadorCamera", "suggested preview size is width = " + mSuggestedPreviewSize.width + " height = " + mSuggestedPreviewSize.height);
		Log.d("FendadorCamera", "best fitting preview size is width = " + mBestFittingPreviewSize.width + " height = " + mBestFittingPreviewSize.height);

		// Both size types use the suggested picture size; they differ only in the preview size.
		switch(mCameraSettings.mPreviewSizeType)
		{
			case BEST_FITTING:
				mParameters.setPreviewSize( mBestFittingPreviewSize.width, mBestFittingPreviewSize.height );
				mParameters.setPictureSize( mSuggestedPictureSize.width, mSuggestedPictureSize.height );
				break;
			case SUGGESTED:
				mParameters.setPreviewSize( mSuggestedPreviewSize.width, mSuggestedPreviewSize.height );
				mParameters.setPictureSize( mSuggestedPictureSize.width, mSuggestedPictureSize.height );
				break;
			default:
				mParameters.setPreviewSize( mSuggestedPreviewSize.width, mSuggestedPreviewSize.height );
				mParameters.setPictureSize( mSuggestedPictureSize.width, mSuggestedPictureSize.height );
				break;
		}

		// Throws if called before a camera is opened, even when parameters came from the temporary
		// camera.
		mCameraDeprecated.setParameters ( mParameters );
	}

	public void stopPreviewWindow()
	{
		if ( mCameraDeprecated != null )
		{
			mCameraDeprecated.stopPreview();
		}
	}

	@Override
	public void releaseCamera()
	{
		if ( mCameraDeprecated != null )
		{
			// The callback is cleared before release so no frame arrives for a camera that is
			// already freed.
			mCameraDeprecated.setPreviewCallback(null);

			mCameraDeprecated.release();

			mCameraDeprecated = null;
		}
	}

	@Override
	public FendadorCameraConfig getCameraConfiguration()
	{
		return new FendadorCameraConfig(mParameters);
	}

	@Override
	public void setCameraConfiguration(FendadorCameraConfig pConfig)
	{
		// The supplied parameters replace the cache, so later getters report this configuration.
		mParameters = pConfig.getParameters();

		mCameraDeprecated.setParameters(mParameters);
	}

	//	Focusing on a point is not supported by this camera API.
	@Override
	public void focusOnPoint(int pPointX, int pPointY, int pHeight, int pWidth)
	{

	}

	@Override
	public boolean isFocusAvailable()
	{
		// Infinity and fixed focus cannot move the lens, so autofocus is not offered for them.
		if ( mParameters.getFocusMode().equals( Camera.Parameters.FOCUS_MODE_INFINITY ) ||
				mParameters.getFocusMode().equals( Camera.Parameters.FOCUS_MODE_FIXED ) )
		{
			return false;
		}

		return true;
	}

	@Override
	public void autoFocus(Camera.AutoFocusCallback pAutoFocusCallback)
	{
		mCameraDeprecated.autoFocus(pAutoFocusCallback);
	}

	@Override
	public void cancelAutoFocus()
	{
		mCameraDeprecated.cancelAutoFocus();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The size and format come from the cached parameters, which are assumed to match the
		// running preview.
		mDeprecatedPreviewCallback.onPreviewFrame( data, camera,
				new FendadorSize(mParameters.getPreviewSize().width, mParameters.getPreviewSize().height), mParameters.getPreviewFormat(), mRotation );
	}

	// The following manual controls are not supported by this camera API and do nothing:
	@Override
	public void setFocusDistance(float pFocusDistance)
	{

	}

	@Override
	public float getFocusDistance()
	{
		return 0;
	}

	@Override
	public Range getExposureTimeRange()
	{
		return null;
	}

	@Override
	public void setExposureTime(long pExposureTime)
	{

	}

	@Override
	public long getExposureTime()
	{
		return 0;
	}

	@Override
	public void setExposureMode(FendadorCameraExposureMode pExposureMode)
	{

	}

	@Override
	public float getFocusDistanceMinimum()
	{
		return 0;
	}

	@Override
	public float getFocusDistanceMaximum()
	{
		return 0;
	}

	@Override
	public Range getIsoRange()
	{
		return null;
	}

	@Override
	public void setIso(int pIso)
	{

	}

	@Override
	public int getIso()
	{
		// A fixed value, because ISO cannot be read through this camera API.
		return 100;
	}
}
