/*
 * Gives process-wide access to the widget preference file. It counts the widgets created so far,
 * derives each new widget's color from that count and loads and saves WidgetUser records. On
 * logout it resets every placed widget to the placeholder user and redraws all of them. The
 * Context passed to the first getInstance call is kept for all later calls.
 */
package com.jalvero.appwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.jalvero.YoApplication;

public class WidgetUtils {

	public static final String WIDGET_SEND_YO = "com.jalvero.action.SEND_YO";
	public static final String WIDGET_PERFORM_LOGIN = "com.jalvero.action.PERFORM_LOGIN";
	private static final String YO_WIDGET_SHARED = "YoWidgetSharedPreferences";
	private static WidgetUtils INSTANCE;
	public static final String TOTAL_NUMBER_OF_CREATED_WIDGETS_KEY = "total_number_of_created_widgets";
	private SharedPreferences yoWidgetSharedPreferences;
	private static final Object lock = new Object();
	private Context mContext;

	private WidgetUtils(Context context) {
		mContext = context;
		yoWidgetSharedPreferences = context.getSharedPreferences(
				YO_WIDGET_SHARED, Context.MODE_PRIVATE);
		// Seeds the counter with 0 on first use so later reads find a stored value.
		if (!this.yoWidgetSharedPreferences
				.contains(TOTAL_NUMBER_OF_CREATED_WIDGETS_KEY)) {
			yoWidgetSharedPreferences.edit().putInt(
					TOTAL_NUMBER_OF_CREATED_WIDGETS_KEY, 0).commit();
		}
	}

	public static WidgetUtils getInstance(Context context) {
		synchronized (lock) {
			if (INSTANCE == null) {
				synchronized (lock) {
					INSTANCE = new WidgetUtils(context);
				}
			}
		}
		return INSTANCE;
	}

	/**
	 * The counter increment and the user's values go into one editor; the user's own commit writes
	 * both, and the final commit writes anything left pending.
	 */
	public void saveNewWidgetUser(WidgetUser user) {
		Editor editor = yoWidgetSharedPreferences.edit();
		editor.putInt(TOTAL_NUMBER_OF_CREATED_WIDGETS_KEY,
				yoWidgetSharedPreferences.getInt(
						TOTAL_NUMBER_OF_CREATED_WIDGETS_KEY, 0) + 1);
		user.saveToPreferences(editor);
		editor.commit();

	}

	public WidgetUser getWidgetUser(int widgetId) {
		return new WidgetUser(yoWidgetSharedPreferences, widgetId);

	}

	/**
	 * Colors cycle by creation order; with five colors, a count of 7 gives index 2. Only
	 * saveNewWidgetUser raises the count, so repeated calls return the same index until a widget
	 * is saved.
	 */
	public int getNextColorOfWidget() {
		int numberOfCreatedWidgets = yoWidgetSharedPreferences.getInt(
				TOTAL_NUMBER_OF_CREATED_WIDGETS_KEY, 0);
		return numberOfCreatedWidgets % YoApplication.NUMBER_OF_COLORS;
	}

	public void setSizeFactor(int widgetUserId, float widthSizeFactor,
			float heightSizeFactor) {
		WidgetUser widgetUser = getWidgetUser(widgetUserId);
		widgetUser.setSizeFactor(yoWidgetSharedPreferences.edit(),
				widthSizeFactor, heightSizeFactor);
	}

	public void logoutWidgets() {
		reset();
		YoAppWidgetProvider.updateAllWidgets(mContext);

	}

	/**
	 * Only ids the widget manager currently reports are reset, so stored records of removed
	 * widgets keep their names.
	 */
	private void reset() {
		Editor editor = yoWidgetSharedPreferences.edit();
		for (int widgetUserId : YoAppWidgetProvider.getAllWidgetsIds(mContext)) {
			WidgetUser widgetUser = getWidgetUser(widgetUserId);
			if (widgetUser != null) {
				widgetUser.resetToDefaultWidgetAndSave(editor);
			}
		}
		editor.commit();
	}
}
