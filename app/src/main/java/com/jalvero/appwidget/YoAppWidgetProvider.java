/*
 * Renders every widget instance from its stored WidgetUser and keeps its size factors in line with
 * the size the launcher reports. onUpdate and onAppWidgetOptionsChanged load each widget,
 * recompute its factors from the options bundle on Jelly Bean and later, then hand it to
 * setUpRemoteWidget. That method sets the text sizes, the child view shown for the login and send
 * state, and the click action. A tap opens the sign-in screen, the user picker, or sends a SEND_YO
 * broadcast. YoWidgetIntentReceiver handles that broadcast and calls setUpRemoteWidget again as
 * the send progresses.
 */
package com.jalvero.appwidget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.jalvero.R;
import com.jalvero.YoApplication;
import com.jalvero.activities.SelectUserActivity;
import com.jalvero.activities.WelcomeActivity;
import com.jalvero.appwidget.WidgetUser.WidgetState;
import com.yo.managers.ParseManager;

public class YoAppWidgetProvider extends AppWidgetProvider {

	@Override
	@SuppressLint("NewApi")
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		WidgetUtils widgetUtils = WidgetUtils.getInstance(context);
		for (int widgetId : appWidgetIds) {
			WidgetUser widgetUser = widgetUtils.getWidgetUser(widgetId);
			if (widgetUser != null) {
				// Size options exist only from Jelly Bean on; older versions draw with the factors
				// already stored.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					Bundle options = appWidgetManager
							.getAppWidgetOptions(widgetId);
					updateWidgetSizeFactor(context, options, widgetUser);
				}
				setUpRemoteWidget(context, widgetUser);
			}
		}
	}

	/**
	 * A fresh RemoteViews replaces the whole widget on each call, so every branch sets all three
	 * visibilities again instead of relying on an earlier update.
	 */
	@SuppressLint("NewApi")
	public static void setUpRemoteWidget(Context context, WidgetUser widgetUser) {

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.yo_widget_layout);
		// The background is a selector resource picked by the widget's color index.
		remoteViews.setInt(
				R.id.widget_main_layout,
				"setBackgroundResource",
				YoApplication.getInstance().getSelectorResourceId(
						widgetUser.color));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// The dimension is read in pixels but applied as SP, scaled by the smaller factor so
			// the letter fits both ways; a value of 40 with factors 2.17 and 1 gives 40 SP.
			remoteViews.setTextViewTextSize(
					R.id.widget_one_letter_textview,
					TypedValue.COMPLEX_UNIT_SP,
					context.getResources().getDimensionPixelSize(
							R.dimen.app_widget_Letter_size)
							* Math.min(widgetUser.heightSizeFactor,
									widgetUser.widthSizeFactor));

			remoteViews.setTextViewTextSize(
					R.id.widget_sent_textview,
					TypedValue.COMPLEX_UNIT_SP,
					context.getResources().getDimensionPixelSize(
							R.dimen.app_widget_sent_size)
							* widgetUser.widthSizeFactor);
		}
		// When logged out, only the login text shows, whatever the send state.
		if (!ParseManager.getInstance().isUserLoggedIn()) {
			remoteViews.setTextViewText(R.id.widget_sent_textview,
					context.getString(R.string.login));
			remoteViews.setViewVisibility(R.id.widget_sent_textview,
					View.VISIBLE);
			remoteViews.setViewVisibility(R.id.widget_one_letter_textview,
					View.INVISIBLE);
			remoteViews.setViewVisibility(R.id.widget_activity_indicator,
					View.INVISIBLE);

		} else {
			// Each state shows exactly one of the letter, the progress indicator or the status
			// text.
			if (widgetUser.state == WidgetState.IDLE) {
				remoteViews.setViewVisibility(R.id.widget_sent_textview,
						View.INVISIBLE);
				remoteViews.setViewVisibility(R.id.widget_one_letter_textview,
						View.VISIBLE);
				remoteViews.setViewVisibility(R.id.widget_activity_indicator,
						View.INVISIBLE);
				remoteViews.setTextViewText(R.id.widget_one_letter_textview,
						widgetUser.username.substring(0, 1));

			} else if (widgetUser.state == WidgetState.SENDING) {
				remoteViews.setViewVisibility(R.id.widget_sent_textview,
						View.INVISIBLE);
				remoteViews.setViewVisibility(R.id.widget_one_letter_textview,
						View.INVISIBLE);
				remoteViews.setViewVisibility(R.id.widget_activity_indicator,
						View.VISIBLE);
			} else if (widgetUser.state == WidgetState.SENT) {
				remoteViews.setTextViewText(R.id.widget_sent_textview,
						context.getString(R.string.sent));
				remoteViews.setViewVisibility(R.id.widget_sent_textview,
						View.VISIBLE);
				remoteViews.setViewVisibility(R.id.widget_one_letter_textview,
						View.INVISIBLE);
				remoteViews.setViewVisibility(R.id.widget_activity_indicator,
						View.INVISIBLE);
			} else if (widgetUser.state == WidgetState.FAILED) {
				remoteViews.setTextViewText(R.id.widget_sent_textview,
						context.getString(R.string.failed));
				remoteViews.setViewVisibility(R.id.widget_sent_textview,
						View.VISIBLE);
				remoteViews.setViewVisibility(R.id.widget_one_letter_textview,
						View.INVISIBLE);
				remoteViews.setViewVisibility(R.id.widget_activity_indicator,
						View.INVISIBLE);
			}

		}
		// The click action is rebuilt on every redraw, so it follows the current login state and
		// username.
		remoteViews.setOnClickPendingIntent(R.id.widget_main_layout,
				buildButtonPendingIntent(context, widgetUser.username,
						widgetUser.widgetId));
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		appWidgetManager.updateAppWidget(widgetUser.widgetId, remoteViews);

	}

	/**
	 * Unlike onUpdate, this redraws with the stored size factors and does not recompute them.
	 */
	public static void updateAllWidgets(Context context) {
		WidgetUtils widgetUtils = WidgetUtils.getInstance(context);
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		for (int widgetId : appWidgetManager
				.getAppWidgetIds(new ComponentName(context.getPackageName(),
						YoAppWidgetProvider.class.getName()))) {
			WidgetUser widgetUser = widgetUtils.getWidgetUser(widgetId);
			setUpRemoteWidget(context, widgetUser);
		}

	}

	public static int[] getAllWidgetsIds(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		return appWidgetManager.getAppWidgetIds(new ComponentName(context
				.getPackageName(), YoAppWidgetProvider.class.getName()));

	}

	/**
	 * Using appWidgetId as the request code keeps one PendingIntent per widget. Intents that
	 * differ only in extras count as equal, so with a shared code FLAG_UPDATE_CURRENT would give
	 * every widget the last widget's extras.
	 */
	public static PendingIntent buildButtonPendingIntent(Context context,
			String username, int appWidgetId) {
		// This counter rises each time a click action is built, which happens on every redraw, not
		// on every tap.
		++YoWidgetIntentReceiver.clickCount;
		PendingIntent pendingIntent;
		if (!ParseManager.getInstance().isUserLoggedIn()) {
			Intent configIntent = new Intent(context, WelcomeActivity.class);
			configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);
			pendingIntent = PendingIntent.getActivity(context, appWidgetId,
					configIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		} else if (WidgetUser.DEFAULT_USER_NAME.equals(username)) {
			// With the placeholder name, a tap opens the configure screen for this widget so a
			// user can be picked.
			Intent configIntent = new Intent(context, SelectUserActivity.class);
			configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);
			configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			pendingIntent = PendingIntent.getActivity(context, appWidgetId,
					configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			// Otherwise a tap broadcasts SEND_YO carrying the widget id and username; the receiver
			// reloads the widget by that id.
			Intent active = new Intent();
			active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			active.setAction(WidgetUtils.WIDGET_SEND_YO);
			active.putExtra(WidgetUser.YO_USERNAME_KEY, username);
			pendingIntent = PendingIntent.getBroadcast(context, appWidgetId,
					active, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return pendingIntent;
	}

	@Override
	@SuppressLint("NewApi")
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
				newOptions);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			WidgetUtils widgetUtils = WidgetUtils.getInstance(context);
			WidgetUser widgetUser = widgetUtils.getWidgetUser(appWidgetId);
			// The new factors are stored first, so the onUpdate below reads them back from
			// preferences and draws with the new size.
			updateWidgetSizeFactor(context, newOptions, widgetUser);
			int[] appWidgetIds = new int[] { appWidgetId };
			onUpdate(context, appWidgetManager, appWidgetIds);
		}

	}

	private void updateWidgetSizeFactor(Context context, Bundle newOptions,
			WidgetUser widgetUser) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			int minWidth = newOptions
					.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			int minHeight = newOptions
					.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
			// Size factors relative to one widget cell, never below 1
			int appWidgetSqureSize = context.getResources().getDimensionPixelSize(
					R.dimen.app_widget_side_size_px);
			float width = Math.max((float) minWidth / appWidgetSqureSize, 1);
			float height = Math.max((float) minHeight / appWidgetSqureSize, 1);
			// Wide widgets get a smaller width factor. A minWidth of 250 over a cell of 70 gives
			// 3.57, and with a height factor of 1 it becomes 2.17. A width of 2.5 becomes 2.0,
			// anything under 2 becomes 1, and exactly 2 is kept.
			if (width > 3 && height <= 1.5) {
				width -= 1.4;
			} else if (width > 3) {
				width -= 1;
			} else if (width > 2) {
				width -= 0.5;
			} else if (width < 2) {
				width = 1f;
			}
			// Preferences are written only on change, and the passed object is updated as well, so
			// the caller draws with the new values without reloading.
			if (width != widgetUser.widthSizeFactor
					|| height != widgetUser.heightSizeFactor) {
				WidgetUtils.getInstance(context).setSizeFactor(widgetUser.widgetId,
						width, height);
				widgetUser.widthSizeFactor = width;
				widgetUser.heightSizeFactor = height;
			}
		}
	}
}
