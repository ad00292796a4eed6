/*
 * Intermediate screen with an explanation and a tap row. A tap asks YoApplication to create a
 * notification with "From " plus the saved username and "yo.mp3", then opens MainActivity.
 */
package com.jalvero.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.jalvero.R;
import com.jalvero.Utils;
import com.jalvero.YoApplication;

public class PreMainActivity extends BaseActivity {
	private TextView preMainExplanationText;
	private TextView tryTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pre_main_layout);
		initLayoutViews();
	}

	private void initLayoutViews() {
		int rowHeight = YoApplication.getInstance().getRowHeight();
		Typeface font = YoApplication.getInstance().getAppFont();

		preMainExplanationText = (TextView) findViewById(R.id.preMainExplanationText);
		preMainExplanationText.setTypeface(font);
		// getDimension already returns pixels, so the size is applied with COMPLEX_UNIT_PX to
		// avoid scaling it twice.
		preMainExplanationText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				YoApplication.getInstance().getResources().getDimension(R.dimen.customLongTextSize));
		preMainExplanationText.setHeight(rowHeight);

		tryTextView = (TextView) findViewById(R.id.preMainTapText);
		tryTextView.setTypeface(font);
		tryTextView.setHeight(rowHeight);
		tryTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The notification is requested before MainActivity is launched, and in the same
				// click.
				YoApplication.getInstance().createNotification(
						"From " + YoApplication.getInstance().getSavedUsername(),
						"yo.mp3");
				startMainActivity();
			}
		});
	}


	private void startMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		Utils.launchActivity(this, intent);
	}
}
