/*
 * STAND-IN for the ListViewAnimations fork the app was built with (com.nhaarman.listviewanimations).
 * Told which rows were dismissed, after their animation, so the app removes those items.
 */
package com.nhaarman.listviewanimations.itemmanipulation;

import android.widget.AbsListView;

public interface OnDismissCallback {
	/** @param reverseSortedPositions the dismissed adapter positions, highest first. */
	void onDismiss(AbsListView listView, int[] reverseSortedPositions);
}
