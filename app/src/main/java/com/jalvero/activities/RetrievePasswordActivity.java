/*
 * Lets the user set a new password from a reset link. onCreate reads an optional token from the
 * launching intent, then styles the rows and makes the submit row clickable. A tap with non-empty
 * input shows the progress bar and sends the typed password with that token to
 * ParseManager.updatePassword. Either callback closes the screen; success also shows a toast and
 * records in YoApplication that the user has entered a password.
 */
package com.jalvero.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvero.R;
import com.jalvero.YoApplication;
import com.jalvero.YoUtils;
import com.parse.ParseException;
import com.yo.managers.ParseManager;
import com.yo.managers.ParseQueryListener;

import java.util.List;

/** Activity providing a view for inserting a new password. */
public class RetrievePasswordActivity extends Activity implements
		OnClickListener {

	/**
	 * Log tag used when the update request fails.
	 */
	private static final String TAG = "RetrievePasswordActivity";

	/** The key for token if exists in intent. */
	public static final String CREATE_PASSWORD_TOKEN = "retrieve_password_token";

	private EditText mPasswordEditText;
	private TextView mSubmitButton;
	private ProgressBar mProgressIndicator;

	/** The temp token needed for updating password. */
	private String mToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.retrieve_password_layout);
		Intent i = getIntent();
		Bundle b = i.getExtras();
		if (b != null) {
			// mToken stays null when the intent has no extras or no such key, and it is passed to
			// updatePassword as is.
			mToken = b.getString(CREATE_PASSWORD_TOKEN);
		}
		initLayoutViews();

	}

	/** Init the view elements with required data. */
	private void initLayoutViews() {
		mPasswordEditText = (EditText) findViewById(R.id.retrieve_password_edittext);
		TextView title = (TextView) findViewById(R.id.retrieve_password_title);
		mSubmitButton = (TextView) findViewById(R.id.retrieve_password_go_button);
		// Combining the text class with the password variation masks the typed characters.
		mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		YoUtils.setUpYoRow(mPasswordEditText, true);
		YoUtils.setUpYoRow(title, false);
		YoUtils.setUpYoRow(mSubmitButton, false);
		mSubmitButton.setOnClickListener(this);
		mProgressIndicator = (ProgressBar) findViewById(R.id.LoginGoProgrssBar);
	}

	@Override
	public void onClick(View v) {
		// An empty field is ignored with no message, so nothing is sent.
		if (isPasswordInserted()) {
			mProgressIndicator.setVisibility(View.VISIBLE);
			// Clearing the label leaves only the progress bar visible inside the submit row while
			// the request runs.
			mSubmitButton.setText("");
			tryToRegisterPassword();
		}

	}

	/** Try to update the password if inserted as indicated. */
	private void tryToRegisterPassword() {
		String password = mPasswordEditText.getText().toString();
		ParseManager.getInstance().updatePassword(password, mToken,
				new ParseQueryListener() {

					@Override
					public void OnFaliure(ParseException e) {
						Log.e(TAG, "Error updating password = " + e);
						// On failure the error is logged, requestPasswordChange(null) is called
						// and the screen closes without telling the user.
						ParseManager.getInstance().requestPasswordChange(null);

						finish();

					}

					@Override
					public void OnComplete(List<String> returnList) {
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.password_updated),
								Toast.LENGTH_SHORT).show();
						// Recording this before finishing keeps the stored flag in step with the
						// successful update.
						YoApplication.getInstance().rememberUserHadEnteredPassword();
						finish();
					}
				});

	}

	/**
	 * Check if the password edit text has password inserted.
	 * 
	 * @return If password is inserted
	 */
	private boolean isPasswordInserted() {
		Editable passwordBuffer = mPasswordEditText.getText();
		// Null or zero-length text counts as not inserted; a password of spaces passes.
		return (passwordBuffer != null) && (passwordBuffer.length() > 0);
	}

}
