/*
 * Callbacks through which extraction results reach the caller. ExtractColorRunnable calls
 * onExtractedColor, onMatchFound and onError from the extraction worker thread, so implementations
 * run on that thread.
 */
package sdk.coloreye.fendador.com.coloreyesdk;

import com.fendador.targetextraction.ImageInfo;

import java.util.ArrayList;

import ucpsdk.fendador.com.ucpsdk.ColorEyeException;
import ucpsdk.fendador.com.ucpsdk.ExtractedColor;
import ucpsdk.fendador.com.ucpsdk.VendorColor;

public interface TargetExtractionListener
{
    public void onError(ColorEyeException exception);
    public void onExtractedColor(ExtractedColor color);
    public void onTargetFound(ImageInfo imageInfo);
    public void onMatchFound(ArrayList<VendorColor> vendorColors);
}
