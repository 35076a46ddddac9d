/*
 * Keeps one lazily created, shared instance that holds the SDK's setup (the reference file name,
 * QR code URL and update listener), the colour matcher and finder, and the current scanning mode.
 * The public methods configure the SDK and query vendor colours. The package-level methods let the
 * rest of the package read that state, move the mode forward and pass QR results, matches,
 * extracted colours, glare and errors to the listener. setVendorDatabase builds the matcher on a
 * background thread, so the matching methods return null until that load has finished.
 */
package sdk.coloreye.fendador.com.coloreyesdk;

import android.content.Context;

import java.util.ArrayList;

import ucpsdk.fendador.com.ucpsdk.ColorCodeFinder;
import ucpsdk.fendador.com.ucpsdk.ColorCodeMatcher;
import ucpsdk.fendador.com.ucpsdk.ColorEyeException;
import ucpsdk.fendador.com.ucpsdk.ExtractedColor;
import ucpsdk.fendador.com.ucpsdk.UserSettingsFactory;
import ucpsdk.fendador.com.ucpsdk.VendorColor;
import ucpsdk.fendador.com.ucpsdk.VendorReference;

/**
 * The factory to use to setup the SDK.
 */
public class ColorEyeFactory {

    private static ColorEyeFactory mInstance = null;

    private String mReferenceFileName;
    private String mQrCodeUrl;
    private ColorEyeUpdateListener mListener;

    /**
     * Marked volatile so that a matcher assigned on the loading thread in setVendorDatabase
     * becomes visible to threads that call the matching methods. It stays null until a load
     * succeeds.
     */
    private volatile ColorCodeMatcher mColorCodeMatcher;
    private ColorCodeFinder mColorCodeFinder;

    /**
     * What state of scanning is the ColorEye now in
     */
    private ColorEyeMode mMode = ColorEyeMode.SCANNING_QR_CODE;

    private ColorEyeFactory() {
    }

    public static ColorEyeFactory getInstance() {
        if (mInstance == null) {
            mInstance = new ColorEyeFactory();
        }
        return mInstance;
    }

    /**
     * @param listener The listener class to report back to on <br />
     *                 1. When a frame has been analyzed <br />
     *                 2. When there are errors during the measurement <br />
     *                 <p>
     *                 This must always be set in order to recieve color values.
     */
    public void setUpdateListener(ColorEyeUpdateListener listener) {
        mListener = listener;
        // The listener must not be null, because it is told the current mode straight away and so
        // learns the state without waiting for the next change.
        mListener.onModeChanged(mMode);
    }

    public void setLicenseKey(String licenseKey) {
        UserSettingsFactory.getInstance().setLicenseKey(licenseKey);
    }

    public void setVendorDatabase(final Context context, final String pathToVendorDatabase) {
        // The assets are read off the calling thread, so this method returns before the matcher
        // exists, and success is not reported.
        Thread loadingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    VendorReference vendorReference = new VendorReference(context.getAssets(), pathToVendorDatabase);
                    // Assigned only after VendorReference has been built, so a failed load leaves
                    // any earlier matcher in place.
                    mColorCodeMatcher = new ColorCodeMatcher(vendorReference);
                } catch (ColorEyeException e) {
                    // A load failure is reported through the listener, if one is set; this runs on
                    // the loading thread.
                    if (mListener != null) {
                        mListener.onError(e);
                    }
                }
            }
        });
        loadingThread.start();
    }

    public void setReferenceFile(String name) {
        mReferenceFileName = name;
    }

    public VendorColor getVendorColorByName(String colorName) {
        // Null means either that the database has not finished loading or that the lookup threw,
        // and the caller cannot tell which.
        if (mColorCodeMatcher == null) {
            return null;
        }

        try {
            return mColorCodeMatcher.findMatchByColorName(colorName);
        } catch (ColorEyeException e) {
            return null;
        }
    }

    public ArrayList<VendorColor> getVendorColorMatches(ExtractedColor color, int numResults) {
        // The matcher takes a list, so the single colour is wrapped in a one-element list.
        ArrayList<ExtractedColor> colors = new ArrayList<>();
        colors.add(color);

        ArrayList<VendorColor> vendorColors = null;

        try {
            if (mColorCodeMatcher != null) {
                vendorColors = mColorCodeMatcher.findMatch(colors, numResults);
            }
        } catch (ColorEyeException e) {
            // Errors are dropped here, while getMatches reports them through the listener.
            vendorColors = null;
        }

        return vendorColors;
    }

    public ArrayList<VendorColor> getMatches(ExtractedColor extractedColor, int numResults) {
        if (mColorCodeMatcher != null) {
            ArrayList<ExtractedColor> extractedColors = new ArrayList<>();
            extractedColors.add(extractedColor);
            try {
                ArrayList<VendorColor> vendorMatches = mColorCodeMatcher.findMatch(extractedColors, numResults);
                return vendorMatches;
            } catch (ColorEyeException e) {
                // Reported through the listener, which must already be set for this call.
                alertOfError(e);
                return null;
            }
        }
        return null;
    }

    /**
     * Internal methods
     **/

    void setupColorCodeFinder(Context context) {
        mColorCodeFinder = new ColorCodeFinder(context.getAssets());
    }

    void setUrlForQrCode(String url) {
        mQrCodeUrl = url;
    }

    String getReferenceFileName() {
        return mReferenceFileName;
    }

    String getUrlForQrCode() {
        return mQrCodeUrl;
    }

    ColorEyeMode getMode() {
        return mMode;
    }

    void setMode(ColorEyeMode mode) {
        // Every mode change goes through here, so a listener, when set, hears each transition.
        mMode = mode;
        if (mListener != null) mListener.onModeChanged(mode);
    }

    ColorCodeFinder getColorCodeFinder() {
        return mColorCodeFinder;
    }

    ColorCodeMatcher getColorCodeMatcher() {
        return mColorCodeMatcher;
    }

    /**
     * Unlike setMode and alertQrCodeDiscover, this and the alert methods below call the listener
     * without a null check, so setUpdateListener must be called first.
     */
    void alertOfError(ColorEyeException e) {
        mListener.onError(e);
    }

    void alertQrCodeDiscover(String qrCodeResults, String referenceFileName) {
        // The listener gets the QR result before the mode moves to ANALYZING_FLASH_FRAME, which
        // then fires onModeChanged.
        if (mListener != null) mListener.onQrCodeFound(qrCodeResults, referenceFileName);
        setMode(ColorEyeMode.ANALYZING_FLASH_FRAME);
    }

    void alertUserOfMatchesFound(ArrayList<VendorColor> matches) {
        mListener.onFoundMatches(matches);
    }

    void alertOfExtractecColor(ExtractedColor color) {
        mListener.onColorExtracted(color);
    }

    void alertUserOfGlare() {
        mListener.onGlareDetected();
    }

}
