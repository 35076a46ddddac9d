package com.fendador.xritecamera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import com.jaredrummler.android.device.DeviceName;

/**
 * A TextureView that can be adjusted to a specified aspect ratio.
 */
public class FendadorTextureView extends TextureView implements DeviceName.Callback {
    private String LOG_TAG = FendadorTextureView.class.getSimpleName();
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;
    private int width = 0;
    private int height = 0;

    /**
     * Creates a new FendadorTextureView that can be adjusted to a specified aspect ratio.
     *
     * @param context The application's context
     * @param attrs The set of attributes
     * @param defStyleAttr The default style given to the view
     */
    public FendadorTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FendadorTextureView(Context context) {
        this(context, null);
    }

    public FendadorTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
     * calculated from the parameters. Note that the actual sizes of width and height are difficult
     * to control, especially for devices with different aspect ratios.
     *
     * @param width Relative horizontal size
     * @param height Relative vertical size
     */
    public void setAspectRatio(int width, int height) {
        // Zero is allowed and turns ratio fitting off in onMeasure. Only negative values are
        // refused.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        // The new ratio takes effect only on the next measure pass.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every measure pass asks for the device name again; the answer arrives later in
        // onFinished, which reads the width and height stored below.
        DeviceName.with(getContext()).request(this);

        // Stored in fields so that onFinished can repeat the fit with the same bounds after
        // measuring has finished.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        // A zero ratio part means setAspectRatio was never called (or was called with 0), so the
        // view takes the full available size.
        if (0 == mRatioWidth || 0 == mRatioHeight) {
            setMeasuredDimension(width, height);
            Log.e(LOG_TAG, "onMeasure: Using standard ratio since none has been found.");
        } else {
            // Integer math keeps the view inside the bounds. With bounds 1080x1920 and ratio 3:4,
            // 1920*3/4 = 1440 > 1080, so the result is 1080 x 1080*4/3 = 1080x1440.
            if (width < height * mRatioWidth / mRatioHeight ) {
                setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
                Log.d(LOG_TAG, "onMeasure: Using width " + width + " and height " + width * mRatioHeight / mRatioWidth);
            } else {
                // Here the height limits the size: with bounds 1920x1080 and ratio 4:3, the result
                // is 1080*4/3 = 1440 wide by 1080 high.
                setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
                Log.d(LOG_TAG, "onMeasure: Using width " + height * mRatioWidth / mRatioHeight + " and height " + height);
            }
        }
    }

    /**
     * This can run after onMeasure has returned. It changes only the measured size, not the
     * layout, and it relies on the width and height fields from the most recent measure pass.
     */
    @Override
    public void onFinished(DeviceName.DeviceInfo deviceInfo, Exception e) {
        // Device-specific: Honor 8
        if(0 != mRatioWidth && 0 != mRatioHeight &&
                width >= height * mRatioWidth / mRatioHeight &&
                null != deviceInfo && null != deviceInfo.getName() && deviceInfo.getName().equals("Honor 8")) {
            // Only on this device and only in the height-limited case, the width-limited fit is
            // used instead, so the height may go past the measured bounds.
            setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
            Log.d(LOG_TAG, "onMeasure: Using width " + width + " and height " + width * mRatioHeight / mRatioWidth);
        }
    }
}
