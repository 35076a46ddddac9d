// The start command's driver: does the host's part that Android's launcher and activity manager
// would do under Robolectric, and no more. It starts the manifest's MAIN/LAUNCHER activity and
// runs it for a while, starting the activities it starts in turn and giving a result that an
// activity sets back to the activity that asked for it; then it prints what the screen holds, and
// target/start.png is a picture of the last window. A deep link (-Dstart.uri=...) arrives as from
// the web app, once the launcher has settled: through the WebView's client when the launcher shows
// one, else as the VIEW intent. The SDK's cloud is the stand-in (stubs/cloud) unless
// -Dcoloreye.cloud.url names another. With -Dcamera.scene.torch=<image> (and optionally
// -Dcamera.scene.ambient=<image>) the device has the camera stand-in (stubs/camera) seeing that
// scene; the camera and storage permissions count as granted, and a texture view gets its
// surface as the display would give it.
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import standin.CameraStandIn;
import standin.CloudStandIn;
import standin.ShadowCameraDeviceStandIn;
import standin.ShadowCaptureSessionStandIn;
import standin.ShadowImageReaderStandIn;
import standin.ShadowStreamConfigurationMapStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowCameraDeviceStandIn.class, ShadowCaptureSessionStandIn.class, ShadowImageReaderStandIn.class,
        ShadowStreamConfigurationMapStandIn.class})
public class StartApp {
    private static final long RUN_MILLISECONDS = Long.getLong("start.millis", 8000);

    /** Who asked for an activity's result, and with which request code. */
    private static final class Request {
        final Activity activity;
        final int requestCode;

        Request(Activity activity, int requestCode) {
            this.activity = activity;
            this.requestCode = requestCode;
        }
    }

    private final Map<Activity, Request> requests = new HashMap<>();
    private Activity shown;

    @Test
    public void start() throws Exception {
        // the SDK's cloud is the stand-in on this machine, unless the setting names another
        CloudStandIn cloud = System.getProperty("coloreye.cloud.url") == null ? CloudStandIn.start() : null;
        try {
            run();
        } finally {
            if (cloud != null) {
                cloud.close();
            }
        }
    }

    private void run() throws Exception {
        if (System.getProperty("camera.scene.torch") != null) {
            CameraStandIn.install(RuntimeEnvironment.getApplication());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        String uri = System.getProperty("start.uri", "");
        shown = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        if (!uri.isEmpty()) {
            follow(true);
            handOn(uri);
        }
        follow(false);
        Activity activity = shown;
        if (activity == null) {
            return;
        }
        System.out.println("activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        View root = activity.getWindow().getDecorView();
        print(root);
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        savePicture(root, "target/start.png");
    }

    /** Runs the app for a while (or, settling, until a page shows), following the activities it starts. */
    private void follow(boolean untilPageShown) throws InterruptedException {
        long end = System.currentTimeMillis() + RUN_MILLISECONDS;
        while (shown != null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            step();
            WebView webView = findWebView(shown.getWindow().getDecorView());
            if (untilPageShown && webView != null && shadowOf(webView).getLastLoadedUrl() != null) {
                return;
            }
            Thread.sleep(50);
        }
    }

    /** Starts the next activity the shown one started; with none pending, returns finished activities' results. */
    private void step() {
        ShadowActivity.IntentForResult next = shadowOf(shown).getNextStartedActivityForResult();
        if (next != null) {
            System.out.println("started: " + next.intent);
            Request request = next.requestCode >= 0 ? new Request(shown, next.requestCode)
                    : (next.intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0 ? requests.remove(shown) : null;
            Activity started = launch(next.intent);
            if (started != null) {
                shown = started;
                if (request != null) {
                    requests.put(started, request);
                }
            }
            return;
        }
        for (Activity activity : new ArrayList<>(requests.keySet())) {
            if (activity.isFinishing()) {
                Request request = requests.remove(activity);
                shadowOf(request.activity).callOnActivityResult(request.requestCode,
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                if (shown == activity) {
                    shown = request.activity;
                }
            }
        }
    }

    /** Hands a link to the shown activity as the web app's page would follow it. */
    private void handOn(String uri) {
        WebView webView = shown == null ? null : findWebView(shown.getWindow().getDecorView());
        if (webView == null) {
            Activity started = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
            shown = started != null ? started : shown;
        } else if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(uri); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        })) {
            webView.loadUrl(uri);
        }
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Starts the activity an intent resolves to, as the activity manager would; null if none. */
    private static Activity launch(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        String className = intent.getComponent() != null ? intent.getComponent().getClassName()
                : info != null ? info.activityInfo.name : null;
        // Only the app's own activities start; Android's activity manager would also start other
        // apps' activities that resolve.
        if (className == null || !className.startsWith("com.belbetra")) {
            System.out.println("outside the app: " + intent);
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(className);
            Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
            giveSurfaces(activity.getWindow().getDecorView());
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Gives each texture view its surface, as the display does once the view is laid out. */
    private static void giveSurfaces(View view) {
        // Only views whose listener is set by setup get a surface; the display also serves
        // listeners set later.
        if (view instanceof TextureView && ((TextureView) view).getSurfaceTextureListener() != null) {
            SurfaceTexture surface = new SurfaceTexture(0);
            ((TextureView) view).setSurfaceTexture(surface);
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                giveSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("url: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void savePicture(View root, String path) throws Exception {
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + path);
    }
}
