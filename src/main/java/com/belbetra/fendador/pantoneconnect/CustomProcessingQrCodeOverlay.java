package com.belbetra.fendador.pantoneconnect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Scanner overlay that draws a half-transparent rounded square with a check-mark bitmap at the
 * center of the view.
 */
public class CustomProcessingQrCodeOverlay extends AppCompatImageView {
    Paint mDrawingPaint;
    RectF mQrRect;
    RectF mCheckMarkRect;
    RectF mCheckBitmapRect;
    ViewTreeObserver mViewTreeObserver;

    Bitmap mCheckMarkBitmap;

    int mViewWidth;
    int mViewHeight;
    float mRectCornerRadius;
    float mTranslateX;
    float mTranslateY;

    Path mRectPath;
    Path mCheckMarkPath;
    StaticLayout mTextLayout;
    TextPaint mTextPaint;
    Paint mBitmapPaint;

    final int ALPHA_WHITE = Color.argb(125, 255, 255, 255);

    public CustomProcessingQrCodeOverlay(Context context) {
        super(context);
        setup();
    }

    public CustomProcessingQrCodeOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public CustomProcessingQrCodeOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        mDrawingPaint = new Paint();
        mDrawingPaint.setColor(Color.WHITE);
        mDrawingPaint.setAntiAlias(true);
        mDrawingPaint.setStrokeWidth(8.0f);
        mDrawingPaint.setStyle(Paint.Style.STROKE);
        mDrawingPaint.setStrokeJoin(Paint.Join.ROUND);
        mDrawingPaint.setStrokeCap(Paint.Cap.ROUND);

        mBitmapPaint = new Paint();
        // Alpha 125 of 255 draws the check mark at about half opacity.
        mBitmapPaint.setAlpha(125);

        mTextPaint = new TextPaint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setStrokeJoin(Paint.Join.ROUND);
        mTextPaint.setStrokeCap(Paint.Cap.ROUND);
        mTextPaint.setTextSize(72.0f);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mViewTreeObserver = getViewTreeObserver();
        if (mViewTreeObserver.isAlive()) {
            // Sizes are only known after layout, so all rectangles and paths are built on the
            // first global layout.
            mViewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed right away so the geometry is computed only once; later size changes
                    // are not picked up.
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mViewWidth = getWidth();
                    mViewHeight = getHeight();

                    // The QR square is two thirds of the width and horizontally centered; e.g.
                    // width 900 gives left 150, right 750, side 600.
                    final int qrRectWidth = (int) (mViewWidth * 0.66666667f);
                    final int qrRectLeft = (int) (mViewWidth * 0.16666667f);
                    final int qrRectRight = (int) (mViewWidth * 0.83333333f);
                    // Vertically centered by height; e.g. height 1600 and side 600 gives top 500,
                    // bottom 1100.
                    final int qrRectTop = (int) ((mViewHeight - qrRectWidth) / 2.0f);
                    final int qrRectBottom = qrRectTop + qrRectWidth;

                    // The check square is one third of the width and centered; e.g. width 900
                    // gives 300..600 with side 300.
                    final int checkRectWidth = (int) (mViewWidth * 0.33333334f);
                    final int checkRectLeft = (int) (mViewWidth * 0.33333334f);
                    final int checkRectRight = (int) (mViewWidth * 0.66666667f);
                    final int checkRectTop = (int) ((mViewHeight - checkRectWidth) / 2.0f);
                    final int checkRectBottom = checkRectTop + checkRectWidth;

                    mQrRect = new RectF(qrRectLeft, qrRectTop, qrRectRight, qrRectBottom);
                    mCheckMarkRect = new RectF(checkRectLeft, checkRectTop, checkRectRight, checkRectBottom);

                    // The bitmap sits an eighth of the square side inside each edge; side 300
                    // gives an inset of 37.
                    final int checkBitmapInset = (int) (checkRectWidth / 8.0f);
                    mCheckBitmapRect = new RectF(checkRectLeft + checkBitmapInset, checkRectTop + checkBitmapInset, checkRectRight - checkBitmapInset, checkRectBottom - checkBitmapInset);

                    // Both rounded squares use the QR side over 20 as corner radius; side 600
                    // gives 30.
                    mRectCornerRadius = qrRectWidth / 20.0f;

                    mRectPath = new Path();
                    mRectPath.addRoundRect(mQrRect, mRectCornerRadius, mRectCornerRadius, Path.Direction.CW);

                    mCheckMarkPath = new Path();
                    mCheckMarkPath.addRoundRect(mCheckMarkRect, mRectCornerRadius, mRectCornerRadius, Path.Direction.CW);

                    mTextLayout = new StaticLayout(getContext().getString(R.string.qr_code_overlay_message),
                            mTextPaint, (int) (mViewWidth / 2.0f), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

                    mTranslateX = mViewWidth / 2.0f;
                    mTranslateY = mViewHeight / 2.0f;
                }
            });
        }

        // The bitmap is decoded once here and reused on every draw.
        mCheckMarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.check_mark);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The shared paint is switched to fill and half-transparent white on each draw.
        mDrawingPaint.setStyle(Paint.Style.FILL);
        mDrawingPaint.setColor(ALPHA_WHITE);
        // The rects are null until the first layout callback has run, so this assumes layout
        // happened before drawing.
        canvas.drawRoundRect(mCheckMarkRect, mRectCornerRadius, mRectCornerRadius, mDrawingPaint);
        canvas.drawBitmap(mCheckMarkBitmap, null, mCheckBitmapRect, mBitmapPaint);
    }
}
