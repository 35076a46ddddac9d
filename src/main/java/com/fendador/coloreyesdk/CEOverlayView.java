/*
 * Draws a centered, rounded-corner white frame over the image, together with an optional
 * translucent dark fill inside it, green corner brackets for each detected marker position, and a
 * wrapped text message at the center. The frame is sized from the view width only and placed at
 * the view center, and its right edge is raised at the top and lowered at the bottom by
 * mExtraTiltPixels, so the shape is a trapezoid. All geometry is computed once in defineConstants
 * after the first global layout. Callers then switch drawing on through updateVisual, report the
 * detected marker positions through updateMarkerVisuals, and read the frame corners back through
 * getBounds.
 */
package com.fendador.coloreyesdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;

public class CEOverlayView extends AppCompatImageView {

    /**
     * Overlay width is the view width divided by this value; for a 1080 px wide view that is
     * (int)(1080 / 3.5) = 308.
     */
    private final float SCREEN_DIVISOR = 3.5f;
    /**
     * The text wraps at the view width divided by this value, for example (int)(1080 / 3.8) = 284
     * px.
     */
    private final float TEXT_DIVISOR = 3.8f;
    /**
     * Together with HEIGHT_RATIO_DENOMINATOR this sets overlay height = width / 5.5 * 8.5, so the
     * frame is taller than it is wide.
     */
    private final float WIDTH_RATIO_NUMERATOR = 5.5f;
    private final float HEIGHT_RATIO_DENOMINATOR = 8.5f;
    private final float PERCENTAGE_OF_VERTICAL_LINE = .8f;
    /**
     * Size of each corner arc's bounding square as a fraction of the overlay height; 476 *
     * 0.099999994 truncates to 47.
     */
    private final float PERCENTAGE_OF_VERTICAL_ARC = 0.099999994f;

    private final int OVERLAY_LINE_COLOR = Color.WHITE;
    private final int INNER_DARK_OVERLAY_COLOR_TRANSPARENT = Color.argb(64, 0, 0, 0);
    /**
     * Pixel inset applied to the dark fill, and the outward offset used for the green marker
     * brackets.
     */
    private final int INNER_PADDING = 20;
    private final int ARUCO_DETECTED_LINE_COLOR = Color.GREEN;
    private final int PAINT_STROKE_WIDTH = 5;
    private final int PAINT_STROKE_WIDTH_ARUCO = 10;
    private final int SPACE_BETWEEN_OVERLAY = 20;
    private final int TEXT_DP_SIZE_REQUESTED = 22;

    private String mTextMessage = "";

    private Paint mLinePaint;
    private Paint mMarkerPaint;
    private Paint mInnerOverlayPaint;
    private Path mInnerOverlayPath;
    private Path mInnerOverlayPath2;
    private Path mInnerOverlayPath3;
    private int mViewWidth;
    private int mViewHeight;
    private float mTranslateX;
    private float mTranslateY;
    private int mOverlayWidth;
    private int mOverlayHeight;
    /**
     * Edges of the frame in view pixels; the top and bottom edges are the heights on the left side
     * only, because the right side is shifted by mExtraTiltPixels.
     */
    private int mLeftBounds;
    private int mRightBounds;
    private int mTopBounds;
    private int mBottomBounds;
    private int mArcLength;
    private int mArcHalfLength;
    /**
     * Half the arc length; the upper-right corner moves up by this amount and the lower-right
     * corner moves down by it.
     */
    private int mExtraTiltPixels;


    /**
     * Bounding squares for the four white corner arcs, each mArcLength on a side; the right-hand
     * ones are offset by the tilt.
     */
    private RectF mUpperLeftArc;
    private RectF mUpperRightArc;
    private RectF mLowerLeftArc;
    private RectF mLowerRightArc;

    /**
     * Marker bracket arcs: each is the matching white-arc square moved INNER_PADDING away from the
     * frame rather than enlarged.
     */
    private RectF mUpperLeftAruco;
    private RectF mUpperRightAruco;
    private RectF mLowerLeftAruco;
    private RectF mLowerRightAruco;

    private TextPaint mTextPaint;
    private StaticLayout mStaticLayout;
    private int mTextSize;

    private boolean mUpperLeftArucoDetected = false;
    private boolean mUpperRightArucoDetected = false;
    private boolean mLowerLeftArucoDetected = false;
    private boolean mLowerRightArucoDetected = false;

