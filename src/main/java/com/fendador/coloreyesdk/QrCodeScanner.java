package com.fendador.coloreyesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.fendador.xritecamera.FendadorSize;

import java.io.ByteArrayOutputStream;

/**
 * The static flags and preferences are shared by every instance, so reset() and a new scanner
 * affect each other's state.
 */
@SuppressWarnings({"deprecation", "FieldCanBeLocal"})
class QrCodeScanner {

    private BarcodeDetector mBarcodeDetector;
    private Context mContext;
    private String mCardMeasurementFileName;
    private static SharedPreferences mSharedPreferences;
    private static boolean mIsBarcodeScannerAvailable;
    private static boolean mIsRequestingBarcodeDetection = true, mIsAnalyzingQrCodeFrame;
    // Twelve hours in milliseconds: 1000 * 60 * 60 * 12 = 43,200,000.
    private final long TWELVE_HOURS = 1000L * 60 * 60 * 12;
    private static final String QR_CODE_NAME = "QrCodeFileName", QR_CODE_PREFERENCES = "QrCodePreferences",
                                QR_CODE_EXPIRATION_TIME = "QrCodeExpirationDate";


    /**
     * <p>
     *     QR code scanner constructor, this class helps to parse an image
     *     and determine if a matching QR code can be found in the clip
     * </p>
     * <p>
     *     This class creates a QR code barcode detector
     *     which is managed by the methods in this class.
     * </p>
     *
     * If this class detects a url with the parameter id="" then we will
     * know that the qr code has correctly been found
     *
     * @param context - the activity context
     */
    public QrCodeScanner(Context context) {
        this.mContext = context;
        mBarcodeDetector = new BarcodeDetector.Builder(mContext).setBarcodeFormats(Barcode.QR_CODE).build();
        checkForExistingQrCodeMeasurement();
    }


    /**
     * If a quick change of target is being performed, there's no reason
     * for the user to re-scan a qr code. Use this method to determine
     * if the application should release any QR resources and make
     * available the last QR code used by the user
     */
    private void checkForExistingQrCodeMeasurement() {
        // Assigned here before reset() can use it; calling reset() before any scanner is built
        // leaves this null.
        mSharedPreferences = mContext.getSharedPreferences(QR_CODE_PREFERENCES, Context.MODE_PRIVATE);

        // An expiration time of 0, the default and the value reset() writes, makes the difference
        // far larger than twelve hours, so the cached code is skipped.
        if (System.currentTimeMillis() - mSharedPreferences.getLong(QR_CODE_EXPIRATION_TIME, 0) < TWELVE_HOURS) {
            // The cached value is the full raw QR text, so it is parsed again instead of only
            // being used as a file name.
            mCardMeasurementFileName = mSharedPreferences.getString(QR_CODE_NAME, "");
            extractInformationFromQrCode(mCardMeasurementFileName);
            CEFactory.getInstance().alertQrCodeDiscover(
                    CEFactory.getInstance().getUrlForQrCode(), CEFactory.getInstance().getReferenceFileName());
            // Scanning stops only when the cached code is still fresh.
            mIsRequestingBarcodeDetection = false;
        }
    }


    /**
     * Sets this state to instruct the UI we need to scan for a barcode.
     */
    public static void reset() {
        mIsRequestingBarcodeDetection = true;
        mIsAnalyzingQrCodeFrame = false;

        //reset the expiration time
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Writing 0 makes the cached code count as expired on the next construction without
        // removing the stored text.
        editor.putLong(QR_CODE_EXPIRATION_TIME, 0);
        // commit() writes synchronously, so the expiration is cleared before this returns.
        editor.commit();
    }


    /**
     * Returns the recently discovered reference file name
     * @return - the measurement card name
     */
    public String getMeasurementCardName() {
        return CEFactory.getInstance().getReferenceFileName();
    }


    /**
     * Is this going to search for a barcode
     * @return - true if a barcode is OK to search for
     */
    public boolean isRequestingQrCode() {
        return mIsRequestingBarcodeDetection;
    }


    /**
     * <p>
     *     String format will be
     *     &lt;url&gt;?id=&lt;reference file name&gt;
     *     any analyzed qr code should have a ?id= parameter
     * </p>
     *
     * @param data - the scanned qr code text
     * @return - true if a well formated parameter is detected
     */
    public boolean extractInformationFromQrCode(String data) {
        // The raw text is kept even when parsing fails below.
        mCardMeasurementFileName = data;
        // With "site?id=card" the parts are "site" and "card"; text without "?id=" gives one part
        // and is rejected.
        String params[] = data.split("\\?id=");

        if (params.length < 2)
            return false;

        CEFactory.getInstance().setUrlForQrCode(params[0]);
        // Anything after a second "?id=" is dropped because only the first two parts are read.
        CEFactory.getInstance().setReferenceFile(params[1]);

        return true;
    }


