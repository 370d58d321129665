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

import com.peldetra.friendthem.R;

/**
 * Dimmed overlay with two rounded transparent windows. Each window is drawn around the bounds
 * given by its coordinate setters and widened outward on every side. Both outlines stay closed.
 */
public class TwoRectanglesOverlayView extends LinearLayout {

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

    public TwoRectanglesOverlayView(Context context) {
        super(context);
    }

    public TwoRectanglesOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoRectanglesOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TwoRectanglesOverlayView(Context context, AttributeSet attrs, int defStyleAttr,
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
        // Rebuilt on every draw at the current size and painted after the children, so it covers
        // them. A zero width or height makes createBitmap throw.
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
        // setAlpha(200) below must stay after setColor, which overwrites alpha; 200 of 255 is
        // about 78% opaque.
        backgroundPaint.setColor(getResources().getColor(R.color.rectangles_frame_overlay));
        // Draws rectangle on transparent bitmap
        backgroundPaint.setAlpha(200);
        // The dim layer goes first; the windows are cleared from it afterwards.
        osCanvas.drawRect(outerRectangle, backgroundPaint);
        // Creates rectangle frame
        createRectangle(osCanvas, true);
        // The windows are cleared and stroked in turn. The top outline is then stroked again on a
        // transparent layer, where clearing has no effect, so it stays closed where they overlap.
        createRectangle(osCanvas, false);
        int layer = osCanvas.saveLayer(outerRectangle, null, Canvas.ALL_SAVE_FLAG);
        createRectangle(osCanvas, true);
        osCanvas.restoreToCount(layer);
    }

    private void createRectangle(Canvas osCanvas, boolean isForTopRectangle) {
        // Creates rectangle for transparent space
        float margin = getResources().getDimension(R.dimen.margin_default);
        float marginForButtons = getResources().getDimension(R.dimen.margin_for_transparent_buttons);
        final RectF frameToDraw;
        if (isForTopRectangle) {
            // The top window grows by the margin on each side, e.g. left 100 with a 16 px margin
            // becomes 84 and right 300 becomes 316. Edges are rounded to whole pixels.
            frameToDraw = new RectF(
                    Math.round(leftCoordTopRect - margin),
                    Math.round(topCoordTopRect - margin),
                    Math.round(rightCoordTopRect + margin),
                    Math.round(bottomCoordTopRect + margin));
        } else {
             // The bottom window grows by margin_for_transparent_buttons instead, so the two
             // windows can be padded differently.
             frameToDraw = new RectF(
                    Math.round(leftCoordBottomRect - marginForButtons),
                    Math.round(topCoordBottomRect - marginForButtons),
                    Math.round(rightCoordBottomRect + marginForButtons),
                    Math.round(bottomCoordBottomRect + marginForButtons));
        }

        float cornersRound = getResources().getDimension(R.dimen.corners_round);

        // This one used to make transparent rectangle on created bitmap
        Paint transparentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        transparentPaint.setColor(Color.TRANSPARENT);
        // SRC_OUT with a transparent source leaves alpha 0 under the shape, which cuts the window
        // out of the dim layer.
        transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        // Draws rectangle for transparent area
        osCanvas.drawRoundRect(frameToDraw, cornersRound, cornersRound, transparentPaint);

        // Creates paint settings for frame
        float strokeWidth = getResources().getDimension(R.dimen.stroke_width);
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        // The top outline uses stroke_primary and the bottom uses stroke, so the two windows can
        // be told apart.
        if (isForTopRectangle) {
            strokePaint.setColor(getResources().getColor(R.color.stroke_primary));
        } else {
            strokePaint.setColor(getResources().getColor(R.color.stroke));
        }
        // Draws frame for transparent area
        osCanvas.drawRoundRect(frameToDraw, cornersRound, cornersRound, strokePaint);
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
