/*
 * STAND-IN for the ListViewAnimations fork the app was built with (com.nhaarman.listviewanimations).
 * animateDismiss(...) shrinks the on-screen rows of the given positions to height 0
 * (android:integer/config_shortAnimTime ms), then calls OnDismissCallback.onDismiss(list, positions
 * highest first) and gives the (recycled) row views their height back. Positions with no row on
 * screen are passed to the callback too; if none is on screen the callback runs at once.
 */
package com.nhaarman.listviewanimations.itemmanipulation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.nhaarman.listviewanimations.BaseAdapterDecorator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class AnimateDismissAdapter extends BaseAdapterDecorator {

	private final OnDismissCallback mCallback;

	public AnimateDismissAdapter(BaseAdapter baseAdapter, OnDismissCallback callback) {
		super(baseAdapter);
		mCallback = callback;
	}

	public void animateDismiss(int position) {
		animateDismiss(Collections.singletonList(position));
	}

	public void animateDismiss(Collection<Integer> positions) {
		final AbsListView listView = getAbsListView();
		if (listView == null) {
			throw new IllegalStateException("Call setAbsListView() before animateDismiss()");
		}
		List<Integer> sorted = new ArrayList<Integer>(positions);
		Collections.sort(sorted, Collections.<Integer>reverseOrder());
		final int[] reverseSorted = new int[sorted.size()];
		final List<View> views = new ArrayList<View>();
		for (int i = 0; i < reverseSorted.length; i++) {
			reverseSorted[i] = sorted.get(i);
			int child = reverseSorted[i] - listView.getFirstVisiblePosition();
			if (child >= 0 && child < listView.getChildCount()) {
				views.add(listView.getChildAt(child));
			}
		}
		if (views.isEmpty()) {
			mCallback.onDismiss(listView, reverseSorted);
			return;
		}

		final int[] startHeights = new int[views.size()];
		final int[] lpHeights = new int[views.size()];
		for (int i = 0; i < views.size(); i++) {
			View v = views.get(i);
			startHeights[i] = v.getHeight();
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			lpHeights[i] = lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height;
		}
		ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
		animator.setDuration(listView.getResources().getInteger(android.R.integer.config_shortAnimTime));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float f = (Float) animation.getAnimatedValue();
				for (int i = 0; i < views.size(); i++) {
					setHeight(views.get(i), (int) (startHeights[i] * f));
				}
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mCallback.onDismiss(listView, reverseSorted);
				for (int i = 0; i < views.size(); i++) {
					setHeight(views.get(i), lpHeights[i]);
				}
			}
		});
		animator.start();
	}

	private static void setHeight(View view, int height) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp == null) {
			lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
		}
		lp.height = height;
		view.setLayoutParams(lp);
	}
}
