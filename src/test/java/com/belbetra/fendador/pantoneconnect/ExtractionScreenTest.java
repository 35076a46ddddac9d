package com.belbetra.fendador.pantoneconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.widget.TextView;

import com.fendador.coloreyesdk.CEException;
import com.fendador.coloreyesdk.CEExceptionType;
import com.fendador.coloreyesdk.CEFactory;
import com.fendador.coloreyesdk.CEListener;
import com.fendador.coloreyesdk.CEMarkerPosition;
import com.fendador.coloreyesdk.CEMode;
import com.fendador.ucpsdk.CEExtractedColor;
import com.fendador.ucpsdk.CEVendorColor;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.CameraStandIn;
import standin.ShadowCameraDeviceStandIn;
import standin.ShadowCaptureSessionStandIn;
import standin.ShadowImageReaderStandIn;
import standin.ShadowStreamConfigurationMapStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowCameraDeviceStandIn.class, ShadowCaptureSessionStandIn.class, ShadowImageReaderStandIn.class,
        ShadowStreamConfigurationMapStandIn.class})
public class ExtractionScreenTest {
    private final List<CEMode> modes = new CopyOnWriteArrayList<>();
    private final List<CEException> errors = new CopyOnWriteArrayList<>();
    private PantoneColorEyeExtraction activity;

    @After
    public void clearSettings() throws Exception {
        settings(null);
        CEFactory.getInstance().clearSavedQrCodeReference();
    }

    /** Puts the settings that a valid licence key selects in place (no key is used). */
    private static void settings(String className) throws Exception {
        Object settings = null;
        if (className != null) {
            Constructor<?> constructor = Class.forName("com.fendador.ucpsdk." + className).getDeclaredConstructor();
            constructor.setAccessible(true);
            settings = constructor.newInstance();
        }
        Field field = Class.forName("com.fendador.ucpsdk.UserSettingsFactory").getDeclaredField("mSettings");
        field.setAccessible(true);
        field.set(null, settings);
    }

    static Bitmap scene(int background) {
        Bitmap scene = Bitmap.createBitmap(CameraStandIn.WIDTH, CameraStandIn.HEIGHT, Bitmap.Config.ARGB_8888);
        new Canvas(scene).drawColor(background);
        return scene;
    }

    static void drawQrCode(Bitmap scene, String text, int left, int top, int size) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        Canvas canvas = new Canvas(scene);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                if (matrix.get(x, y)) {
                    canvas.drawRect(left + x, top + y, left + x + 1, top + y + 1, black);
                }
            }
        }
    }

    /** Starts the screen; with settings given, the test begins behind the licence check. */
    private void start(String settingsClass) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraStandIn.install(RuntimeEnvironment.getApplication());
        ActivityController<PantoneColorEyeExtraction> controller = Robolectric.buildActivity(PantoneColorEyeExtraction.class).create();
        activity = controller.get();
        if (settingsClass != null) {
            settings(settingsClass);
            Field error = PantoneColorEyeExtraction.class.getDeclaredField("mException");
            error.setAccessible(true);
            error.set(activity, null);
        }
        controller.start().postCreate(null).resume().visible();
        CEFactory.getInstance().setUpdateListener(new CEListener() {
            @Override public void onColorExtracted(CEExtractedColor color) { activity.onColorExtracted(color); }
            @Override public void onColorsMatched(java.util.ArrayList<CEVendorColor> colors) { activity.onColorsMatched(colors); }
            @Override public void onMarkersDetected(java.util.ArrayList<CEMarkerPosition> markers) { activity.onMarkersDetected(markers); }
            @Override public void onModeChanged(CEMode mode) { modes.add(mode); activity.onModeChanged(mode); }
            @Override public void onError(CEException exception) { errors.add(exception); activity.onError(exception); }
        });
        // the host gives the texture view its surface once it is laid out
        TextureView textureView = activity.findViewById(R.id.textureViewColorEye);
        SurfaceTexture surface = new SurfaceTexture(0);
        textureView.setSurfaceTexture(surface);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 720, 1280);
    }

    private static void runUntil(BooleanSupplier done, long milliseconds) throws InterruptedException {
        long end = System.currentTimeMillis() + milliseconds;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private String snackbarText() {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void thePlaceholderLicenceKeyShowsTheErrorAndMeasuresNothing() throws Exception {
        Bitmap withQrCode = scene(Color.WHITE);
        drawQrCode(withQrCode, "https://card.example/?id=card_CE_3_1_1", 100, 300, 300);
        CameraStandIn.setScene(withQrCode, withQrCode);
        start(null);
        runUntil(() -> false, 2000);
        assertEquals(activity.getString(R.string.retake_measurement_error), snackbarText());
        assertFalse(modes.contains(CEMode.COMPLETED_MEASUREMENT));
        assertFalse(activity.isFinishing());
        assertEquals(0, shadowOf(activity).getResultCode());
    }

    @Test
    public void aSceneWithoutACardStaysScanning() throws Exception {
        CameraStandIn.setScene(scene(Color.GRAY), scene(Color.GRAY));
        start("SettingsColorEyeLabAccess");
        runUntil(() -> false, 2000);
        assertEquals(CEMode.SCANNING_QR_CODE, modes.get(modes.size() - 1));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void aQrCodeIsReadAndTheMenuItemRescans() throws Exception {
        Bitmap withQrCode = scene(Color.WHITE);
        drawQrCode(withQrCode, "https://card.example/?id=card_CE_3_1_1", 100, 300, 300);
        CameraStandIn.setScene(withQrCode, withQrCode);
        start("SettingsColorEyeLabAccess");
        runUntil(() -> modes.contains(CEMode.ANALYZING_PICTURE_1), 5000);
        assertTrue(modes.contains(CEMode.PROCESSING_QR_CODE));
        assertTrue(modes.contains(CEMode.ANALYZING_PICTURE_1));

        modes.clear();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.qr_code));
        assertEquals(CEMode.SCANNING_QR_CODE, modes.get(0));
    }
}
