/*
 * STAND-IN for the ListViewAnimations fork the app was built with (com.nhaarman.listviewanimations;
 * the served 2.6.0 has no move-event listener). setAbsListView(list) installs a
 * SwipeDismissListViewTouchListener as the list's OnTouchListener; see that class for the gesture.
 */
package com.nhaarman.listviewanimations.itemmanipulation.swipedismiss;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.nhaarman.listviewanimations.BaseAdapterDecorator;
import com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback;

public class SwipeDismissAdapter extends BaseAdapterDecorator {

	private final OnDismissCallback mCallback;
	private final SwipeDismissListViewTouchListener.OnSwipeDismissMoveEventListener mMoveListener;

	public SwipeDismissAdapter(BaseAdapter baseAdapter, OnDismissCallback callback,
			SwipeDismissListViewTouchListener.OnSwipeDismissMoveEventListener moveListener) {
		super(baseAdapter);
		mCallback = callback;
		mMoveListener = moveListener;
	}

	@Override
	public void setAbsListView(AbsListView listView) {
		super.setAbsListView(listView);
		listView.setOnTouchListener(new SwipeDismissListViewTouchListener(listView, mCallback, mMoveListener));
	}
}