    /**
     * Stays false until updateVisual(true) is called; while it is false, onDraw draws only the
     * image and none of the overlay.
     */
    private boolean mShouldDisplayForMeasurements = false;
    private boolean mShouldDrawMarkers = true;
    private boolean mShouldShowInnerOverlay = true;
    private boolean mShouldShowTextInside = true;

    ViewTreeObserver mViewTreeObserver;

    public CEOverlayView(Context context) {
        super(context);
        setup();
    }


    public CEOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public CEOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    /**
     * mTextSize must be computed before setupPaints, which reads it for the text paint; the layout
     * listener then fills in all geometry later.
     */
    private void setup() {
        mTextSize = (int)
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, TEXT_DP_SIZE_REQUESTED, getResources().getDisplayMetrics());

        setFocusable(true);
        setFocusableInTouchMode(true);
        setupPaints();
        prepareForLayout();
        setVisibility(INVISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }


    /**
     * Draws in a fixed order of white frame, then dark fill, then green brackets, then text, so
     * the text and brackets sit on top of the fill. Display must not be enabled before the first
     * layout pass, because the arc rectangles and the text layout are created in defineConstants.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(!mShouldDisplayForMeasurements){
            return;
        }

        // Angles are measured clockwise from the positive x axis, so 180 to 270 is the upper-left
        // quarter circle, 270 to 360 the upper-right, and so on.
        canvas.drawArc(mUpperLeftArc, 180, 90, false, mLinePaint);
        canvas.drawArc(mUpperRightArc, 270, 90, false, mLinePaint);
        canvas.drawArc(mLowerLeftArc, 90, 90, false, mLinePaint);
        canvas.drawArc(mLowerRightArc, 0, 90, false, mLinePaint);

        //top line
        canvas.drawLine(mLeftBounds + mArcHalfLength, mTopBounds,
                mRightBounds - mArcHalfLength, mTopBounds - mExtraTiltPixels,
                mLinePaint);

        //bottom line
        canvas.drawLine(mLeftBounds + mArcHalfLength, mBottomBounds,
                mRightBounds - mArcHalfLength, mBottomBounds + mExtraTiltPixels,
                mLinePaint);

        //left line
        canvas.drawLine(mLeftBounds, mTopBounds + mArcHalfLength,
                mLeftBounds, mBottomBounds - mArcHalfLength,
                mLinePaint);

        //right line
        canvas.drawLine(mRightBounds, mTopBounds + mArcHalfLength- mExtraTiltPixels,
                mRightBounds, mBottomBounds - mArcHalfLength + mExtraTiltPixels,
                mLinePaint);

        if (mShouldShowInnerOverlay) {
            drawInnerOverlayAsNeeded(canvas);
        }

        if (mShouldDrawMarkers){
            drawMarkersAsNeeded(canvas);
        }

        if (mShouldShowTextInside) {
            drawTextAsNeeded(canvas);
        }

    }

    /**
     * Fills the frame interior, inset by INNER_PADDING, with the translucent paint. It combines
     * three paths with a filled pie slice for the lower-left corner; open paths are closed
     * implicitly when filled.
     */
    private void drawInnerOverlayAsNeeded(Canvas canvas){
        // The paths are built on the first draw from the arc rectangles and then reused; they stay
        // valid because defineConstants runs only once.
        if(mInnerOverlayPath == null){
            mInnerOverlayPath = new Path();
            mInnerOverlayPath.moveTo(mUpperLeftArc.left + INNER_PADDING +
                            (mUpperLeftArc.right - mUpperLeftArc.left - INNER_PADDING) / 2
                    , mUpperLeftArc.top + INNER_PADDING);
            mInnerOverlayPath.lineTo(mUpperRightArc.left, mUpperRightArc.top + INNER_PADDING);
            mInnerOverlayPath.addArc(mUpperRightArc.left, mUpperRightArc.top + INNER_PADDING
                    , mUpperRightArc.right - INNER_PADDING, mUpperRightArc.bottom
                    , 270, 90);
            mInnerOverlayPath.lineTo(mLowerRightArc.right - INNER_PADDING
                    , mLowerRightArc.bottom - INNER_PADDING);
            mInnerOverlayPath.arcTo(mLowerRightArc.left, mLowerRightArc.top, mLowerRightArc.right - INNER_PADDING
                    , mLowerRightArc.bottom - INNER_PADDING, 0, 90, true);
            mInnerOverlayPath.lineTo(mUpperLeftArc.left + INNER_PADDING
                    , mUpperLeftArc.top + INNER_PADDING);
            mInnerOverlayPath.lineTo(mUpperRightArc.right - INNER_PADDING -
                            (mUpperRightArc.right - mUpperRightArc.left - INNER_PADDING) / 2
                    , mUpperRightArc.top + INNER_PADDING);
        }

        // A triangle from the middle of the lower-right arc's bottom edge, to the middle of the
        // lower-left arc's bottom edge, to the inset upper-left corner.
        if(mInnerOverlayPath2 == null) {
            mInnerOverlayPath2 = new Path();
            mInnerOverlayPath2.moveTo(mLowerRightArc.left +
                            (mLowerRightArc.right - INNER_PADDING - mLowerRightArc.left) / 2
                    , mLowerRightArc.bottom - INNER_PADDING);
            mInnerOverlayPath2.lineTo(mLowerLeftArc.right -
                            (mLowerLeftArc.right - mLowerLeftArc.left - INNER_PADDING) / 2
                    , mLowerLeftArc.bottom - INNER_PADDING);
            mInnerOverlayPath2.lineTo(mUpperLeftArc.left + INNER_PADDING
                    , mUpperLeftArc.top + INNER_PADDING);
        }

        // A triangle that covers the left strip between the upper-left inset corner and the
        // lower-left arc.
        if(mInnerOverlayPath3 == null) {
            mInnerOverlayPath3 = new Path();
            mInnerOverlayPath3.moveTo(mLowerLeftArc.left + INNER_PADDING
                    , mLowerLeftArc.bottom - INNER_PADDING -
                            (mLowerLeftArc.bottom - mLowerLeftArc.top - INNER_PADDING) / 2);
            mInnerOverlayPath3.lineTo(mUpperLeftArc.left + INNER_PADDING
                    , mUpperLeftArc.top + INNER_PADDING);
            mInnerOverlayPath3.lineTo(mLowerLeftArc.right -
                            (mLowerLeftArc.right - mLowerLeftArc.left - INNER_PADDING) / 2
                    , mLowerLeftArc.bottom - INNER_PADDING -
                            (mLowerLeftArc.bottom - mLowerLeftArc.top - INNER_PADDING) / 2);
        }

        canvas.drawPath(mInnerOverlayPath,mInnerOverlayPaint);

        canvas.drawPath(mInnerOverlayPath2,mInnerOverlayPaint);

        // useCenter is true, so this fills a quarter-circle wedge rather than drawing an arc
        // stroke, rounding the lower-left corner of the fill.
        canvas.drawArc(mLeftBounds + INNER_PADDING, mBottomBounds - mArcLength
                , mLeftBounds + mArcLength, mBottomBounds - INNER_PADDING
                , 90, 90, true, mInnerOverlayPaint);

        canvas.drawPath(mInnerOverlayPath3,mInnerOverlayPaint);
    }

