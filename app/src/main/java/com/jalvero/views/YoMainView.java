/*
 * A RelativeLayout with only the two constructors used when inflating from XML; it adds nothing
 * else.
 */
package com.jalvero.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class YoMainView extends RelativeLayout {
	public YoMainView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public YoMainView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
