package com.jalvero.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** The app's text field; subclasses fit the text to the field when it is set. */
public class YoEditText extends EditText {

	public YoEditText(Context context) {
		super(context);
	}

	public YoEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public YoEditText(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
	}

	public void setTextAndResize(CharSequence text) {
		setText(text);
	}
}