    /**
     * For each detected corner it draws that corner's arc plus two lines that run outside the
     * frame along the adjacent sides to about their midpoints, forming an L-shaped bracket.
     */
    private void drawMarkersAsNeeded(Canvas canvas){

        // Worked example with a 1080 x 1920 view: the upper-left top line runs from (389, 702) to
        // (520, 691). The end point uses mExtraTiltPixels / 2 = 11, so the line follows the slope
        // of the tilted top edge.
        if(mUpperLeftArucoDetected) {
            canvas.drawArc(mUpperLeftAruco, 180, 90, false, mMarkerPaint);

            //top line
            canvas.drawLine(
                    mLeftBounds + mArcHalfLength - INNER_PADDING, mTopBounds  - INNER_PADDING,
                    mRightBounds - mOverlayWidth/2- INNER_PADDING, mTopBounds- mExtraTiltPixels/2 - INNER_PADDING,
                    mMarkerPaint);

            //left line
            canvas.drawLine(
                    mLeftBounds - INNER_PADDING, mTopBounds + mArcHalfLength - INNER_PADDING,
                    mLeftBounds - INNER_PADDING, mBottomBounds - mArcHalfLength - mOverlayHeight/2,
                    mMarkerPaint);
        }

        if(mUpperRightArucoDetected) {
            canvas.drawArc(mUpperRightAruco, 270, 90, false, mMarkerPaint);

            //right line
            canvas.drawLine(mRightBounds + INNER_PADDING, mTopBounds + mArcHalfLength - mExtraTiltPixels - INNER_PADDING,
                    mRightBounds + INNER_PADDING, mTopBounds + mArcHalfLength - mExtraTiltPixels + mOverlayHeight/2,
                    mMarkerPaint);

            //top line
            canvas.drawLine(
                    mRightBounds + INNER_PADDING - mOverlayWidth/2, mTopBounds - mExtraTiltPixels/2 - INNER_PADDING,
                    mRightBounds + INNER_PADDING - mArcHalfLength, mTopBounds - mExtraTiltPixels - INNER_PADDING,
                    mMarkerPaint);
        }

        if(mLowerLeftArucoDetected) {
            canvas.drawArc(mLowerLeftAruco, 90, 90, false, mMarkerPaint);

            //left line
            canvas.drawLine(
                    mLeftBounds - INNER_PADDING, mBottomBounds - mOverlayHeight/2+ INNER_PADDING,
                    mLeftBounds - INNER_PADDING, mBottomBounds,
                    mMarkerPaint);

            //bottom line
            canvas.drawLine(
                    mLeftBounds - INNER_PADDING + mArcHalfLength, mBottomBounds + INNER_PADDING,
                    mRightBounds - mOverlayWidth/2 - INNER_PADDING, mBottomBounds + mExtraTiltPixels/2 + INNER_PADDING,
                    mMarkerPaint);
        }

        if(mLowerRightArucoDetected) {
            canvas.drawArc(mLowerRightAruco, 0, 90, false, mMarkerPaint);

            //right line
            canvas.drawLine(mRightBounds + INNER_PADDING, mBottomBounds - mOverlayHeight/2 + INNER_PADDING,
                    mRightBounds + INNER_PADDING, mBottomBounds - mArcHalfLength + mExtraTiltPixels,
                    mMarkerPaint);

            //bottom line
            canvas.drawLine(mRightBounds + INNER_PADDING - mOverlayWidth/2, mBottomBounds + mExtraTiltPixels/2 + INNER_PADDING,
                    mRightBounds + INNER_PADDING - mArcHalfLength, mBottomBounds + mExtraTiltPixels + INNER_PADDING,
                    mMarkerPaint);
        }
    }

