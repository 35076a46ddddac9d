/*
 * Reads and changes screen brightness for one Activity, through both the system SCREEN_BRIGHTNESS
 * setting (0-255) and the window's own screenBrightness (0.0-1.0). All state is static, so every
 * caller of getInstance shares it, and the last Activity passed in becomes the target. store
 * captures the current level and mode; setMaximum, setMinimum, increase and decrease change a
 * tracked level; restore reapplies the stored level; and restoreOriginalBrightness also puts the
 * mode back. Writing system settings needs write-settings permission, which
 * turnOffAutomaticBrightness checks and requests on API 23 and later.
 */
package com.fendador.xritecolorclasses;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

/**
 * class for accessing the brightness of the screen
 */
public class ScreenBrightness
{

    /**
     * Created once; later getInstance calls only swap the target Activity.
     */
    private static ScreenBrightness mInstance;

    private static Activity mActivityContext;
    /**
     * Working level on a 0-to-1 scale, UNKNOWN (-1) until store or a setter runs; increase and
     * decrease step from it.
     */
    private static float mScreenBrightness = ConstantsFendadorColor.UNKNOWN;
    private static float mStoredBrightness = ConstantsFendadorColor.UNKNOWN;
    /**
     * Captured by store for restoreOriginalBrightness, and left at 0 if store never ran or its
     * reads failed.
     */
    private static int mOriginalDisplayMode;
    private static float mOriginalBrightness;
    
    /**
     * The Context is cast to Activity here and in getInstance, so any other Context throws
     * ClassCastException.
     */
    private ScreenBrightness(Context context)
    {
        mActivityContext = (Activity) context;
    }

