/*
 * JSON model for a device's state: status is always "calibrated" and the measurements array is
 * stored as given.
 */
package com.belbetra.fendador.pantoneconnect.json;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a device record to a fixed HTTPS endpoint as JSON on an AsyncTask background thread.
 * generateSerialNumber runs separately and makes a serial number that persists across calls, which
 * callers can put into the Xrd this task posts. doInBackground opens a POST connection and puts
 * the Xrd into a JSONObject under "xrd". Gson then serializes that object and the result is
 * trimmed to plain JSON before it is written. It logs the response code and message and then
 * disconnects.
 */
public class JsonSerializer extends AsyncTask<Void, Void, Void> {

    private static final String LOG_TAG = JsonSerializer.class.getSimpleName();
    private static final String JSON_URL = "https://device-status.example/DeviceStatus/devices";
    private static final String SHARED_PREF_JSON_SETTINGS = "SharedPrefJsonSettings";
    private static final String SHARED_PREF_SERIAL_NUM = "SharedPreferenceSerialNumber";

    /**
     * The payload set in the constructor and read once per execution.
     */
    private Xrd mXrd;

    public JsonSerializer(final Xrd xrd) {
        this.mXrd = xrd;
    }
    // Generates a new serial number or retrieves it from shared preferences if it exists,
    // then copies it to the clipboard.
    public static String generateSerialNumber(final Context context) {
        // The "-1" default marks that no serial has been stored yet, so a new one is created only
        // on the first call and reused afterwards.
        Random serialRnd = new Random();
        String serialNumber;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_JSON_SETTINGS,
                Context.MODE_PRIVATE);
        serialNumber = sharedPreferences.getString(SHARED_PREF_SERIAL_NUM, "-1");
        // nextInt(1000000000) gives 0 to 999999999, so the serial is a decimal string of one to
        // nine digits with no leading zeros.
        if (serialNumber.equals("-1")) {
            // Create a new serial number.
            serialNumber = Integer.toString(serialRnd.nextInt(1000000000));
            // Store serial number in shared preferences.
            sharedPreferences.edit().putString(SHARED_PREF_SERIAL_NUM, serialNumber).apply();
        }
        // Every call copies the serial to the clipboard, even when it was read back from
        // preferences.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("serialNumber", serialNumber);
        clipboard.setPrimaryClip(clip);
        return serialNumber;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Returns null because the result type is Void, and nothing reads a result.
        sendMeasurementToServer();
        return null;
    }

    private void sendMeasurementToServer() {
        JSONObject jsonPostReq = new JSONObject();
        BufferedWriter writer = null;
        try {
            URL url = new URL(JSON_URL);
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
            // The method, headers and output flag have to be set before connect(), because
            // HttpURLConnection rejects these settings once it is connected.
            httpsURLConnection.setRequestMethod("POST");
            httpsURLConnection.setRequestProperty("Content-Type", "application/json");
            httpsURLConnection.setRequestProperty("Accept", "application/json");
            //Enable outgoing
            httpsURLConnection.setDoOutput(true);
            httpsURLConnection.setDoInput(false);
            //Connect to server
            httpsURLConnection.connect();
            //Write out JSON to Server
            jsonPostReq.put("xrd", mXrd);
            String jsonSer = new Gson().toJson(jsonPostReq);
            //Strip the Gson wrapper {"nameValuePairs": ...} around the JSONObject content
            String correctJson = jsonSer.replace("{\"nameValuePairs\":", "");
            // Example: Gson yields {"nameValuePairs":{"xrd":{...}}}. The replace leaves
            // {"xrd":{...}}}, and cutting at the last brace gives {"xrd":{...}}.
            correctJson = correctJson.substring(0, correctJson.lastIndexOf("}"));
            //Write the correct JSON string
            writer = new BufferedWriter(new OutputStreamWriter(httpsURLConnection.getOutputStream(), "UTF-8"));
            writer.write(correctJson);
            writer.close();
            // The body has been flushed by close() above before the response code is requested.
            Log.i("STATUS", String.valueOf(httpsURLConnection.getResponseCode()));
            Log.i("MSG", httpsURLConnection.getResponseMessage());
            Log.d(LOG_TAG, "JSON = " + correctJson);
            httpsURLConnection.disconnect();
        } catch (JSONException e) {

        }
        catch (IOException ioE) {
        }
        finally {
            // A JSONException or IOException ends the send with no log or callback. This block
            // still closes the writer, and closing it again after a successful send has no effect
            // on a BufferedWriter.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException closeE) {

                }
            }
        }
    }
}
