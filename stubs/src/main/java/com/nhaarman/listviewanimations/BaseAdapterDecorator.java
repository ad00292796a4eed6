/*
 * STAND-IN for the ListViewAnimations fork the app was built with (com.nhaarman.listviewanimations;
 * the served 2.6.0 lacks the swipe move-event listener). Base of the two dismiss adapters: a BaseAdapter
 * that hands every adapter call to the BaseAdapter it wraps and remembers the AbsListView it works on.
 */
package com.nhaarman.listviewanimations;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * setAbsListView is not passed on to a wrapped BaseAdapterDecorator here, unlike the library,
 * which forwards it so that stacked decorators all know the list.
 */
public abstract class BaseAdapterDecorator extends BaseAdapter {

	protected final BaseAdapter mDecoratedBaseAdapter;
	private AbsListView mListView;

	public BaseAdapterDecorator(BaseAdapter baseAdapter) {
		mDecoratedBaseAdapter = baseAdapter;
	}

	public void setAbsListView(AbsListView listView) {
		mListView = listView;
	}

	public AbsListView getAbsListView() {
		return mListView;
	}

	@Override public int getCount() { return mDecoratedBaseAdapter.getCount(); }
	@Override public Object getItem(int position) { return mDecoratedBaseAdapter.getItem(position); }
	@Override public long getItemId(int position) { return mDecoratedBaseAdapter.getItemId(position); }
	@Override public View getView(int position, View convertView, ViewGroup parent) {
		return mDecoratedBaseAdapter.getView(position, convertView, parent);
	}
	@Override public boolean hasStableIds() { return mDecoratedBaseAdapter.hasStableIds(); }
	@Override public int getViewTypeCount() { return mDecoratedBaseAdapter.getViewTypeCount(); }
	@Override public int getItemViewType(int position) { return mDecoratedBaseAdapter.getItemViewType(position); }
	@Override public boolean areAllItemsEnabled() { return mDecoratedBaseAdapter.areAllItemsEnabled(); }
	@Override public boolean isEnabled(int position) { return mDecoratedBaseAdapter.isEnabled(position); }
	@Override public boolean isEmpty() { return mDecoratedBaseAdapter.isEmpty(); }

	// Observers of the decorator watch the wrapped adapter, so its changes reach them directly.
	// notifyDataSetChanged() on the decorator (inherited) therefore has nothing of its own to tell:
	// it does not call the wrapped adapter's notifyDataSetChanged().
	@Override public void registerDataSetObserver(DataSetObserver observer) {
		mDecoratedBaseAdapter.registerDataSetObserver(observer);
	}
	@Override public void unregisterDataSetObserver(DataSetObserver observer) {
		mDecoratedBaseAdapter.unregisterDataSetObserver(observer);
	}
}
