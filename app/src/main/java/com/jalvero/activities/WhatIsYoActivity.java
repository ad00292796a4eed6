/*
 * Information screen with privacy and terms rows that open their URLs in an outside viewer, and a
 * done row that closes it. onCreate starts downloading a header image on an AsyncTask, from a URL
 * held in a string resource, while a spinner animates. When a bitmap arrives, the image view's
 * height is set to keep the bitmap's aspect ratio at the view's current width, and the spinner is
 * hidden.
 */
package com.jalvero.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvero.R;
import com.jalvero.YoUtils;

import java.io.InputStream;
import java.net.URL;

/** Activity with a list to gad about the app and the privacy terms. */
public class WhatIsYoActivity extends BaseActivity implements OnClickListener {

	private ImageView mImageView;

	private ImageView mActivityIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.what_is_yo_layout);
		TextView whatIsYo = (TextView) findViewById(R.id.what_is_yo);
		TextView done = (TextView) findViewById(R.id.what_is_yo_done_button);
		TextView privacy = (TextView) findViewById(R.id.what_is_yo_privacy);
		TextView termsOfUse = (TextView) findViewById(R.id.what_is_yo_terms_of_use);

		YoUtils.setUpYoRow(privacy, false);
		YoUtils.setUpYoRow(termsOfUse, false);
		YoUtils.setUpYoRow(whatIsYo, false);
		YoUtils.setUpYoRow(done, false);

		done.setOnClickListener(this);
		privacy.setOnClickListener(this);
		termsOfUse.setOnClickListener(this);

		mImageView = (ImageView) findViewById(R.id.what_is_yo_image_view);
		// The download starts before the spinner is looked up, but onPostExecute runs on the main
		// thread only after onCreate returns, so the spinner is assigned by then.
		loadContentImage();

		mActivityIndicator = (ImageView) findViewById(R.id.what_is_yo_activity_indicator);
		mActivityIndicator.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.progress_bar_spinner));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.what_is_yo_terms_of_use:
			String termsOfUseUrl = getString(R.string.terms_of_use_link_url);
			goToUrl(termsOfUseUrl);
			break;
		case R.id.what_is_yo_privacy:
			String privacyUrl = getString(R.string.privacy_link_url);
			goToUrl(privacyUrl);
			break;
		case R.id.what_is_yo_done_button:
			finish();
			break;

		}

	}

	/** Load the image as downloading it with async task. */
	private void loadContentImage() {
		String imageUrlString = getString(R.string.what_is_yo_image_url);
		new AsyncTask<String, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(String... urls) {
				// execute passes a single URL, so only urls[0] is read.
				String urldisplay = urls[0];
				Bitmap bitmap = null;
				try {
					InputStream in = new URL(urldisplay).openStream();
					try {
						// decodeStream returns null for data it cannot decode, and that null is
						// returned like a failed download.
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					Log.e("Error", e.getMessage());
					e.printStackTrace();
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// With no bitmap, the spinner keeps running and the image view stays as laid out.
				if (result != null && mImageView != null
						&& mActivityIndicator != null) {
					// Example: a 600 wide by 300 high bitmap gives ratio 0.5, so a view 1080
					// pixels wide gets height 540.
					float ratio = (float) result.getHeight()
							/ (float) result.getWidth();
					// The height follows the view's width at this moment; a view not yet laid out
					// reports width 0, giving height 0.
					float height = ratio * mImageView.getWidth();
					ViewGroup.LayoutParams params = mImageView
							.getLayoutParams();
					params.height = (int) height;
					mImageView.setLayoutParams(params);
					mImageView.setImageBitmap(result);
					mActivityIndicator.setVisibility(View.GONE);
					// Hiding the spinner alone leaves its animation set, so it is also cleared.
					mActivityIndicator.clearAnimation();

				}
			}
		}.execute(imageUrlString);

	}

	private void goToUrl(String urlString) {
		// ACTION_VIEW with the parsed URL lets the system pick an app, such as a browser, to show
		// the page.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(urlString));
		startActivity(i);

	}

}
