package com.jalvero.activities;

import android.support.v4.app.FragmentActivity;

/** Base of the v2 screens that hold fragments. */
public class BaseFragmentActivity extends FragmentActivity {
}
