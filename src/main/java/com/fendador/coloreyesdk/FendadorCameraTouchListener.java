package com.fendador.coloreyesdk;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.fendador.xritecamera.FendadorCameraConfig;
import com.fendador.xritecamera.FendadorUcpCamera;

import java.util.ArrayList;
import java.util.List;

/**
 * If the user touches the preview window of the camera, auto focus will be set
 * onto the touched object
 */
public class FendadorCameraTouchListener implements View.OnTouchListener {

    private FendadorUcpCamera mFendadorCamera;
    private TextureView mTextureView;

    public FendadorCameraTouchListener(FendadorUcpCamera fendadorUcpCamera, TextureView textureView) {
        mFendadorCamera = fendadorUcpCamera;
        mTextureView = textureView;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mFendadorCamera != null) {
            int action = event.getAction();

            // Only the initial press refocuses; move and up events are ignored.
            if (action == MotionEvent.ACTION_DOWN) {
                mFendadorCamera.autoFocus(new UniversalAutoFocusCallback());

                float x = event.getX();
                float y = event.getY();
                float touchMajor = event.getTouchMajor();
                float touchMinor = event.getTouchMinor();

                // The rectangle is centered on the touch point and sized by the touch ellipse
                // axes, in view pixels.
                Rect touchRect = new Rect(
                        (int)(x - touchMajor / 2),
                        (int)(y - touchMinor / 2),
                        (int)(x + touchMajor / 2),
                        (int)(y + touchMinor / 2));

                submitFocusAreaRect(touchRect);
            }
        }

        // Returning false leaves the event unconsumed so other handlers still get it.
        return false;
    }


    /**
     * <p>
     *     This method sets the calculations necessary to ensure that the focus happens
     *     on the area touched by the user.
     * </p>
     *
     * @param touchRect - rect for the focus area
     */
    private void submitFocusAreaRect(Rect touchRect) {
        FendadorCameraConfig config = mFendadorCamera.getCameraConfiguration();
        Camera.Parameters parameters = config.getParameters();

        // Cameras that report zero focus areas cannot focus on a region, so nothing is changed.
        if (parameters == null || parameters.getMaxNumFocusAreas() == 0)
            return;

        // Convert from View's width and height to +/- 1000
        Rect focusArea = new Rect();
        // Maps view pixels to the camera range -1000..1000; on a 1000 px wide view, x = 250
        // becomes 250 * 2000 / 1000 - 1000 = -500. Points near an edge are kept inside the range.
        focusArea.set(touchRect.left * 2000/mTextureView.getWidth() - 1000,
                touchRect.top * 2000/mTextureView.getHeight() - 1000,
                touchRect.right * 2000/mTextureView.getWidth() - 1000,
                touchRect.bottom * 2000/mTextureView.getHeight() - 1000);
        focusArea.intersect(-1000, -1000, 1000, 1000);

        List<Camera.Area> targetFocusArea = new ArrayList<>();
        // 1000 is the highest weight a Camera.Area accepts.
        Camera.Area area = new Camera.Area(focusArea, 1000);
        targetFocusArea.add(area);

        if (mFendadorCamera.isFocusAvailable()) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            parameters.setFocusAreas(targetFocusArea);
        }

        // Parameters are applied even when focus areas were not set.
        mFendadorCamera.setCameraConfiguration(new FendadorCameraConfig(parameters));

        mFendadorCamera.autoFocus(new UniversalAutoFocusCallback());
    }


    /**
     * <p>
     *     Instruct the helper class to ignore autofocus callbacks.
     * </p>
     */
    private class UniversalAutoFocusCallback implements Camera.AutoFocusCallback {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
        }
    }

}
