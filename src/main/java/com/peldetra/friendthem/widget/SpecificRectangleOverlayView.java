package com.peldetra.friendthem.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.util.Utils;

/**
 * Dimmed overlay with two rounded transparent windows cut into it. The top window comes from the
 * top-rectangle coordinates. The bottom one spans the screen width minus a margin on each side,
 * starting at topCoordBottomRect with a fixed height.
 */
public class SpecificRectangleOverlayView extends LinearLayout {

    private Bitmap bitmap; // Used to draw osCanvas

    private boolean isTouchable = true;

    private float leftCoordBottomRect = (float) 0.0;
    private float rightCoordBottomRect = (float) 0.0;
    private float topCoordBottomRect = (float) 0.0;
    private float bottomCoordBottomRect = (float) 0.0;

    private float leftCoordTopRect = (float) 0.0;
    private float rightCoordTopRect = (float) 0.0;
    private float topCoordTopRect = (float) 0.0;
    private float bottomCoordTopRect = (float) 0.0;

    private int[] screenSize;

    private float rectangleBottomHeight;
    private float marginBottomRect;

    public SpecificRectangleOverlayView(Context context) {
        super(context);
    }

    public SpecificRectangleOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpecificRectangleOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SpecificRectangleOverlayView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

    }

    /**
     * Draws overlay with transparent rectangle on its canvas.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Executes parent method
        super.dispatchDraw(canvas);
        // Created bitmap with alpha channel
        createWindowFrame();
        // Draws created bitmap over native osCanvas.
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    /**
     * Method creates new bitmap and transparent rectangle on it.
     */
    protected void createWindowFrame() {
        // Creates new bitmap with Alpha channel and on its basis
        //  creates new osCanvas.
        bitmap = Bitmap.createBitmap(getWidth(), // Width
                getHeight(), // Height
                Bitmap.Config.ARGB_8888 // Config
        );
        // The bitmap is rebuilt at the view's current size on every draw and painted after the
        // children, so it covers them. Bitmap.createBitmap throws if the width or height is zero.
        Canvas osCanvas = new Canvas(bitmap);
        // Creates rectangle same with screen sizes
        RectF outerRectangle = new RectF(
                0,
                0,
                getWidth(),
                getHeight()
        );
        // Creates paint settings for semi-transparent background
        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // setColor also sets alpha, so setAlpha(200) must come after it; 200 of 255 leaves the dim
        // layer about 78% opaque.
        backgroundPaint.setColor(getResources().getColor(R.color.rectangles_frame_overlay));
        // Draws rectangle on transparent bitmap
        backgroundPaint.setAlpha(200);
        // The dim layer goes down first so the windows drawn next can be cleared out of it.
        osCanvas.drawRect(outerRectangle, backgroundPaint);
        // Creates rectangle frame
        createTopRectangle(osCanvas);
        createBottomRectangle(osCanvas);

        // Must run after createTopRectangle, otherwise that outline would be painted back over the
        // cleared band.
        hideCenterStroke(osCanvas);
    }

    private void createTopRectangle(Canvas osCanvas) {
        // Creates rectangle for transparent space
        final float margin = getResources().getDimension(R.dimen.margin_default);
        float cornersRound = getResources().getDimension(R.dimen.corners_round);

        // The left edge moves right by the margin and the bottom moves down by twice the corner
        // radius, e.g. a radius of 8 px adds 16 px. All edges are rounded to whole pixels.
        RectF frameToDraw = new RectF(
                Math.round(leftCoordTopRect + margin),
                Math.round(topCoordTopRect),
                Math.round(rightCoordTopRect),
                Math.round(bottomCoordTopRect + cornersRound * 2)
        );

        // This one used to make transparent rectangle on created bitmap
        Paint transparentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        transparentPaint.setColor(Color.TRANSPARENT);
        // SRC_OUT keeps the source only where the destination is empty. With a fully transparent
        // source, every covered pixel ends with alpha 0, so the children show through.
        transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        // Draws rectangle for transparent area
        osCanvas.drawRoundRect(frameToDraw, cornersRound, cornersRound, transparentPaint);

        // Creates paint settings for frame
        float strokeWidth = getResources().getDimension(R.dimen.stroke_width);
        // The outline is drawn after the clearing so it is not erased. A stroke is centered on the
        // edge, so half its width falls inside the window.
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(getResources().getColor(R.color.stroke));
        // Draws frame for transparent area
        osCanvas.drawRoundRect(frameToDraw, cornersRound, cornersRound, strokePaint);
    }

    /**
     * The screen size is read again on every draw, and only its first element is used, as the
     * right edge. Example: margin 16 and screenSize[0] of 1080 give a window from 16 to 1064.
     */
    private void createBottomRectangle(Canvas osCanvas) {
        // Creates rectangle for transparent space
        screenSize = Utils.getScreenSize(BaseApplication.instance);
        rectangleBottomHeight = getResources().getDimension(R.dimen.height_rectangle_bottom);
        marginBottomRect = getResources().getDimension(R.dimen.margin_default);
        float cornersRound = getResources().getDimension(R.dimen.corners_round);

        RectF frameToDraw = new RectF(
                Math.round(marginBottomRect),
                Math.round(topCoordBottomRect),
                Math.round(screenSize[0] - marginBottomRect),
                Math.round(topCoordBottomRect + rectangleBottomHeight)
        );

        // This one used to make transparent rectangle on created bitmap
        Paint transparentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        transparentPaint.setColor(Color.TRANSPARENT);
        transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        // Draws rectangle for transparent area
        osCanvas.drawRoundRect(frameToDraw, cornersRound, cornersRound, transparentPaint);

        // Creates paint settings for frame
        float strokeWidth = getResources().getDimension(R.dimen.stroke_width);
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(getResources().getColor(R.color.stroke));
        // Draws frame for transparent area
        osCanvas.drawRoundRect(frameToDraw, cornersRound, cornersRound, strokePaint);
    }

    private void hideCenterStroke(Canvas osCanvas) {
        final float margin = getResources().getDimension(R.dimen.margin_default);

        float cornersRound = getResources().getDimension(R.dimen.corners_round);
        float strokeWidth = getResources().getDimension(R.dimen.stroke_width);

        // Clears the lower edge of the top window's outline. Horizontally it starts at the inner
        // edge of the side strokes (frame edge plus half the stroke width), so the sides stay.
        // Vertically it runs down to one stroke width past the frame's bottom. For example, a 4 px
        // stroke covering bottom ±2 is cleared down to bottom +4.
        RectF frameToHide = new RectF(
                leftCoordTopRect + margin + strokeWidth / 2,
                topCoordTopRect + strokeWidth + cornersRound * 2,
                rightCoordTopRect - strokeWidth / 2,
                bottomCoordTopRect + cornersRound * 2 + strokeWidth
        );

        // This one used to make transparent rectangle on created bitmap
        Paint transparentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        transparentPaint.setColor(Color.TRANSPARENT);
        transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        // Draws rectangle for transparent area
        osCanvas.drawRect(frameToHide, transparentPaint);
    }

    /**
     * Returns whether this View is in a layout editor mode(works in Android Studio)
     * allowing it to change it's preview behaviour
     *
     * @return True if this View is in edit mode
     */
    @Override
    public boolean isInEditMode() {
        return true;
    }

    /**
     * Calls when new layout parameters is need to be applied to the view
     * for example when orientation of device has been changed
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        bitmap = null;
    }

    /**
     * This method used to not allow user to interact with views underneath of instance of dimmer overlay view
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Consuming every event here also keeps touches from this overlay's own children.
        return true;
    }

    public float getLeftCoordBottomRect() {
        return leftCoordBottomRect;
    }

    public void setLeftCoordBottomRect(float leftCoordBottomRect) {
        this.leftCoordBottomRect = leftCoordBottomRect;
    }

    public float getRightCoordBottomRect() {
        return rightCoordBottomRect;
    }

    public void setRightCoordBottomRect(float rightCoordBottomRect) {
        this.rightCoordBottomRect = rightCoordBottomRect;
    }

    public float getTopCoordBottomRect() {
        return topCoordBottomRect;
    }

    public void setTopCoordBottomRect(float topCoordBottomRect) {
        this.topCoordBottomRect = topCoordBottomRect;
    }

    public float getBottomCoordBottomRect() {
        return bottomCoordBottomRect;
    }

    public void setBottomCoordBottomRect(float bottomCoordBottomRect) {
        this.bottomCoordBottomRect = bottomCoordBottomRect;
    }

    public float getLeftCoordTopRect() {
        return leftCoordTopRect;
    }

    public void setLeftCoordTopRect(float leftCoordTopRect) {
        this.leftCoordTopRect = leftCoordTopRect;
    }

    public float getRightCoordTopRect() {
        return rightCoordTopRect;
    }

    public void setRightCoordTopRect(float rightCoordTopRect) {
        this.rightCoordTopRect = rightCoordTopRect;
    }

    public float getTopCoordTopRect() {
        return topCoordTopRect;
    }

    public void setTopCoordTopRect(float topCoordTopRect) {
        this.topCoordTopRect = topCoordTopRect;
    }

    public float getBottomCoordTopRect() {
        return bottomCoordTopRect;
    }

    public void setBottomCoordTopRect(float bottomCoordTopRect) {
        this.bottomCoordTopRect = bottomCoordTopRect;
    }

    public boolean isTouchable() {
        return isTouchable;
    }

    public void setTouchable(boolean touchable) {
        isTouchable = touchable;
    }
}
