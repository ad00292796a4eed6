/*
 * Starts screens and plays the slide transition after each start. The class overload wraps the
 * class in an explicit intent and passes it to the intent overload, which starts it and then calls
 * transition.
 */
package com.jalvero;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

/** Screen launching and view helpers shared by the activities. */
public class Utils {

	public static void launchActivity(Activity activity, Class<? extends Activity> activityClass) {
		launchActivity(activity, new Intent(activity, activityClass));
	}

	/** Starts the screen with the app's transition. */
	public static void launchActivity(Activity activity, Intent intent) {
		activity.startActivity(intent);
		// overridePendingTransition applies to the start that came just before it, so it has to
		// follow startActivity.
		transition(activity);
	}

	public static void transition(Activity activity) {
		activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
	}

	public static void setBckgDrawable(View view, Drawable drawable) {
		view.setBackground(drawable);
	}
}
