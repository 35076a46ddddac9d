/*
 * Takes the text after the last "/url/" in the launching intent's data URI and, for an http or
 * https scheme, offers it to a browser chooser before finishing.
 */
package com.belbetra.fendador.pantoneconnect;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class PantoneWebLink extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent inForward = getIntent();
        String data = inForward.getData().toString();

        String url = data.substring(data.lastIndexOf("/url/") +5);
        Uri target = Uri.parse(url);
        String scheme = target.getScheme();
        // These case-insensitive checks ignore other schemes and a null scheme.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            Intent outForward = new Intent(Intent.ACTION_VIEW, target);
            outForward.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The chooser opens only when some installed activity can handle the view intent.
            if (outForward.resolveActivity(getPackageManager()) != null) {
                startActivity(Intent.createChooser(outForward, getString(R.string.browse_with)));
            }
        }

        finish();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
