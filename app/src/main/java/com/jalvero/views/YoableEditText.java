/*
 * An edit field that keeps its text, or its hint when empty, sized to fit its width. Fitting runs
 * on every layout, after every text change through a TextWatcher added in each constructor, and
 * after the set-and-resize methods. Each fit restarts from the customTextSize dimension and
 * shrinks in 1% steps down to about half, so a size is never carried over from an earlier fit.
 */
package com.jalvero.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.jalvero.R;
import com.jalvero.application.YoApplication;

/**
 *
 * An editable EditText whose text can be dynamically resized to fit it's width.
 *
 */
public class YoableEditText extends YoEditText {

	public YoableEditText(final Context context) {
		super(context);
        addResizeListener();
	}
	
	public YoableEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
        addResizeListener();
	}

	public YoableEditText(final Context context, final AttributeSet attrs, final int defaultStyle) {
		super(context, attrs, defaultStyle);
        addResizeListener();
	}

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Unlike YoTextView there is no flag here, so every layout pass refits.
        resizeToWidth(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight());
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void setTextAndResize(CharSequence text) {
        setText(text);
        resizeToFit();
    }

    public void setTextAndResize(int resid) {
        setText(resid);
        resizeToFit();
    }

    public void setHintAndResize(int resid) {
        setHint(resid);
        resizeToFit();
    }

    /**
     * Uses the current width; before the first layout getWidth() is 0, so non-empty text drops to
     * the lowest size until onLayout refits it with the real width.
     */
    public void resizeToFit() {
        resizeToWidth(getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight());
    }

    /**
     * Resize text to fit a given width
     * @param pixelWidth width to fit the text into
     */
    protected void resizeToWidth(float pixelWidth) {
        try {
            float pixelWidthTemp = pixelWidth * 0.92f; // a little bit of visual padding between edge of text and it's bounding box
            Resources res = YoApplication.getInstance().getResources();
            float defaultTextSize = res.getDimension(R.dimen.customTextSize);

            float delta = defaultTextSize / 100;
            float lowerLimit = defaultTextSize * 0.5f;

            setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
            Paint paint = getPaint();

            // With no text the hint is measured, so the placeholder fits too. If there is no hint
            // either, toString throws, the exception is printed, and the size stays at the default
            // already set.
            String text = "";
            if (getText().length() > 0) {
                text = getText().toString();
            }
            else {
                text = getHint().toString();
            }
            // The first estimate is the width of "O" times the character count; each shrink step
            // after that measures the real text. With "O" at 20px and 10 characters the estimate
            // is 200px, which overflows a 200px field whose usable width is 184px.
            float currentWidth = paint.measureText("O") * text.length();
            float textSize = getTextSize();

            while (currentWidth > pixelWidthTemp && textSize > lowerLimit) {
                textSize -= delta;
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                currentWidth = paint.measureText(text);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void addResizeListener() {
        addTextChangedListener(new ResizeTextWatcher(this));
    }

    /** Fits the text to the field each time it changes. */
    private static class ResizeTextWatcher implements TextWatcher {
        /**
         * Holds the field it resizes; it is created once per field in the constructors.
         */
        private final YoableEditText view;

        ResizeTextWatcher(YoableEditText view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Resizing changes only the text size, not the text, so this does not set off another
            // change callback.
            view.resizeToFit();
        }
    }
}
