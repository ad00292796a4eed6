package com.jalvero.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/****
 * A progress bar to show that activity is in progress. Its indeterminate drawable
 * is tinted with the color of its background, when that background is a plain color.
 *
 ****/
public class YoProgressBar extends ProgressBar {
    public YoProgressBar(Context ctx) {
        super(ctx);
        applyBackgroundTint();
    }

    public YoProgressBar(Context ctx, AttributeSet atts) {
        super(ctx, atts);
        applyBackgroundTint();
    }

    public YoProgressBar(Context ctx, AttributeSet atts, int defStyle) {
        super(ctx, atts, defStyle);
        applyBackgroundTint();
    }

    /**
     * Runs once from each constructor, so a background set later does not retint the spinner.
     */
    @SuppressLint("NewApi")
    private void applyBackgroundTint() {
        //restore proper coloring of indeterminate progress bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // ColorDrawable.getColor needs Honeycomb, hence the version check and the lint
            // suppression.
            Drawable background = getBackground();
            if (background instanceof ColorDrawable) {
                int color = ((ColorDrawable) background).getColor();
                // LIGHTEN keeps the lighter value, so spinner pixels darker than the background
                // color are raised to it.
                getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.LIGHTEN);
            }
        }
    }
}
