package com.belbetra.fendador.pantoneconnect;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Screen shown when there is no connection; its button retries and, once online, returns to
 * TwaLauncherActivity.
 */
public class CheckInternetConnection extends AppCompatActivity {
    private Button btnStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_no_internet);

        btnStatus = findViewById(R.id.btnCheck);
        btnStatus.setOnClickListener(new RetryButtonClick());
    }

    class RetryButtonClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            retryButtonClicked();
        }
    }

    /**
     * When offline the user stays here and only sees a short toast, so the button can be pressed
     * again.
     */
    private void retryButtonClicked() {
        if (isConnected()) {
            Intent intent = new Intent(this, TwaLauncherActivity.class);
            // CLEAR_TOP reuses an existing TwaLauncherActivity in the task rather than stacking a
            // second one on top of this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            Toast.makeText(getApplicationContext(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True only when an active network exists and reports both available and connected; any
     * exception counts as offline.
     */
    public boolean isConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            // getActiveNetworkInfo returns null when no network is active, so the null check must
            // come first.
            return activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected();
        } catch (Exception e) {
            Log.e("Connectivity Exception", e.getMessage());
            return false;
        }
    }
}
