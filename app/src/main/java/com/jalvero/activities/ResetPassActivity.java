/*
 * Runs the change-password screen, with a password field and a verify field. Go runs
 * isNewPasswordValid: the two fields must match, must not be empty and must differ from the stored
 * username. If they pass, the bar spins in place of the button text and the password goes to
 * ApiClient.resetPassword. ResetPassCallback then closes the screen on success or restores the
 * button on failure. Cancel closes the screen at once. Each field hides its hint while it has
 * focus, and each button tints its text blue while pressed.
 */
package com.jalvero.activities;

import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.a.g;
import com.jalvero.R;
import com.jalvero.YoUtils;
import com.jalvero.api.ApiClient;
import com.jalvero.application.YoApplication;
import com.jalvero.utils.ActivityUtils;
import com.jalvero.views.YoEditText;

/**
 * Activity with the layout.xml to reset the password
 * 
 */
public class ResetPassActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Package-private so ResetPassCallback can hide the bar and restore the button text after the
	 * server answers.
	 */
	ProgressBar progressBar;
	TextView goButton;
	YoEditText passwordField;
	YoEditText verifyField;
	private TextView cancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_pass);
		setupViews();
	}

	private void setupViews() {
		this.passwordField = (YoEditText) findViewById(R.id.password);
		this.cancelButton = (TextView) findViewById(R.id.password_cancel);
		this.verifyField = (YoEditText) findViewById(R.id.password_verify);
		this.goButton = (TextView) findViewById(R.id.reset_password_go_button);
		this.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		this.verifyField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		this.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// The input type is set on each field before setUpYoRow styles it.
		YoUtils.setUpYoRow(passwordField, false);
		this.verifyField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		YoUtils.setUpYoRow(verifyField, false);
		YoUtils.setUpYoRow(goButton, false);
		this.goButton.setOnClickListener(this);
		YoUtils.setUpYoRow(cancelButton, false);
		this.cancelButton.setOnClickListener(this);
		this.progressBar = (ProgressBar) findViewById(R.id.login_progress_bar);
		this.verifyField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// The hint is cleared while the field has focus and comes back when focus leaves.
				if (hasFocus) {
					verifyField.setHint("");
				} else {
					verifyField
							.setHint(getString(R.string.reset_password_hint));
				}
			}
		});
		this.passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					passwordField.setHint("");
				} else {
					passwordField
							.setHint(getString(R.string.reset_password_password_hint));
				}
			}
		});
		goButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// The text is blue from finger down and light grey on release. A cancelled gesture
				// sends neither DOWN nor UP, so the colour is left as it was.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (goButton != null) {
						goButton.setTextColor(getResources().getColor(
								R.color.blue));
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (goButton != null) {
						goButton.setTextColor(getResources().getColor(
								R.color.lightest_grey));
					}
				}
				// Returning false leaves the touch unconsumed, so the click listener still gets
				// onClick.
				return false;
			}
		});
		cancelButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (cancelButton != null) {
						cancelButton.setTextColor(getResources().getColor(
								R.color.blue));
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (cancelButton != null) {
						cancelButton.setTextColor(getResources().getColor(
								R.color.lightest_grey));
					}
				}
				return false;
			}
		});

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		// Clearing focus first runs the focus listeners, which put the hints back before the tap
		// is handled.
		this.passwordField.clearFocus();
		this.verifyField.clearFocus();
		switch (view.getId()) {
		case R.id.password_cancel:
			this.finish();
			break;
		case R.id.reset_password_go_button:
			if (this.isNewPasswordValid()) {
				this.progressBar.setVisibility(View.VISIBLE);
				// Blanking the text lets the bar show in the button's place. onFailure puts back
				// R.string.save.
				this.goButton.setText("");
				// Fields are valid, send the new password to the server
				ApiClient.getInstance().resetPassword(
						this.passwordField.getText().toString(),
						new ResetPassCallback(this));
			} else {
				// The toast appears only when both fields hold text. Both empty gives no message.
				// "abc" against "abd" shows the mismatch toast. Two matching entries equal to the
				// username also show it, because isNewPasswordValid refuses them. The single &
				// evaluates both length checks.
				boolean isNonEmpty = this.passwordField.getText().length() != 0
						& this.verifyField.getText().length() != 0;
				if (isNonEmpty) {
					Toast.makeText(this, getString(R.string.passcode_mismatch),
							Toast.LENGTH_SHORT).show();
				}
			}

			break;
		}
	}

	private boolean isNewPasswordValid() {

		String pass = this.passwordField.getText().toString();

		// Example: with username "sam", typing "sam" in both fields returns false. "pw1" in both
		// fields returns true. An empty password returns false even when both fields match.
		return pass.equals(this.verifyField.getText().toString())
				&& pass.length() > 0
				&& !pass.equals(YoApplication.getInstance().getUsername());
	}

	/** The new password is saved: the screen closes. Refused: the button comes back. */
	static class ResetPassCallback extends g {
		/**
		 * Kept so the callback can close this screen or reach its views.
		 */
		private final ResetPassActivity activity;

		ResetPassCallback(ResetPassActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(Object o, int statusCode) {
			activity.finish();
		}

		@Override
		public void onFailure(Object o, int statusCode) {
			activity.progressBar.setVisibility(View.GONE);
			// The bar is hidden and the label returns, so the user can tap Go again.
			activity.goButton.setText(R.string.save);
		}
	}
}
