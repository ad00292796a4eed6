/*
 * Draws one dot per adapter page, centred horizontally, and overlays a white dot on the current
 * page. The view registers itself as the pager's page-change listener, records the position and
 * scroll fraction from each callback, redraws, and then forwards the callback to an optional
 * second listener. onDraw reads the page count from the adapter on every draw, so nothing appears
 * until a pager with an adapter is set.
 */
package com.jalvero.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/** A row of dots under a ViewPager, one a page; the current page's dot is filled white. */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private float extraSpacing;
    private boolean snap;
    private int currentPage;
    private float pageOffset;
    private ViewPager.OnPageChangeListener listener;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        pagePaint.setColor(Color.GRAY);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        currentPaint.setColor(Color.WHITE);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // This takes the pager's single listener slot, which is why other code must register
        // through setOnPageChangeListener here to keep receiving page events.
        viewPager.setOnPageChangeListener(this);
        currentPage = pager.getCurrentItem();
        invalidate();
    }

    /** Gets the pager's page changes after the indicator. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setExtraSpacing(float spacing) {
        extraSpacing = spacing;
        invalidate();
    }

    public void setPageColor(int color) {
        pagePaint.setColor(color);
        invalidate();
    }

    /** With snap the current dot jumps when a page settles; without, it follows the scroll. */
    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    public void setStrokeWidth(float width) {
        strokePaint.setStrokeWidth(width);
        invalidate();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        float radius = getHeight() / 4f;
        float step = radius * 2 + extraSpacing;
        // The radius is a quarter of the height, so each dot is half the height across. Example:
        // height 40, width 200, five pages, no extra spacing gives radius 10 and step 20; the
        // first centre is at (200 - 80) / 2 = 60, and the centres run 60, 80, 100, 120, 140.
        float left = (getWidth() - step * (count - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + step * i, y, radius, pagePaint);
            if (strokePaint.getStrokeWidth() > 0) {
                canvas.drawCircle(left + step * i, y, radius, strokePaint);
            }
        }
        // Without snap the dot slides between centres: on page 1, scrolled 0.5 towards page 2, it
        // is drawn at left + 1.5 steps.
        float current = snap ? currentPage : currentPage + pageOffset;
        canvas.drawCircle(left + step * current, y, radius, currentPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        // Clears the partial scroll so that the dot sits on the selected page's centre until the
        // next scroll callback.
        pageOffset = 0;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
