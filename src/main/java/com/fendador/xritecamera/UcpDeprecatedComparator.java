package com.fendador.xritecamera;

import android.hardware.Camera;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class UcpDeprecatedComparator implements Comparator< Camera.Size>
{
	@Override
	public int compare(Camera.Size pLhs, Camera.Size pRhs)
	{
			// Orders sizes by pixel area. The products are taken as long so large sizes cannot
			// overflow int.
			return Long.signum ( (long)pLhs.width * pLhs.height - (long)pRhs.width * pRhs.height );
	}

	/**
	 *	Find the optimal picture size based on the list of supported picture sizes generated from the
	 *	camera. The algorithm will find the smallest picture size that is at least pWidth by pHeight
	 *	and has the aspect ratio of pMaxPictureSize.
	 *
	 *	@param pSupportedPictureSizes	List of picture sizes the current camera can handle.
	 *	@param pWidth					The width as close to the natural width of the view for displaying
	 *									pictures.
	 *	@param pHeight					The height as close to the natural height of the view for
	 *									displaying pictures.
	 *	@param pMaxPictureSize			Camera picture size whose aspect ratio is matched.
	 *
	 *	@return							The optimal picture size for the camera.
	 */
	public static Camera.Size chooseOptimalPictureSize ( Camera.Size[] pSupportedPictureSizes,
																int pWidth,
																int pHeight,
																Camera.Size pMaxPictureSize )
	{
			ArrayList< Camera.Size>		bigEnough			= new ArrayList<Camera.Size>();

			//	Collect the supported resolutions that are at least as big as the preview Surface and
			//	support the correct aspect ratio.
			int w = pMaxPictureSize.width;
			int h = pMaxPictureSize.height;

			for ( Camera.Size option : pSupportedPictureSizes )
			{
					// Checks the aspect ratio with integer division. For a 4000x3000 max size,
					// 1600x1200 passes because 1600*3000/4000 = 1200.
					if ( option.height == option.width * h / w &&
						option.width >= pWidth && option.height >= pHeight )
					{
							bigEnough.add ( option );
					}
			}

			// Pick the smallest of those, assuming we found any
			if ( bigEnough.size ( ) > 0 )
			{
					return Collections.min ( bigEnough, new UcpDeprecatedComparator ( ) );
			}
			else
			{
					Log.w("FendadorCamera", "Couldn't find any suitable picture size");

					// Falls back to the first size the camera listed, so its aspect ratio and size
					// are not checked.
					return pSupportedPictureSizes [0];
			}
	}

	/**
	 *	Find the optimal preview size based on the list of supported preview sizes generated from	the camera.
	 *
	 *	@param pSupportedPreviewSizes	List of preview sizes the current camera can handle.
	 *	@param pWidth					The width as close to the natural width of the view for displaying
	 *									pictures.
	 *	@param pHeight					The height as close to the natural height of the view for
	 *									displaying pictures.
	 *	@param pMaximumPreviewSize		Camera preview size whose aspect ratio is matched.
	 *
	 *	@return							The optimal preview size for the camera.
	 */
	public static Camera.Size chooseOptimalPreviewSize (	Camera.Size[] pSupportedPreviewSizes,
																int pWidth,
																int pHeight,
																Camera.Size pMaximumPreviewSize )
	{
			List< Camera.Size>	sameAspectSizes = new ArrayList< Camera.Size>();
			int w = pMaximumPreviewSize.width;
			int h = pMaximumPreviewSize.height;

			for ( Camera.Size size : pSupportedPreviewSizes )
			{
					// Same aspect ratio check as for pictures, but with no lower bound on size.
					if ( size.height == size.width * h / w )
					{
							sameAspectSizes.add ( size );
					}
			}

			if ( sameAspectSizes.size ( ) > 0 )
			{
					// Returns the largest size with the matching ratio, so the requested width and
					// height are not used.
					return Collections.max ( sameAspectSizes,
																	 new UcpDeprecatedComparator ( ) );
			}
			else
			{
					Log.w("FendadorCamera", "Couldn't find any suitable preview size");

					return pSupportedPreviewSizes [0];
			}
	}
}
