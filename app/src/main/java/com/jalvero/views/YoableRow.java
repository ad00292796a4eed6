/*
 * A list row that holds three panes side by side (left, center and right) and turns touches into
 * actions: a horizontal drag slides between panes, a single tap on the center pane sends a Yo, a
 * double tap sends the location, and a long press sends a link from the clipboard. Touches enter
 * through onTouchEvent, which can cancel a long hold and otherwise hands them to a GestureDetector
 * that calls back into this class. The gestureState field gates the gestures: each one starts only
 * while it is NONE, and finishGesture returns it there or leaves that to a fade listener. Panes,
 * text and user all come from the RowViewHolder stored as the view's tag, so the tag must be set
 * before any of these methods run.
 */
package com.jalvero.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.tween.animation.ValueTween;
import com.tween.view.ViewPositions;
import com.jalvero.R;
import com.jalvero.appwidget.WidgetUpdater;
import com.jalvero.api.ApiClient;
import com.jalvero.analytics.AnalyticsEvent;
import com.jalvero.util.ActivityUtils;
import com.jalvero.model.RowViewHolder;
import com.jalvero.model.User;
import com.jalvero.model.UserStore;
import com.jalvero.application.YoApplication;

import java.util.ArrayList;

public class YoableRow extends RelativeLayout
  implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener
{
  /**
   * Shared by every row and bound to the looper of the thread that first loads the class; it only
   * posts the delayed slide on devices below API 11.
   */
  private static Handler handler = new Handler();
  // Distance between the left, center and right views; taken from the last measured row width
  private static int slideDistance = 1;
  Context context;
  private GestureDetector gestureDetector;
  /**
   * Set to ENDING_GESTURE by slides and sends, and to LONG_HOLD while a link is pending; tap,
   * scroll and long-press handlers act only when it is NONE.
   */
  GestureState gestureState = GestureState.NONE;
  /**
   * Total drag since the gesture's first down event in raw screen pixels, not the per-event
   * distance that onScroll receives.
   */
  private float scrollDeltaX = 0.0F;
  private float scrollDeltaY = 0.0F;
  /**
   * Which pane the row shows; finishGesture copies it into the user so the user keeps it.
   */
  private RowSlot rowViewState = RowSlot.CENTER_VIEW;
  /**
   * Four times the system touch slop, so a slide needs a clearly longer drag: a slop of 8 px means
   * more than 32 px.
   */
  private int touchSlop;

  /**
   * Each constructor matches a standard View constructor and then sets up gesture handling.
   */
  public YoableRow(Context context)
  {
    super(context);
    this.context = context;
    initGestures();
  }

  public YoableRow(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.context = context;
    initGestures();
  }

  public YoableRow(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    this.context = context;
    initGestures();
  }

  /**
   * Asks the API to add the tag's user to the widget, with a callback holding this row and the
   * view, then refreshes the widget without waiting for that callback.
   */
  private void addToWidget(View view)
  {
    String username = ((RowViewHolder)getTag()).user.username;
    ApiClient.getInstance().addToWidget(username, new WidgetAddCallback(this, view));
    WidgetUpdater.getInstance(YoApplication.getInstance()).update(username, this.context);
  }

  private String getText(int resId)
  {
    return getContext().getString(resId);
  }

  /**
   * The row is passed as the listener; since it also implements OnDoubleTapListener, the detector
   * uses it for double taps as well.
   */
  private void initGestures()
  {
    this.touchSlop = (ViewConfiguration.get(getContext()).getScaledTouchSlop() * 4);
    this.gestureDetector = new GestureDetector(getContext(), this);
    setGestureState(GestureState.NONE);
  }

  /**
   * The callback gets the user and holder so the result can be shown on this row.
   */
  private void sendLocation(RowViewHolder holder, User user)
  {
    ApiClient.getInstance().sendYoLocation(holder.user.username, new LocationSendCallback(this, user, holder));
  }

