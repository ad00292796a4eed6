/*
 * Routes the app's start. It first fills in a missing saved username from the Parse user. It then
 * opens the main screen when ParseManager reports a log-in, and the welcome screen otherwise.
 * Either move finishes this activity, so it sets no layout and never stays on the back stack.
 */
package com.jalvero.activities;

import android.app.Activity;
import android.os.Bundle;

import com.jalvero.YoApplication;
import com.jalvero.YoUtils;
import com.parse.ParseUser;
import com.yo.managers.ParseManager;

/**
 * The launcher. A Parse user without a saved username (for example after restartApplication)
 * gets it saved here, so the main screen can share it; then the main or the welcome screen opens.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		YoApplication app = YoApplication.getInstance();
		ParseUser currentUser = ParseUser.getCurrentUser();
		if (currentUser != null && !app.hasSavedUsername()) {
			app.saveUserName(currentUser.getUsername());
		}
		if (ParseManager.getInstance().isUserLoggedIn()) {
			YoUtils.goToMainActivity(this);
		} else {
			YoUtils.goToWelcomeActivity(this);
		}
	}
}
