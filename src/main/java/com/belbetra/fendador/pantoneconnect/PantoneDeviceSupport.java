/*
 * Acts as a pass-through screen that reads a saved device-support flag from private preferences,
 * hands it to TwaLauncherActivity as an extra, then closes itself.
 */
package com.belbetra.fendador.pantoneconnect;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class PantoneDeviceSupport extends AppCompatActivity {

    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPreferences = getSharedPreferences(ConstantsPantoneConnect.SHARED_PREF, MODE_PRIVATE);
        // Reads false when the key has never been written.
        Boolean isDeviceSupport = mSharedPreferences.getBoolean(ConstantsPantoneConnect.SHARED_PREF_DEVICE_SUPPORT, false);
        Intent intent = new Intent(getBaseContext(), TwaLauncherActivity.class);
        intent.putExtra(TwaLauncherActivity.EXTRA_DEVICE_SUPPORT_DEEP_LINK, isDeviceSupport);
        startActivity(intent);
        // Finishing right after the launch keeps this screen out of the back stack, so pressing
        // back never returns to it.
        finish();
    }
}
