package com.fendador.coloreyesdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.util.Log;

import com.jaredrummler.android.device.DeviceName;
import com.fendador.imageclasses.FendadorImage;
import com.fendador.ucpsdk.CEExtractedColor;
import com.fendador.ucpsdk.CEVenderReference;
import com.fendador.ucpsdk.CEVendorColor;
import com.fendador.ucpsdk.CameraSettings;
import com.fendador.ucpsdk.CloudDeviceData;
import com.fendador.ucpsdk.ColorCodeFinder;
import com.fendador.ucpsdk.ColorCodeMatcher;
import com.fendador.ucpsdk.CropMarkCoordinates;
import com.fendador.ucpsdk.UcpException;
import com.fendador.ucpsdk.UcpExceptionType;
import com.fendador.ucpsdk.UserSettingsFactory;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Process-wide singleton holding measurement state; getInstance is not synchronized, so first
 * access should come from one thread.
 */
public class CEFactory implements DeviceName.Callback {
    private static CEFactory mInstance;
    private final static int DEFAULT_NUMBER_OF_MATCHES = 1;
    private static final String LOG_TAG = CEFactory.class.getSimpleName();

    private CEMode mMode = CEMode.NONE;
    private CEListener mListener;
    private CEFactorySettings mFactorySettings;
    private InternalModeListener mInternalListener;

    private String mReferenceFileName;
    private String mQrCodeUrl;
    private Context mContext;
    private String mSuppliedLicenseKey;

    /**
     * These package-private fields are cleared together by resetMeasurementCycle.
     */
    boolean mIsExtractingColor = false;
    int mNumberOfImagesTaken = 0;

    ArrayList<CEExtractedColor> mExtractedColorList = new ArrayList<>();

    ArrayList<FendadorImage> mCameraImageQueue = new  ArrayList<FendadorImage>();
    ArrayList<CropMarkCoordinates> mCropMarkQueue = new ArrayList<>();
    ArrayList<CameraSettings> mCameraSettingQueue = new ArrayList<>();

    private ColorCodeFinder mColorCodeFinder;
    private ColorCodeMatcher mColorCodeMatcher;
    private CEListenerDeviceSupported mListenerDeviceSupported;

    /**
     * Starts at 3, but the single-argument setVendorDatabase overwrites it with 1.
     */
    int mNumberOfMatches = 3;

    private CEFactory() {
        mFactorySettings = new CEFactorySettings();
    }

    @SuppressWarnings("WeakerAccess")
    public static CEFactory getInstance() {
        if (mInstance == null) {
            mInstance = new CEFactory();
        }

        return mInstance;
    }

    /**
     *
     * @param listener CEListener listener
     */
    @SuppressWarnings("WeakerAccess")
    public void setUpdateListener(final CEListener listener){
        this.mListener = listener;
    }

    /**
     * Set the ColorEye settings.
     * @param factorySettings CEFactorySettings
     */
    @SuppressWarnings("WeakerAccess")
    public void setFactorySettings(final CEFactorySettings factorySettings){
        this.mFactorySettings = factorySettings;
    }

    /**
     * Allow the user to get the assigned settings.
     * @return  CEFactorySettings
     */
    @SuppressWarnings("WeakerAccess")
    public CEFactorySettings getFactorySettings() {
        return this.mFactorySettings;
    }

    /**
     * Pass the license key and context, then request the device data.
     * @param pLicenseKey String license key
     * @param context Context
     */
    @SuppressWarnings("WeakerAccess")
    public void setLicenseKey(final String pLicenseKey, final Context context) {
        try {
           mContext = context;
           // The context is also pushed into the cloud and device-support singletons before the
           // key is set, so they have it even if setting the key throws.
           CloudDeviceData.getInstance().mContext = mContext;
           DeviceSupportedFactory.getInstance().mContext = mContext;
           UserSettingsFactory.getInstance().setLicenseKey(pLicenseKey);
        } catch (UcpException ex) {
            CloudDeviceData.getInstance().setUcpException(ex);

            if (mListener != null) {
                mListener.onError(new CEException(ex.getExceptionMessage(), ex.getExceptionType(), ex.getStackTrace()));
            }
        }

        // Runs even when setting the license key failed above.
        Cloud.getInstance(pLicenseKey);

        // Need this to get called so we can get the device name.
        new android.os.Handler().post(new Runnable() {
            @Override
            public void run() {
                getDeviceData(mContext, pLicenseKey);
            }
        });
    }

