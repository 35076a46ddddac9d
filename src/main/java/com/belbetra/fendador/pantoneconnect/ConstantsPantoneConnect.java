package com.belbetra.fendador.pantoneconnect;

import com.fendador.xritecolorclasses.CEIlluminantType;

/**
 * Constant values for the app
 */
public class ConstantsPantoneConnect {

    //colorEye Measurement Engine Key variables
    public final static CEIlluminantType ILLUMINANT_TYPE = CEIlluminantType.D65;
    public final static String COLOR_EYE_PANTONE_ACCESS_KEY = "YOUR_COLOR_EYE_ACCESS_KEY";

    //Device Mode Values variables
    public static final String LANDSCAPE_PRIMARY = "landscape-primary";
    public static final String LANDSCAPE_SECONDARY = "landscape-secondary";
    public static final String PORTRAIT_PRIMARY = "portrait-primary";
    public static final String PORTRAIT_SECONDARY = "portrait-secondary";
    public static final String LANDSCAPE = "landscape";
    public static final String PORTRAIT = "portrait";
    public static final String ANY = "any";
    public static final String NATURAL = "natural";

    //LAB Values variables
    public static final String LAB_L_COMPONENT = "LabL";
    public static final String LAB_A_COMPONENT = "LabA";
    public static final String LAB_B_COMPONENT = "LabB";
    public static final String DEFAULT_MANIFEST_FILE = "manifest.json";
    /**
     * Begins with "&", so it must follow a URL that already has a query string.
     */
    public static final String OS = "&os=ANDROID";
    /**
     * Ends with "=", so the caller appends the boolean value right after it.
     */
    public static final String DEVICE_SUPPORTED_PARAMETER = "&deviceSupported=";

    //URL variables
    // The page routes its paths after "#", as the dev URL does.
    public static final String URL_LIVE = BuildConfig.SERVER_URL + "#";
    public static final String URL_DEV = "https://dev.example/connect/#";
    public static final boolean USE_LIVE_WEBSITE = true;
    private static final String URL_RESULTS = "https://results.example/connect/#/measure?l=232&a=454&b=34";
    public static final String MEASURE_PATH = "measure?";
    public static final String PICK_PATH = "pick?";
    /**
     * Joined after the "pick?" or "measure?" path, so it must not start with "?" or "&".
     */
    private static final String VERSION_QUERY_PARAMS = "platformVersion=" + BuildConfig.VERSION_NAME + "&platformTimestamp=" + BuildConfig.TIMESTAMP;
    public static final String MOBILE_BRANCH_URL_EXTENSION = "?version=MOBILE";

    private static final String URL_REDIRECT = "pantone://measure";
    private static final String URL_RATE_REDIRECT = "pantone://rate";
    private static final String LINK_REDIRECT_BROWSER = "pantone://link";

    private static final String URL_JAKE = "https://picker.example/#/measure?pantoneBook=all";

    //Shared preferences
    public static final String SHARED_PREF = "shared_preferences";
    public static final String SHARED_PREF_DEVICE_SUPPORT = "device_support";
    public static final String SHARED_PREF_PERMISSIONS_GRANTED = "permission_granted";

    /**
     * The live URL ends with DEVICE_SUPPORTED_PARAMETER and still needs a value appended by the
     * caller; the dev URL has no such parameter.
     */
    public static String getUrl() {
        if (ConstantsPantoneConnect.USE_LIVE_WEBSITE) {
            // With live settings this gives SERVER_URL +
            // "#pick?platformVersion=1.6.5&platformTimestamp=1605296066910&deviceSupported=".
            return ConstantsPantoneConnect.URL_LIVE + PICK_PATH + VERSION_QUERY_PARAMS + DEVICE_SUPPORTED_PARAMETER;
        } else {
            return ConstantsPantoneConnect.URL_DEV + PICK_PATH + VERSION_QUERY_PARAMS;
        }
    }

    /**
     * Unlike getUrl, no device-support parameter is added here.
     */
    public static String getMeasureUrl() {
        if (ConstantsPantoneConnect.USE_LIVE_WEBSITE) {
            return ConstantsPantoneConnect.URL_LIVE + MEASURE_PATH + VERSION_QUERY_PARAMS;
        } else {
            return ConstantsPantoneConnect.URL_DEV + MEASURE_PATH + VERSION_QUERY_PARAMS;
        }
    }

    public static String getUrlMeasurementRedirect() {
        return ConstantsPantoneConnect.URL_REDIRECT;
    }

    public static String getUrlLinkRedirect() {
        return ConstantsPantoneConnect.LINK_REDIRECT_BROWSER;
    }

    public static String getUrlRateRedirect() {
        return ConstantsPantoneConnect.URL_RATE_REDIRECT;
    }

}
