package com.jalvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jalvero.activities.FindFriendMenuActivity;
import com.jalvero.activities.FindFriendsActivity;
import com.jalvero.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J28-J33: the v2 screens started by intent (menu, how-to, passcode, e-mail and profile). */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends YoTestBase {

    static String started(Activity screen) {
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void findFriendMenuOpensContactsOrTheMainScreen() {
        FindFriendMenuActivity menu = Robolectric.buildActivity(FindFriendMenuActivity.class).setup().get();
        menu.findViewById(R.id.contacts).performClick();
        Intent contacts = shadowOf(menu).peekNextStartedActivity();
        assertFalse(contacts.getBooleanExtra(FindFriendsActivity.SHOW_COMPLETE_BOTTOM_TEXT, true));
        assertEquals(FindFriendsActivity.class.getName(), started(menu));
        menu.findViewById(R.id.done).performClick();
        assertEquals(MainActivity.class.getName(), started(menu));
    }
}
