/*
 * Handles incoming push broadcasts whose extras carry a JSON payload. onReceive parses the payload
 * and drops a repeat of the last handled payload that arrives within a second. It then either
 * opens the password screen with a token, or shows a notification and moves the sender to the top
 * of the saved users list. The last handled payload and its time are kept in static fields, so the
 * repeat filter applies across every broadcast in the process.
 */
package com.jalvero;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalvero.activities.RetrievePasswordActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public class MyCustomReceiver extends BroadcastReceiver{

	private static final String TAG = "MyCustomReceiver";
	private static final String UPDATE_PASSWORD_PUSH_ACTION = "com.example.yo.UPDATE_PASSWORD";
	/**
	 * Time of the last handled push; it stays 0 until one is handled.
	 */
	private static long lastNotificationTime = 0;
	private static String lastJson = "";

	@Override
	public void onReceive(Context context, Intent i) {
		if (i == null || i.getExtras() == null) {
			return;
		}
		try {
			String action = i.getAction();
			i.getExtras().getString("com.parse.Channel");
			JSONObject json = new JSONObject(i.getExtras().getString("com.parse.Data"));
			long currentTime = System.currentTimeMillis();
			
			// Ignore the same push delivered again within a second
			boolean isTimeDiffBiggerThan1Second = currentTime - lastNotificationTime >= 1000;
			boolean isSamePush = lastJson.equals(json.toString());
			// Example: the same payload handled at 4000 ms and received again at 4500 ms is
			// skipped, because it matches, a time is set, and 500 < 1000. At 5000 ms it is handled
			// again. Only handled pushes update these fields.
			if (!isSamePush || lastNotificationTime <= 0 || isTimeDiffBiggerThan1Second) {
				lastNotificationTime = currentTime;
				lastJson = json.toString();
				// For this action the payload must hold a token. If it is absent, getString throws
				// and the catch below only logs it.
				if (UPDATE_PASSWORD_PUSH_ACTION.equals(action)) {
					//If we should update password then push actions keys will be like this
					String token = json.getString("token");
					showInsertPasswordUI(token);
				} else {//Default behavior
					defaultPushHandle(json);
				}
			}
		} catch (Exception e) {
			// Parsing or handling failures end here with a debug log; nothing is shown to the
			// user.
			Log.d(TAG, "JSONException: " + e.getMessage());
		}
	}

	private void showInsertPasswordUI(String token) {
		Activity mainActivity = YoApplication.getInstance().getMainActivity();
		// Does nothing when there is no token or the application holds no main activity to launch
		// from.
		if (token == null || mainActivity == null) {
			return;
		}
		Intent i = new Intent(mainActivity, RetrievePasswordActivity.class);
		i.putExtra("retrieve_password_token", token);
		Utils.launchActivity(mainActivity, i);
	}

	private void defaultPushHandle(JSONObject json) {
		try {
			String key = "";
			String from = "";
			String sound = "";
			// "header" wins when both keys are present. A missing "sound" key reads as "", which
			// plays the yoyo sound.
			if (json.has("header")) {
				key = "header";
				String message = json.getString(key);
				// For example, "From X1" yields "X1". A friend is added only when the message
				// starts with "From".
				from = message.replace("From ", "");
				sound = json.optString("sound");
				YoApplication.getInstance().createNotification(message, sound);
				if (message.startsWith("From")) {
					addFriend(from);
				}
			} else if (json.has("android_header")) {
				key = "android_header";
				String message = json.getString(key);
				from = message.replace("From ", "");
				sound = json.optString("sound");
				YoApplication.getInstance().createNotification(message, sound);
				if (message.startsWith("From")) {
					addFriend(from);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addFriend(String username) {
		String myUserName = YoApplication.getInstance().getSavedUsername();
		ArrayList<String> users = YoApplication.getInstance().getUsersStrList(YoApplication.USERS);
		// Removing before inserting at 0 moves an existing entry to the top instead of listing it
		// twice.
		users.remove(username);
		users.add(0,username);
		YoApplication.getInstance().saveUsersStrList(YoApplication.USERS, users);
		YoApplication.getInstance().updateUsersList();
		// A push from the user's own saved name still moves that entry to the top but is not
		// counted.
		if (!username.equals(myUserName)) {
			YoApplication.getInstance().countYo();
		}
	}

}
