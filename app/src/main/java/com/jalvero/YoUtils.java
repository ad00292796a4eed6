/*
 * Styles rows and the username field, saves the friends list to the current Parse user, and moves
 * between the main and welcome screens. Both screen moves go through Utils.launchActivity, so each
 * plays the slide transition. Each then finishes the calling activity, so that activity leaves the
 * back stack.
 */
package com.jalvero;

import android.app.Activity;
import android.content.Intent;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvero.activities.MainActivity;
import com.jalvero.activities.WelcomeActivity;
import com.parse.ParseUser;

import java.util.ArrayList;

/** Yo row styling, the username field and the moves between the main and welcome screens. */
public class YoUtils {

	/** Styles a row's text in the app font, centred; a long row gets the smaller text size. */
	public static void setUpYoRow(TextView view, boolean isLongText) {
		YoApplication app = YoApplication.getInstance();
		view.setTypeface(app.getAppFont());
		view.setGravity(Gravity.CENTER);
		// getDimension already gives pixels, so the size is applied as COMPLEX_UNIT_PX; a scaled
		// unit here would scale it a second time.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.getResources().getDimension(
				isLongText ? R.dimen.customLongTextSize : R.dimen.customTextSize));
		// Every row takes the height the application reports, so rows line up at one height.
		view.setHeight(app.getRowHeight());
	}

	/** A username field: the row style, capitals only. */
	public static void usernameEditText(EditText editText) {
		// Passes true, so the field takes the long-row text size.
		setUpYoRow(editText, true);
		editText.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
	}

	/** Saves the friends' usernames to the Parse user's "contacts", which loadUsersFromParse reads. */
	public static void saveContacts(ArrayList<User> users) {
		ParseUser currentUser = ParseUser.getCurrentUser();
		// With no Parse user logged in there is nowhere to save, so the list is dropped without
		// any error.
		if (currentUser == null) {
			return;
		}
		ArrayList<String> usernames = new ArrayList<String>();
		for (User user : users) {
			usernames.add(user.username);
		}
		currentUser.put("contacts", usernames);
		// saveInBackground returns at once, and the outcome of the save is not checked here.
		currentUser.saveInBackground();
	}

	public static void goToMainActivity(Activity activity) {
		Utils.launchActivity(activity, MainActivity.class);
		activity.finish();
	}

	public static void goToWelcomeActivity(Activity activity) {
		Intent intent = new Intent(activity, WelcomeActivity.class);
		// NEW_TASK together with CLEAR_TASK empties the task before the welcome screen starts, so
		// Back cannot lead to the screens left behind.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		Utils.launchActivity(activity, intent);
		activity.finish();
	}
}
