/*
 * A ViewPager whose swiping can be switched off at run time. Both touch handlers read the
 * pagingEnabled flag, which starts true, so the pager behaves normally until
 * setPagingEnabled(false) is called.
 */
package com.jalvero.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class YoStoreDetailViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public YoStoreDetailViewPager(Context context) {
        super(context);
    }

    public YoStoreDetailViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(this.pagingEnabled) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    /**
     * When paging is off, returning false here and in onTouchEvent means the pager never takes
     * over a gesture from its children and never scrolls from a swipe, while the children still
     * get their touches.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(this.pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

}
