/*
 * TextView that shrinks its text to fit the width it is laid out at. setTextAndResize sets a flag,
 * the next onLayout measures the usable width and doResizeText steps the size down from the
 * default dimension, then clears the flag so later layouts keep that size.
 */
package com.jalvero;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class YoAutoTextSizeTextView extends TextView {

	//Whether the text size should be recomputed on the next layout.
	
	private boolean mShouldResize = true;

	public YoAutoTextSizeTextView(Context context) {
		super(context);
	}

	public YoAutoTextSizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setShouldResize(Boolean shouldResize) {
		mShouldResize = shouldResize;
	}
	
	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	if(mShouldResize) {
	    	int width = right - left;
	    	// Compound padding covers both padding and any drawables, which leaves the width
	    	// available to the text.
	    	width -= getCompoundPaddingLeft() + getCompoundPaddingRight();
	    	
	        doResizeText(width);
    	}
    	
        super.onLayout(changed, left, top, right, bottom);  
    }
	
	public void setTextAndResize(CharSequence text) {
		setShouldResize(true);
		setText(text);
	}

	protected void doResizeText(float width) {
		// A 5% margin is kept: a 200-pixel width lets the text reach 190 pixels.
		width *= 0.95f;
		
		try {			
			//Default text size
			float textSize = YoApplication.getInstance().getResources().getDimension(R.dimen.textSize);
		
			//Minimum size we can go to
			float smallestSize = textSize * 0.75f;
			
			// Each step cuts 1% of the default size, and the loop stops at 75%. A 40-pixel default
			// drops 0.4 per step to a 30-pixel floor in roughly 25 steps, and text still too wide
			// at the floor stays at that size.
			float theStepSize = textSize / 100f;
			setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	
			Paint p = getPaint();
			String theText = getText().toString();
			
			float textWidth = p.measureText(theText);
			while(textWidth > width && getTextSize() > smallestSize) {
				setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() - theStepSize);
				textWidth = p.measureText(theText);
			}
			
			mShouldResize = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
