package com.peldetra.friendthem.widget;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.peldetra.friendthem.BaseApplication;

/**
 * Sets the styled letter of the app title in the bold app font and lifts it slightly above the
 * baseline. Used together with a TextAppearanceSpan on the last letter of the title.
 */
public class CustomCharacterSpan extends MetricAffectingSpan {

    /**
     * The lift as a share of the text's ascent.
     */
    private static final float BASELINE_SHIFT_RATIO = 0.1f;

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(TextPaint paint) {
        Typeface typeface = BaseApplication.fontBold;
        if (typeface != null) {
            paint.setTypeface(typeface);
        } else {
            paint.setFakeBoldText(true);
        }
        paint.baselineShift += (int) (paint.ascent() * BASELINE_SHIFT_RATIO);
    }
}
