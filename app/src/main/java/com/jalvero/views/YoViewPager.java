/*
 * Turns page changes into a flip animation instead of a slide, and ignores touch so pages move
 * only when code changes the current item. The constructors swap ViewPager's private scroller for
 * a FixedDurationScroller through reflection, and setScrollDurationFactor passes a factor on to
 * it. On each onPageScrolled callback the pager works out the direction relative to the item it
 * started from, looks up the fragment views of the two visible pages, and has transformPages hand
 * a_2 each page's half size, offset and rotation with hardware layers on. When the offset returns
 * to zero it drops those layers and goes back to IDLE.
 */
package com.jalvero.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;

import com.c.c.a_2;

import java.lang.reflect.Field;

/**
 * Gives flipping animation capabilities to a {@link ViewPager}
 *
 */
public class YoViewPager extends ViewPager {
    private int anchorItem;
    /**
     * Starts as null, which matches none of the IDLE checks, until the first callback with a zero
     * offset sets it to IDLE.
     */
    private ScrollState scrollState;
    /**
     * Scratch values, rewritten for each page on every transform.
     */
    private float rotation;
    private float offset;
    private View leftView;
    private View rightView;
    private FixedDurationScroller scroller = null;

    public YoViewPager(Context context) {
        super(context);
        initScroller();
    }

