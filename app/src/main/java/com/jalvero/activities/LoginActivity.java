/*
 * One screen handles both login and sign-up, chosen by the PERFORM_SIGNUP_KEY extra. That choice
 * decides the hints, the Go text, whether the password accepts only digits, and the result code.
 * Tapping Go or pressing the keyboard's GO action both call checkForValidUsernameAndPassword. It
 * requires both fields and uppercases the username. Login goes straight to ParseManager.login.
 * Sign-up first calls checkIfUserExists and calls signUp only when the name is free.
 * SignInListener saves the logged-in state, sets the result and finishes. Failures go through
 * showError, which flashes a message on the Go text for one second.
 */
package com.jalvero.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvero.R;
import com.jalvero.YoApplication;
import com.jalvero.YoUtils;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.yo.managers.ParseManager;
import com.yo.managers.ParseQueryListener;

import java.util.List;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Boolean intent extra: true selects sign-up, while false or a missing key keeps login.
	 */
	public final static String PERFORM_SIGNUP_KEY = "perform_sign_up";

	/**
	 * Defaults to login and is set only in onCreate. It is read by the hints, the password key
	 * listener and the result code.
	 */
	private LoginActivityState mState = LoginActivityState.LOGIN;

	private enum LoginActivityState {
		LOGIN,
		SIGNUP;
	}

	private EditText usernameField;
	private EditText passwordField;

	private TextView goTextView;

	private ProgressBar pb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Bundle.getBoolean returns false when the key is absent, so an intent with other
			// extras still means login.
			boolean performSignUp = bundle.getBoolean(PERFORM_SIGNUP_KEY);
			mState = performSignUp ? LoginActivityState.SIGNUP : LoginActivityState.LOGIN;
		}

		initLayoutViews();
	}

	private void initLayoutViews() {
		int height = YoApplication.getInstance().getRowHeight();
		Typeface font = YoApplication.getInstance().getAppFont();

		usernameField = ((EditText) findViewById(R.id.LoginChooseUsernameText));
		usernameField.setTypeface(font);
		usernameField.setTextSize(TypedValue.COMPLEX_UNIT_PX, YoApplication.getInstance().getResources().getDimension(R.dimen.customLongTextSize));
		usernameField.setOnEditorActionListener(new GoActionListener());
		usernameField.setHeight(height);
		YoUtils.usernameEditText(usernameField);
		
		passwordField = ((EditText) findViewById(R.id.LoginChoosePasswordText));
		passwordField.setOnEditorActionListener(new GoActionListener());
		// This masks plain text. On sign-up, setKeyListener below applies DigitListener's numeric
		// password input type instead.
		passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		YoUtils.setUpYoRow(passwordField, true);
		// on sign-up the password is limited to digits
		if (!isCurrentStateLogin()) {
			passwordField.setKeyListener(new DigitListener());
		}

		goTextView = (TextView) findViewById(R.id.LoginGoText);
		goTextView.setTypeface(font);
		goTextView.setOnClickListener(this);
		goTextView.setHeight(height);

		pb = ((ProgressBar) findViewById(R.id.LoginGoProgrssBar));

		// Runs last, because it sets hints on both fields and text on goTextView, all of which
		// must already be found.
		resetTextsAccordingToState();
	}

	/**
	 * Shows the message on the Go text over ALIZARIN and hides the progress bar at once. After
	 * 1000 ms it restores the state text and the BELIZE background.
	 */
	public void showError(int error_string_res) {
		goTextView.setText(getResources().getString(error_string_res));
		goTextView.setBackgroundColor(getResources().getColor(R.color.ALIZARIN));
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				resetTextsAccordingToState();
				goTextView.setBackgroundColor(getResources().getColor(R.color.BELIZE));
			}
		}, 1000);
		pb.setVisibility(ProgressBar.INVISIBLE);

	}

	private boolean isCurrentStateLogin() {
		return this.mState == LoginActivityState.LOGIN;
	}

	private boolean isCurrentStateSignup() {
		return this.mState == LoginActivityState.SIGNUP;
	}

	/**
	 * Login and sign-up are the only states, so exactly one branch sets the hints.
	 */
	private void resetTextsAccordingToState() {
		if (isCurrentStateLogin()) {
			passwordField.setHint(R.string.password);
			usernameField.setHint(R.string.username);
			goTextView.setText(R.string.tap_to_login);
		}
		else if (isCurrentStateSignup()) {
			passwordField.setHint(R.string.choose_password);
			usernameField.setHint(R.string.choose_username);
			goTextView.setText(R.string.tap_to_signup);
		}
	}

	/**
	 * Returns true only when both fields hold at least one character; spaces count as input.
	 */
	private boolean areUsernameAndPasswordInserted() {
		boolean toRet = false;
		Editable username = usernameField.getText();
		if (username != null && username.length() > 0) {
			Editable password = passwordField.getText();
			if (password != null && password.length() > 0) {
				toRet = true;
			}
		}
		return toRet;
	}

	/**
	 * Returns true only when a request was sent. GoActionListener passes this result on, so the
	 * keyboard action counts as handled only then.
	 */
	private boolean checkForValidUsernameAndPassword() {
		boolean toRet = false;
		if (!areUsernameAndPasswordInserted()) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_username_or_password), Toast.LENGTH_SHORT).show();
		}
		else {
			// The username is uppercased before both login and the existence check, so "abc" is
			// sent as "ABC".
			String username = usernameField.getText().toString().toUpperCase();
			String password = passwordField.getText().toString();
			pb.setVisibility(ProgressBar.VISIBLE);
			// The Go text is blanked while the spinner runs, and showError or a finished screen
			// replaces it.
			goTextView.setText("");
			if (isCurrentStateLogin()) {
				ParseManager.getInstance().login(username, password, new SignInListener());
			}
			else if (isCurrentStateSignup()) {
				ParseManager.getInstance().checkIfUserExists(username, new UserExistsListener(username, password));
			}
			toRet = true;
		}
		return toRet;
	}

	/**
	 * Serves both login and sign-up, and reads the state again when it completes to choose the
	 * result code.
	 */
	private class SignInListener extends ParseQueryListener {
		@Override
		public void OnComplete(List<String> objects) {
			// The logged-in state is saved before the result is set and the screen finishes.
			YoApplication.getInstance().saveLoggedInState(LoginActivity.this);
			// distinct result codes for sign-up and sign-in
			int result = isCurrentStateSignup() ? WelcomeActivity.RESULT_CODE_OPEN_TUTORIAL_ACTIVITY
					: WelcomeActivity.RESULT_CODE_OPEN_MAIN_ACTIVITY;
			setResult(result);
			finish();
		}

		@Override
		public void OnFaliure(ParseException e) {
			// showError also hides the progress bar, so the user can retry.
			LoginActivity.this.showError(R.string.try_again);
			e.printStackTrace();
		}
	}

	private class UserExistsListener implements FunctionCallback<String> {

		private String mUsername;
		private String mPassword;

		public UserExistsListener(String username, String password) {
			mUsername = username;
			mPassword = password;
		}

		@Override
		public void done(String objectId, ParseException e) {
			// The name counts as taken only when the returned id equals the uppercased username. e
			// is not read, so a null or different id leads on to sign-up with the same
			// SignInListener.
			if (objectId != null && mUsername.equals(objectId)) {
				showError(R.string.username_taken);
			}
			else if (isCurrentStateSignup()) {
				ParseManager.getInstance().signUp(mUsername, mPassword, new SignInListener());
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Tapping the Go text submits; the returned flag is not needed here.
		checkForValidUsernameAndPassword();
	}

	private class GoActionListener implements TextView.OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
			boolean toRet = false;
			// Only IME_ACTION_GO submits, and any other action returns false so the default
			// handling runs.
			if (actionId == EditorInfo.IME_ACTION_GO) {
				toRet = checkForValidUsernameAndPassword();
			}
			return toRet;
		}

	}

	/**
	 * Limits input to the digits 0–9 and reports a numeric password input type, so the keyboard
	 * shows digits and the text stays masked.
	 */
	public static class DigitListener extends NumberKeyListener {

		@Override
		protected char[] getAcceptedChars() {
			return new char[] { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' };
		}

		@Override
		public int getInputType() {
			return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
		}

		@Override
		public void clearMetaKeyState(View view, Editable content, int states) {
			// left empty on purpose
		}

	}

}
