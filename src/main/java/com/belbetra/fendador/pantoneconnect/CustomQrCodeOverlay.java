package com.belbetra.fendador.pantoneconnect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Scanner overlay that outlines a centered rounded square, dims the area around it and centers a
 * message in the view.
 */
public class CustomQrCodeOverlay extends AppCompatImageView {
    Paint mDrawingPaint;
    RectF mQrRect;
    ViewTreeObserver mViewTreeObserver;

    int mViewWidth;
    int mViewHeight;
    float mRectCornerRadius;
    float mTranslateX;
    float mTranslateY;

    Path mRectPath;
    StaticLayout mTextLayout;
    TextPaint mTextPaint;

    final int ALPHA_WHITE = Color.argb(255, 255, 255, 255);

    public CustomQrCodeOverlay(Context context) {
        super(context);
        setup();
    }

    public CustomQrCodeOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public CustomQrCodeOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        mDrawingPaint = new Paint();
        mDrawingPaint.setColor(Color.WHITE);
        mDrawingPaint.setAntiAlias(true);
        mDrawingPaint.setStrokeWidth(8);
        mDrawingPaint.setStyle(Paint.Style.STROKE);
        mDrawingPaint.setStrokeJoin(Paint.Join.ROUND);
        mDrawingPaint.setStrokeCap(Paint.Cap.ROUND);

        mTextPaint = new TextPaint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setStrokeJoin(Paint.Join.ROUND);
        mTextPaint.setStrokeCap(Paint.Cap.ROUND);
        // 22 dp is converted to pixels so the text keeps its physical size across screen
        // densities.
        int textPxSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, getResources().getDisplayMetrics());
        mTextPaint.setTextSize(textPxSize);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mViewTreeObserver = getViewTreeObserver();
        if (mViewTreeObserver.isAlive()) {
            mViewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Geometry is computed once after the first layout; later size changes are not
                    // applied.
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mViewWidth = getWidth();
                    mViewHeight = getHeight();

                    // Same square as the processing overlay: two thirds of the width, centered;
                    // e.g. 900x1600 gives 150,500 to 750,1100.
                    final int qrRectWidth = (int) (mViewWidth * 0.66666667f);
                    final int qrRectLeft = (int) (mViewWidth * 0.16666667f);
                    final int qrRectRight = (int) (mViewWidth * 0.83333333f);
                    final int qrRectTop = (int) ((mViewHeight - qrRectWidth) / 2.0f);
                    final int qrRectBottom = qrRectTop + qrRectWidth;

                    mQrRect = new RectF(qrRectLeft, qrRectTop, qrRectRight, qrRectBottom);
                    // Corner radius is the side over 20; side 600 gives 30.
                    mRectCornerRadius = qrRectWidth / 20.0f;

                    mRectPath = new Path();
                    mRectPath.addRoundRect(mQrRect, mRectCornerRadius, mRectCornerRadius, Path.Direction.CW);

                    // Text wraps at half the view width.
                    mTextLayout = new StaticLayout(getContext().getString(R.string.qr_code_overlay_message),
                            mTextPaint, (int) (mViewWidth / 2.0f), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

                    mTranslateX = mViewWidth / 2.0f;
                    mTranslateY = mViewHeight / 2.0f;
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mDrawingPaint.setStyle(Paint.Style.STROKE);
        mDrawingPaint.setColor(ALPHA_WHITE);
        // The stroke is drawn around the edge of the scan square.
        canvas.drawRoundRect(mQrRect, mRectCornerRadius, mRectCornerRadius, mDrawingPaint);

        canvas.save();
        // DIFFERENCE clipping keeps the tint outside the rounded square, leaving the scan area
        // clear.
        canvas.clipPath(mRectPath, Region.Op.DIFFERENCE);
        // Alpha 66 of 255 gives a light white veil outside the square.
        canvas.drawARGB(66, 255, 255, 255);
        canvas.restore();

        canvas.save();
        // Text is center-aligned at the view's horizontal center, and the offset of half the
        // layout height centers it vertically.
        canvas.translate(mTranslateX, mTranslateY - (mTextLayout.getHeight() / 2.0f));
        mTextLayout.draw(canvas);
        canvas.restore();
    }
}
