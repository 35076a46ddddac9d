// Stand-in for the phone's camera, a device this host lacks, at the level of Android's camera2
// API that UcpLollipopCamera talks to: one back camera (id "0") with JPEG and RAW output and the
// characteristics the SDK reads. Robolectric's camera manager is given the camera; the shadows
// listed in SHADOWS (give them to @Config) deliver the frames: each capture renders the scene for
// the torch state of the request (FLASH_MODE_TORCH or off) into every ImageReader it targets, as
// JPEG and as 16-bit RGGB Bayer RAW made from the same pixels, and the repeating request reports
// a completed capture every FRAME_MILLISECONDS. The scene is set with setScene, or by the settings
// camera.scene.torch and camera.scene.ambient (paths of image files; the ambient one defaults to
// the torch one).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.BlackLevelPattern;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

public final class CameraStandIn {
    public static final Class<?>[] SHADOWS = {ShadowCameraDeviceStandIn.class, ShadowCaptureSessionStandIn.class, ShadowImageReaderStandIn.class,
            ShadowStreamConfigurationMapStandIn.class};
    public static final long FRAME_MILLISECONDS = 100;
    /** The sensor's size: JPEG and RAW frames have it, and the scene is scaled to it. */
    public static final int WIDTH = 1280, HEIGHT = 960;
    static final int BLACK_LEVEL = 64, WHITE_LEVEL = 1023;

    private static Bitmap sTorchScene, sAmbientScene;

    private CameraStandIn() {
    }

    /** The scene the camera sees with the torch on and with it off. */
    public static void setScene(Bitmap torch, Bitmap ambient) {
        sTorchScene = Bitmap.createScaledBitmap(torch, WIDTH, HEIGHT, true);
        sAmbientScene = Bitmap.createScaledBitmap(ambient, WIDTH, HEIGHT, true);
    }

    static Bitmap scene(boolean torch) {
        if (sTorchScene == null) {
            String torchPath = System.getProperty("camera.scene.torch");
            if (torchPath == null) {
                throw new IllegalStateException("No scene: call setScene or set camera.scene.torch");
            }
            Bitmap torchScene = BitmapFactory.decodeFile(torchPath);
            String ambientPath = System.getProperty("camera.scene.ambient");
            setScene(torchScene, ambientPath == null ? torchScene : BitmapFactory.decodeFile(ambientPath));
        }
        return torch ? sTorchScene : sAmbientScene;
    }

    /** Gives the host's camera manager the back camera. */
    public static void install(Context context) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        StreamConfigurationMap map = Shadow.newInstanceOf(StreamConfigurationMap.class);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW});
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        shadow.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true);
        shadow.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{CameraMetadata.CONTROL_AWB_MODE_AUTO});
        shadow.set(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, true);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraMetadata.CONTROL_AF_MODE_AUTO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
        shadow.set(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE, 0.2f);
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, WIDTH, HEIGHT));
        shadow.set(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE, new Rect(0, 0, WIDTH, HEIGHT));
        shadow.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(WIDTH, HEIGHT));
        shadow.set(CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN, new BlackLevelPattern(new int[]{BLACK_LEVEL, BLACK_LEVEL, BLACK_LEVEL, BLACK_LEVEL}));
        shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 200_000_000L));
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(50, 3200));
        shadow.set(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT, CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB);
        shadow.set(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL, WHITE_LEVEL);
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }

    /** The scene's pixels as JPEG. */
    static byte[] jpeg(Bitmap scene) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        scene.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** The same pixels as 16-bit little-endian RGGB Bayer data between the black and white levels. */
    static byte[] raw(Bitmap scene) {
        int[] pixels = new int[WIDTH * HEIGHT];
        scene.getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        byte[] raw = new byte[WIDTH * HEIGHT * 2];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int pixel = pixels[y * WIDTH + x];
                int channel = (y % 2 == 0) ? (x % 2 == 0 ? (pixel >> 16) : (pixel >> 8)) : (x % 2 == 0 ? (pixel >> 8) : pixel);
                double v = (channel & 0xff) / 255.0;
                // Unlike a real camera2 RAW frame, each value comes from the same 8-bit sRGB pixel
                // as the JPEG, turned linear and scaled between the levels: channel 0 gives 64 and
                // channel 255 gives 1023.
                double linear = v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
                int value = BLACK_LEVEL + (int) Math.round(linear * (WHITE_LEVEL - BLACK_LEVEL));
                raw[2 * (y * WIDTH + x)] = (byte) value;
                raw[2 * (y * WIDTH + x) + 1] = (byte) (value >> 8);
            }
        }
        return raw;
    }
}
