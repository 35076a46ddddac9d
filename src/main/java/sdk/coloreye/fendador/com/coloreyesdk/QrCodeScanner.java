/*
 * Looks for a QR code in camera preview frames. For the first code whose text splits around
 * "?id=", it stores the part before as the URL and the part after as the reference file name in
 * the ColorEyeFactory singleton, then alerts the factory. Each frame becomes a Bitmap and is given
 * to a Mobile Vision detector limited to QR codes; NV21 data is first compressed to JPEG and
 * decoded, while JPEG bytes are decoded directly. Three flags track state: whether the detector
 * was once found usable, whether a code is still wanted, and whether a frame is being analysed.
 * reset() returns all three to their starting values.
 */
package sdk.coloreye.fendador.com.coloreyesdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.SparseArray;

import cameralib.fendador.com.xritecameralibrary.FendadorSize;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.ByteArrayOutputStream;

class QrCodeScanner {

    private Context mContext = null;
    private BarcodeDetector mBarcodeDetector = null;
    /**
     * Caches a positive result from qrCodeDetectionPossible. A negative result is never cached, so
     * the check runs again on the next call.
     */
    private boolean mIsBarcodeScannerAvailable = false;

    /**
     * Cleared once a valid code has been found. analyzeFrameForQrCode does not read it; callers
     * see it through isRequestingQrCode.
     */
    private boolean mIsRequestingBarcodeDetection = true;
    /**
     * Set while a frame is being decoded, so frames that arrive meanwhile are skipped rather than
     * queued.
     */
    private boolean mIsAnalyzingQrCodeFrame = false;

    public QrCodeScanner(Context context)
    {
        this.mContext = context;

        this.mBarcodeDetector = new BarcodeDetector.Builder(this.mContext)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

    }

    public void reset()
    {
        mIsBarcodeScannerAvailable = false;
        mIsRequestingBarcodeDetection = true;
        mIsAnalyzingQrCodeFrame = false;
    }


    /**
     * get measurement card name
     *
     * @return : name of measurement card
     */
    public String getMeasurementCardName() {
        return ColorEyeFactory.getInstance().getReferenceFileName();
    }

    /**
     * a flag to show if qr code scanning still on or not
     *
     * @return : true or false
     */
    public boolean isRequestingQrCode() {
        return mIsRequestingBarcodeDetection;
    }

    /**
     * a method extract one url and one tag id ( in our case, it's measurement card)
     *
     * @param : a string incoming from baracode scanner
     */
    public boolean extractInformationFromQrCode(String barcodeString)
    {
        boolean isQrCodeExtractedSuccessful = false;

        // For example "a?id=b" splits into "a" and "b". "a?id=b?id=c" yields three parts, of which
        // only the first two are used. Text with no "?id=" gives one part, and the method returns
        // false.
        String urlAndReference[] = barcodeString.split("\\?id=");
        if (urlAndReference.length >= 2) {
            isQrCodeExtractedSuccessful = true;
            ColorEyeFactory.getInstance().setUrlForQrCode(urlAndReference[0]);
            ColorEyeFactory.getInstance().setReferenceFile(urlAndReference[1]);
        }
        else isQrCodeExtractedSuccessful = false;


        return isQrCodeExtractedSuccessful;

    }


    /**
     * detect barcode url
     *
     * @params : raw frame bytes, their image format and the frame size
     */
    final public void analyzeFrameForQrCode(final byte[] incomingFrame, int frameFormat, FendadorSize frameSize)
    {
        if(qrCodeDetectionPossible() && incomingFrame != null && !mIsAnalyzingQrCodeFrame)
        {
            mIsAnalyzingQrCodeFrame = true;
            try {
                Bitmap bitmap = null;

                // The YUV data is compressed at quality 100 over the whole frame size, and the
                // JPEG bytes are decoded back into a Bitmap the detector can take.
                if(frameFormat == ImageFormat.NV21) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    YuvImage yuvImage = new YuvImage(incomingFrame, ImageFormat.NV21, frameSize.width, frameSize.height, null);
                    yuvImage.compressToJpeg(new Rect(0, 0, frameSize.width, frameSize.height), 100, out);
                    byte[] imageBytes = out.toByteArray();
                    bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                }
                else if(frameFormat == ImageFormat.JPEG) {
                    bitmap = BitmapFactory.decodeByteArray(incomingFrame, 0, incomingFrame.length);
                }

                // Formats other than NV21 and JPEG, and data that fails to decode, end here with
                // the busy flag cleared.
                if(bitmap == null) {
                    mIsAnalyzingQrCodeFrame = false;
                    return;
                }

                Frame frame = new Frame.Builder().setBitmap(bitmap).build();
                SparseArray<Barcode> barcodeSparseArray = mBarcodeDetector.detect(frame);

                if(barcodeSparseArray != null && barcodeSparseArray.size() != 0) {
                    // Only the first detected code is tried. If its text has no id part, the frame
                    // counts as a miss and scanning goes on.
                    Barcode barcode = barcodeSparseArray.valueAt(0);
                    if(barcode != null)
                    {
                        String barcodeString = barcode.rawValue;

                        boolean isQrCodeInformationCorrect = extractInformationFromQrCode(barcodeString);
                        if(isQrCodeInformationCorrect)
                        {
                            ColorEyeFactory factory = ColorEyeFactory.getInstance();
                            factory.alertQrCodeDiscover(factory.getUrlForQrCode(), factory.getReferenceFileName());
                            mIsRequestingBarcodeDetection = false;
                        }
                    }
                }
                mIsAnalyzingQrCodeFrame = false;
            }
            catch (OutOfMemoryError e) {
                // A frame too large to decode is dropped, and clearing the flag lets the next
                // frame be tried.
                mIsAnalyzingQrCodeFrame = false;
            }
        }
    }

    /**
     * testing if QR Code can possibly detected or not
     *
     * return: true or false
     */
    public boolean qrCodeDetectionPossible()
    {
        if(mIsBarcodeScannerAvailable) return true;

        // The detector is only used once it reports itself operational; until then every call
        // repeats this check.
        if(!this.mBarcodeDetector.isOperational())
        {

            return false;
        }
        else
        {
            // Registering a null receiver only returns the current sticky low-storage broadcast. A
            // non-null intent means the device is low on storage, and detection is refused.
            boolean isLowStorage = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW)) != null;

            if (isLowStorage)
            {
                return false;
            }
        }
        mIsBarcodeScannerAvailable = true;
        return true;
    }
}
