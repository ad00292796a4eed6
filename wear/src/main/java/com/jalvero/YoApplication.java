/*
 * Application singleton of the watch app. onCreate records the instance for getInstance(), the
 * stored contacts are read through getPreferences(), and the current MainActivity is kept until it
 * is replaced.
 */
package com.jalvero;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Typeface;

/**
 * The watch app: its preferences (the stored contacts), its font, and the MainActivity that
 * DataListenerService reports to.
 */
public class YoApplication extends Application {

    private static YoApplication instance;
    private MainActivity theMainActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static YoApplication getInstance() {
        return instance;
    }

    public SharedPreferences getPreferences() {
        // Each call looks up the private preference file by name, so every caller sees the same
        // store.
        return getSharedPreferences("YoSharedPreferences", MODE_PRIVATE);
    }

    public Typeface getAppFont() {
        // A new Typeface is loaded from assets on each call.
        return Typeface.createFromAsset(getAssets(), "fonts/montserrat_bold.ttf");
    }

    public void setMainActivity(MainActivity mainActivity) {
        theMainActivity = mainActivity;
    }

    public MainActivity getMainActivity() {
        // Returns null until setMainActivity has been called.
        return theMainActivity;
    }
}
