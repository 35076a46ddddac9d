// The start command's driver: does the host's part that Android's launcher and activity manager
// would do under Robolectric, and no more. It starts the manifest's MAIN/LAUNCHER activity, or the
// activity that a given deep link (-Dstart.uri=...) resolves to, runs it for a while, starts the
// activities it starts in turn, and prints what the screen then holds; target/start.png is a
// picture of the last window. The SDK's cloud is the stand-in (stubs/cloud) unless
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
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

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
        Intent intent = uri.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());

        Activity activity = launch(intent);
        long end = System.currentTimeMillis() + RUN_MILLISECONDS;
        while (activity != null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                System.out.println("started: " + next);
                Activity started = launch(next);
                if (started != null) {
                    activity = started;
                }
            }
            Thread.sleep(50);
        }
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

    /** Starts the activity an intent resolves to, as the activity manager would; null if none. */
    private static Activity launch(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        String className = intent.getComponent() != null ? intent.getComponent().getClassName()
                : info != null ? info.activityInfo.name : null;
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