  /**
   * A null response shows "failed", a response without an "error" field shows "try again",
   * otherwise the error field's text; each case counts as not succeeded.
   */
  private void showResponseError(byte[] response)
  {
    Object error = ActivityUtils.getJsonField(response, "error");
    String failed = getText(R.string.failed);
    showMessage(response != null ? error == null ? getText(R.string.try_again) : error.toString() : failed, false);
  }

  /**
   * Replaces the name with "sending link" and runs a 1.5 s progress animation; the listener gets
   * the link, user and views. Releasing the long press calls finishGesture, which cancels this
   * animation.
   */
  private void startLinkSending(String link)
  {
    RowViewHolder holder = (RowViewHolder)getTag();
    User user = holder.user;
    String username = holder.user.username;
    ProgressBar linkProgress = holder.linkProgress;
    ProgressBar spinner = holder.spinner;
    holder.nameText.setText(R.string.sending_link);
    ProgressAnimation progressAnimation = new ProgressAnimation(this, linkProgress, 1500L);
    progressAnimation.setAnimationListener(new LinkAnimationListener(this, linkProgress, holder, spinner, username, link, user));
    linkProgress.startAnimation(progressAnimation);
  }

  /**
   * Ends the main screen's pull-to-refresh only when the activity, its list view and its refresh
   * layout all exist; called at the start of every tap handler.
   */
  private void stopRefresh()
  {
    if ((YoApplication.getInstance().getMainActivity() != null) && (YoApplication.getInstance().getMainActivity().getUserListView() != null)
        && (YoApplication.getInstance().getMainActivity().getRefreshLayout() != null))
      YoApplication.getInstance().getMainActivity().getRefreshLayout().stopRefreshing();
  }

  /**
   * Tweens an int from the current height to 0 over 350 ms; each value goes to listeners that
   * receive the layout params and the user.
   */
  public void animateCollapse()
  {
    RowViewHolder holder = (RowViewHolder)getTag();
    ViewGroup.LayoutParams layoutParams = getLayoutParams();
    int height = getHeight();
    User user = holder.user;
    ValueTween tween = ValueTween.ofInts(new int[] { height, 0 }).setDuration(350L);
    tween.addListener(new LayoutAnimationListener(this, layoutParams, this));
    tween.addListener(new SlideUpdateListener(this, user));
    tween.start();
  }

  public void bindClickListeners()
  {
    RowViewHolder holder = (RowViewHolder)getTag();
    // Only the left button's listener gets the holder; the other two get just the row.
    holder.leftButton.setOnClickListener(new LeftButtonClickListener(this, holder));
    holder.centerButton.setOnClickListener(new CenterButtonClickListener(this));
    holder.rightButton.setOnClickListener(new RightButtonClickListener(this));
  }