    /**
     * This method will dispatch a new process thread to look for a qr code in the buffer
     * @param data - image of a single frame from the camera
     * @param pictureFormat - 256 or 17
     */
    @SuppressWarnings("deprecation")
    final public void analyzeFrameForQrCode(final byte[] data, final int pictureFormat, final FendadorSize previewSize) {
        if (!qrCodeDetectionPossible() || data == null)
            return;

        // Only one frame is analyzed at a time; frames that arrive while a thread is running are
        // dropped, not queued.
        if (mIsAnalyzingQrCodeFrame)
            return;

        mIsAnalyzingQrCodeFrame = true;

        Thread process = new Thread() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    // Formats other than NV21 and JPEG leave the bitmap null and end the attempt.
                    if (pictureFormat == ImageFormat.NV21) {
                        // Convert the NV21 preview buffer to bitmap
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        YuvImage yuv = new YuvImage(data, ImageFormat.NV21, previewSize.width,
                                previewSize.height, null);

                        // NV21 is re-encoded as a full-frame JPEG at quality 100 because
                        // BitmapFactory cannot decode raw NV21.
                        yuv.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 100, out);

                        byte[] bytes = out.toByteArray();
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    } else if (pictureFormat == ImageFormat.JPEG) {
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }

                    // Returning here still runs the finally block, so the busy flag is cleared.
                    if (bitmap == null)
                        return;

                    if (mBarcodeDetector.isOperational()) {
                        mBarcodeDetector.release();
                        mBarcodeDetector = new BarcodeDetector.Builder(mContext).setBarcodeFormats(Barcode.QR_CODE).build();

                        Frame frame   = new Frame.Builder().setBitmap(bitmap).build();
                        SparseArray<Barcode> result = mBarcodeDetector.detect(frame);

                        // Only the first detected code is used, even when several are found.
                        if (result != null && result.size() != 0) {
                            Barcode thisCode = result.valueAt(0);

                            if (thisCode != null && extractInformationFromQrCode(thisCode.rawValue)) {
                                processQrCode(thisCode.rawValue);
                                return;
                            }
                        }
                    }
                    //dispatch using the zxing library
                    int[] intArray = new int[bitmap.getWidth() * bitmap.getHeight()];
                    // Copies the pixels as packed ARGB ints, the input RGBLuminanceSource expects.
                    bitmap.getPixels(intArray, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                    LuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), intArray);
                    BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
                    Reader reader = new MultiFormatReader();
                    try {
                        Result qrCode = reader.decode(binaryBitmap);
                        String qrResult = qrCode.getText();
                        if (qrResult != null) {
                            if (extractInformationFromQrCode(qrResult))
                                processQrCode(qrResult);
                        }
                    } catch (NotFoundException ignored) {}

                } catch (OutOfMemoryError e) { Log.e("Logger", "QrCodeMemoryError");
                } catch (Exception e) { Log.e("Logger", "QrCodeGenericError"); } finally {
                    // Always cleared, so an error in one frame does not block later frames.
                    mIsAnalyzingQrCodeFrame = false;
                }
            }
        };
        process.start();
    }


    /**
     * When a qr code is discovered, this will handle the necessary ui changes
     * @param qrCode - the raw text of the discovered qr code
     */
    private void processQrCode(final String qrCode) {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CEFactory.getInstance().alertQrCodeDiscover(
                        CEFactory.getInstance().getUrlForQrCode(), CEFactory.getInstance().getReferenceFileName());

                // cache the value for future use
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putString(QR_CODE_NAME, qrCode);
                // The discovery time is stored as the start of the twelve-hour reuse window
                // checked at construction.
                editor.putLong(QR_CODE_EXPIRATION_TIME, System.currentTimeMillis());
                // apply() writes in the background, unlike the commit() in reset().
                editor.apply();

                mIsRequestingBarcodeDetection = false;
            }
        });
    }


    /**
     * <p>
     *     If the device is low on storage, this method will return false,
     *     then the user will be unable to utilize the search by barcode functionality
     * </p>
     * @return - false if there's a problem
     */
    public boolean qrCodeDetectionPossible() {
        // Once storage was found adequate, the result is cached for all instances and not checked
        // again.
        if (mIsBarcodeScannerAvailable)
            return true;

        // a sticky low storage broadcast means the device is low on storage
        IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
        // Registering a null receiver returns the sticky broadcast without subscribing, so a
        // non-null result means low storage is in effect.
        boolean isStorageLow = mContext.registerReceiver(null, lowStorageFilter) != null;

        if (isStorageLow)
            return false;

        mIsBarcodeScannerAvailable = true;

        return true;
    }

}
