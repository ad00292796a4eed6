/*
 * Small menu with two bold buttons, each as tall as the avatar size. One opens FindFriendsActivity
 * with both of its bottom-text extras set to false, and the other starts MainActivity.
 */
package com.jalvero.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;

import com.jalvero.R;
import com.jalvero.application.YoApplication;
import com.jalvero.views.YoTextView;

public class FindFriendMenuActivity extends BaseActivity {

    private YoTextView doneButton;
    private YoTextView contactsButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.find_friends_menu);

        Typeface font = YoApplication.getInstance().getBoldTypeface();
        int height = YoApplication.getInstance().getAvatarSize();

        contactsButton = (YoTextView)findViewById(R.id.contacts);
        contactsButton.setTypeface(font);
        contactsButton.setHeight(height);

        doneButton = (YoTextView)findViewById(R.id.done);
        doneButton.setTypeface(font);
        doneButton.setHeight(height);

        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), FindFriendsActivity.class);
                // The extra keys are the public constants FindFriendsActivity defines, so from
                // this menu it shows neither of its bottom texts.
                intent.putExtra(FindFriendsActivity.SHOW_FACEBOOK_BOTTOM_TEXT, false);
                intent.putExtra(FindFriendsActivity.SHOW_COMPLETE_BOTTOM_TEXT, false);
                startActivity(intent);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FindFriendMenuActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });
    }
}
