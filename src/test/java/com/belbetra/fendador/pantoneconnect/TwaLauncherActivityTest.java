package com.belbetra.fendador.pantoneconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwaLauncherActivityTest {

    /** Runs the main looper until the launcher shows a page (the device check runs on threads). */
    static String waitForLoadedUrl(TwaLauncherActivity activity) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            // Idling runs what background work has posted to the main thread; without it those
            // posted steps would never run and no page would load.
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.getWindow().getDecorView().findViewById(android.R.id.content) != null) {
                WebView webView = findWebView(activity);
                if (webView != null && shadowOf(webView).getLastLoadedUrl() != null) {
                    return shadowOf(webView).getLastLoadedUrl();
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    static WebView findWebView(TwaLauncherActivity activity) {
        // Only the first child of the content view is checked; any other layout makes this return
        // null.
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildCount() > 0 && content.getChildAt(0) instanceof WebView ? (WebView) content.getChildAt(0) : null;
    }

    @Test
    public void onlineLauncherOpensTheWebAppAndStoresTheDeviceSupport() throws Exception {
        TwaLauncherActivity activity = Robolectric.buildActivity(TwaLauncherActivity.class).setup().get();

        String url = waitForLoadedUrl(activity);
        assertNotNull("the launcher opened no page", url);

        // The file name and key must match what the launcher writes, or getBoolean falls back to
        // false and the assertion fails.
        SharedPreferences preferences = activity.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
        // the host's device file is bundled, so the device is supported
        assertTrue(preferences.getBoolean("device_support", false));
        assertEquals(BuildConfig.SERVER_URL + "#pick?platformVersion=" + BuildConfig.VERSION_NAME
                + "&platformTimestamp=" + BuildConfig.TIMESTAMP + "&deviceSupported=true", url);
        assertTrue(((PantoneConnectMainActivity) activity.getApplication()).getWebview());
    }
}