    /**
     * Checks the cloud to see if the device is supported.
     * @param context the Android context.
     * @param licenseKey key used to authenticate user.
     * @param callback success/fail indicator.
     */
    @SuppressWarnings("WeakerAccess")
    public void isDeviceSupported(final Context context, final String licenseKey, final CEListenerDeviceSupported callback){
        Cloud.getInstance(licenseKey).isDeviceSupported(context, licenseKey, callback);
    }

    /**
     * Allow the user to clear the existing QR code reference - does housekeeping to restart
     * logic such that a new reference QR code will be provided.
     */
    @SuppressWarnings("WeakerAccess")
    public void clearSavedQrCodeReference(){
        // The reset and the mode change happen before the queues are cleared, so listeners
        // notified here may still see the old measurement data.
        QrCodeScanner.reset();

        setMode(CEMode.SCANNING_QR_CODE);
        if (mInternalListener != null) {
            mInternalListener.onInternalModeChange(CEMode.SCANNING_QR_CODE);
        }

        // Also clears extracted colours and the extracting flag.
        resetMeasurementCycle();
    }

    /**
     * Allows the user to set the vendor database from their assets - this will return a
     * single match given the lab values.
     * @param context Context
     * @param referenceFileName String
     */
    @SuppressWarnings("WeakerAccess")
    public void setVendorDatabase(final Context context, final String referenceFileName){
        setVendorDatabase(context, referenceFileName, DEFAULT_NUMBER_OF_MATCHES);
    }

    /**
     * Allows the user to set the vendor database from their assets - will return n matches
     * where n is set by the numberOfMatches parameter.
     * @param context Context
     * @param referenceFileName String
     * @param numberOfMatches int
     */
    @SuppressWarnings("WeakerAccess")
    public void setVendorDatabase(final Context context, final String referenceFileName, final int numberOfMatches){
        // On failure the previous matcher and match count stay in place.
        try {
            CEVenderReference vendorReference = new CEVenderReference(context.getAssets(), referenceFileName);
            mColorCodeMatcher = new ColorCodeMatcher(vendorReference);
            mNumberOfMatches = numberOfMatches;
        } catch (UcpException ex) { // Could not load.
            if (mListener != null) {
                mListener.onError(new CEException(ex.getExceptionMessage(), ex.getExceptionType(), ex.getStackTrace()));
            }
        }
    }

    /**
     * Use this method to get the details for a vendor color by name.
     * @param colorName String
     * @return CEVendorColor
     */
    @SuppressWarnings("WeakerAccess")
    public CEVendorColor getVendorColorByName(final String colorName) {
        CEVendorColor vendorColor = null;
        // Returns null when no vendor database is set or the name is empty; a null name throws.
        if (mColorCodeMatcher != null && !colorName.isEmpty()) {
            try {
                 vendorColor = mColorCodeMatcher.findMatchByColorName(colorName);
            } catch (UcpException ex) { // Could not load.
                if (mListener != null) {
                    mListener.onError(new CEException(ex.getExceptionMessage(), ex.getExceptionType(), ex.getStackTrace()));
                }
            }
        }

        return vendorColor;
    }

    /**
     * Returns a list of matches based on the lab value of the extracted color.  Will return null
     * if no vendor database is set or the matching fails.
     * @param ceExtractedColor CEExtractedColor {@linkplain CEExtractedColor}
     * @param numberOfMatches int
     * @return ArrayList CEVendorColor
     */
    @SuppressWarnings("WeakerAccess")
    public ArrayList<CEVendorColor> getMatchedColorsInVendorReference(final CEExtractedColor ceExtractedColor, final int numberOfMatches) {
        // The matcher takes a list, so the single colour is wrapped in a one-element list.
        ArrayList<CEExtractedColor>  extractedColors = new ArrayList<>();
        extractedColors.add(ceExtractedColor);

        ArrayList<CEVendorColor> matches = null;
        try {
            if (mColorCodeMatcher != null ) {
               matches = mColorCodeMatcher.findMatch(extractedColors, numberOfMatches);
            }

        } catch (UcpException ignore) {
            // Matching failures are ignored; null is returned.
        }

        return matches;
    }


