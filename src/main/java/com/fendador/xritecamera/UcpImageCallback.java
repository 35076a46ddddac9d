package com.fendador.xritecamera;

import com.fendador.imageclasses.FendadorImage;

/**
 *	Camera preview callback interface.
 *
 */
public interface UcpImageCallback
{
	/**
	 *	Call back function that is invoked when a picture is captured.
	 *
	 */
	public void onPictureCaptured();

	/**
	 *	Call back function that is invoked when a picture frame is ready for processing.
	 *
	 * 	@param pFendadorImage	 		The image data from the camera.
	 *
	 */
	public void onPictureFrameReady(FendadorImage pFendadorImage);
}
