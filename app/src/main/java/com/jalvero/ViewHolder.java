/*
 * Holds the views of one user row, a front row laid over a layer of back buttons. It also holds
 * the isAnimating flag that AnimationManager uses to ignore overlapping animations.
 */
package com.jalvero;

import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ViewHolder 
{
	public int mUserIndex = -1;
	public FrameLayout rowLayout;
	public ViewGroup mainLayout;
	public boolean isAnimating;
	public ViewGroup backButtonsLayout;
	public ProgressBar pb;
	public TextView usernameText;
	public Button deleteButton;
	public Button blockButton;
	public Button cancelButton;
	public StateListDrawable cellBckg;
	
	public boolean areBackButtonsVisible()
	{
		// A row that is not visible means the buttons are exposed; GONE and INVISIBLE both count.
		return rowLayout.getVisibility() != View.VISIBLE;
	}
}
