/*
 * Enum singleton that caches the default display, so screen width and height can be read from
 * anywhere.
 */
package com.yo.managers;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

public enum ScreenManager
  {
      INSTANCE;
                          
	private WindowManager mWindowManager;
	private Display mDisplay;
                          
	/**
	 * Must run before either getter, because until then the display field is null.
	 */
	public void create(Context c){
		mWindowManager = (WindowManager) c
		        .getSystemService(Context.WINDOW_SERVICE);
		    mDisplay = mWindowManager.getDefaultDisplay();
	}
	
	public int getScreenWidth(){
		return mDisplay.getWidth();
	}
	
	public int getScreenHeight(){
		return mDisplay.getHeight();
	}

}
