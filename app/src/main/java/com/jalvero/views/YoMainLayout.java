/*
 * A RelativeLayout that only adds the two XML-inflation constructors and a pre-IME key dispatch
 * that hands every event straight to the parent.
 */
package com.jalvero.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

public class YoMainLayout extends RelativeLayout {
	public YoMainLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public YoMainLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		return super.dispatchKeyEventPreIme(event);
	}
}
