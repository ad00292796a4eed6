/*
 * Shows one of five tutorial screens, chosen by the integer LEVEL extra, as two styled text rows.
 * A tap anywhere on the root layout starts a new instance for the next level and finishes this
 * one, so only one tutorial screen is on the stack at a time. After level 5 the tap opens
 * MainActivity instead. Taps from level 2 on play a sound, and the back key does nothing.
 */
package com.jalvero.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.jalvero.R;
import com.jalvero.Utils;
import com.jalvero.YoApplication;

/** This activity shows some tutorial's layouts the first time the app runs(by pressing the sign up button).*/
public class TutorialActivity extends Activity {

	private TextView firstRow;
	private TextView secondtRow;

	/** The root view of the layout. */
	private View mainLayout;

	/** The tutorial key for identifying tutorial level. */
	public static final String LEVEL = "Level";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_layout);
		initView();
		initViewByTutorialLevel();
	}

	/** Init the views in the layout. */
	private void initView() {
		mainLayout = findViewById(R.id.tutorialMainLayout);
		firstRow = (TextView) findViewById(R.id.tutorialFirstRow);
		secondtRow = (TextView) findViewById(R.id.tutorialSecondRow);
		// Row height and font come from the application object so these rows match the app's other
		// rows.
		int rowHeight = YoApplication.getInstance().getRowHeight();
		Typeface font = YoApplication.getInstance().getAppFont();
		firstRow.setMinHeight(rowHeight);
		firstRow.setTypeface(font);
		// The first row always uses the long text size; the second row gets it only on level 1.
		firstRow.setTextSize(TypedValue.COMPLEX_UNIT_PX, YoApplication
				.getInstance().getResources()
				.getDimension(R.dimen.customLongTextSize));
		secondtRow.setMinHeight(rowHeight);
		secondtRow.setTypeface(font);
	}

	/** Init the layout according to tutorial level. */
	private void initViewByTutorialLevel() {
		Intent i = getIntent();
		Bundle b = i.getExtras();
		// The intent must carry extras; a missing LEVEL key reads as 0. Level 0 sets no text
		// below, and a tap then moves on to level 1.
		int level = b.getInt(LEVEL);
		mainLayout.setOnClickListener(new TutorialClickListener(level));
		if(level == 1){
			secondtRow.setTextSize(TypedValue.COMPLEX_UNIT_PX, YoApplication
				.getInstance().getResources()
				.getDimension(R.dimen.customLongTextSize));
		}
		// Levels outside 1 to 5 match no case and leave both rows with their layout text.
		switch (level) {
		case 1:
			firstRow.setText(getResources().getString(
					R.string.tutorial_1_text1));
			secondtRow.setText(getResources().getString(
					R.string.tutorial_1_text2));
			break;
		case 2:
			firstRow.setText(getResources().getString(
					R.string.tutorial_2_text1));
			secondtRow.setText(getResources().getString(
					R.string.tutorial_2_text2));
			break;
		case 3:
			firstRow.setText(getResources().getString(
					R.string.tutorial_3_text1));
			secondtRow.setText(getResources().getString(
					R.string.tutorial_3_text2));
			break;
		case 4:
			firstRow.setText(getResources().getString(
					R.string.tutorial_4_text1));
			secondtRow.setText(getResources().getString(
					R.string.tutorial_4_text2));
			break;
		case 5:
			firstRow.setText(getResources().getString(
					R.string.tutorial_5_text1));
			secondtRow.setText(getResources().getString(
					R.string.tutorial_5_text2));
		}

	}

	/**
	 * Left empty so the back key cannot leave the tutorial; the only way out is tapping through to
	 * MainActivity.
	 */
	@Override
	public void onBackPressed() {

	}

	/** The listener for clicking tutorial layout to move to next screen. */
	private class TutorialClickListener implements OnClickListener {

		int mCurrentLevel;

		public TutorialClickListener(int currentLevel) {
			mCurrentLevel = currentLevel;
		}

		@Override
		public void onClick(View v) {
			Intent intent = null;
			// Example: a tap on level 3 starts a new TutorialActivity with LEVEL 4, while a tap on
			// level 5 starts MainActivity.
			if (mCurrentLevel < 5) {
				intent = new Intent(TutorialActivity.this,
						TutorialActivity.class);
				intent.putExtra(LEVEL, mCurrentLevel + 1);
			} else {
				intent = new Intent(TutorialActivity.this, MainActivity.class);
			}

			// The tap on level 1 is silent; each later tap plays the sound.
			if (mCurrentLevel > 1) {
				MediaPlayer mp = MediaPlayer.create(TutorialActivity.this,
						R.raw.yo);
				// The player outlives this activity, which finishes right after start, so it
				// releases itself once playback ends.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
				mp.start();
			}
			
			Utils.launchActivity(TutorialActivity.this, intent);
			// Finishing here keeps just the newly started screen on the stack.
			finish();
		}

	}
}
