/*
 * Holds one widget's settings (target username, color index and width/height size factors) and
 * stores them in SharedPreferences. Each key is the widget id followed by a fixed suffix, so
 * widget 42 keeps its color under "42_widget_color". The display state lives only in memory, so
 * every object loaded from preferences starts IDLE.
 */
package com.jalvero.appwidget;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class WidgetUser {

	public static final String YO_USERNAME_KEY = "yo_user_name";
	public static final String WIDGET_WIDTH_SIZE_FACTOR_KEY = "_widget_width_size_factor";
	public static final String WIDGET_HEIGHT_SIZE_FACTOR_KEY = "_widget_height_size_factor";
	public static final String WIDGET_USERNAME_KEY = "_widget_username";
	public static final String WIDGET_COLOR_KEY = "_widget_color";
	/**
	 * Placeholder name meaning no user has been chosen yet; hasUser and the provider's click
	 * handling compare against it.
	 */
	public static final String DEFAULT_USER_NAME = "+";

	public final int widgetId;
	public String username;
	public final int color;

	public float heightSizeFactor = 1f, widthSizeFactor = 1f;
	public WidgetState state = WidgetState.IDLE;

	public enum WidgetState {
		IDLE, SENDING, SENT, FAILED
	}

	public WidgetUser(int widgetId, String username, int color) {
		super();
		this.widgetId = widgetId;
		this.username = username;
		this.color = color;
	}

	/**
	 * A widget with nothing stored gets color -1, the placeholder name and factors of 1, so
	 * loading an unknown id still yields an object.
	 */
	public WidgetUser(SharedPreferences sharedPreferences, final int widgetId) {
		this.widgetId = widgetId;
		this.color = sharedPreferences.getInt(getColorKey(widgetId), -1);
		this.username = sharedPreferences.getString(
				getUsernameKey(widgetId), DEFAULT_USER_NAME);
		this.widthSizeFactor = sharedPreferences
				.getFloat(getWidthSizeFactorKey(widgetId), 1);
		this.heightSizeFactor = sharedPreferences
				.getFloat(getHeightSizeFactorKey(widgetId), 1);
	}

	public boolean hasUser() {
		return !DEFAULT_USER_NAME.equals(this.username);
	}

	private String getUsernameKey(int widgetId) {
		return widgetId + WIDGET_USERNAME_KEY;
	}

	private String getColorKey(int widgetId) {
		return widgetId + WIDGET_COLOR_KEY;
	}

	private String getHeightSizeFactorKey(int widgetId) {
		return widgetId + WIDGET_HEIGHT_SIZE_FACTOR_KEY;
	}

	private String getWidthSizeFactorKey(int widgetId) {
		return widgetId + WIDGET_WIDTH_SIZE_FACTOR_KEY;
	}

	public WidgetUser(int widgetId, String username, int color,
			float widthSizeFactor, float heightSizeFactor) {
		this(widgetId, username, color);
		this.widthSizeFactor = widthSizeFactor;
		this.heightSizeFactor = heightSizeFactor;
	}

	/**
	 * Writing all four values and committing here also commits any other edits already pending on
	 * the same editor, such as the widget count set by WidgetUtils.
	 */
	public void saveToPreferences(Editor editor) {
		editor.putInt(getColorKey(widgetId), this.color);
		editor.putString(getUsernameKey(widgetId), this.username);
		editor.putFloat(getWidthSizeFactorKey(widgetId), this.widthSizeFactor);
		editor.putFloat(getHeightSizeFactorKey(widgetId),
				this.heightSizeFactor);
		editor.commit();

	}

	/**
	 * Only the stored factors change; this object's fields keep their old values, so callers
	 * update them themselves.
	 */
	public void setSizeFactor(Editor editor, float widthSizeFactor,
			float heightSizeFactor) {
		editor.putFloat(getWidthSizeFactorKey(widgetId), widthSizeFactor);
		editor.putFloat(getHeightSizeFactorKey(widgetId), heightSizeFactor);
		editor.commit();
	}

	/**
	 * Color and size factors are kept; only the username is cleared back to the placeholder.
	 */
	public void resetToDefaultWidgetAndSave(Editor editor) {
		this.username = DEFAULT_USER_NAME;
		saveToPreferences(editor);
	}

}
