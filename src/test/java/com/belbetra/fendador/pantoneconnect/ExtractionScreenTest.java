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
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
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
@Config(shadows = {ShadowCameraDeviceStandIn.class, ShadowCaptureSessionStandIn.class, ShadowImageReaderStandIn.class,
        ShadowStreamConfigurationMapStandIn.class})
public class ExtractionScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<CEMode> modes = new CopyOnWriteArrayList<>();
    private final List<CEException> errors = new CopyOnWriteArrayList<>();
    private PantoneColorEyeExtraction activity;
    private ActivityController<PantoneColorEyeExtraction> controller;

    @After
    public void clearSettings() throws Exception {
        if (controller != null) {
            // releases the camera, so no frame of this test reaches the next one
            controller.pause().stop().destroy();
        }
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
        controller = Robolectric.buildActivity(PantoneColorEyeExtraction.class).create();
        activity = controller.get();
        if (settingsClass != null) {
            settings(settingsClass);
            com.fendador.ucpsdk.CloudDeviceData.getInstance().setUcpException(null);
            Field error = PantoneColorEyeExtraction.class.getDeclaredField("mException");
            error.setAccessible(true);
            error.set(activity, null);
        }
        controller.start().postCreate(null).resume().visible();
        // the screen is told first, so what it posts is queued before the test sees the event
        CEFactory.getInstance().setUpdateListener(new CEListener() {
            @Override public void onColorExtracted(CEExtractedColor color) { activity.onColorExtracted(color); }
            @Override public void onColorsMatched(java.util.ArrayList<CEVendorColor> colors) { activity.onColorsMatched(colors); }
            @Override public void onMarkersDetected(java.util.ArrayList<CEMarkerPosition> markers) { activity.onMarkersDetected(markers); }
            @Override public void onModeChanged(CEMode mode) { activity.onModeChanged(mode); modes.add(mode); }
            @Override public void onError(CEException exception) { activity.onError(exception); errors.add(exception); }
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
        // what the SDK posted to the screen's thread
        shadowOf(Looper.getMainLooper()).idle();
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
        assertTrue(modes.contains(CEMode.SCANNING_QR_CODE));
    }

    /** A scene of the test card with its QR code; the sample is a grey of reflectance 0.49. */
    private Bitmap cardScene(String referencePath) throws Exception {
        Bitmap scene = scene(Color.rgb(150, 150, 150));
        CardScenes.drawCard(scene, CardScenes.grey(0.49));
        drawQrCode(scene, "https://card.example/?id=" + referencePath, 60, 330, 300);
        return scene;
    }

    /** Writes the card's reference target and starts measuring it; the ambient light is a share of the torch's. */
    private void measureTheCard(double ambientShare) throws Exception {
        String reference = new java.io.File(folder.getRoot(), "card_CE_3_1_1").getPath();
        CardScenes.writeTarget(reference);
        Bitmap torch = cardScene(reference);
        CameraStandIn.setScene(torch, CardScenes.dimmed(torch, ambientShare));
        start("SettingsColorEyeLabAccess");
    }

    @Test
    public void aCardEndsWithTheLauncherGivenTheSamplesLab() throws Exception {
        measureTheCard(0.3);
        runUntil(() -> modes.contains(CEMode.COMPLETED_MEASUREMENT), 20000);

        assertTrue("no measurement: " + modes + " " + errors, modes.contains(CEMode.COMPLETED_MEASUREMENT));
        android.content.Intent result = shadowOf(activity).getResultIntent();
        // a neutral grey of reflectance 0.49: L* = 116 * 0.49^(1/3) - 16, no chroma
        double expectedL = 116 * Math.cbrt(0.49) - 16;
        assertEquals(expectedL, result.getDoubleExtra("LabL", 0), 1.5);
        assertEquals(0, result.getDoubleExtra("LabA", 9), 1);
        assertEquals(0, result.getDoubleExtra("LabB", 9), 1);
        assertTrue(activity.isFinishing());

        // the launcher is started with the values and opens the measure page with them
        android.content.Intent toLauncher = shadowOf(activity).getNextStartedActivity();
        TwaLauncherActivity launcher = Robolectric.buildActivity(TwaLauncherActivity.class, toLauncher).setup().get();
        assertEquals(ConstantsPantoneConnect.getMeasureUrl() + "&l=" + result.getDoubleExtra("LabL", 0) + "&a="
                + result.getDoubleExtra("LabA", 0) + "&b=" + result.getDoubleExtra("LabB", 0),
                shadowOf(TwaLauncherActivityTest.findWebView(launcher)).getLastLoadedUrl());
    }

    @Test
    public void aQrCodeNamingAMissingTargetIsReportedAndScannedAgain() throws Exception {
        Bitmap scene = cardScene(new java.io.File(folder.getRoot(), "gone_CE_3_1_1").getPath());
        CameraStandIn.setScene(scene, scene);
        start("SettingsColorEyeLabAccess");
        runUntil(() -> !errors.isEmpty(), 10000);

        assertEquals(CEExceptionType.TARGET_REFERENCE_FILE_NOT_FOUND, errors.get(0).getExceptionType());
        assertTrue(snackbarText().startsWith("Error: "));
        // the saved code is cleared: the screen scans for a QR code again
        assertTrue(modes.subList(modes.indexOf(CEMode.PROCESSING_QR_CODE) + 1, modes.size()).contains(CEMode.SCANNING_QR_CODE));
    }

    @Test
    public void aDarkSceneReportsLowLight() throws Exception {
        measureTheCard(0.01);
        runUntil(() -> !errors.isEmpty(), 15000);

        assertEquals(CEExceptionType.LOW_LIGHT_WARNING, errors.get(0).getExceptionType());
        assertTrue(snackbarText().contains(activity.getString(R.string.bad_lighting_detected)));
    }
}
