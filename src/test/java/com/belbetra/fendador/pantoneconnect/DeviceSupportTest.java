package com.belbetra.fendador.pantoneconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.fendador.coloreyesdk.CEException;
import com.fendador.coloreyesdk.CEExceptionType;
import com.fendador.coloreyesdk.CEFactory;
import com.fendador.coloreyesdk.CEListener;
import com.fendador.coloreyesdk.CEMarkerPosition;
import com.fendador.coloreyesdk.CEMode;
import com.fendador.ucpsdk.CEExtractedColor;
import com.fendador.ucpsdk.CEVendorColor;

import org.junit.Test;
import standin.CloudStandIn;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DeviceSupportTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The answer of one isDeviceSupported call, waited for while the main looper runs. */
    private Object[] askDeviceSupport() throws InterruptedException {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        CEFactory.getInstance().isDeviceSupported(context, ConstantsPantoneConnect.COLOR_EYE_PANTONE_ACCESS_KEY,
                (supported, ex) -> answer.compareAndSet(null, new Object[]{supported, ex}));
        for (int i = 0; i < 400 && answer.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertNotNull("no answer", answer.get());
        return answer.get();
    }

    @Test
    public void theBundledDeviceFileMakesTheDeviceSupported() throws Exception {
        Object[] answer = askDeviceSupport();
        assertEquals(true, answer[0]);
        assertNull(answer[1]);
    }

    @Test
    public void withoutADeviceFileTheRefusingCloudLeavesTheDeviceUnsupportedAndTheAnswerIsCached() throws Exception {
        ShadowBuild.setModel("Other Phone");
        ShadowBuild.setManufacturer("Other");
        ShadowBuild.setDevice("other");
        context.getSharedPreferences("xcloud_sessions", 0).edit().putString("uid", "user-7").commit();
        try (CloudStandIn cloud = CloudStandIn.start()) {
            Object[] answer = askDeviceSupport();
            assertEquals(false, answer[0]);
            assertEquals(CEExceptionType.DEVICE_NEEDS_INTERNET_CONNECTION, ((CEException) answer[1]).getExceptionType());
            int asked = cloud.requests.get();
            assertTrue("the cloud was not asked", asked > 0);
            // the login sends the stored user id
            assertTrue(cloud.bodies.toString(), cloud.bodies.contains("{\"id\":\"user-7\"}"));

            Object[] cached = askDeviceSupport();
            assertEquals(false, cached[0]);
            assertEquals(CEExceptionType.DEVICE_NOT_SUPPORTED, ((CEException) cached[1]).getExceptionType());
            assertEquals(asked, cloud.requests.get());
        }
    }

    @Test
    public void thePlaceholderLicenceKeyIsRefused() throws Exception {
        AtomicReference<CEException> error = new AtomicReference<>();
        CEFactory.getInstance().setUpdateListener(new CEListener() {
            @Override public void onColorExtracted(CEExtractedColor color) { }
            @Override public void onColorsMatched(ArrayList<CEVendorColor> colors) { }
            @Override public void onMarkersDetected(ArrayList<CEMarkerPosition> markers) { }
            @Override public void onModeChanged(CEMode mode) { }
            @Override public void onError(CEException exception) { error.compareAndSet(null, exception); }
        });
        CEFactory.getInstance().setLicenseKey("YOUR_LICENSE_KEY", context);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CEExceptionType.LICENSE_KEY_ISSUE, error.get().getExceptionType());
        // the device data still comes from the bundled device file
        for (int i = 0; i < 400 && !context.getSharedPreferences("xcloud_sessions", 0).contains("downloaded_cloud_file"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(context.getSharedPreferences("xcloud_sessions", 0).getBoolean("downloaded_cloud_file", false));
        CEFactory.getInstance().setUpdateListener(null);
    }

    private void storeDeviceSupport(boolean supported) {
        context.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE).edit().putBoolean("device_support", supported).commit();
    }

    @Test
    public void deviceSupportScreenForwardsTheStoredAnswerToTheLauncher() {
        storeDeviceSupport(true);
        Activity screen = Robolectric.buildActivity(PantoneDeviceSupport.class).setup().get();
        Intent forwarded = shadowOf(screen).getNextStartedActivity();
        assertEquals(TwaLauncherActivity.class.getName(), forwarded.getComponent().getClassName());
        assertTrue(forwarded.getBooleanExtra("device_support_deep_link", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void measureScreenRefusesAnUnsupportedDevice() {
        storeDeviceSupport(false);
        Activity check = Robolectric.buildActivity(PantoneColorEyePermissionCheck.class).setup().get();
        assertEquals(context.getString(R.string.device_not_supported_for_this_feature), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(check).getNextStartedActivity());
        assertTrue(check.isFinishing());
    }

    @Test
    public void measureScreenAsksForPermissionsAndOpensTheExtractionOnceGranted() {
        storeDeviceSupport(true);
        PantoneColorEyePermissionCheck check = Robolectric.buildActivity(PantoneColorEyePermissionCheck.class).setup().get();
        String[] asked = shadowOf(check).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.CAMERA));
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        check.onRequestPermissionsResult(shadowOf(check).getLastRequestedPermission().requestCode, asked, granted);
        Intent extraction = shadowOf(check).getNextStartedActivity();
        assertEquals(PantoneColorEyeExtraction.class.getName(), extraction.getComponent().getClassName());
        assertTrue((extraction.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
    }

    @Test
    public void refusedPermissionsShowTheToastAndTheSettingsDialog() {
        storeDeviceSupport(true);
        PantoneColorEyePermissionCheck check = Robolectric.buildActivity(PantoneColorEyePermissionCheck.class).setup().get();
        String[] asked = shadowOf(check).getLastRequestedPermission().requestedPermissions;
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        check.onRequestPermissionsResult(shadowOf(check).getLastRequestedPermission().requestCode, asked, denied);

        assertEquals(context.getString(R.string.request_access_to_camera_and_storage), ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings;
        do {
            settings = shadowOf(check).getNextStartedActivity();
        } while (settings != null && !android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction()));
        assertNotNull("the app's settings were not opened", settings);
        assertTrue(check.isFinishing());
    }

    @Test
    public void aRefusedCameraWithGrantedStorageShowsOnlyTheToast() {
        storeDeviceSupport(true);
        PantoneColorEyePermissionCheck check = Robolectric.buildActivity(PantoneColorEyePermissionCheck.class).setup().get();
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        String[] asked = shadowOf(check).getLastRequestedPermission().requestedPermissions;
        int[] cameraDenied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        check.onRequestPermissionsResult(shadowOf(check).getLastRequestedPermission().requestCode, asked, cameraDenied);

        assertEquals(context.getString(R.string.request_access_to_camera_and_storage), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
