/*
 * Entry screen with three rows. Login and sign-up both open LoginActivity for a result and differ
 * only in the "perform_sign_up" extra; the third row opens WhatIsYoActivity. When LoginActivity
 * returns one of the two custom result codes below, this screen opens the main activity or
 * tutorial level 1, finishing itself in the tutorial case. Any other result leaves it showing.
 */
package com.jalvero.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.jalvero.R;
import com.jalvero.Utils;
import com.jalvero.YoUtils;

/** Class for welcome activity of the app. */
public class WelcomeActivity extends Activity implements OnClickListener {

	/**
	 * Request code that marks results coming back from LoginActivity.
	 */
	public static final int SIGNUP_LOGIN_ACTIVITY_REQUEST_CODE = 1956;

	/**
	 * Custom result codes this screen reacts to; they differ from RESULT_OK and RESULT_CANCELED,
	 * so a plain OK or cancel does nothing.
	 */
	public static final int RESULT_CODE_OPEN_MAIN_ACTIVITY = 1987;

	public static final int RESULT_CODE_OPEN_TUTORIAL_ACTIVITY = 1980;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		TextView loginText = (TextView) findViewById(R.id.welcome_login_button);
		TextView signupText = (TextView) findViewById(R.id.welcome_signup_button);
		TextView whatIsText = (TextView) findViewById(R.id.welcome_what_is_yo_button);

		loginText.setOnClickListener(this);
		signupText.setOnClickListener(this);
		whatIsText.setOnClickListener(this);

		YoUtils.setUpYoRow(loginText, false);
		YoUtils.setUpYoRow(signupText, false);
		YoUtils.setUpYoRow(whatIsText, false);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; the three rows are the only views registered with
		// this listener.
		switch (v.getId()) {
		case R.id.welcome_signup_button:
			goToSignupScreen();
			break;
		case R.id.welcome_login_button:
			goToLoginScreen();
			break;
		case R.id.welcome_what_is_yo_button:
			goToWhatIsYoScreen();
			break;
		}
	}

	/** Lunch activity for login. */
	private void goToLoginScreen() {
		Intent lunchLoginIntent = new Intent(this, LoginActivity.class);
		// false makes LoginActivity run as a login; goToSignupScreen sends true with the same
		// request code.
		lunchLoginIntent.putExtra("perform_sign_up", false);
		startActivityForResult(lunchLoginIntent,
				SIGNUP_LOGIN_ACTIVITY_REQUEST_CODE);
		// The transition runs right after the start call so it applies to the login screen
		// opening.
		Utils.transition(this);
	}

	/** Lunch activity for signing up. */
	private void goToSignupScreen() {
		Intent lunchLoginIntent = new Intent(this, LoginActivity.class);
		lunchLoginIntent.putExtra("perform_sign_up", true);
		startActivityForResult(lunchLoginIntent,
				SIGNUP_LOGIN_ACTIVITY_REQUEST_CODE);
		Utils.transition(this);
	}

	/** Lunch activity to read more about the app. */
	private void goToWhatIsYoScreen() {
		Intent whatIsYoIntent = new Intent(this, WhatIsYoActivity.class);
		Utils.launchActivity(this, whatIsYoIntent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for other request codes are ignored.
		if (requestCode == SIGNUP_LOGIN_ACTIVITY_REQUEST_CODE) {
			switch (resultCode) {
			case RESULT_CODE_OPEN_MAIN_ACTIVITY:
				startMainActivity();
				break;
			case RESULT_CODE_OPEN_TUTORIAL_ACTIVITY:
				startTutorialActivity();
				break;
			}
		}

	}

	/** Start tutorial, the user has just signup. */
	private void startTutorialActivity() {
		Intent tutorialIntent = new Intent(this, TutorialActivity.class);
		tutorialIntent.putExtra(TutorialActivity.LEVEL, 1);
		Utils.launchActivity(this, tutorialIntent);
		// Finishing here removes the welcome screen, so the tutorial cannot return to it.
		finish();

	}

	/** Start main activity, the user has just login. */
	private void startMainActivity() {
		// Delegates to YoUtils; this method itself does not finish the welcome screen.
		YoUtils.goToMainActivity(this);
	}
}
