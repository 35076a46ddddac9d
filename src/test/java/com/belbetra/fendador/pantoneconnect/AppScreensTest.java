package com.belbetra.fendador.pantoneconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.android.play.core.review.ReviewManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Robolectric runs the activities on the JVM; its shadows stand in for the package manager,
 * connectivity and WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Resets the review flag so a test that grants the review does not leak into the next one.
     */
    @After
    public void noStore() {
        ReviewManager.setReviewAvailable(false);
    }

    /**
     * With this extra set, the launcher skips the device-support query and loads getUrl() +
     * "true".
     */
    private Intent launcherIntent() {
        return new Intent(context, TwaLauncherActivity.class).putExtra("device_support_deep_link", true);
    }

    /**
     * Resolving plain http is what lets CustomTabsClient find a browser; the palette link also
     * gets a resolver so PantoneWebLink's chooser has a target.
     */
    private void installBrowser(String packageName) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Browser";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(view, info);
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/palette")), info);
    }

    @Test
    public void noInternetScreenStaysOfflineAndReturnsToTheLauncherOnline() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the launcher's isConnected false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<TwaLauncherActivity> launcher = Robolectric.buildActivity(TwaLauncherActivity.class).setup();
        TwaLauncherActivity offline = launcher.get();
        // getNextStartedActivity removes the intent it returns, so each call sees the next start.
        Intent started = shadowOf(offline).getNextStartedActivity();
        assertEquals(CheckInternetConnection.class.getName(), started.getComponent().getClassName());
        // the launcher stays in the task, so "Try again" (CLEAR_TOP) comes back to it
        assertFalse(offline.isFinishing());

        CheckInternetConnection screen = Robolectric.buildActivity(CheckInternetConnection.class, started).setup().get();
        screen.findViewById(R.id.btnCheck).performClick();
        assertEquals(context.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        // Retrying while offline shows the toast and starts nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());

        // A connected Wi-Fi network makes the next retry succeed.
        shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        screen.findViewById(R.id.btnCheck).performClick();
        Intent tryAgain = shadowOf(screen).getNextStartedActivity();
        assertEquals(TwaLauncherActivity.class.getName(), tryAgain.getComponent().getClassName());
        assertTrue((tryAgain.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Delivers the retry to the existing launcher, as CLEAR_TOP would, so onNewIntent runs on
        // the same instance.
        launcher.newIntent(tryAgain);
        assertEquals(ConstantsPantoneConnect.getUrl() + "true", TwaLauncherActivityTest.waitForLoadedUrl(offline));
    }

    @Test
    public void launcherOpensATrustedWebActivityWhenACustomTabsProviderIsPresent() {
        String provider = "org.example.browser";
        installBrowser(provider);
        ComponentName service = new ComponentName(provider, provider + ".CustomTabsService");
        // The service must be declared, match the custom-tabs action and be bindable, or binding
        // fails and the launcher falls back to the WebView.
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(context.getPackageManager()).addIntentFilterForService(service, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service, new ProviderService());

        TwaLauncherActivity activity = Robolectric.buildActivity(TwaLauncherActivity.class, launcherIntent()).setup().get();
        // Runs the pending service connection, so onServiceConnected launches the Trusted Web
        // Activity.
        shadowOf(Looper.getMainLooper()).idle();

        Intent twa = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no trusted web activity was launched", twa);
        assertEquals(provider, twa.getPackage());
        assertEquals(ConstantsPantoneConnect.getUrl() + "true", twa.getDataString());
        // The WebView flag stays false on the Trusted Web Activity path.
        assertFalse(((PantoneConnectMainActivity) activity.getApplication()).getWebview());
    }

    @Test
    public void withoutAProviderTheWebViewHandsPantoneLinksToTheAppScreens() {
        // No browser is installed in this test, so the launcher takes the WebView path.
        TwaLauncherActivity activity = Robolectric.buildActivity(TwaLauncherActivity.class, launcherIntent()).setup().get();
        WebView webView = TwaLauncherActivityTest.findWebView(activity);
        assertEquals(ConstantsPantoneConnect.getUrl() + "true", shadowOf(webView).getLastLoadedUrl());
        assertTrue(((PantoneConnectMainActivity) activity.getApplication()).getWebview());

        assertTrue(follow(webView, "pantone://measure"));
        // The measure link is started for a result, and that result is fed back below.
        Intent measure = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PantoneColorEyePermissionCheck.class.getName(), measure.getComponent().getClassName());
        assertTrue(follow(webView, "pantone://link/url/https://example.com/palette"));
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(PantoneWebLink.class.getName(), link.getComponent().getClassName());
        assertEquals("pantone://link/url/https://example.com/palette", link.getDataString());
        assertTrue(follow(webView, "pantone://rate"));
        assertEquals(PantoneRatingRequest.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Other links return false and stay in the WebView.
        assertFalse(follow(webView, "https://connect.example/other"));

        // the measurement's Lab values come back as the result and open the measure page
        shadowOf(activity).receiveResult(measure, Activity.RESULT_OK,
                new Intent().putExtra("LabL", 50.5).putExtra("LabA", -3.0).putExtra("LabB", 12.25));
        // Doubles print as Java writes them, so -3.0 keeps its ".0".
        assertEquals(ConstantsPantoneConnect.getMeasureUrl() + "&l=50.5&a=-3.0&b=12.25", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * A minimal request is built; openAppScreen reads only getUrl.
     */
    private static boolean follow(WebView webView, String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    @Test
    public void webLinkOpensABrowserChooserForHttpTargetsOnly() {
        installBrowser("org.example.browser");
        Intent https = new Intent(Intent.ACTION_VIEW, Uri.parse("pantone://link/url/https://example.com/palette"));
        PantoneWebLink activity = Robolectric.buildActivity(PantoneWebLink.class, https).setup().get();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://example.com/palette", target.getDataString());
        assertTrue(activity.isFinishing());

        // A file: target starts nothing, yet the screen still finishes.
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("pantone://link/url/file:///sdcard/x"));
        PantoneWebLink ignored = Robolectric.buildActivity(PantoneWebLink.class, other).setup().get();
        assertNull(shadowOf(ignored).getNextStartedActivity());
        assertTrue(ignored.isFinishing());
    }

    @Test
    public void ratingLaunchesTheReviewFlowOnlyWhenTheStoreGrantsIt() {
        // With the review unavailable, as noStore leaves it, the screen shows the error toast and
        // finishes.
        PantoneRatingRequest refused = Robolectric.buildActivity(PantoneRatingRequest.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("An error has happened!", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        // The launch count carries across tests, so it is compared with the count taken before.
        int launched = ReviewManager.getLaunchCount();
        ReviewManager.setReviewAvailable(true);
        PantoneRatingRequest granted = Robolectric.buildActivity(PantoneRatingRequest.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(launched + 1, ReviewManager.getLaunchCount());
        assertTrue(granted.isFinishing());
    }

    @Test
    public void downloadedPngPalettesAreSavedToTheImagesAndOtherTypesIgnored() {
        // ImageStore stands in for MediaStore, so inserted names can be checked.
        ImageStore store = Robolectric.setupContentProvider(ImageStore.class, MediaStore.AUTHORITY);
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A data: URL carries the PNG itself, so no network is needed.
        String url = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);

        CustomWebViewDownloadListener listener = new CustomWebViewDownloadListener(context.getContentResolver());
        listener.onDownloadStart(url, "agent", "attachment; filename=palette.png", "image/png", url.length());
        assertEquals(1, store.names.size());
        assertEquals("palette.png", store.names.get(0));

        listener.onDownloadStart("data:text/plain;base64,aGk=", "agent", "attachment; filename=notes.txt", "text/plain", 4);
        listener.onDownloadStart("https://example.com/palette.png", "agent", "", "image/png", 100);
        // Neither the text data nor the https PNG adds an entry.
        assertEquals(1, store.names.size());
    }

    /** The test's own image store: records the names of inserted images and takes their bytes. */
    public static class ImageStore extends ContentProvider {
        final List<String> names = new java.util.ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Records DISPLAY_NAME, or TITLE when that is absent.
            names.add(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME) != null
                    ? values.getAsString(MediaStore.Images.Media.DISPLAY_NAME) : values.getAsString(MediaStore.Images.Media.TITLE));
            // Each insert gets its own uri, e.g. ending in 1, then 2.
            return Uri.withAppendedPath(uri, String.valueOf(names.size()));
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Each open gets a new temp file, so written bytes are taken and not checked.
                File file = File.createTempFile("image", ".bin");
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        /**
         * Reports one row updated for any update.
         */
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 1; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }

    /** The test's own custom-tabs provider service. */
    static class ProviderService extends ICustomTabsService.Stub {
        @Override public boolean warmup(long flags) { return true; }
        /**
         * Accepting sessions gives onServiceConnected a session; the remaining calls are inert.
         */
        @Override public boolean newSession(ICustomTabsCallback callback) { return true; }
        @Override public boolean newSessionWithExtras(ICustomTabsCallback callback, Bundle extras) { return true; }
        @Override public boolean mayLaunchUrl(ICustomTabsCallback callback, Uri url, Bundle extras, List<Bundle> others) { return true; }
        @Override public Bundle extraCommand(String name, Bundle args) { return null; }
        @Override public boolean updateVisuals(ICustomTabsCallback callback, Bundle bundle) { return false; }
        @Override public boolean requestPostMessageChannel(ICustomTabsCallback callback, Uri origin) { return false; }
        @Override public boolean requestPostMessageChannelWithExtras(ICustomTabsCallback callback, Uri origin, Bundle extras) { return false; }
        @Override public int postMessage(ICustomTabsCallback callback, String message, Bundle extras) { return 0; }
        @Override public boolean validateRelationship(ICustomTabsCallback callback, int relation, Uri origin, Bundle extras) { return false; }
        @Override public boolean receiveFile(ICustomTabsCallback callback, Uri uri, int purpose, Bundle extras) { return false; }
    }
}