    public YoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    /**
     * Reads ViewPager's private mScroller and static sInterpolator fields and replaces the
     * scroller with one built on that interpolator. If any reflective step throws, the exception
     * is printed and this.scroller stays null.
     */
    private void initScroller() {
        try {
            setFocusableInTouchMode(false);

            Class<?> viewpager = ViewPager.class;
            Field scroller = viewpager.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Field interpolator = viewpager.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            this.scroller = new FixedDurationScroller(this, getContext(),
                    (Interpolator)interpolator.get(null));
            scroller.set(this, this.scroller);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Needs initScroller to have succeeded; otherwise this.scroller is null here.
     */
    public void setScrollDurationFactor(double scrollFactor) {
        this.scroller.setScrollDurationFactor(scrollFactor);
    }

    /**
     * Returning false from both touch handlers keeps the pager from reacting to swipes at all.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void onPageScrolled(int pageNumber, float f, int distance) {
        // A scroll starts when the state is IDLE and the offset is above zero. ViewPager reports
        // the left-hand page, so if that page is the current item the move goes to the next page,
        // otherwise to the previous: from item 2, reaching page 3 reports 2 (GOING_RIGHT) and
        // reaching page 1 reports 1 (GOING_LEFT).
        if ((scrollState == ScrollState.IDLE) && f > 0) {
            anchorItem = getCurrentItem();
            scrollState = (pageNumber == anchorItem) ?
                    ScrollState.GOING_RIGHT : ScrollState.GOING_LEFT;
        }

        // Later callbacks can contradict the first guess, so the state is flipped to match the
        // page actually reported.
        boolean goingRight = pageNumber == anchorItem;
        if (scrollState == ScrollState.GOING_RIGHT && !goingRight) {
            //oops, it was a wrong guess
            scrollState = ScrollState.GOING_LEFT;
        }
        else if (scrollState == ScrollState.GOING_LEFT && goingRight) {
            scrollState = ScrollState.GOING_RIGHT;
        }

        // a near-zero offset is treated as zero
        float currentOffset = isNearZero(f) ? 0 : f;
        // The adapter must be a FragmentStatePagerAdapter, or this cast throws. instantiateItem is
        // used to get the fragments already shown for the left page and the one after it.
        final FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter)getAdapter();
        leftView = ((Fragment) adapter.instantiateItem(this, pageNumber)).getView();
        // The last page has no page to its right.
        rightView = pageNumber + 1 < adapter.getCount() ?
                ((Fragment)adapter.instantiateItem(this, pageNumber + 1)).getView() : null;

        transformPages(leftView, rightView, currentOffset, distance);
        super.onPageScrolled(pageNumber, f, distance);

        // A zero offset means a page is fully settled, so the hardware layers are released and the
        // next movement is detected afresh.
        if (currentOffset == 0) {
            if (Build.VERSION.SDK_INT > 10) {
                clearHardwareLayers();
            }
            scrollState = ScrollState.IDLE;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void transformPages(View left, View right, float f, int distance) {
        // Nothing is transformed while idle, so a settled page keeps its last transform.
        if (scrollState == ScrollState.IDLE) return;

        if (left != null) {
            // unsupported for pre-honeycomb devices
            if (Build.VERSION.SDK_INT > 10) {
                // enable hardware acceleration
                setHardwareLayer(left, true);
            }
            // The left page turns from 0° to 180° as the offset goes from 0 to 1; past 90° it
            // faces away and is hidden. At f = 0.3 it is 54° and shown, at f = 0.6 it is 108° and
            // hidden.
            rotation = 180 * f;
            if (rotation > 90) {
                // hide the page when rotation is superior more than 90deg
                left.setVisibility(View.INVISIBLE);
            }
            else {
                // the page may be hidden because was flipped,
                // restore visibility
                if (left.getVisibility() == View.INVISIBLE) {
                    left.setVisibility(View.VISIBLE);
                }

                // The left page gets the scrolled pixel distance as its offset.
                offset = distance;

                a_2.b(left, left.getMeasuredWidth() * 0.5f);
                a_2.c(left, left.getMeasuredHeight() * 0.5f);
                a_2.i(left, offset);
                a_2.f(left, rotation);
            }
        }

        if (right != null) {
            // unsupported for pre honeycomb devices
            if (Build.VERSION.SDK_INT > 10) {
                // enable hardware acceleration
                setHardwareLayer(right, true);
            }
            // The right page runs from -180° to 0° over the same offsets, so at f = 0.3 it is
            // -126° and hidden, at f = 0.6 -72° and shown. At exactly 0.5 both pages sit at ±90°
            // and stay visible.
            rotation = -180 * (1.0f - f);
            if (rotation < -90) {
                // hide the page when rotation is inferior than -90deg
                right.setVisibility(View.INVISIBLE);
            }
            else {
                // the page may be hidden because was flipped,
                // restore visibility
                if (right.getVisibility() == View.INVISIBLE) {
                    right.setVisibility(View.VISIBLE);
                }

                // Pulls the right page back by one page width plus the margin, less the distance
                // scrolled: width 1080, margin 0 and distance 324 give -756.
                offset = - getWidth() - getPageMargin() + distance;
                float foo = right.getMeasuredWidth() * 0.5f;
                // Below SDK 15 the value passed for the right page is its full width plus 50
                // rather than half its width.
                if (Build.VERSION.SDK_INT < 15) {
                    foo = right.getMeasuredWidth() + 50;
                }
                a_2.b(right, foo);
                a_2.c(right, right.getMeasuredHeight() * 0.5f);
                a_2.i(right, offset);
                a_2.f(right, rotation);
            }

        }
    }

    /**
     * Offsets under 0.0001 in magnitude count as zero, so a scroll that ends a hair off zero still
     * settles.
     */
    private boolean isNearZero(float f) {
        final double EPSILON = 0.0001;
        return Math.abs(f) < EPSILON ;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setHardwareLayer(View v, boolean hardwareLayer) {
        int layerType = hardwareLayer ? View.LAYER_TYPE_HARDWARE :
                View.LAYER_TYPE_NONE;
        // The layer type is set only when it differs, so repeated callbacks don't reset it on
        // every frame.
        if (layerType != v.getLayerType()) {
            v.setLayerType(layerType, null);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void clearHardwareLayers() {
        // Walks every child, not only the two pages last transformed, so layers left on earlier
        // pages are also released.
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            if (childAt.getLayerType() != View.LAYER_TYPE_NONE) {
                childAt.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }
    }
}
