package com.belbetra.fendador.pantoneconnect;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import com.belbetra.fendador.pantoneconnect.shared.ServiceConnection;
import com.belbetra.fendador.pantoneconnect.shared.ServiceConnectionCallback;
import com.fendador.coloreyesdk.CEFactory;

/**
 * The launcher: checks the connection and the device support, then shows the web app in a
 * Trusted Web Activity or, with no custom-tabs provider, in a WebView. A measurement's Lab values
 * (as a result or as a new intent) open the web app's measure page.
 */
public class TwaLauncherActivity extends AppCompatActivity implements ServiceConnectionCallback {

    /**
     * Request code matched in onActivityResult; only the measurement screen is started for a
     * result with it.
     */
    static final int MEASURE_REQUEST = 1005;
    /**
     * The extra's boolean is appended to the web app URL as it stands, skipping the device-support
     * query; true gives getUrl() + "true".
     */
    static final String EXTRA_DEVICE_SUPPORT_DEEP_LINK = "device_support_deep_link";

    private ServiceConnection mServiceConnection;
    private WebView mWebView;
    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls see this newest intent, not the one that created
        // the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Lab values are checked first, so a returned measurement opens its page without the
        // connectivity check.
        if (intent.hasExtra(ConstantsPantoneConnect.LAB_L_COMPONENT)) {
            openMeasurement(intent);
        } else if (!isConnected()) {
            // The launcher is not finished, so the no-connection screen's retry (CLEAR_TOP) comes
            // back to this instance through onNewIntent.
            startActivity(new Intent(this, CheckInternetConnection.class));
        } else if (intent.hasExtra(EXTRA_DEVICE_SUPPORT_DEEP_LINK)) {
            openUrl(ConstantsPantoneConnect.getUrl() + intent.getBooleanExtra(EXTRA_DEVICE_SUPPORT_DEEP_LINK, false));
        } else {
            // runOnUiThread moves the stored flag and openUrl onto the UI thread, whatever thread
            // the callback arrives on, because openUrl may build a WebView.
            CEFactory.getInstance().isDeviceSupported(getApplicationContext(), ConstantsPantoneConnect.COLOR_EYE_PANTONE_ACCESS_KEY,
                    (supported, ex) -> runOnUiThread(() -> {
                        SharedPreferences.Editor editor = getSharedPreferences(ConstantsPantoneConnect.SHARED_PREF, MODE_PRIVATE).edit();
                        editor.putBoolean(ConstantsPantoneConnect.SHARED_PREF_DEVICE_SUPPORT, supported);
                        editor.apply();
                        // The support flag ends the URL as "true" or "false".
                        openUrl(ConstantsPantoneConnect.getUrl() + supported);
                    }));
        }
    }

    private boolean isConnected() {
        NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private void openMeasurement(Intent labValues) {
        // Missing components read as 0, and the doubles print in Java's form: 50.5, -3.0 and 12.25
        // give "&l=50.5&a=-3.0&b=12.25".
        openUrl(ConstantsPantoneConnect.getMeasureUrl()
                + "&l=" + labValues.getDoubleExtra(ConstantsPantoneConnect.LAB_L_COMPONENT, 0)
                + "&a=" + labValues.getDoubleExtra(ConstantsPantoneConnect.LAB_A_COMPONENT, 0)
                + "&b=" + labValues.getDoubleExtra(ConstantsPantoneConnect.LAB_B_COMPONENT, 0));
    }

    private void openUrl(String url) {
        // Kept because onServiceConnected and showWebView load it later, after the bind or the
        // view setup.
        mUrl = url;
        // Once a WebView is shown, every later URL goes to it and no Trusted Web Activity is tried
        // again.
        if (mWebView != null) {
            mWebView.loadUrl(url);
            return;
        }
        // null means no custom-tabs provider; a failed bind below also falls back to the WebView.
        String provider = CustomTabsClient.getPackageName(this, null);
        if (provider != null) {
            // One connection is reused for every bind and is unbound in onDestroy.
            if (mServiceConnection == null) {
                mServiceConnection = new ServiceConnection(this);
            }
            if (CustomTabsClient.bindCustomTabsService(this, provider, mServiceConnection)) {
                return;
            }
        }
        showWebView();
    }

    @Override
    public void onServiceConnected(CustomTabsClient client) {
        // Launches whatever URL was last passed to openUrl, since mUrl may change while the bind
        // is pending.
        new TrustedWebActivityIntentBuilder(Uri.parse(mUrl)).build(client.newSession(null)).launchTrustedWebActivity(this);
    }

    @Override
    public void onServiceDisconnected() {
        // Dropped so that the next openUrl makes a new connection and onDestroy does not unbind
        // this one.
        mServiceConnection = null;
    }

    private void showWebView() {
        ((PantoneConnectMainActivity) getApplication()).setWebview(true);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setDownloadListener(new CustomWebViewDownloadListener(getContentResolver()));
        // Returning true keeps the WebView from loading the routed pantone links itself.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return openAppScreen(request.getUrl());
            }
        });
        setContentView(mWebView);
        mWebView.loadUrl(mUrl);
    }

    /**
     * Routes the web app's pantone:// links to the app's screens; other links stay in the WebView.
     */
    boolean openAppScreen(Uri uri) {
        String url = uri.toString();
        // Prefix matches, so anything after a redirect URL is allowed; the link's whole URI is
        // handed to PantoneWebLink.
        if (url.startsWith(ConstantsPantoneConnect.getUrlMeasurementRedirect())) {
            startActivityForResult(new Intent(this, PantoneColorEyePermissionCheck.class), MEASURE_REQUEST);
        } else if (url.startsWith(ConstantsPantoneConnect.getUrlLinkRedirect())) {
            startActivity(new Intent(Intent.ACTION_VIEW, uri, this, PantoneWebLink.class));
        } else if (url.startsWith(ConstantsPantoneConnect.getUrlRateRedirect())) {
            startActivity(new Intent(this, PantoneRatingRequest.class));
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or empty results leave the current page as it is.
        if (requestCode == MEASURE_REQUEST && resultCode == RESULT_OK && data != null) {
            openMeasurement(data);
        }
    }

    @Override
    protected void onDestroy() {
        // Only a held connection is unbound; one that onServiceDisconnected cleared is not.
        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
            mServiceConnection = null;
        }
        super.onDestroy();
    }
}