    @Override
    public void onFinished(final DeviceName.DeviceInfo device, final Exception error) {
        boolean deviceDataFound = false;

        if (error == null) {
            // Load materials from the assets directory.
            final AssetManager assetManager = mContext.getAssets();
            final String fileName = device.getName();
            CloudDeviceData.getInstance().mDeviceName = fileName;

            // Local device files are named after the device name plus .json, matched without
            // regard to case.
            final String internalFileName = fileName + ".json";

            String[] assetNames = null;

            try {
                // Lists only the root of the assets directory.
                assetNames = assetManager.list("");
                if (assetNames.length > 0) {
                    for (String assetName : assetNames) {
                        if (assetName.equalsIgnoreCase(internalFileName)) {
                            Cloud.getInstance().requestLocalFileLoad(mContext, assetManager, assetName);
                            // The loop keeps going after a match, so several case variants of the
                            // name would each be loaded.
                            deviceDataFound = true;
                        }
                    }
                }
            } catch (IOException e) {
                Log.d(LOG_TAG, "An issue occurred accessing the assets directory looking for json device files.");
            } catch (UcpException ex) {
                Log.d(LOG_TAG, "The internal local device file for the phone could not be found.  Will check the cloud for device support.");
            }
        }

       if (!deviceDataFound) {
          // Uses the key saved by getDeviceData, which runs before this callback.
          DeviceSupportedFactory.getInstance().loginForDeviceData(mSuppliedLicenseKey);
       }
    }

    private void getDeviceData(Context context, final String licenseKey) {
        mSuppliedLicenseKey = licenseKey;
        DeviceName.with(context).request(this);
    }

    /**
     *
     * @param internalListener internalModeListener
     */
    void registerModeListener(InternalModeListener internalListener) {
        mInternalListener = internalListener;
    }

    /**
     * Removes references to the camera frames as it's understood that the frames are no longer needed.
     */
    void resetMeasurementCycle() {
        // Works on the singleton rather than on this, which is the same object only when this is
        // the shared instance.
        CEFactory factory = getInstance();

        factory.mNumberOfImagesTaken = 0;
        factory.mCameraImageQueue.clear();
        factory.mCropMarkQueue.clear();
        factory.mCameraSettingQueue.clear();
        factory.mExtractedColorList.clear();
        factory.mIsExtractingColor = false;
    }

    void setupColorCodeFinder(Context context) {
        // Create an instance of the colorCodeFinder so we have it up front.
        mColorCodeFinder = new ColorCodeFinder(context.getAssets());
        mColorCodeFinder.setContext(context);
    }


    void setUrlForQrCode(final String qrCodeUrl) {
        mQrCodeUrl = qrCodeUrl;
    }

    void setReferenceFile(final String referenceFileName) { mReferenceFileName = referenceFileName; }


    String getReferenceFileName() { return mReferenceFileName; }

    String getUrlForQrCode() { return mQrCodeUrl; }

    CEMode getMode() { return mMode; }

    /**
     * The listener is called on every set, even when the mode does not change.
     */
    void setMode(CEMode mode) {
        mMode = mode;

        if (mListener != null) {
            mListener.onModeChanged(mode);
        }
    }

    ColorCodeFinder getColorCodeFinder() {
        return mColorCodeFinder;
    }

    ColorCodeMatcher getColorCodeMatcher() { return mColorCodeMatcher; }

    void alertOfError(final UcpException ex){
        if (mListener != null) {
            mListener.onError(new CEException(ex.getExceptionMessage(), ex.getExceptionType(), ex.getStackTrace()));
        }
    }

    void alertQrCodeDiscover(final String qrCode, final String referenceFileName) {
        setMode(CEMode.PROCESSING_QR_CODE);

        // Wait a bit before starting to process a measurement.
        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setMode(CEMode.ANALYZING_PICTURE_1);
                if (mInternalListener != null) {
                    mInternalListener.onInternalModeChange(CEMode.ANALYZING_PICTURE_1);
                }
             }
        }, mFactorySettings.mQrProcessingMillisecondsDelay);
    }

    void alertUserOfMatchesFound(final ArrayList<CEVendorColor> vendorColors) {
       if (mListener != null) {
           mListener.onColorsMatched(vendorColors);
       }
    }

    void alertOfExtractedColor(final CEExtractedColor extractedColor) {
        if (mListener != null) {
            mListener.onColorExtracted(extractedColor);
        }
    }

    void alertUserOfGlare() {
       if (mListener != null) {
          // Uses this thread's stack trace, since there is no ucp exception to copy one from.
          mListener.onError(new CEException("Glare detected.", UcpExceptionType.GLARE_DETECTED, Thread.currentThread().getStackTrace()));
       }
    }

    void alertUserOfDetectedReferenceCardCorners(final ArrayList<CEMarkerPosition> markerPositions) {
        if (mListener != null) {
            mListener.onMarkersDetected(markerPositions);
        }
    }

}
