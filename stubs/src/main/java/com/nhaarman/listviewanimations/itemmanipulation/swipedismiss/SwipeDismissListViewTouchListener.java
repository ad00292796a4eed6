/*
 * STAND-IN for the ListViewAnimations fork the app was built with (com.nhaarman.listviewanimations;
 * the served 2.6.0 has no OnSwipeDismissMoveEventListener). An OnTouchListener on the AbsListView that
 * tracks a horizontal swipe of one row (event coordinates are the list's own):
 * - DOWN picks the child row under the finger. With a move listener, a row whose view has no tag is
 *   not swipeable (the listener keeps its row state in the tag; the app's add-friends row has none).
 * - MOVE: the swipe starts once |dx| > touch slop and |dx| > |dy|; then the list's own touch handling
 *   gets a CANCEL (no click, no press) and every MOVE is consumed. If |dy| passes the slop first, the
 *   gesture is left to the list (scrolling).
 * - UP: the swipe counts ("past") if |dx| > row width / 3, or it was a fling: |dx| * 1000 /
 *   (upTime - downTime) >= 16 * scaled minimum fling velocity, and |dx| > 2 |dy|.
 * With a move listener the listener moves the row itself: handleMove(dx, row) on each MOVE, and on UP
 * handleUpEvent(row, past && dx < 0, config_shortAnimTime) - "shouldClip", the row stays open on its
 * back buttons; CANCEL gives handleUpEvent(row, false, ...). Nothing is dismissed in that mode.
 * Without a move listener the row follows the finger (translationX, fading); a past swipe slides it out
 * and calls OnDismissCallback.onDismiss(list, {position}); otherwise it slides back.
 */
package com.nhaarman.listviewanimations.itemmanipulation.swipedismiss;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback;

/**
 * A fling is judged by the average speed over the whole gesture, and a dismissed row only slides
 * out before onDismiss; the library's listener measures release velocity with a VelocityTracker,
 * caps it at the maximum fling velocity, and collapses the row's height, batching pending
 * dismisses, before it calls onDismiss.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface OnSwipeDismissMoveEventListener {
		/** A swipe moved: deltaX is the finger's x minus its x at DOWN. */
		void handleMove(float deltaX, View viewToMove);

		/** The swipe ended; shouldClip: swiped left past the threshold, so the row stays open. */
		void handleUpEvent(View viewToMove, boolean shouldClip, long animationTime);
	}

	private final AbsListView mListView;
	private final OnDismissCallback mCallback;
	private final OnSwipeDismissMoveEventListener mMoveListener;
	private final int mSlop;
	private final int mMinFlingVelocity;
	private final long mAnimationTime;

	private View mDownView;
	private int mDownPosition = AdapterView.INVALID_POSITION;
	private float mDownX;
	private float mDownY;
	private long mDownTime;
	private boolean mSwiping;
	private boolean mIgnoring;
	private boolean mDismissing;

	public SwipeDismissListViewTouchListener(AbsListView listView, OnDismissCallback callback,
			OnSwipeDismissMoveEventListener moveListener) {
		mListView = listView;
		mCallback = callback;
		mMoveListener = moveListener;
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		mSlop = vc.getScaledTouchSlop();
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		mAnimationTime = listView.getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			reset();
			if (!mDismissing) {
				startTracking(ev);
			}
			return false;
		case MotionEvent.ACTION_MOVE: {
			if (mDownView == null || mIgnoring) {
				return false;
			}
			float dx = ev.getX() - mDownX;
			float dy = ev.getY() - mDownY;
			if (!mSwiping) {
				if (Math.abs(dx) > mSlop && Math.abs(dx) > Math.abs(dy)) {
					startSwipe(ev);
				} else {
					mIgnoring = Math.abs(dy) > mSlop;
					return false;
				}
			}
			if (mMoveListener != null) {
				mMoveListener.handleMove(dx, mDownView);
			} else {
				mDownView.setTranslationX(dx);
				mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(dx) / width())));
			}
			return true;
		}
		case MotionEvent.ACTION_UP: {
			if (!mSwiping) {
				reset();
				return false;
			}
			float dx = ev.getX() - mDownX;
			float dy = ev.getY() - mDownY;
			long dt = ev.getEventTime() - mDownTime;
			float velocity = dt > 0 ? Math.abs(dx) * 1000f / dt : 0f;
			boolean fling = velocity >= mMinFlingVelocity && Math.abs(dx) > 2 * Math.abs(dy);
			boolean past = Math.abs(dx) > width() / 3f || fling;
			finish(past, dx > 0);
			reset();
			return true;
		}
		case MotionEvent.ACTION_CANCEL:
			if (mSwiping) {
				finish(false, false);
			}
			reset();
			return false;
		default:
			return false;
		}
	}

	private void startTracking(MotionEvent ev) {
		Rect rect = new Rect();
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		for (int i = 0; i < mListView.getChildCount(); i++) {
			View child = mListView.getChildAt(i);
			child.getHitRect(rect);
			if (rect.contains(x, y)) {
				int position = mListView.getPositionForView(child);
				if (position == AdapterView.INVALID_POSITION
						|| (mMoveListener != null && child.getTag() == null)) {
					return;
				}
				mDownView = child;
				mDownPosition = position;
				mDownX = ev.getX();
				mDownY = ev.getY();
				mDownTime = ev.getEventTime();
				return;
			}
		}
	}

	private void startSwipe(MotionEvent ev) {
		mSwiping = true;
		mListView.requestDisallowInterceptTouchEvent(true);
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		mListView.onTouchEvent(cancel);
		cancel.recycle();
	}

	private void finish(boolean past, boolean toRight) {
		final View view = mDownView;
		if (mMoveListener != null) {
			mMoveListener.handleUpEvent(view, past && !toRight, mAnimationTime);
		} else if (past) {
			final int position = mDownPosition;
			mDismissing = true;
			view.animate().translationX(toRight ? width() : -width()).alpha(0f).setDuration(mAnimationTime)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							view.animate().setListener(null);
							mCallback.onDismiss(mListView, new int[] { position });
							view.setTranslationX(0f);
							view.setAlpha(1f);
							mDismissing = false;
						}
					});
		} else {
			view.animate().translationX(0f).alpha(1f).setDuration(mAnimationTime).setListener(null);
		}
	}

	private float width() {
		int w = mDownView != null && mDownView.getWidth() > 0 ? mDownView.getWidth() : mListView.getWidth();
		return Math.max(w, 1);
	}

	private void reset() {
		mDownView = null;
		mDownPosition = AdapterView.INVALID_POSITION;
		mSwiping = false;
		mIgnoring = false;
	}
}