    /**
     * mStaticLayout wraps at its fixed width from x = 0. Because the paint is CENTER aligned, each
     * line is centered on the translated x position.
     */
    private void drawTextAsNeeded(Canvas canvas){
        canvas.save();
        // The layout is shifted up by half its height so that the block of text is vertically
        // centered on the view center.
        canvas.translate(
                mTranslateX,
                mTranslateY - ((float) mStaticLayout.getHeight() / 2));
        mStaticLayout.draw(canvas);
        canvas.restore();
    }

    private void setupPaints(){
        mLinePaint = new Paint();
        mLinePaint.setColor(OVERLAY_LINE_COLOR);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStrokeWidth(PAINT_STROKE_WIDTH);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeJoin(Paint.Join.ROUND);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);

        // The paint keeps its default FILL style, so the paths drawn with it are filled rather
        // than stroked.
        mInnerOverlayPaint = new Paint();
        mInnerOverlayPaint.setColor(INNER_DARK_OVERLAY_COLOR_TRANSPARENT);


        mTextPaint = new TextPaint();
        mTextPaint.setColor(OVERLAY_LINE_COLOR);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setStrokeJoin(Paint.Join.ROUND);
        mTextPaint.setStrokeCap(Paint.Cap.ROUND);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setTextAlign(Paint.Align.CENTER);


