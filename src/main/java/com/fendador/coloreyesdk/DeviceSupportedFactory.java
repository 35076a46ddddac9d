/*
 * Lazily created singleton that refreshes the device's calibration data from the cloud on a
 * background thread. It looks up the device's marketing name, stores it in CloudDeviceData, and
 * asks Cloud to fetch new data using the given key. If that fails with a UcpException, the session
 * is cleared and previously stored data is loaded instead. If no stored data exists, the error is
 * recorded and reported through CEFactory. The cloud connection is closed in every case.
 */
package com.fendador.coloreyesdk;

import android.content.Context;

import com.jaredrummler.android.device.DeviceName;
import com.fendador.ucpsdk.CloudDeviceData;
import com.fendador.ucpsdk.UcpException;
import com.fendador.ucpsdk.UserSettingsFactory;

class DeviceSupportedFactory {
    private static final String LOG_TAG = "DeviceSupportFactory";
    private static DeviceSupportedFactory mInstance;
    private String mLicenseKey;
    private String mDeviceName;
    Context mContext;
    private DeviceSupportedFactory() { }
    /**
     * The instance is created on first call and reused afterwards.
     */
    public static DeviceSupportedFactory getInstance() {
        if(mInstance == null){
            mInstance = new DeviceSupportedFactory();
        }
        return mInstance;
    }
    /**
     * The key is always stored, but a refresh starts only if mContext, a package-visible field,
     * was set beforehand; otherwise this call just remembers the key.
     */
    public void loginForDeviceData(String licenseKey){
        mLicenseKey = licenseKey;
        if(mContext != null) {
            updateCloudSettings(mContext, licenseKey);
        }
    }
    /**
     * Nothing happens unless UserSettingsFactory reports valid settings. The network work runs on
     * a new thread so the caller is not blocked.
     */
    private void updateCloudSettings(final Context pContext, final String pAccessKey){
        mContext = pContext;
        UserSettingsFactory settings = UserSettingsFactory.getInstance();
        if(settings.hasValidSettings()) {
            Thread loadingThread = new Thread() {
                @Override
                public void run() {
                    try {
                        mDeviceName = DeviceName.getDeviceInfo(pContext).getName();
                        CloudDeviceData.getInstance().mDeviceName = mDeviceName;
                        Cloud.getInstance(pAccessKey).checkForNewCloudDeviceData(pContext);
                    } catch (UcpException e) {
                        Cloud.getInstance().clearSessionData();
                        CloudDeviceData cloudDeviceData =
                                CloudDeviceData.getInstance().getPreviouslyStoredCloudData(pContext);
                        if (cloudDeviceData == null) {
                            CloudDeviceData.getInstance().setUcpException(e);
                            CEFactory.getInstance().alertOfError(e);
                        } else {
                            CloudDeviceData.getInstance().loadStoredData(pContext);
                        }
                    } finally {
                        // Runs on success and on both failure branches, so every attempt releases
                        // the cloud connection.
                        Cloud.getInstance().closeCloudConnection();
                    }
                }
            };
            loadingThread.start();
        }
    }
}
