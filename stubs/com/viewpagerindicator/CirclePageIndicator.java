/*
 * Stand-in for ViewPagerIndicator's CirclePageIndicator: not served by any registry; only the
 * members this app calls.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of the bound ViewPager: every dot is outlined and the current
 * page's dot is filled. It follows the pager's page changes.
 */
public class CirclePageIndicator extends View {
    private static final float RADIUS_DP = 3f;
    private static final float STROKE_DP = 1f;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;

    private ViewPager viewPager;
    private int currentPage;
    private boolean centered;

    private final ViewPager.OnPageChangeListener pageChangeListener =
            new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // The filled dot moves only when a page is selected, whereas the library also
                    // moves it while the pager scrolls.
                    currentPage = position;
                    invalidate();
                }
            };

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attrs only reach View, so the radius, colours and centring stay at these fixed values,
     * unlike the library, which reads them from XML attributes.
     */
    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        radius = RADIUS_DP * density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.GRAY);
        strokePaint.setStrokeWidth(STROKE_DP * density);
    }

    /**
     * Centres the dots in the view's width instead of starting them at the left padding.
     */
    public void setCentered(boolean centered) {
        this.centered = centered;
        invalidate();
    }

    /**
     * Binds the indicator to the pager (again after the pager got a new adapter): one dot per
     * page, the current item marked.
     */
    public void setViewPager(ViewPager view) {
        // A null pager or one without an adapter is accepted and draws no dots, unlike the
        // library, which throws IllegalStateException for a pager with no adapter.
        if (viewPager != view) {
            if (viewPager != null) {
                viewPager.removeOnPageChangeListener(pageChangeListener);
            }
            viewPager = view;
            if (viewPager != null) {
                viewPager.addOnPageChangeListener(pageChangeListener);
            }
        }
        currentPage = viewPager == null ? 0 : viewPager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        if (viewPager == null) {
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        float stroke = strokePaint.getStrokeWidth();
        int wanted = (int) Math.ceil(getPaddingLeft() + getPaddingRight()
                + (count > 0 ? count * 2 * radius + (count - 1) * radius : 0) + stroke);
        int wantedHeight = (int) Math.ceil(getPaddingTop() + getPaddingBottom()
                + 2 * radius + stroke);
        setMeasuredDimension(resolveSize(wanted, widthMeasureSpec),
                resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        int current = Math.min(Math.max(currentPage, 0), count - 1);
        float step = 3 * radius;
        float rowWidth = count * 2 * radius + (count - 1) * radius;
        float left = getPaddingLeft();
        if (centered) {
            float space = getWidth() - getPaddingLeft() - getPaddingRight();
            left += (space - rowWidth) / 2f;
        }
        float cy = getPaddingTop() + radius + strokePaint.getStrokeWidth() / 2f;
        for (int i = 0; i < count; i++) {
            float cx = left + radius + i * step;
            if (i == current) {
                canvas.drawCircle(cx, cy, radius, fillPaint);
            }
            canvas.drawCircle(cx, cy, radius, strokePaint);
        }
    }
}