    public static ScreenBrightness getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new ScreenBrightness(context);
        } else
        {
            mActivityContext = (Activity)context;
        }

        return mInstance;
    }

    /**
     * Stores the current screen brightness.
     */
    public void store()
    {
        int brightness;
        try
        {
            brightness = Settings.System.getInt(mActivityContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            // The system value is 0-255, so 128 becomes about 0.502.
            mScreenBrightness = brightness / 255.0f;
            mOriginalBrightness = mScreenBrightness;
            mOriginalDisplayMode = Settings.System.getInt(mActivityContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
        }
        catch (Settings.SettingNotFoundException e)
        {
            // If the level read failed, mScreenBrightness keeps its previous value, which is
            // UNKNOWN only before any setter ran; the check below then falls back to
            // getBrightness.
            Log.w(ConstantsFendadorColor.LOG_TAG, "The screen brightness mode could not be retrieved.");
        }

        if (mScreenBrightness == ConstantsFendadorColor.UNKNOWN)
        {
            mScreenBrightness = getBrightness(mActivityContext);
        }
        mStoredBrightness = mScreenBrightness;
    }

    /**
     * Restores the screen brightness to a previous stored value.
     */
    public void restore()
    {
        // If store never ran, the current system level is read now and reapplied.
        if (mStoredBrightness == ConstantsFendadorColor.UNKNOWN)
        {
            mStoredBrightness = getBrightness(mActivityContext);
        }

        setBrightness(mStoredBrightness);
    }    
    
    /**
     * Sets the screen brightness to its maximum value.
     */
    public void setMaximum()  
    {
        Settings.System.putInt(mActivityContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        WindowManager.LayoutParams lp = mActivityContext.getWindow().getAttributes();
        lp.screenBrightness = 1.0f;
        mScreenBrightness = 1.0f;
        mActivityContext.getWindow().setAttributes(lp);
    }
    
    /**
     * Sets the screen brightness to a minimum value. This will the lowest setting the screen
     * brightness can be set to while still being able to see things on the screen.
     */
    public void setMinimum()  
    {
        // The system value goes to 0, but the window uses MINIMUM_BRIGHTNESS (0.03) so the screen
        // stays readable.
        Settings.System.putInt(mActivityContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
        WindowManager.LayoutParams lp = mActivityContext.getWindow().getAttributes();
        lp.screenBrightness = ConstantsFendadorColor.MINIMUM_BRIGHTNESS;
        mScreenBrightness = ConstantsFendadorColor.MINIMUM_BRIGHTNESS;
        mActivityContext.getWindow().setAttributes(lp);
    }

    /**
     * Decreases the current stored screen brightness by 0.2 (on a scale of 1.0)
     */
    public void decrease()
    {
        // At or below 0.2, one more step would reach 0 or less, so the level snaps to the 0.03
        // floor; 0.5 becomes 0.3, and 0.15 becomes 0.03.
        if (mScreenBrightness <= ConstantsFendadorColor.BRIGHTNESS_CHANGE_VALUE)
        {
            mScreenBrightness = ConstantsFendadorColor.MINIMUM_BRIGHTNESS;
        }
        else
        {
            mScreenBrightness -= ConstantsFendadorColor.BRIGHTNESS_CHANGE_VALUE;
        }

        setBrightness(mScreenBrightness);
    }

    /**
     * Increases the current stored screen brightness by 0.2 (on a scale of 1.0).
     */
    public void increase()
    {
        // 0.8 is the highest level that a 0.2 step can leave at or below 1.0; 0.85 goes to 1.0 and
        // 0.4 to 0.6. An untracked UNKNOWN (-1) steps to -0.8, which setBrightness clamps to 0.01.
        if (mScreenBrightness >= 0.8)
        {
            mScreenBrightness = 1.0f;
        }
        else
        {
            mScreenBrightness += ConstantsFendadorColor.BRIGHTNESS_CHANGE_VALUE;
        }

        setBrightness(mScreenBrightness);
    }


    /**
     * Falls back to 1.0 if the setting cannot be read; a stored 51 returns 0.2.
     */
    public static float getBrightness(Activity context) {
        float brightness = 1.0f;
        try {
            int value = Settings.System.getInt(
            		context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
            brightness = value / 255.0f;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return brightness;
    }

    /**
     *
     * @param brightness number between 0 and 1 corresponding to how bright the screen will be
     */
    public void setBrightness(float brightness) {
    	
    	WindowManager.LayoutParams lp;
    	
        // Clamps into [0.01, 1.0]: at or below 0.01 the system value is 1 and the window gets
        // 0.01; otherwise the system value is brightness*255 truncated, so 0.5 gives 127.
        if (brightness <= 0.01) {
            Settings.System.putInt(
            		mActivityContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS,
                    1);
            lp = mActivityContext.getWindow().getAttributes();
            lp.screenBrightness = 0.01f;
        }
        else if (brightness >= 1.0f) {
            Settings.System.putInt(
            		mActivityContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS,
                    255);
            lp = mActivityContext.getWindow().getAttributes();
            lp.screenBrightness = 1.0f;
        }
        else {
            Settings.System.putInt(
            		mActivityContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS,
                    (int) (brightness * 255));
            lp = mActivityContext.getWindow().getAttributes();
            lp.screenBrightness = brightness;
        }

        // The edited LayoutParams only take effect once they are set back on the window.
        mActivityContext.getWindow().setAttributes(lp);
    }
    
    /**
     * Restores the level first, then the mode captured by store.
     */
    public void restoreOriginalBrightness()
    {
        setBrightness(mOriginalBrightness);
        Settings.System.putInt(mActivityContext.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, mOriginalDisplayMode);
    }

    /**
     * Writes without the permission check that turnOffAutomaticBrightness performs.
     */
    public void turnOnAutomaticBrightness()
    {
    	Settings.System.putInt(mActivityContext.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }
    
    public void turnOffAutomaticBrightness() 
    {
    	// On API 23 and later, without write permission this only opens the settings screen and
    	// writes nothing.
    	if (checkSystemWritePermission()) {
            Settings.System.putInt(mActivityContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }
        
       
    }
    
	/**
	 * Below API 23 the permission is assumed; from API 23 on it asks Settings.System.canWrite and,
	 * when that is false, opens the settings screen and returns false.
	 */
	private boolean checkSystemWritePermission() 
	{
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            retVal = Settings.System.canWrite(mActivityContext);
            if (!retVal)
            {
            	openAndroidPermissionsMenu();
            }
        }
        return retVal;
    }
    
	private void openAndroidPermissionsMenu() 
    {
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The package: URI points the settings screen at this app's own entry.
        intent.setData(Uri.parse("package:" + mActivityContext.getPackageName()));
        mActivityContext.startActivity(intent);
    }
}
