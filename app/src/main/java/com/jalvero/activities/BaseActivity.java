/*
 * Each finish of a subclass plays the slide transition right after the system finish, unless the
 * subclass has set transitionsEnabled to false beforehand.
 */
package com.jalvero.activities;

import android.app.Activity;

import com.jalvero.Utils;

/** Base of the app's screens: leaving a screen plays the app's transition unless turned off. */
public class BaseActivity extends Activity {

	protected boolean transitionsEnabled = true;

	@Override
	public void finish() {
		super.finish();
		if (transitionsEnabled) {
			Utils.transition(this);
		}
	}
}
