/*
 * Slides a user row aside to reveal a layer of buttons behind it, or slides the row back to cover
 * them, animating both layers together. animateUserRow is the entry point. It ignores a call while
 * the holder's isAnimating flag is set, then raises the flag, enforces a minimum duration, and
 * picks the framework animator path or the nineoldandroids path by platform version. Each path
 * clears the flag from its end or cancel listener, so a new call only takes effect after the
 * previous animation stops. The row's visibility after the animation is what
 * ViewHolder.areBackButtonsVisible reads.
 */
package com.jalvero;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class AnimationManager 
{
    private static final String TAG = "AnimationManager";
    /**
     * Lower bound in milliseconds; shorter requested durations are raised to it.
     */
    private static final int USER_ROW_ANIMATION_DURATION = 500;
    
    public static void animateUserRow(final ViewHolder userHolder, final boolean animateOut, int duration)
    {
    	if (!userHolder.isAnimating)
    	{
    		userHolder.isAnimating = true;
	    	// Example: a request of 200 becomes 500, while a request of 800 is kept as 800.
	    	duration = Math.max(USER_ROW_ANIMATION_DURATION, duration);
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	    		animateUserRowNewApi(userHolder, animateOut, duration);
	    	}
	    	else {
	    		animateUserRowOldApi(userHolder, animateOut, duration);
	    	}
    	}
    }
    
    public static void animateUserRowOldApi(final ViewHolder userHolder, final boolean animateOut, int duration)
    {
    		// Width is read once, at call time. A row with width 0 makes every target translation
    		// 0.
    		final int width = userHolder.rowLayout.getWidth();
    		// Attached only to the back-buttons animation, so the start, end and cancel work runs
    		// once per call even though two views move.
    		Animator.AnimatorListener listener = new Animator.AnimatorListener()
			{
					@Override
					public void onAnimationStart(Animator animation)
					{
						userHolder.backButtonsLayout.setVisibility(View.VISIBLE);
						userHolder.rowLayout.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onAnimationRepeat(Animator animation)
					{
					}
					
					@Override
					public void onAnimationEnd(Animator animation)
					{
						// Sliding out leaves the row GONE so the buttons are exposed. Sliding in
						// hides the buttons behind the visible row.
						if (animateOut)
						{
							userHolder.backButtonsLayout.setVisibility(View.VISIBLE);
							userHolder.rowLayout.setVisibility(View.GONE);
						}
						else
						{
							userHolder.backButtonsLayout.setVisibility(View.GONE);
							userHolder.rowLayout.setVisibility(View.VISIBLE);
						}
						userHolder.isAnimating = false;
					}
					
					@Override
					public void onAnimationCancel(Animator animation)
					{
						userHolder.isAnimating = false;
					}
			};
    		
    		if (animateOut) {
        		// Sliding out moves the row left by its full width (for example 720 px to -720)
        		// and returns the buttons to their own position. The other branch does the reverse
        		// and pushes the buttons right by the width.
        		ViewPropertyAnimator.animate(userHolder.rowLayout).translationX(-width).setDuration(duration).setListener(null).setInterpolator(new OvershootInterpolator((float) 1.5));
        		ViewPropertyAnimator.animate(userHolder.backButtonsLayout).translationX(0).setDuration(duration).setListener(listener).setInterpolator(new OvershootInterpolator((float) 1.5));
        	} else {
        		ViewPropertyAnimator.animate(userHolder.rowLayout).translationX(0).setDuration(duration).setListener(null).setInterpolator(new OvershootInterpolator((float) 1.5));
        		ViewPropertyAnimator.animate(userHolder.backButtonsLayout).translationX(width).setDuration(duration).setListener(listener).setInterpolator(new OvershootInterpolator((float) 1.5));
        	}
    }
    
    @SuppressLint("NewApi")
	public static void animateUserRowNewApi(final ViewHolder userHolder, final boolean animateOut, int duration)
    {
    	final int width = userHolder.rowLayout.getWidth();
		int startRowPos = 0;
		// When a row slides out, its X is reset to 0 once it is hidden, so a hidden row's X does
		// not show where it sits. In that case the row is taken to start fully off the left edge.
		if (userHolder.rowLayout.getVisibility() == View.VISIBLE) {
			startRowPos = (int) userHolder.rowLayout.getX();
		} else {
			startRowPos = -width;
		}
		// The buttons start from their current X, so a layer already moved continues from where it
		// is.
		ObjectAnimator backButtonsAnimation = ObjectAnimator.ofFloat(userHolder.backButtonsLayout, "X", new float[] {userHolder.backButtonsLayout.getX(), animateOut ? 0 : width});
		ObjectAnimator frontRowAnimation = ObjectAnimator.ofFloat(userHolder.rowLayout, "X", new float[] {startRowPos, animateOut ? width * -1 : 0});
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(backButtonsAnimation, frontRowAnimation);
		animatorSet.setDuration(duration);
		// Duration and interpolator are set on the set, so they apply to both child animations and
		// the two layers stay in step.
		animatorSet.setInterpolator(new OvershootInterpolator(1));
		animatorSet.addListener(new android.animation.Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(android.animation.Animator animation)
			{
				// Both layers are shown while they slide, whatever their visibility was before.
				userHolder.backButtonsLayout.setVisibility(View.VISIBLE);
				userHolder.rowLayout.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(android.animation.Animator animation)
			{
				
			}
			
			@Override
			public void onAnimationEnd(android.animation.Animator animation)
			{
				if (animateOut)
				{
					// Only the layer being hidden is made invisible and has its X reset to 0. This
					// reset is why the start position falls back to -width for a hidden row.
					userHolder.rowLayout.setVisibility(View.INVISIBLE);
					userHolder.rowLayout.setX(0);
				}
				else
				{
					userHolder.backButtonsLayout.setVisibility(View.INVISIBLE);
					userHolder.backButtonsLayout.setX(0);
				}
				userHolder.isAnimating = false;
			}
			
			@Override
			public void onAnimationCancel(android.animation.Animator animation)
			{
				// Cancel only clears the flag. Views stay where the animation stopped, with the
				// visibility set at start.
				userHolder.isAnimating = false;
			}
		});
		
		animatorSet.start();
    }
}
