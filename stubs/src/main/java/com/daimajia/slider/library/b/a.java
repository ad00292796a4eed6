/*
 * STAND-IN for the image slider library's (obfuscated) slide: the served slider is an AAR whose
 * appcompat AARs Maven cannot put on a class path (README, "Stand-ins"). A slide keeps its image
 * URL, scale type, click listener and bundle; its view is an ImageView loaded from the URL on a
 * worker thread.
 */
package com.daimajia.slider.library.b;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public abstract class a {

	private final Context context;
	private String url;
	private f listener;
	private Bundle bundle;
	private ImageView view;

	protected a(Context context) {
		this.context = context;
	}

	/** The image's URL. */
	public a a(String url) {
		this.url = url;
		return this;
	}

	/** Fit is the only scale type: the image fills the slide. */
	public a a(g scaleType) {
		return this;
	}

	public a a(f listener) {
		this.listener = listener;
		return this;
	}

	public a a(Bundle bundle) {
		this.bundle = bundle;
		return this;
	}

	public Bundle f() {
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
						listener.a(a.this);
					}
				}
			});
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
