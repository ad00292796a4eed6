/*
 * A button that, once setYoUserRow gives it a row, handles each touch itself and then passes it to
 * that row, so taps, drags and long presses over the button still reach the row's gestures.
 */
package com.jalvero.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

public class YoableRowButton extends Button
{
  /**
   * Null until set; while null the button acts as a plain button.
   */
  protected YoableRow yoUserRow;

  public YoableRowButton(Context context)
  {
    super(context);
  }

  public YoableRowButton(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public YoableRowButton(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  public YoableRow getYoUserRow()
  {
    return this.yoUserRow;
  }

  // Forwards touches to the owning row so its gestures keep working over the button
  @Override
  @SuppressLint({"NewApi"})
  public synchronized boolean onTouchEvent(MotionEvent event)
  {
    // Super runs first so clicks still fire, but once a row is set its answer is returned.
    boolean handled = super.onTouchEvent(event);
    return this.yoUserRow != null ? this.yoUserRow.onTouchEvent(event) : handled;
  }

  public void setYoUserRow(YoableRow yoUserRow)
  {
    this.yoUserRow = yoUserRow;
  }
}
