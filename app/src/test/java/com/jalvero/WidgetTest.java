/*
 * Walks the home-screen widget through its life: logged out it shows the login text and opens the
 * welcome screen; logged in it shows + until a friend is picked, then the friend's first letter,
 * sends a Yo on tap, shows sent or failed, and goes back to the letter. It also checks how
 * launcher resize options become stored size factors and that logout resets every widget. shown
 * reads whichever state the widget view displays, tap clicks it and returns the started screen,
 * and pick completes the friend choice the tap opens.
 */
package com.jalvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvero.activities.SelectUserActivity;
import com.jalvero.activities.WelcomeActivity;
import com.jalvero.appwidget.WidgetUser;
import com.jalvero.appwidget.WidgetUtils;
import com.jalvero.appwidget.YoAppWidgetProvider;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The home-screen widget, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends ServerTestBase {

    /**
     * Created per test instance, after Robolectric has made that test's Application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    private String shown(int widgetId) {
        View view = widgets.getViewFor(widgetId);
        // The first visible of these two views wins; if neither is visible the answer is spinner
        // when the indicator shows, otherwise an empty string.
        for (int id : new int[] { R.id.widget_one_letter_textview, R.id.widget_sent_textview }) {
            if (view.findViewById(id).getVisibility() == View.VISIBLE) {
                return ((TextView) view.findViewById(id)).getText().toString();
            }
        }
        return view.findViewById(R.id.widget_activity_indicator).getVisibility() == View.VISIBLE ? "spinner" : "";
    }

    /** Taps the widget and returns the screen it opened, if any. */
    private Intent tap(int widgetId) {
        widgets.getViewFor(widgetId).performClick();
        // The click posts work to the main looper, so it is idled before reading the started
        // activity; null comes back when the tap opened nothing.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Picks the friend at this row in the screen the widget opened. */
    private void pick(int widgetId, int row, String friend) {
        Intent intent = tap(widgetId);
        // A widget with no friend yet opens SelectUserActivity, and RESULT_OK after the row click
        // shows the choice was handed back.
        assertEquals(SelectUserActivity.class.getName(), intent.getComponent().getClassName());
        SelectUserActivity select = Robolectric.buildActivity(SelectUserActivity.class, intent).setup().get();
        ListView list = (ListView) select.findViewById(R.id.select_user_listview);
        // Idling lets the adapter fill its rows before a row is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(friend, ((TextView) list.getChildAt(row).findViewById(R.id.blockRowUsername)).getText().toString());
        shadowOf(list).performItemClick(row);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
    }

    /** The launcher resizes the widget to this many dp; its stored factors follow. */
    private void assertSizeFactors(int widgetId, int width, int height, float widthFactor, float heightFactor) {
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        // updateAppWidgetOptions notifies the provider, which computes and stores the factors read
        // back through WidgetUtils.
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(widgetId, size);
        WidgetUser user = WidgetUtils.getInstance(app).getWidgetUser(widgetId);
        assertEquals(widthFactor, user.widthSizeFactor, 0.001);
        assertEquals(heightFactor, user.heightSizeFactor, 0.001);
    }

    @Test
    public void widgetLogsInPicksFriendSendsYoResizesAndResetsOnLogout() throws Exception {
        int first = widgets.createWidget(YoAppWidgetProvider.class, R.layout.yo_widget_layout);
        assertEquals(app.getString(R.string.login), shown(first));
        assertEquals(WelcomeActivity.class.getName(), tap(first).getComponent().getClassName());

        String me = newName(), friend = newName(), stranger = newName();
        signUp(friend, "1");
        signUp(me, "1");
        // The user name, friend list and logged-in state are saved directly instead of logging in
        // through a screen; the widget created afterwards and the existing one both show +.
        YoApplication.getInstance().saveUserName(me);
        YoApplication.getInstance().saveUsersStrList(YoApplication.USERS, new ArrayList<>(Arrays.asList(friend, stranger)));
        YoApplication.getInstance().saveLoggedInState(app);
        int second = widgets.createWidget(YoAppWidgetProvider.class, R.layout.yo_widget_layout);
        assertEquals("+", shown(first));
        assertEquals("+", shown(second));

        pick(first, 0, friend);
        // The stranger never signed up, which is why the second widget's Yo later fails.
        pick(second, 1, stranger);
        WidgetUtils widgetUtils = WidgetUtils.getInstance(app);
        assertEquals(friend.substring(0, 1), shown(first));
        assertTrue(widgetUtils.getWidgetUser(first).hasUser());
        // The first pick got color 0 and the second color 1.
        assertEquals(0, widgetUtils.getWidgetUser(first).color);
        assertEquals(1, widgetUtils.getWidgetUser(second).color);

        tap(first);
        // Right after the tap the widget shows the spinner until the server answers.
        assertEquals("spinner", shown(first));
        await(() -> app.getString(R.string.sent).equals(shown(first)));
        assertEquals(me, outbox(friend).getJSONObject(0).getString("from"));
        tap(second);
        await(() -> app.getString(R.string.failed).equals(shown(second)));
        // After two seconds of simulated time both widgets are back to showing their friend's
        // initial.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(friend.substring(0, 1), shown(first));
        assertEquals(stranger.substring(0, 1), shown(second));

        // Expected factors include the bounds: 440 by 330 dp yields 3 and 3, 200 by 50 dp yields 1
        // and 1, while sizes between give fractions such as 2.5 and 2.6.
        assertSizeFactors(first, 330, 220, 2.5f, 2f);
        assertSizeFactors(second, 440, 110, 2.6f, 1f);
        assertSizeFactors(second, 440, 330, 3f, 3f);
        assertSizeFactors(second, 200, 50, 1f, 1f);
        // The first widget's letter size follows its 330 by 220 resize, expected as exactly 80 px.
        assertEquals(80f, ((TextView) widgets.getViewFor(first).findViewById(R.id.widget_one_letter_textview)).getTextSize(), 0);

        // Logout needs an activity, so a bare one is built; every widget must return to the login
        // text with + as its user.
        YoApplication.getInstance().performLogout(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(app.getString(R.string.login), shown(first));
        assertEquals("+", widgetUtils.getWidgetUser(first).username);
        assertEquals("+", widgetUtils.getWidgetUser(second).username);
        assertFalse(widgetUtils.getWidgetUser(second).hasUser());
    }
}
