/*
 * STAND-IN for the image slider library's slide (BaseSliderView): the served slider is an AAR whose
 * appcompat AARs Maven cannot put on a class path (README, "Stand-ins"). A slide keeps its image
 * URL, scale type, click listener and bundle; its view is an ImageView loaded from the URL on a
 * worker thread.
 */
package com.daimajia.slider.library.SliderTypes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * getView is concrete here, while the library leaves it abstract for each slide type.
 */
public abstract class BaseSliderView {

	/** The slide's click listener. */
	public interface OnSliderClickListener {

		/** A tap on the slide. */
		void onSliderClick(BaseSliderView slider);
	}

	/** The scale type of a slide's image. */
	public enum ScaleType {
		/** The image fills the slide. */
		Fit
	}

	private final Context context;
	private String url;
	private OnSliderClickListener listener;
	private Bundle bundle;
	private ImageView view;

	protected BaseSliderView(Context context) {
		this.context = context;
	}

	/** The image's URL. */
	public BaseSliderView image(String url) {
		this.url = url;
		return this;
	}

	/** Fit is the only scale type: the image fills the slide. */
	public BaseSliderView setScaleType(ScaleType scaleType) {
		return this;
	}

	public BaseSliderView setOnSliderClickListener(OnSliderClickListener listener) {
		this.listener = listener;
		return this;
	}

	public BaseSliderView bundle(Bundle bundle) {
		this.bundle = bundle;
		return this;
	}

	public Bundle getBundle() {
		return bundle;
	}

	/** The slide's view (made once): the image, loaded on a worker thread; a tap calls the listener. */
	public View getView() {
		if (view == null) {
			final ImageView image = new ImageView(context);
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onSliderClick(BaseSliderView.this);
					}
				}
			});
			// Each first getView starts its own thread, with no cache or placeholder, and leaves
			// the image empty on failure; the library loads slides through Picasso.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						InputStream in = new URL(url).openStream();
						final Bitmap bitmap = BitmapFactory.decodeStream(in);
						in.close();
						image.post(new Runnable() {
							@Override
							public void run() {
								image.setImageBitmap(bitmap);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			view = image;
		}
		return view;
	}
}