        mMarkerPaint= new Paint();
        mMarkerPaint.setColor(ARUCO_DETECTED_LINE_COLOR);
        mMarkerPaint.setAntiAlias(true);
        mMarkerPaint.setStrokeWidth(PAINT_STROKE_WIDTH_ARUCO);
        mMarkerPaint.setStyle(Paint.Style.STROKE);
        mMarkerPaint.setStrokeJoin(Paint.Join.ROUND);
        mMarkerPaint.setStrokeCap(Paint.Cap.ROUND);

    }

    /**
     * Width and height are zero until layout, so the geometry is deferred to the first global
     * layout callback.
     */
    private void prepareForLayout(){

        mViewTreeObserver = getViewTreeObserver();
        if (mViewTreeObserver.isAlive()) {
            mViewTreeObserver.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // The listener removes itself, so defineConstants runs only for the first
                    // layout and later size changes do not recompute the geometry. The current
                    // observer is used here because the one fetched at construction can be
                    // replaced once the view attaches.
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mViewWidth = getWidth();
                    mViewHeight = getHeight();

                    defineConstants();

                }
            });
        }
    }

    /**
     * Worked example for a 1080 x 1920 view: the overlay is 308 x 476 and the bounds are left 386,
     * right 694, top 722, bottom 1198. The arc length is 47, and both the half length and the tilt
     * are 23. The top line therefore runs from (409, 722) to (671, 699), and the right edge spans
     * y 722 to 1198.
     */
    private void defineConstants(){
        mOverlayWidth = (int)(mViewWidth / SCREEN_DIVISOR);
        // The height is computed from the unrounded width; using the truncated 308 here could give
        // a slightly different result.
        mOverlayHeight = (int)(((mViewWidth / SCREEN_DIVISOR) / WIDTH_RATIO_NUMERATOR ) * HEIGHT_RATIO_DENOMINATOR);

        mLeftBounds = mViewWidth / 2 - mOverlayWidth / 2;
        mRightBounds = mViewWidth / 2 + mOverlayWidth / 2;
        mTopBounds = mViewHeight / 2 - mOverlayHeight / 2;
        mBottomBounds = mViewHeight / 2 + mOverlayHeight / 2;

        mArcLength = (int)(mOverlayHeight * PERCENTAGE_OF_VERTICAL_ARC);
        mArcHalfLength = (int)(mArcLength/2.0f);
        mExtraTiltPixels =  (int)(mArcLength/2.0f);

        mUpperLeftArc = new RectF(mLeftBounds, mTopBounds,
                mLeftBounds + mArcLength, mTopBounds + mArcLength);
        // The upper-right square is raised by the tilt, giving (647, 699, 694, 746) in the
        // example, and the lower-right square is lowered by the same amount.
        mUpperRightArc = new RectF(mRightBounds - mArcLength, mTopBounds -mExtraTiltPixels,
                mRightBounds, mTopBounds + mArcLength - mExtraTiltPixels);
        mLowerLeftArc = new RectF(mLeftBounds, mBottomBounds - mArcLength,
                mLeftBounds + mArcLength, mBottomBounds);
        mLowerRightArc = new RectF(mRightBounds - mArcLength, mBottomBounds - mArcLength + mExtraTiltPixels,
                mRightBounds, mBottomBounds + mExtraTiltPixels);

        mUpperLeftAruco = new RectF(mUpperLeftArc.left - INNER_PADDING, mUpperLeftArc.top - INNER_PADDING,
                mUpperLeftArc.right - INNER_PADDING, mUpperLeftArc.bottom - INNER_PADDING);
        mUpperRightAruco = new RectF(mUpperRightArc.left + INNER_PADDING, mUpperRightArc.top - INNER_PADDING,
                mUpperRightArc.right  + INNER_PADDING, mUpperRightArc.bottom - INNER_PADDING);
        mLowerLeftAruco = new RectF(mLowerLeftArc.left - INNER_PADDING, mLowerLeftArc.top  + INNER_PADDING,
                mLowerLeftArc.right - INNER_PADDING, mLowerLeftArc.bottom + INNER_PADDING);
        mLowerRightAruco = new RectF(mLowerRightArc.left + INNER_PADDING, mLowerRightArc.top  - INNER_PADDING,
                mLowerRightArc.right + INNER_PADDING, mLowerRightArc.bottom + INNER_PADDING);

        // The layout is rebuilt from mTextMessage, so text set through setText before the first
        // layout is kept.
        mStaticLayout = new StaticLayout(
                mTextMessage, mTextPaint,
                (int) (mViewWidth / TEXT_DIVISOR), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        mTranslateX = (float) mViewWidth / 2;
        mTranslateY = (float) mViewHeight / 2;


        // All marker flags are reset, so brackets appear only after updateMarkerVisuals has been
        // called following layout.
        mLowerLeftArucoDetected = false;
        mLowerRightArucoDetected = false;
        mUpperRightArucoDetected = false;
        mUpperLeftArucoDetected = false;
    }

    /**
     * Sets each corner's flag from whether that position appears in the list, regardless of order
     * or duplicates. An empty list clears all four flags, and the list must not be null because
     * indexOf is called on it.
     */
    protected void updateMarkerVisuals(ArrayList<CEMarkerPosition> markers){
        if(markers.indexOf(CEMarkerPosition.LOWER_LEFT) == -1){
            mLowerLeftArucoDetected = false;
        }else{
            mLowerLeftArucoDetected = true;
        }

        if(markers.indexOf(CEMarkerPosition.LOWER_RIGHT) == -1){
            mLowerRightArucoDetected = false;
        }else{
            mLowerRightArucoDetected = true;
        }

        if(markers.indexOf(CEMarkerPosition.UPPER_LEFT) == -1){
            mUpperLeftArucoDetected = false;
        }else{
            mUpperLeftArucoDetected = true;
        }

        if(markers.indexOf(CEMarkerPosition.UPPER_RIGHT) == -1){
            mUpperRightArucoDetected = false;
        }else{
            mUpperRightArucoDetected = true;
        }

        invalidate();
    }


    /**
     * Turns the whole overlay drawing on or off; the view's visibility is not changed here.
     */
    protected void updateVisual(boolean isDisplayingForMeasurement){
        mShouldDisplayForMeasurements = isDisplayingForMeasurement;

        invalidate();
    }

    /**
     * Returns the outer corners of the four arc squares. In the example these are (386, 722),
     * (694, 699), (386, 1198) and (694, 1221), which reflects the tilt on the right side. The
     * rectangles exist only after the first layout.
     */
    public CEOverlayBounds getBounds() {
        return new CEOverlayBounds(
                new PointF(mUpperLeftArc.left, mUpperLeftArc.top),
                new PointF(mUpperRightArc.right, mUpperRightArc.top),
                new PointF(mLowerLeftArc.left, mLowerLeftArc.bottom),
                new PointF(mLowerRightArc.right, mLowerRightArc.bottom)
        );
    }



    //API for customization

    /*
     *  Toggles whether to display the text or not.
     * */
    public void toggleTextDisplayed(boolean shouldDisplay){
        mShouldShowTextInside = shouldDisplay;
        invalidate();
    }

    /*
     *  Sets the text in the overlay
     * */
    public void setText(String text){
        // The layout is rebuilt at once using the current view width, which is still 0 before the
        // first layout; defineConstants rebuilds it at the proper width later.
        mTextMessage = text;
        mStaticLayout = new StaticLayout(
                        mTextMessage, mTextPaint,
                        (int) (mViewWidth / TEXT_DIVISOR), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        invalidate();
    }

    /**
     * sets the paint used for the overlay text
     */
    public void setTextColor(TextPaint paint){
        // The existing mStaticLayout keeps the paint it was built with, so the new paint affects
        // the text only after the next setText or layout rebuild.
        mTextPaint = paint;
        invalidate();
    }

    /**
     * sets the overlay border line color
     */
    public void setOverlayLineColor(Paint paint){
        // Replaces the paint for the frame arcs and lines; the next draw uses it directly.
        mLinePaint = paint;
        invalidate();
    }

    /**
     * sets the paint for the inner overlay shape
     */
    public void setInnerOverlayShapeColor(Paint paint){
        mInnerOverlayPaint = paint;
        invalidate();
    }

    /*
     *  Toggles whether to display the inner overlay region.
     */
    public void toggleInnerOverlayRegion(boolean shouldDisplay){
        mShouldShowInnerOverlay = shouldDisplay;

        invalidate();
    }

    /**
     * sets the paint color for markers detected
     */
    public void setMarkerDetectionPaint(Paint paint){
        // Replaces the paint for the bracket arcs and lines; the next draw uses it directly.
        mMarkerPaint = paint;
        invalidate();
    }



    //Marker visuals

    /**
     * Toggle whether to draw markers or not
     */
    public void toggleMarkerDetectionPaint(boolean shouldDisplay){
        // Only controls drawing; the per-corner detection flags keep their values, so brackets
        // reappear as they were when this is switched back on.
        mShouldDrawMarkers = shouldDisplay;
        invalidate();
    }
}
