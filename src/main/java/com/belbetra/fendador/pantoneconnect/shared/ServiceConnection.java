package com.belbetra.fendador.pantoneconnect.shared;

import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;

/**
 * Workaround class to set instance variables as serviceConnectionCallback
 * needs to be weak reference (this means that given instance can be any time,   garbage collected)
 */

public class ServiceConnection extends CustomTabsServiceConnection {

    /**
     * Held weakly so this connection does not keep the callback alive; once it is collected,
     * events are dropped without notice.
     */
    private WeakReference<ServiceConnectionCallback> mConnectionCallback;

    public ServiceConnection(final ServiceConnectionCallback connectionCallback) {
        mConnectionCallback = new WeakReference<>(connectionCallback);
    }

    //Issued when service binder is ready
    @Override
    public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
        // Read into a local once, so the reference cannot be cleared between the null check and
        // the call.
        final ServiceConnectionCallback connectionCallback = mConnectionCallback.get();
        if (null != connectionCallback) {
            connectionCallback.onServiceConnected(customTabsClient);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        final ServiceConnectionCallback connectionCallback = mConnectionCallback.get();
        if (null != connectionCallback) {
            connectionCallback.onServiceDisconnected();
        }
    }
}
