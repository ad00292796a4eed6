/*
 * STAND-IN for the image slider library's SliderLayout: the served slider is an AAR whose appcompat
 * AARs Maven cannot put on a class path (README, "Stand-ins"). It shows one slide at a time and,
 * while it cycles (from the start until stopAutoCycle()), moves to the next slide every duration.
 */
package com.daimajia.slider.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import java.util.ArrayList;
import java.util.List;

public class SliderLayout extends FrameLayout {

	private final List<BaseSliderView> slides = new ArrayList<BaseSliderView>();
	private int current;
	private long duration = 4000;
	private boolean cycling = true;
	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			if (!slides.isEmpty()) {
				show((current + 1) % slides.size());
			}
			postDelayed(this, duration);
		}
	};

	public SliderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		postDelayed(next, duration);
	}

	/** Adds a slide; the first one is shown. */
	public void addSlider(BaseSliderView slide) {
		slides.add(slide);
		if (slides.size() == 1) {
			show(0);
		}
	}

	/** Stops the cycling. */
	public void stopAutoCycle() {
		cycling = false;
		removeCallbacks(next);
	}

	/** Removes every slide. */
	public void removeAllSliders() {
		slides.clear();
		removeAllViews();
	}

	/** How long a slide shows; a running cycle starts again with it. */
	public void setDuration(long duration) {
		this.duration = duration;
		if (cycling) {
			removeCallbacks(next);
			postDelayed(next, duration);
		}
	}

	private void show(int index) {
		current = index;
		// Slides swap at once, with no paging animation or indicator, unlike the library's
		// pager-based slider.
		removeAllViews();
		addView(slides.get(index).getView());
	}
}