  /**
   * Saves the pane in the user, cancels any link progress and restores the name, hides the spinner
   * (8 is GONE), keeps only the shown pane attached, then snaps the panes into place.
   */
  private synchronized void finishGesture(String message)
  {
    setGestureState(GestureState.ENDING_GESTURE);
    RowViewHolder holder = (RowViewHolder)getTag();
    holder.user.rowViewState = this.rowViewState;
    if (holder.linkProgress != null)
    {
      ProgressAnimation progressAnimation = (ProgressAnimation)holder.linkProgress.getAnimation();
      if (progressAnimation != null)
        progressAnimation.cancel();
      holder.linkProgress.clearAnimation();
      holder.linkProgress.setProgress(0);
      holder.nameText.setTextAndResize(holder.user.username);
    }
    if (holder.spinner != null)
      holder.spinner.setVisibility(8);
    updateChildVisibility();
    // Below API 11 panes are not positioned by X, so the gesture ends at once.
    if (Build.VERSION.SDK_INT < 11)
    {
      setGestureState(GestureState.NONE);
    }
    else
    {
      // Panes sit one row width apart: with a width of 1080 and LEFT_VIEW shown, left is at 0,
      // center at 1080 and right at 2160.
      switch (this.rowViewState)
      {
      case LEFT_VIEW:
        ViewPositions.setX(holder.leftView, 0.0F);
        ViewPositions.setX(holder.centerView, slideDistance);
        ViewPositions.setX(holder.rightView, slideDistance * 2);
        break;
      case CENTER_VIEW:
        ViewPositions.setX(holder.leftView, -slideDistance);
        ViewPositions.setX(holder.centerView, 0.0F);
        ViewPositions.setX(holder.rightView, slideDistance);
        break;
      case RIGHT_VIEW:
        ViewPositions.setX(holder.leftView, slideDistance * -2);
        ViewPositions.setX(holder.centerView, -slideDistance);
        ViewPositions.setX(holder.rightView, 0.0F);
        break;
      default:
        break;
      }
      // A message appears only over the center pane; its fade listener gets the holder, and the
      // state stays ENDING_GESTURE meanwhile. With no message the gesture ends now.
      if ((message != null) && (this.rowViewState == RowSlot.CENTER_VIEW))
      {
        holder.nameText.setTextAndResize(message);
        AlphaAnimation fadeAnimation = new AlphaAnimation(1.0F, 0.0F);
        fadeAnimation.setInterpolator(new AccelerateInterpolator());
        fadeAnimation.setDuration(1000L);
        fadeAnimation.setAnimationListener(new ResetFadeListener(this, holder));
        holder.nameText.startAnimation(fadeAnimation);
      }
      else
      {
        setGestureState(GestureState.NONE);
      }
    }
  }

  public RowSlot getRowViewState()
  {
    return this.rowViewState;
  }

  // Horizontal offset of the center view in row widths: 1 when showing the left view, -1 for the right one
  private int getSlotOffset()
  {
    int offset = 0;
    switch (this.rowViewState)
    {
    case LEFT_VIEW:
      offset = 1;
      break;
    case RIGHT_VIEW:
      offset = -1;
      break;
    default:
      break;
    }
    return offset;
  }

  /**
   * Finishing with no message returns the state to NONE at once and clears any link progress.
   */
  final void resetState()
  {
    finishGesture(null);
  }

