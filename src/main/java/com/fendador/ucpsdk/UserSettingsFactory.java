/*
 * Chooses which UserSettings implementation the SDK uses by matching a license key against a fixed
 * list, keeping the result in a static field behind a single lazily created factory. setLicenseKey
 * must succeed before getSettings returns anything. A null key clears the choice. An unknown key
 * also clears it, records the error with CloudDeviceData and throws. hasValidSettings reports
 * whether a choice is currently held.
 */
package com.fendador.ucpsdk;

/**
 * A factory for creating UserSettings objects.
 */
public class UserSettingsFactory {
    /**
     * Created lazily by getInstance and reused on every later call.
     */
    private static UserSettingsFactory mInstance;
    /**
     * Static, so the chosen settings are shared by every user of the factory; null means none is
     * chosen.
     */
    private static UserSettings mSettings;
    /**
     * Set to true once any key matches and never reset, which is why hasValidSettings also checks
     * mSettings.
     */
    private boolean mHasValidSettings = false;

    private UserSettingsFactory() {
    }

    /**
     * Get an instance of the settings factory.
     *
     * @return the instance
     */
    public static UserSettingsFactory getInstance() {
        if (mInstance == null)
            mInstance = new UserSettingsFactory();

        return mInstance;
    }

    /**
     * Select the correct settings based on a license key.
     *
     * @param	licenseKey		the license key to validate against, or null as a way to clear the current settings
     */
    public void setLicenseKey(String licenseKey) throws UcpException {
        // Each constant maps to exactly one settings class below, and keys are compared with
        // exact, case-sensitive equals.
        final String lokaiID = "LICENSE_KEY_PLACEHOLDER_01";
        final String lokaiID0 = "LICENSE_KEY_PLACEHOLDER_02";
        final String lokaiID1 = "LICENSE_KEY_PLACEHOLDER_03";
        final String lokaiID2 = "LICENSE_KEY_PLACEHOLDER_04";
        final String lokaiID3 = "LICENSE_KEY_PLACEHOLDER_05";
        final String lokaiID4 = "LICENSE_KEY_PLACEHOLDER_06";
        final String lokaiID5 = "LICENSE_KEY_PLACEHOLDER_07";
        final String lokaiID6 = "LICENSE_KEY_PLACEHOLDER_08";
        final String lokaiID7 = "LICENSE_KEY_PLACEHOLDER_09";
        final String lokaiID8 = "LICENSE_KEY_PLACEHOLDER_10";
        final String lokaiID9 = "LICENSE_KEY_PLACEHOLDER_11";
        final String lokaiID10 = "LICENSE_KEY_PLACEHOLDER_12";
        final String lokaiID11 = "LICENSE_KEY_PLACEHOLDER_13";
        final String lokaiID12 = "LICENSE_KEY_PLACEHOLDER_14";
        final String lokaiID13 = "LICENSE_KEY_PLACEHOLDER_15";
        final String lokaiID14 = "LICENSE_KEY_PLACEHOLDER_16";

        // Clears any error recorded by an earlier call before the new key is checked.
        CloudDeviceData.getInstance().setUcpException(null);
        // A null key clears the settings without throwing, which makes hasValidSettings return
        // false.
        if (licenseKey == null) {
            mSettings = null;
            return;
        }
        if (licenseKey.equals(lokaiID)) {
            mSettings = new SettingsLoriel();
        }
        else
        if (licenseKey.equals(lokaiID0)) {
            mSettings = new SettingsDouglas();
        }
        else
        if (licenseKey.equals(lokaiID1)) {
            mSettings = new SettingsAmway();
        }
        else
        if (licenseKey.equals(lokaiID2)) {
            mSettings = new SettingsBoots();
        }
        else
        if (licenseKey.equals(lokaiID3)) {
            mSettings = new SettingsBoticario();
        }
        else
        if (licenseKey.equals(lokaiID4)) {
            mSettings = new SettingsNatura();
        }
        else
        if (licenseKey.equals(lokaiID5)) {
            mSettings = new SettingsCabot();
        }
        else
        if (licenseKey.equals(lokaiID6)) {
            mSettings = new SettingsCosmo();
        }
        else
        if (licenseKey.equals(lokaiID7)) {
            mSettings = new SettingsDemo();
        }
        else
        if (licenseKey.equals(lokaiID8)) {
            mSettings = new SettingsColorEye();
        }
        else
        if (licenseKey.equals(lokaiID9)) {
            mSettings = new SettingsColorEyeAccessLabsAndLoggingWithAllCards();
        }
        else
        if (licenseKey.equals(lokaiID10)) {
            mSettings = new SettingsColorEyeLabAccess();
        }
        else
        if (licenseKey.equals(lokaiID11)) {
            mSettings = new SettingsDemoColorEye();
        }
        else
        if (licenseKey.equals(lokaiID12)) {
            mSettings = new SettingsColorEyePpg();
        }
        else
        if (licenseKey.equals(lokaiID13)) {
            mSettings = new SettingsColorEyePantone();
        }
        else
        if (licenseKey.equals(lokaiID14)) {
            mSettings = new SettingsColorEyeBrewers();
        }
        else {
            // An unmatched key drops any earlier settings before throwing, so a failed call also
            // switches off a previously valid key.
            mSettings = null;
            UcpException ex = new UcpException("A license key was not provided to the SDK, or the license key provided does not match internal records.", UcpExceptionType.NO_VALID_LICENSE_KEY_PROVIDED, Thread.currentThread().getStackTrace());
            CloudDeviceData.getInstance().setUcpException(ex);
            throw ex;

        }

        // Reached only when one of the keys matched.
        mHasValidSettings = true;
    }

    /**
     * Get the object that manages the settings provided.
     *
     * @return the settings, or null if none have been provided yet.
     */
    UserSettings getSettings() {
        return mSettings;
    }

    /**
     * Checks if the requested license has been validated.
     *
     * @return true if the license key was found in the pool of valid keys
     */
    public boolean hasValidSettings() {
        // True only after a key has matched and while mSettings is still set; a later null or
        // invalid key makes it false.
        return mSettings != null && mHasValidSettings ? true : false;
    }
}
