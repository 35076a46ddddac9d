/*
 * Declares six callbacks a client implements to receive extracted colors, matched vendor colors, a
 * found QR code with its measurement card type, mode changes, errors and glare notices.
 */
package sdk.coloreye.fendador.com.coloreyesdk;

import java.util.ArrayList;

import ucpsdk.fendador.com.ucpsdk.ColorEyeException;
import ucpsdk.fendador.com.ucpsdk.ExtractedColor;
import ucpsdk.fendador.com.ucpsdk.VendorColor;

public interface ColorEyeUpdateListener {
    void onColorExtracted(ExtractedColor extractedColor);
    void onFoundMatches(ArrayList<VendorColor> vendorColors);
    void onQrCodeFound(String qrCode, String measurementCardType);
    void onModeChanged(ColorEyeMode mode);
    void onError(ColorEyeException exception);
    void onGlareDetected();

}
