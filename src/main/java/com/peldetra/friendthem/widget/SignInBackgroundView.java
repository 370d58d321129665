/*
 * Paints a grey background with a soft lighter oval in the middle. A one-time pre-draw listener
 * waits until the view has a size, then builds a radial gradient centred in the view and fading
 * out to the background grey. onDraw fills an oval spanning the whole view with that gradient.
 */
package com.peldetra.friendthem.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

public final class SignInBackgroundView extends View {

    private Paint paint;
    private RectF rect;

    public SignInBackgroundView(final Context context) {
        super(context);
        init();
    }

    public SignInBackgroundView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SignInBackgroundView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setBackgroundColor(Color.parseColor("#a6a6a6"));

        paint = new Paint();

        // The listener removes itself on its first call, so the rect and gradient keep the size
        // from that first draw even if the view is resized later.
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                getViewTreeObserver().removeOnPreDrawListener(this);
                rect = new RectF(0, 0, getWidth(), getHeight());

                // The radius is half the width. On a 1080 px wide view it reaches the edge colour
                // 540 px from the centre. CLAMP then keeps that grey, which matches the
                // background, so any part of the oval beyond the radius blends into the
                // background.
                RadialGradient shader = new RadialGradient(rect.centerX(), rect.centerY(), rect.width() / 2, Color.parseColor("#f7f7f7"), Color.parseColor("#a6a6a6"), Shader.TileMode.CLAMP);
                paint.setShader(shader);

                return true;
            }
        });
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // rect is set in the pre-draw listener, which runs before the first draw.
        canvas.drawOval(rect, paint);
    }
}
