/*
 * Draws a dimming layer over this layout's children with a transparent rounded window cut out of
 * it, and strokes a border around that window. The window's edges come from four coordinates, set
 * through a constructor or the setters, in this view's pixel space. After the children are drawn,
 * every pass builds a fresh view-sized bitmap holding the overlay and draws it on top. Touches are
 * swallowed unless the view is made touchable, and the border colour switches between two
 * resources.
 */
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

public class RectangleOverlayView extends LinearLayout {

    private Bitmap bitmap;
    /**
     * Chooses the border colour: photo_icon_color when true, red_color when false.
     */
    private boolean isDefaultColor = true;
    private boolean isTouchable = false;

    /**
     * All four edges default to 0, which gives an empty window until coordinates are supplied.
     */
    private float leftCoord = 0;
    private float rightCoord = 0;
    private float topCoord = 0;
    private float bottomCoord = 0;


    public RectangleOverlayView(Context context) {
        super(context);
    }

    /**
     * The parameters come in the order left, right, top, bottom. The fields are matched by name,
     * so swapping arguments at a call site moves the window.
     */
    public RectangleOverlayView(Context context, float leftCoord, float rightCoord, float topCoord, float bottomCoord) {
        super(context);
        this.leftCoord = leftCoord;
        this.topCoord = topCoord;
        this.rightCoord = rightCoord;
        this.bottomCoord = bottomCoord;
    }

    public RectangleOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RectangleOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RectangleOverlayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }



    /**
     * super.dispatchDraw draws the children first, so the overlay bitmap ends up on top of them.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        createWindowFrame();
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    protected void createWindowFrame() {
        // A new ARGB_8888 bitmap is allocated on every draw. Bitmap.createBitmap throws when the
        // width or height is 0, so this assumes the view has been laid out with a non-zero size.
        bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

        Canvas osCanvas = new Canvas(bitmap);

        float horizontalInset = getResources().getDimension(R.dimen.small_padding);
        // Only the left and right edges get the small_padding inset. Each edge is rounded to whole
        // pixels, so leftCoord 100.4 with a 16 px inset becomes round(116.4) = 116.
        RectF frameToDraw =
                new RectF(Math.round(leftCoord + horizontalInset), Math.round(topCoord), Math.round(rightCoord - horizontalInset), Math.round(bottomCoord));
        RectF outerRectangle = new RectF(0, 0, getWidth(), getHeight());

        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(getResources().getColor(R.color.bacground_blur_color));
        // An alpha of 200 out of 255 leaves the dimming layer about 78% opaque.
        backgroundPaint.setAlpha(200);
        osCanvas.drawRect(outerRectangle, backgroundPaint);

        float roundedRectangleRadius = getResources().getDimension(R.dimen.medium_padding);
        Paint roundRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        roundRectPaint.setColor(Color.TRANSPARENT);
        // The paint colour is fully transparent, and SRC_OUT keeps only the source's alpha where
        // the destination was opaque. Drawing the rounded rect with it therefore clears those
        // pixels, leaving a see-through window.
        roundRectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        osCanvas.drawRoundRect(frameToDraw, roundedRectangleRadius, roundedRectangleRadius, roundRectPaint);

        float lineWidth = getResources().getDimension(R.dimen.line_short_divider_height);
        Paint lineRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineRectPaint.setStyle(Paint.Style.STROKE);
        lineRectPaint.setStrokeWidth(lineWidth);

        if (isDefaultColor) {
            lineRectPaint.setColor(getResources().getColor(R.color.photo_icon_color));
        } else {
            lineRectPaint.setColor(getResources().getColor(R.color.red_color));
        }

        // The border is drawn after the cut, with the same rect and corner radius, so it traces
        // the window's edge.
        osCanvas.drawRoundRect(frameToDraw, roundedRectangleRadius, roundedRectangleRadius, lineRectPaint);

    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    /**
     * Drops the reference to the last overlay after each layout. The next dispatchDraw builds one
     * at the current size anyway.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        bitmap = null;
    }

    /**
     * Consumes every touch unless isTouchable is set, in which case touches reach the children.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isTouchable) {
            return super.dispatchTouchEvent(ev);
        }
        return true ;
    }

    /**
     * The setters only store values and do not call invalidate, so new edges or colours appear on
     * the next redraw.
     */
    public void setLeftCoord(float leftCoord) {
        this.leftCoord = leftCoord;
    }

    public void setRightCoord(float rightCoord) {
        this.rightCoord = rightCoord;
    }

    public void setTopCoord(float topCoord) {
        this.topCoord = topCoord;
    }

    public void setBottomCoord(float bottomCoord) {
        this.bottomCoord = bottomCoord;
    }

    public boolean isTouchable() {
        return isTouchable;
    }

    public void setTouchable(boolean touchable) {
        isTouchable = touchable;
    }

    public void setDefaultColor(boolean defaultColor) {
        isDefaultColor = defaultColor;
    }
}
