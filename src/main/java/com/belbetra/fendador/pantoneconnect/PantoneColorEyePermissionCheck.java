package com.belbetra.fendador.pantoneconnect;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Gatekeeper for extraction: stops on unsupported devices, otherwise asks for camera and storage
 * access before opening the extraction screen and closing itself.
 */
public class PantoneColorEyePermissionCheck extends AppCompatActivity {

    private static final String LOG_TAG = PantoneColorEyePermissionCheck.class.getSimpleName();
    private static final int PERMISSION_REQUEST = 1004;

    private SharedPreferences mSharedPreferences;

    private String model;
    private String deviceName;

    private boolean mIsDeviceSupported = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSharedPreferences = getSharedPreferences(ConstantsPantoneConnect.SHARED_PREF, MODE_PRIVATE);

        checkPermissions();
    }

    private void checkPermissions () {
        // Check if the device is supported.
        boolean isDeviceSupported = mSharedPreferences.getBoolean(ConstantsPantoneConnect.SHARED_PREF_DEVICE_SUPPORT, false);
        if(!isDeviceSupported){
            Toast.makeText(this, R.string.device_not_supported_for_this_feature, Toast.LENGTH_LONG).show();
            // The supported flag is only read here and defaults to false when never stored, so a
            // device is refused until something else has written it.
            finish();
        }else{
            // Check if all the required permissions are granted.
            int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            int externalStorageWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int externalStorageReadPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

            // Permissions are requested whenever any one of the three is missing; all three are
            // asked for together.
            if ((cameraPermission == PackageManager.PERMISSION_DENIED) || (externalStorageWritePermission == PackageManager.PERMISSION_DENIED) || (externalStorageReadPermission == PackageManager.PERMISSION_DENIED)) {
                // If at least one required permission is not granted, request permissions
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
            } else {
                // All permission are granted, now store the result to shared preferences and then start the app
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putBoolean(ConstantsPantoneConnect.SHARED_PREF_PERMISSIONS_GRANTED, true);
                editor.apply();

                openColorEyeExtraction();
            }
        }
    }

    private void openColorEyeExtraction () {
        Intent colorEyeIntent = new Intent(this, PantoneColorEyeExtraction.class);
        // The launcher that asked for a measurement gets the Lab result from the extraction screen.
        colorEyeIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(colorEyeIntent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST) {
            // Only the first result, the camera, is checked, so extraction can open even if
            // storage access was refused.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                //continue
                openColorEyeExtraction();
            } else {
                // Each refused permission must still show a rationale; if any one would not, the
                // settings dialog is offered. A granted permission shows none and needs none.
                boolean shouldShowRationale = true;
                for (int i = 0; i < permissions.length; i++) {
                    shouldShowRationale &= grantResults[i] == PackageManager.PERMISSION_GRANTED
                            || shouldShowRequestPermissionRationale(permissions[i]);
                }

                if (!shouldShowRationale) { // if this is true the OS doesn't even prompt the user for permissions
                    // user clicked "never ask again" when the prompt showed
                    showPermissionsDialog();
                }

                Toast.makeText(this, R.string.request_access_to_camera_and_storage, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showPermissionsDialog() {
        // Not cancelable, so the user must choose a button; both buttons finish this activity.
        AlertDialog alertDialog = new AlertDialog.Builder(this).setCancelable(false).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        }).setPositiveButton(R.string.open_permission_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                openAppSettings();
                finish();
            }
        }).setTitle(R.string.permissions_required_title).setMessage(R.string.permissions_required_description).create();
        alertDialog.show();
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Targets this app's own details page in system settings, where the permissions can be
        // granted by hand.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
