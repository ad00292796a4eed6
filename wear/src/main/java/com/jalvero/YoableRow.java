package com.jalvero;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A contact's row: a single tap sends a Yo, a double tap a Yo with location. The tag is the row's
 * YoViewHolder, set by MainActivity's adapter.
 */
public class YoableRow extends FrameLayout {

    private final GestureDetector gestureDetector;

    public YoableRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return sendYo(false);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return sendYo(true);
            }
        });
    }

    private boolean sendYo(boolean location) {
        ((MainActivity) getContext()).sendYoMessage((YoViewHolder) getTag(), location);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
