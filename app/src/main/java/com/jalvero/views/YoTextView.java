/*
 * A TextView that shrinks its text size until the text fits on one line of the view's width. The
 * shouldResize flag gates the work: onLayout fits the text only while it is set, resizeText clears
 * it after a fit, and the setTextAndResize methods set it again before changing the text so the
 * next layout refits.
 */
package com.jalvero.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.jalvero.R;
import com.jalvero.application.YoApplication;

/**
 * A dynamically resizable TextView
 */
public class YoTextView extends TextView {
    // whether the text should be resized on the next layout
    private boolean shouldResize = true;

    public YoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YoTextView(Context context) {
        super(context);
    }

    public void setShouldResize(Boolean flag) {
        this.shouldResize = flag;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (shouldResize) {
            // The width is the laid-out width minus the compound paddings on both sides.
            resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight());
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    public void setTextAndResize(CharSequence text) {
        setShouldResize(true);
        setText(text);
    }

    public void setTextAndResize(int resid) {
        setShouldResize(true);
        setText(resid);
    }

    protected void resizeText(float pixelWidth) {
        // a little bit of visual padding between edge of text and it's bounding box
        // without this the glyphs get chopped off
        pixelWidth *= 0.92f;
        try {
            Resources res = YoApplication.getInstance().getResources();
            float defaultTextSize = res.getDimension(R.dimen.customTextSize);
            // The size always starts from the customTextSize dimension and drops by 1% of it per
            // step, stopping at about half. For a default of 40px, delta is 0.4 and the floor
            // 20px, so text is tried at 40, 39.6, 39.2 and so on until it fits 92% of the width.
            float delta = defaultTextSize / 100;
            float lowerLimit = defaultTextSize * 0.5f;

            setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
            Paint paint = getPaint();

            String text = getText().toString();
            float currentWidth = paint.measureText(text);
            float currentSize = getTextSize();

            while (currentWidth > pixelWidth && currentSize > lowerLimit) {
                currentSize -= delta;
                setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
                currentWidth = paint.measureText(text);
            }

            // Cleared only when the fit ran through; if an exception is thrown the flag stays set
            // and the next layout tries again.
            shouldResize = false;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