  final synchronized void setGestureState(GestureState state)
  {
    this.gestureState = state;
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
  {
    // Every size change (a rotation, a resized list) sets the width that every row uses.
    slideDistance = width;
    super.onSizeChanged(width, height, oldWidth, oldHeight);
  }

  /**
   * Consumes the double tap; the action runs in onDoubleTapEvent on the second tap's release.
   */
  @Override
  public synchronized boolean onDoubleTap(MotionEvent event)
  {
    return true;
  }

  @Override
  public synchronized boolean onDoubleTapEvent(MotionEvent event)
  {
    stopRefresh();
    // Action 1 is ACTION_UP, so this fires once per double tap, only from the center pane while
    // idle.
    if ((this.gestureState == GestureState.NONE) && (event.getActionMasked() == 1) && (this.rowViewState == RowSlot.CENTER_VIEW))
    {
      setGestureState(GestureState.ENDING_GESTURE);
      RowViewHolder holder = (RowViewHolder)getTag();
      User user = holder.user;
      // The name is blanked and the spinner shown (0 is VISIBLE) while the request runs.
      holder.nameText.setText("");
      holder.spinner.setVisibility(0);
      if (ActivityUtils.isNetworkAvailable(this.context))
      {
        if (ActivityUtils.isLocationEnabled())
        {
          try
          {
            AnalyticsEvent analyticsEvent = new AnalyticsEvent("YOMainController", "SentYoLocation");
            analyticsEvent.setLabel(holder.user.username);
            // The analytics value is the user's index in the stored "users" list; any failure here
            // is printed and ignored so the location still goes out.
            analyticsEvent.setValue(String.valueOf(UserStore.get("users").indexOf(holder.user.username)));
            analyticsEvent.send();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          sendLocation(holder, user);
        }
        else
        {
          // Without location services the name comes back, the spinner hides and location settings
          // open before the message shows.
          holder.nameText.setText(holder.user.username);
          holder.spinner.setVisibility(8);
          ActivityUtils.showLocationSettings(YoApplication.getInstance().getMainActivity());
          showMessage(getText(R.string.enable_location), false);
        }
      }
      else
      {
        // showMessage hides the spinner and replaces the blank name.
        showMessage(getText(R.string.do_you_have_internet), false);
      }
    }
    return false;
  }

  /**
   * Consuming the down event makes onTouchEvent return true, so the row keeps receiving the rest
   * of the stream.
   */
  @Override
  public synchronized boolean onDown(MotionEvent event)
  {
    return true;
  }

  /**
   * Flings are consumed with no action; slides come from onScroll.
   */
  @Override
  public synchronized boolean onFling(MotionEvent first, MotionEvent second, float velocityX, float velocityY)
  {
    return true;
  }

  @Override
  public synchronized void onLongPress(MotionEvent event)
  {
    // Only with a link on the clipboard; LONG_HOLD makes onTouchEvent watch for the finger
    // lifting.
    if ((this.rowViewState == RowSlot.CENTER_VIEW) && (this.gestureState == GestureState.NONE))
    {
      String link = ActivityUtils.getClipboardLink(getContext());
      if (link != null)
      {
        setGestureState(GestureState.LONG_HOLD);
        if (ActivityUtils.isNetworkAvailable(this.context))
        {
          new AnalyticsEvent("YOMainController", "SentYoLink").send();
          startLinkSending(link);
        }
        else
        {
          showMessage(getText(R.string.do_you_have_internet), false);
        }
      }
    }
  }

  @Override
  public synchronized boolean onScroll(MotionEvent first, MotionEvent second, float distanceX, float distanceY)
  {
    this.scrollDeltaX = (second.getRawX() - first.getRawX());
    this.scrollDeltaY = (second.getRawY() - first.getRawY());
    // Needs the drag to pass touchSlop and to be more horizontal than vertical: dx 40 and dy 10
    // with a slop of 32 slides. Slides set ENDING_GESTURE, so later scroll events of the same drag
    // are ignored.
    if ((this.gestureState == GestureState.NONE) && (Math.abs(this.scrollDeltaX) > this.touchSlop) && (Math.abs(this.scrollDeltaX) > Math.abs(this.scrollDeltaY)))
    {
      switch (this.rowViewState)
      {
      // From the left pane only a leftward drag acts, back to center; from the right pane only a
      // rightward one.
      case LEFT_VIEW:
        if (this.scrollDeltaX < 0.0F)
        {
          slideToSlot(RowSlot.CENTER_VIEW, 400);
          return true;
        }
        break;
      case CENTER_VIEW:
        if (this.scrollDeltaX > 0.0F)
        {
          RowViewHolder holder = (RowViewHolder)getTag();
          // Before the left pane appears it gets the edit image and the user is linked to this
          // row.
          holder.profileImage.setImageResource(R.drawable.new_action_profile_edit_large);
          holder.user.setRow(this);
          slideToSlot(RowSlot.LEFT_VIEW, 400);
        }
        else
        {
          // A leftward drag on the center pane reveals the right pane; the center case always
          // consumes the event.
          slideToSlot(RowSlot.RIGHT_VIEW, 400);
        }
        return true;
      case RIGHT_VIEW:
        if (this.scrollDeltaX > 0.0F)
        {
          slideToSlot(RowSlot.CENTER_VIEW, 400);
          return true;
        }
        break;
      default:
        break;
      }
    }
    return false;
  }

  @Override
  public synchronized void onShowPress(MotionEvent event)
  {
  }

  @Override
  public synchronized boolean onSingleTapConfirmed(MotionEvent event)
  {
    stopRefresh();
    // Runs only after the detector rules out a double tap; a tap on the left pane returns to
    // center, and a tap on the right pane does nothing.
    if (this.gestureState == GestureState.NONE)
    {
      if (this.rowViewState == RowSlot.CENTER_VIEW)
      {
        setGestureState(GestureState.ENDING_GESTURE);
        RowViewHolder holder = (RowViewHolder)getTag();
        User user = holder.user;
        holder.nameText.setText("");
        holder.spinner.setVisibility(0);
        if (ActivityUtils.isNetworkAvailable(this.context))
        {
          try
          {
            AnalyticsEvent analyticsEvent = new AnalyticsEvent("YOMainController", "SentYo");
            analyticsEvent.setLabel(holder.user.username);
            analyticsEvent.setValue(String.valueOf(UserStore.get("users").indexOf(holder.user.username)));
            analyticsEvent.send();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          ApiClient.getInstance().sendYo(holder.user.username, new YoSentCallback(this, user, holder));
        }
        else
        {
          showMessage(getText(R.string.do_you_have_internet), false);
        }
      }
      else if (this.rowViewState == RowSlot.LEFT_VIEW)
      {
        slideToSlot(RowSlot.CENTER_VIEW, 400);
      }
    }
    return false;
  }

  // Shows a message in place of the name and fades it out
  public void showMessage(String message, boolean succeeded)
  {
    RowViewHolder holder = (RowViewHolder)getTag();
    User user = holder.user;
    boolean noSuchUser;
    // The message must not be null; text naming a missing user is replaced by "no such user",
    // which also wins over "blocked".
    if (!message.contains("No user found") && !message.contains("EXIST"))
      noSuchUser = false;
    else
      noSuchUser = true;
    String shownText;
    if (message.contains(getText(R.string.blocked)))
      shownText = getText(R.string.blocked);
    else
      shownText = message;
    if (noSuchUser)
      shownText = getText(R.string.no_such_user);
    // Upper-casing happens after the checks, so they match the text as given.
    holder.nameText.setTextAndResize(shownText.toUpperCase());
    // The no-internet text is not auto-resized and uses its own fixed size.
    if (shownText.contains(getText(R.string.do_you_have_internet)))
    {
      holder.nameText.setShouldResize(false);
      holder.nameText.setTextSize(getResources().getDimension(R.dimen.failed_internet_text_size));
    }
    holder.spinner.setVisibility(8);
    AlphaAnimation fadeAnimation = new AlphaAnimation(1.0F, 0.0F);
    fadeAnimation.setInterpolator(new AccelerateInterpolator());
    fadeAnimation.setDuration(1000L);
    // The listener gets the success and no-such-user flags along with the user and holder.
    fadeAnimation.setAnimationListener(new MessageFadeListener(this, succeeded, user, noSuchUser, holder));
    holder.nameText.startAnimation(fadeAnimation);
  }

  @Override
  public synchronized boolean onSingleTapUp(MotionEvent event)
  {
    return true;
  }

  /**
   * During a long hold, moves still reach the detector, but its callbacks ignore them because the
   * state is not NONE.
   */
  @Override
  @SuppressLint({"NewApi"})
  public synchronized boolean onTouchEvent(MotionEvent event)
  {
    event.getActionMasked();
    RowViewHolder holder = (RowViewHolder)getTag();
    switch (this.gestureState)
    {
    case LONG_HOLD:
      int action = event.getActionMasked();
      // Lifting or cancelling the long press aborts the link sending
      if ((action == 3) || (action == 1))
      {
        setGestureState(GestureState.ENDING_GESTURE);
        finishGesture(getResources().getString(R.string.canceled));
        return false;
      }
      break;
    default:
      break;
    }
    return this.gestureDetector.onTouchEvent(event);
  }

  /**
   * Places the panes at once without animation and leaves attachment alone. RIGHT_VIEW gives
   * offset -1, so at a width of 1080 left is at -2160, center at -1080 and right at 0.
   */
  public synchronized void setRowViewState(RowSlot slot)
  {
    this.rowViewState = slot;
    RowViewHolder holder = (RowViewHolder)getTag();
    if (Build.VERSION.SDK_INT >= 11)
    {
      int offset = getSlotOffset();
      ViewPositions.setX(holder.leftView, (offset - 1) * slideDistance);
      ViewPositions.setX(holder.centerView, slideDistance * offset);
      ViewPositions.setX(holder.rightView, (offset + 1) * slideDistance);
    }
  }

  /**
   * ENDING_GESTURE is set first so no gesture starts mid-slide; the offset is read before and
   * after changing the pane.
   */
  @TargetApi(17)
  public synchronized void slideToSlot(RowSlot slot, int duration)
  {
    setGestureState(GestureState.ENDING_GESTURE);
    int oldOffset = getSlotOffset();
    RowSlot oldSlot = this.rowViewState;
    this.rowViewState = slot;
    int newOffset = getSlotOffset();
    if (Build.VERSION.SDK_INT < 11)
    {
      RowViewHolder holder = (RowViewHolder)getTag();
      // Below API 11 there is no animation; DelayedSlideTask runs after the slide's duration
      // instead.
      handler.postDelayed(new DelayedSlideTask(this), duration);
    }
    else
    {
      RowViewHolder holder = (RowViewHolder)getTag();
      // Put the target view next to the current one before animating
      switch (slot)
      {
      case LEFT_VIEW:
        ViewPositions.setX(holder.leftView, (oldOffset - 1) * slideDistance);
        addView(holder.leftView, 0);
        holder.leftView.setVisibility(0);
        break;
      case CENTER_VIEW:
        ViewPositions.setX(holder.centerView, oldOffset * slideDistance);
        addView(holder.centerView, 0);
        holder.centerView.setVisibility(0);
        break;
      case RIGHT_VIEW:
        ViewPositions.setX(holder.rightView, (oldOffset + 1) * slideDistance);
        addView(holder.rightView, 0);
        holder.rightView.setVisibility(0);
        break;
      default:
        break;
      }
      ArrayList<Animator> animators = new ArrayList<Animator>(2);
      // Only the old and new panes move. Center to left: oldOffset 0 and newOffset 1, so left
      // starts at -1080 and goes to 0 while center goes from 0 to 1080.
      if ((oldSlot == RowSlot.LEFT_VIEW) || (slot == RowSlot.LEFT_VIEW))
        animators.add(ObjectAnimator.ofFloat(holder.leftView, "X", new float[] { (newOffset - 1) * slideDistance }));
      if ((oldSlot == RowSlot.CENTER_VIEW) || (slot == RowSlot.CENTER_VIEW))
        animators.add(ObjectAnimator.ofFloat(holder.centerView, "X", new float[] { slideDistance * newOffset }));
      if ((oldSlot == RowSlot.RIGHT_VIEW) || (slot == RowSlot.RIGHT_VIEW))
        animators.add(ObjectAnimator.ofFloat(holder.rightView, "X", new float[] { (newOffset + 1) * slideDistance }));
      AnimatorSet animatorSet = new AnimatorSet();
      animatorSet.playTogether(animators);
      animatorSet.setDuration(duration);
      animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
      animatorSet.addListener(new SlideEndListener(this));
      animatorSet.start();
    }
  }

  /**
   * Keeps only the shown pane attached; removing a pane that is not a child does nothing, and
   * index 0 draws it under the row's other children.
   */
  public void updateChildVisibility()
  {
    RowViewHolder holder = (RowViewHolder)getTag();
    switch (this.rowViewState)
    {
    case LEFT_VIEW:
      if (holder.leftView.getParent() == null)
      {
        addView(holder.leftView, 0);
        holder.leftView.setVisibility(0);
      }
      removeView(holder.centerView);
      removeView(holder.rightView);
      break;
    case CENTER_VIEW:
      removeView(holder.leftView);
      if (holder.centerView.getParent() == null)
      {
        addView(holder.centerView, 0);
        holder.centerView.setVisibility(0);
      }
      removeView(holder.rightView);
      break;
    case RIGHT_VIEW:
      removeView(holder.leftView);
      removeView(holder.centerView);
      if (holder.rightView.getParent() == null)
      {
        addView(holder.rightView, 0);
        holder.rightView.setVisibility(0);
      }
      break;
    default:
      break;
    }
  }
}
