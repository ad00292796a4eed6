package com.jalvero.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.jalvero.R;
import com.jalvero.fragments.BrowserFragment;
import com.jalvero.utils.ActivityUtils;
import com.jalvero.utils.ElapsedTimer;

/**
 * Activity that just holds a BrowserFragment. On API levels below 15 the link
 * is handed to an external browser instead.
 */
public class YoBrowserActivity extends BaseFragmentActivity {

	private final String logTag = "Viewed YOBrowserController ";
	private BrowserFragment browserFragment;
	private boolean paused;
	private ElapsedTimer tracker;
	private String friend = null;
	private String yoId = null;
	private String json = null;
	private String url = null;
	private Bundle arguments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The entry animation is set before the content is laid out. onNewIntent repeats it for a
		// reused instance.
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.shrink);
		setContentView(R.layout.activity_web_browser);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// The fragment gets the first claim on back. If it declines, a launch carrying
		// "from_store" just finishes. Otherwise the existing MainActivity is reordered to the
		// front, and this activity finishes only when the fragment allows exit.
		if (!this.browserFragment.handleBack()) {
			if (getIntent().hasExtra("from_store")) {
				finish();
			} else if (browserFragment == null) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			} else if (browserFragment.canExit()) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				overridePendingTransition(R.anim.expand,
						R.anim.slide_out_bottom);
				this.finish();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.shrink);
		// Resetting paused makes the next onResume replace the fragment with one built from the new
		// extras. The new intent is passed on directly; getIntent() still returns the launching one.
		if (this.paused) {
			this.paused = false;
		}
		this.readIntentExtras(intent);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Extras are read from the launching intent only on the first resume. Later resumes reuse
		// the stored arguments.
		if (this.arguments == null) {
			this.readIntentExtras(getIntent());
		}
		// A resume after an ordinary pause keeps the existing fragment. A fragment replaces any
		// earlier one on the first resume and after onNewIntent.
		if (!this.paused) {
			this.addBrowserFragment();
		}
		this.paused = false;
		// Timing restarts on every resume and is logged in onPause, so each visible span is logged
		// separately.
		this.tracker = new ElapsedTimer();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.paused = true;
		if (this.tracker != null) {
			ActivityUtils.logViewTime(this.logTag, this.tracker.getElapsed());
		}
	}

	private void addBrowserFragment() {
		this.browserFragment = new BrowserFragment();
		this.browserFragment.setArguments(this.arguments);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, this.browserFragment).commit();
	}

	private void readIntentExtras(Intent intent) {
		// A new Bundle is made and the fields are cleared on each call, so values from an earlier
		// intent never carry over.
		this.arguments = new Bundle();
		this.url = this.friend = this.yoId = null;
		if (intent.hasExtra("url")) {
			this.url = intent.getStringExtra("url");
			// Below API 15 the link opens in an external browser. finish() does not stop this
			// method, so the "json" block below still runs.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.url)));
				finish();
			} else {
				this.arguments.putString("url", this.url);
				if (intent.hasExtra("friend")) {
					this.arguments.putString("friend", intent
							.getStringExtra("friend"));
				}
			}
		}

		if (intent.hasExtra("json")) {
			this.json = intent.getStringExtra("json");
			if (intent.hasExtra("friend")) {
				this.friend = intent.getStringExtra("friend");
			}
			if (intent.hasExtra("yo_id")) {
				this.yoId = intent.getStringExtra("yo_id");
			}
			// These puts replace the url branch's keys. The fields stay null when their extras are
			// absent.
			this.arguments.putString("url", this.url);
			this.arguments.putString("friend", this.friend);
			this.arguments.putString("yo_id", this.yoId);
			this.arguments.putString("json", this.json);
		}
	}
}
