/*
 * Handles the SEND_YO broadcast from a widget tap. It loads that widget's user, shows the progress
 * indicator and asks ParseManager to send to the stored username. It then shows sent or failed,
 * and returns to the letter after two seconds. The state lives only on the loaded object the
 * callbacks capture, so any redraw from preferences in between shows the widget as idle.
 */
package com.jalvero.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.jalvero.R;
import com.jalvero.appwidget.WidgetUser.WidgetState;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.yo.managers.ParseManager;

public class YoWidgetIntentReceiver extends BroadcastReceiver {
	/**
	 * YoAppWidgetProvider raises this each time it builds a click action; nothing here reads it.
	 */
	public static int clickCount = 0;
	/**
	 * The Handler is created along with the receiver, so it posts to the thread that constructed
	 * it.
	 */
	Handler mHanler = new Handler();

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (intent.getAction().equals(WidgetUtils.WIDGET_SEND_YO)) {
			// Without extras the id stays -1, and without the id extra it becomes
			// INVALID_APPWIDGET_ID; either way the user loads with stored defaults.
			int appWidgetId = -1;
			Bundle extras = intent.getExtras();
			if (extras != null) {
				appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);

			}
			// Parse is already initialised by YoApplication.onCreate in this process; a second
			// initialize would throw.
			WidgetUtils widgetUtils = WidgetUtils.getInstance(context);
			final WidgetUser user = widgetUtils.getWidgetUser(appWidgetId);
			if (user != null) {
				user.state = WidgetState.SENDING;
				YoAppWidgetProvider.setUpRemoteWidget(context, user);
				ParseManager.getInstance().sendYo(user.username,
						new FunctionCallback<String>() {

							@Override
							public void done(String response,
									ParseException e) {
								if (e == null) {
									user.state = WidgetState.SENT;
									YoAppWidgetProvider
											.setUpRemoteWidget(context, user);

								} else {
									user.state = WidgetState.FAILED;
									YoAppWidgetProvider
											.setUpRemoteWidget(context, user);
								}
								// Two seconds after the result, the widget returns to IDLE and
								// shows the user's letter again.
								mHanler.postDelayed(new Runnable() {

									@Override
									public void run() {
										user.state = WidgetState.IDLE;
										YoAppWidgetProvider
												.setUpRemoteWidget(
														context,
														user);
									}

								}, 2000);
							}
						});
			}
		}
	}
}
