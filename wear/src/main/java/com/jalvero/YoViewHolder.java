/*
 * Row view references plus the list position the row currently shows.
 */
package com.jalvero;

import android.widget.ProgressBar;

public class YoViewHolder {
    YoAutoTextSizeTextView mainText;
    ProgressBar progressBar;
    int yoPosition;
}
