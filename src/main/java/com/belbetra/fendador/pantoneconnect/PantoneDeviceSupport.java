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
        mSharedPreferences = getSharedPreferences("shared_preferences", MODE_PRIVATE);
        // Defaults to false when the key was never written, so a fresh install always launches
        // without the deep link.
        Boolean isDeviceSupport = mSharedPreferences.getBoolean("device_support", false);
        Intent intent = new Intent(getBaseContext(), TwaLauncherActivity.class);
        intent.putExtra("device_support_deep_link", isDeviceSupport);
        startActivity(intent);
        // Finishing removes this activity from the back stack, so Back from the launched activity
        // does not return to a blank screen.
        finish();
    }
}
