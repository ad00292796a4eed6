/*
 * Lets the user change their email address. The Go button and any editor action on the field both
 * call submitEmail. submitEmail checks the text with ActivityUtils.isValidEmail, then shows the
 * bar and sends the address through ApiClient.updateEmail, or shows a toast if the check fails.
 * EmailCallback closes the screen on success, or restores the button and shows the toast again on
 * failure.
 */
package com.jalvero.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.a.g;
import com.jalvero.R;
import com.jalvero.YoUtils;
import com.jalvero.api.ApiClient;
import com.jalvero.application.YoApplication;
import com.jalvero.utils.ActivityUtils;

/**
 * Activity to update the email address of the user.
 *
 */
public class UpdateEmailActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Package-private so EmailCallback can reach the bar and the button.
	 */
	ProgressBar progressBar;
	TextView goButton;
	private EditText emailField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_update_email);
		this.setupViews();
	}

	private void setupViews() {

		((TextView) findViewById(R.id.update_email_title)).setTypeface(YoApplication
                .getInstance().getBoldTypeface());

		this.emailField = (EditText) this.findViewById(R.id.email);
		this.goButton = (TextView) this
				.findViewById(R.id.update_email_go_button);

		YoUtils.setUpYoRow(emailField, false);

		YoUtils.setUpYoRow(goButton, false);

		this.goButton.setOnClickListener(this);

		this.progressBar = (ProgressBar) findViewById(R.id.update_email_progress_bar);
		emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			// Any editor action submits. Returning false leaves the event unconsumed, so its
			// default handling still runs.
			@Override
			public boolean onEditorAction(TextView textView, int i,
										  KeyEvent keyEvent) {
				submitEmail();
				return false;
			}
		});
		emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// The hint is cleared while the field has focus and restored when focus leaves.
				if (hasFocus) {
					emailField.setHint("");
				} else {
					emailField.setHint(getString(R.string.email_hint));
				}
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View theView) {
		submitEmail();
	}

    /**
     * Try to update the email address
     */
    final void submitEmail() {

        // An address that fails the check sends no request. Only the toast appears.
        if (ActivityUtils.isValidEmail(emailField.getText().toString())) {
            progressBar.setVisibility(View.VISIBLE);
            // Blanking the text lets the bar take the button's place. onFailure restores
            // R.string.go.
            goButton.setText("");

            // Field is valid, send the new email address to the server
            ApiClient.getInstance().updateEmail(emailField.getText().toString(),
                    new EmailCallback(this));
        } else {
            Toast.makeText(this, getString(R.string.please_enter_email),
                    Toast.LENGTH_SHORT).show();
        }
    }

	/** The address is saved: the screen closes. Refused: the button comes back and the toast asks again. */
	static class EmailCallback extends g {
		/**
		 * Kept so the callback can close this screen or reach its views.
		 */
		private final UpdateEmailActivity activity;

		EmailCallback(UpdateEmailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(Object o, int statusCode) {
			activity.finish();
		}

		@Override
		public void onFailure(Object o, int statusCode) {
			activity.progressBar.setVisibility(View.GONE);
			// The label returns so the user can fix the address and try again.
			activity.goButton.setText(R.string.go);
			Toast.makeText(activity, activity.getString(R.string.please_enter_email),
					Toast.LENGTH_SHORT).show();
		}
	}
}
