/*
 * EditText that asks the application to reset its add-friends view when the back key is pressed,
 * checking before the input method handles it.
 */
package com.yo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.jalvero.YoApplication;

public class YoEditText extends EditText {

    public YoEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {

            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Once per press: the key's up event passes by.
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                        YoApplication.getInstance().resetAddFriendsView();
                    break;
                default:
                    break;
            }

            // Both branches reach the superclass, so the reset never consumes the key event itself
            // and normal back handling continues.
            return super.onKeyPreIme(keyCode, event);
        }


}
