package com.jalvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvero.activities.FindFriendMenuActivity;
import com.jalvero.activities.FindFriendsActivity;
import com.jalvero.activities.HowToActivity;
import com.jalvero.activities.MainActivity;
import com.jalvero.activities.ResetPassActivity;
import com.jalvero.activities.UpdateEmailActivity;
import com.jalvero.application.YoApplication;
import com.jalvero.utils.Logger;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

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

    @Test
    public void howToShowsFivePagesWithTheirHeadersAndLogsTheTime() {
        ActivityController<HowToActivity> controller = Robolectric.buildActivity(HowToActivity.class).setup();
        HowToActivity screen = controller.get();
        ViewPager pager = (ViewPager) screen.findViewById(R.id.gif_viewpager);
        TextView header = (TextView) screen.findViewById(R.id.tutorial_header);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(screen.getString(R.string.tutorial_send_yo), header.getText().toString());
        pager.setCurrentItem(4);
        assertEquals(screen.getString(R.string.tutorial_yoindex), header.getText().toString());
        ArrayList<View> pages = new ArrayList<View>();
        pager.findViewsWithText(pages, header.getText(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue(pages.get(0) instanceof ImageView);

        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        Logger.enabled = true;
        controller.pause();
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.startsWith("Viewed YOOnboardingController: ViewTime "));
    }

    @Test
    public void updateEmailSavesAValidAddressOnTheServer() throws Exception {
        logIn(newName());
        final UpdateEmailActivity screen = Robolectric.buildActivity(UpdateEmailActivity.class).setup().get();
        EditText email = (EditText) screen.findViewById(R.id.email);
        email.setText("nope");
        screen.findViewById(R.id.update_email_go_button).performClick();
        assertEquals(screen.getString(R.string.please_enter_email), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.update_email_progress_bar).getVisibility());

        String address = newName().toLowerCase() + "@mail.example";
        email.setText(address);
        screen.findViewById(R.id.update_email_go_button).performClick();
        await(screen::isFinishing);
        assertEquals(address, ParseUser.getCurrentUser().fetch().getEmail());
    }

    @Test
    public void resetPassChangesThePasswordOnTheServerWhenBothMatchAndDifferFromTheName() throws Exception {
        String me = logIn(newName());
        String token = YoApplication.getInstance().getToken();
        final ResetPassActivity screen = Robolectric.buildActivity(ResetPassActivity.class).setup().get();
        EditText password = (EditText) screen.findViewById(R.id.password);
        EditText verify = (EditText) screen.findViewById(R.id.password_verify);
        for (String[] refused : new String[][] {{"123", "124"}, {me, me}}) {
            password.setText(refused[0]);
            verify.setText(refused[1]);
            screen.findViewById(R.id.reset_password_go_button).performClick();
            assertEquals(screen.getString(R.string.passcode_mismatch), ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        assertFalse(screen.isFinishing());
        verify.setText("123");
        password.setText("123");
        screen.findViewById(R.id.reset_password_go_button).performClick();
        await(screen::isFinishing);
        assertEquals("{\"contacts\":[]}", rpc("get_contacts", token, "{}")); // this log-in stays
        ParseUser.logOut();
        assertEquals(me, ParseUser.logIn(me, "123").getUsername());

        ResetPassActivity cancelled = Robolectric.buildActivity(ResetPassActivity.class).setup().get();
        cancelled.findViewById(R.id.password_cancel).performClick();
        assertTrue(cancelled.isFinishing());
    }
}
