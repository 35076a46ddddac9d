package com.belbetra.fendador.pantoneconnect;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.belbetra.fendador.pantoneconnect.json.Lab;
import com.fendador.coloreyesdk.CEColorExtractionTextureView;
import com.fendador.coloreyesdk.CEException;
import com.fendador.coloreyesdk.CEExceptionType;
import com.fendador.coloreyesdk.CEFactory;
import com.fendador.coloreyesdk.CEFactorySettings;
import com.fendador.coloreyesdk.CEListener;
import com.fendador.coloreyesdk.CEMarkerPosition;
import com.fendador.coloreyesdk.CEMode;
import com.fendador.coloreyesdk.CEOverlayView;
import com.fendador.ucpsdk.CEExtractedColor;
import com.fendador.ucpsdk.CEVendorColor;
import com.fendador.xritecolorclasses.CELabColor;

import java.util.ArrayList;

/**
 * Hosts the color-eye camera extraction and reports each SDK event back on the UI thread; on a
 * completed measurement it returns the Lab values as the activity result and closes.
 */
public class PantoneColorEyeExtraction extends AppCompatActivity implements CEListener{

    private final String LOG_TAG = PantoneColorEyeExtraction.class.getSimpleName();

    private CEExtractedColor mExtractedColor;
    private CoordinatorLayout mCoordinatorLayout;
    private CEColorExtractionTextureView mTextureView;
    private CustomQrCodeOverlay mQrOverlayView;
    private CustomProcessingQrCodeOverlay mQrProcessingOverlayView;
    private CEOverlayView mOverlayView;
    private Animation mBlinkAnimation;
    private Snackbar mSimpleSnackbar;
    /**
     * Only the internet, generic and default error branches set this; glare, low light and
     * device-support errors leave it null, so mode changes keep updating the overlays.
     */
    private CEException mException; // last exception; once set, mode updates are ignored.

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.color_eye_measurement_layout);

        setupActionBar();

        //find views
        mCoordinatorLayout = findViewById(R.id.coordinatorLayout);
        mOverlayView = findViewById(R.id.imageViewOverlay);
        mBlinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink);
        mBlinkAnimation.setFillAfter(true);

        // Extraction texture view and set z such that it is below the overlay
        mTextureView = findViewById(R.id.textureViewColorEye);
        // A negative z keeps the camera texture drawn beneath the QR and region overlays, which
        // the mode handlers bring to the front.
        mTextureView.setZ(-10);

        // Overlay views which tell the user what to do
        mQrOverlayView = findViewById(R.id.imageViewQrCode);
        mQrProcessingOverlayView = findViewById(R.id.imageViewProcessingQrCode);

        // SPECIFY THE COLOR EYE FACTORY SETTINGS
        CEFactorySettings colorEyeSettings = new CEFactorySettings();
        // Time to wait on the overlay view to indicate to the user that the QR code has been found
        colorEyeSettings.mQrProcessingMillisecondsDelay = 2000;

        // Use the external matching system, which just returns the measured values
        colorEyeSettings.mUsingExternalMatchingSystem = true;

        // Assign the settings the the factory
        CEFactory.getInstance().setFactorySettings(colorEyeSettings);

        // ASSIGN THE LISTENERS
        // Listener for oncolorextracted, error., colorsmatched, etc. (this file)
        CEFactory.getInstance().setUpdateListener(this);

        // SET THE LICENSE KEY AND THE CONTEXT FOR EXECUTING THE LICENSING REQUEST!
        CEFactory.getInstance().setLicenseKey("YOUR_LICENSE_KEY", this.getApplicationContext());

        //now assign the Overlay View to the extraction TextureView, so that its regions can be drawn on the overlay
        mTextureView.assignOverlay(mOverlayView);
    }

    private void setupActionBar() {
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * HIDE THE PROGRESS BAR ONCE THE APP HAS FULLY LOADED.
     */
    private void hideProgressBarSpinner() {
        // Called from onResume and from the default error branch, which already runs on the UI
        // thread; posting through runOnUiThread keeps it valid from either place.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                findViewById(R.id.viewBackgroundDimmer).setVisibility(View.INVISIBLE);
            }
        });
    }

    //REGION: ACTIVITY LIFE_CYCLE________________________
    @Override
    protected void onResume() {
        super.onResume();

        hideProgressBarSpinner();

        // The texture view is resumed and paused with the activity so the camera is released
        // whenever the screen is not in the foreground.
        mTextureView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mTextureView.onPause();
    }
    //---END_REGION---------------------------------------

    //REGION: ACTIONBAR__________________________________
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.extract_color_actionbar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.qr_code:
                // Clearing the saved reference makes the SDK scan a QR code again; the item then
                // falls through to the superclass handler.
                CEFactory.getInstance().clearSavedQrCodeReference();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    //---END_REGION---------------------------------------

    //REGION: COLOR EYE LISTENERS________________________
    @Override
    public void onColorExtracted(CEExtractedColor pExtractedColor) {
        // store prior to processing the values so that there are extracted color values to return
        mExtractedColor = pExtractedColor;
    }


    @Override
    public void onColorsMatched(ArrayList<CEVendorColor> pVendorColors) {
    }

    @Override
    public void onMarkersDetected (ArrayList<CEMarkerPosition> pMarkerCoordinates) {
    }

    @Override
    public void onModeChanged(final CEMode pColorEyeMode) {
        // NOTE: This method may be called off the UI thread. This means that a 'runOnUiThread'
        //       is needed to guarantee that the view updates happen.
        updateVisualsOnUiThread(pColorEyeMode);
    }

    @Override
    public void onError(final CEException pException) {
        // SDK errors may arrive off the UI thread, and the snackbars and views touched here must
        // be changed on it.
        runOnUiThread (new Runnable () {
            @Override
            public void run() {

                switch (pException.getExceptionType()) {
                    case GLARE_DETECTED:
                        // Warnings are shown only when no snackbar is visible, so repeated glare
                        // or low-light reports do not stack or restart the message.
                        if ((mSimpleSnackbar == null) || (!mSimpleSnackbar.isShown())) {
                            mSimpleSnackbar = Snackbar.make(mCoordinatorLayout, Html.fromHtml("<font color=\"#bbbb00\">" + getString(R.string.glare_detected) + "</font>"), Snackbar.LENGTH_LONG);
                            mSimpleSnackbar.show();
                        }
                        break;
                    case LOW_LIGHT_WARNING:
                        if ((mSimpleSnackbar == null) || (!mSimpleSnackbar.isShown())) {
                            mSimpleSnackbar = Snackbar.make(mCoordinatorLayout, Html.fromHtml("<font color=\"#bbbb00\">" + getString(R.string.bad_lighting_detected) + "</font>"), Snackbar.LENGTH_LONG);
                            mSimpleSnackbar.show();
                        }
                        break;
                    case DEVICE_DOES_NOT_SUPPORT_RAW_FORMAT:
                    case DEVICE_NOT_SUPPORTED:

                        int messageStringId;
                        if (pException.getExceptionType() == CEExceptionType.DEVICE_DOES_NOT_SUPPORT_RAW_FORMAT) {
                            messageStringId = R.string.device_must_support_raw_format;
                        } else {
                            messageStringId = R.string.device_not_supported;
                        }

                        // Unlike the other branches this replaces any shown snackbar, so the
                        // unsupported-device message always wins and stays until dismissed.
                        mSimpleSnackbar = Snackbar.make(mCoordinatorLayout, Html.fromHtml("<font color=\"#ff0000\">" + getString(messageStringId) + "</font>"), Snackbar.LENGTH_INDEFINITE);
                        mSimpleSnackbar.show();

                        // remove qr code overlay
                        mQrOverlayView.setVisibility(View.INVISIBLE);
                        // now pause the action
                        mTextureView.onPause();
                        break;

                    case DEVICE_NEEDS_INTERNET_CONNECTION:
                        // Inform the user about the communication error.
                        if ((mSimpleSnackbar == null) || (!mSimpleSnackbar.isShown())) {
                            mSimpleSnackbar = Snackbar.make(mCoordinatorLayout, Html.fromHtml("<font color=\"#ff0000\">" + getString(R.string.cannot_download_files_error) + "</font>"), Snackbar.LENGTH_INDEFINITE);
                            mSimpleSnackbar.show();
                        }
                        //store last exception
                        mException = pException;
                        // stop measurements
                        mTextureView.onPause();
                        break;
                    case TARGET_REFERENCE_FILE_NOT_FOUND:
                    case INVALID_TARGET_REFERENCE_FILE_CONTENT:
                        // Error with the Target QR Code that is being scanned.
                        if ((mSimpleSnackbar == null) || (!mSimpleSnackbar.isShown())) {
                            // The SDK message text can be long, hence three lines instead of the
                            // snackbar default.
                            mSimpleSnackbar = Snackbar.make(mCoordinatorLayout, Html.fromHtml("<font color=\"#ffffff\">Error: " + pException.getExceptionMessage() + "</font>"), Snackbar.LENGTH_INDEFINITE);
                            TextView textView = mSimpleSnackbar.getView().findViewById(R.id.snackbar_text);
                            textView.setMaxLines(3);
                            mSimpleSnackbar.show();
                        }
                        // clear old loaded qr code info
                        CEFactory.getInstance().clearSavedQrCodeReference();
                        break;
                    case CLOUD_CONNECTION_WARNING:
                        // communication error -> only a warning in the log
                        Log.w(LOG_TAG, "Cloud communication error.");
                        break;
                    case GENERIC_INTERNAL_ERROR:
                        if ((mSimpleSnackbar == null) || (!mSimpleSnackbar.isShown())) {
                            mSimpleSnackbar = Snackbar.make(mCoordinatorLayout, Html.fromHtml("<font color=\"#ff0000\">" + getString(R.string.retake_measurement_error) + "</font>"), Snackbar.LENGTH_INDEFINITE);
                            mSimpleSnackbar.show();
                        }
                        //store last exception
                        mException = pException;
                        // stop measurements
                        mTextureView.onPause();
                        // Finishing the activity here also discards the snackbar just shown.
                        finish();
                        break;
                    default:
                        hideProgressBarSpinner(); // hide wheel
                        if ((mSimpleSnackbar == null) || (!mSimpleSnackbar.isShown())) {
                            mSimpleSnackbar = Snackbar.make(mCoordinatorLayout, Html.fromHtml("<font color=\"#ff0000\">" + getString(R.string.retake_measurement_error) + "</font>"), Snackbar.LENGTH_INDEFINITE);
                            mSimpleSnackbar.show();
                        }

                        //store last exception
                        mException = pException;
                        // stop measurements
                        mTextureView.onPause();
                        break;
                }

                // Every error is logged after its branch, including the warning cases that show
                // nothing else.
                Log.e("CESample", "error -> ", pException);
            }
        });
    }
    //---END_REGION---------------------------------------

    //REGION: COLOR EYE METHODS__________________________

    //REGION: VIEW UPDATE METHODS________________________
    private void updateVisualsOnUiThread(final CEMode pColorEyeMode) {
        // Mode changes can come from a background thread, so all view updates are posted to the UI
        // thread.
        runOnUiThread (new Runnable () {
            @Override
            public void run() {
                // ignore all those events when an exception is already found.
                if (mException != null)
                    return;

                switch (pColorEyeMode) {
                    case SCANNING_QR_CODE:
                        // show the QR code overlay while scanning
                        mQrProcessingOverlayView.setVisibility(View.INVISIBLE);
                        mQrOverlayView.setVisibility(View.VISIBLE);
                        mQrOverlayView.setAlpha(1f);
                        mQrProcessingOverlayView.setAlpha(0f);
                        findViewById(R.id.imageViewQrCode).setVisibility(View.VISIBLE);
                        findViewById(R.id.imageViewQrCode).bringToFront();
                        findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);

                        findViewById(R.id.viewBackgroundDimmer).setVisibility(View.INVISIBLE);
                        break;
                    case PROCESSING_QR_CODE:
                        // if visible, dismiss the current message
                        if ((mSimpleSnackbar != null) && (mSimpleSnackbar.isShown())) {
                            mSimpleSnackbar.dismiss();
                        }
                        // The two overlays cross-fade over 500 ms; visibility is set right away so
                        // the fade-in is seen.
                        mQrProcessingOverlayView.animate().alpha(1.0f).setDuration(500);
                        mQrOverlayView.animate().alpha(0f).setDuration(500);
                        mQrProcessingOverlayView.setVisibility(View.VISIBLE);
                        findViewById(R.id.imageViewProcessingQrCode).bringToFront();
                        break;
                    case ANALYZING_PICTURE_1:
                        // set the first overlay image and message
                        findViewById(R.id.imageViewQrCode).setVisibility(View.INVISIBLE);

                        mOverlayView.requestLayout();
                        mTextureView.requestLayout();

                        mOverlayView.setVisibility(View.VISIBLE);
                        mOverlayView.bringToFront();
                        mQrProcessingOverlayView.setVisibility(View.INVISIBLE);
                        mOverlayView.setText(getString(R.string.analyzing_first_picture_message));
                        mOverlayView.invalidate();
                        break;
                    case ANALYZING_PICTURE_2:
                        findViewById(R.id.imageViewQrCode).setVisibility(View.INVISIBLE);
                        mOverlayView.setVisibility(View.VISIBLE);
                        mOverlayView.bringToFront();
                        mOverlayView.setText(getString(R.string.analyzing_second_picture_message));
                        mOverlayView.invalidate();
                        break;
                    case PROCESSING_MEASUREMENT:
                        mOverlayView.setVisibility(View.INVISIBLE);
                        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                        findViewById(R.id.viewBackgroundDimmer).setVisibility(View.VISIBLE);
                        findViewById(R.id.progressBar).bringToFront();
                        break;
                    case COMPLETED_MEASUREMENT:
                        // The color is stored before sending back so it stays available to other
                        // screens after this activity finishes; it may still be null if no color
                        // was extracted.
                        ColorFactory.getInstance().setExtractedColor(mExtractedColor);

                        // check if to use external Matching System at the moment
                        if (CEFactory.getInstance().getFactorySettings().mUsingExternalMatchingSystem) {
                            sendMeasurementDataBack();
                            break;
                        }
                        else {
                            // This should never get called, because this mode can not get configured in the app.
                            Log.e(LOG_TAG, "For some reason we are not using external measurements right now");
                            break;
                        }
                    default:
                        break;
                }
            }
        });
    }

    private void sendMeasurementDataBack(){
        // Nothing is returned and the activity stays open when there is no color or no Lab value
        // for the configured illuminant.
        if(mExtractedColor != null && mExtractedColor.getLabColorValue(ConstantsPantoneConnect.ILLUMINANT_TYPE) != null) {
            CELabColor extractedLabEyeColor = mExtractedColor.getLabColorValue(ConstantsPantoneConnect.ILLUMINANT_TYPE);
            Lab extractedLabColor = new Lab(extractedLabEyeColor.getL(),extractedLabEyeColor.getA(),extractedLabEyeColor.getB());
            Intent labValuesIntent = new Intent(getBaseContext(), TwaLauncherActivity.class);
            labValuesIntent.putExtra(ConstantsPantoneConnect.LAB_L_COMPONENT, extractedLabColor.L);
            labValuesIntent.putExtra(ConstantsPantoneConnect.LAB_A_COMPONENT, extractedLabColor.a);
            labValuesIntent.putExtra(ConstantsPantoneConnect.LAB_B_COMPONENT, extractedLabColor.b);
            // The same intent serves both as the result for a calling activity and, when the
            // webview flag is false, as a direct launch of TwaLauncherActivity.
            setResult(RESULT_OK, labValuesIntent);
            finish();
            // The cast only works when the application class in use is PantoneConnectMainActivity;
            // the Boolean is unboxed here.
            if (!((PantoneConnectMainActivity) this.getApplication()).getWebview()) {
                startActivity(labValuesIntent);
            }
        }
    }

    //END REGION COLOR EYE METHODS_______________________
}
