/*
 * Callback contract for cloud login results, data updates and completed requests.
 */
package com.fendador.coloreyesdk;

import com.fendador.ucpsdk.CloudDeviceData;

interface CloudListener {
    void onLogin(String errorMessage);

    void onCloudDataUpdated();

    void onCloudRequestCompleted(CloudDeviceData cloudObject);

}
