/*
 * Acts as the configuration screen for a home-screen widget. It first sets a cancelled result
 * carrying the widget id, so leaving at any point before a pick discards the widget. With no
 * logged-in Parse user it opens WelcomeActivity in a fresh task instead. Otherwise it lists the
 * stored users. A tap broadcasts a widget update with the chosen username, saves a WidgetUser with
 * the next widget color, sets up the remote widget view and replaces the result with RESULT_OK.
 */
package com.jalvero.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvero.R;
import com.jalvero.User;
import com.jalvero.YoApplication;
import com.jalvero.YoUtils;
import com.jalvero.appwidget.WidgetUser;
import com.jalvero.appwidget.WidgetUtils;
import com.jalvero.appwidget.YoAppWidgetProvider;
import com.parse.ParseUser;
import com.yo.adapters.SelectListAdapter;

import java.util.ArrayList;

/** This activity is used for selecting follower as space for widget. */
public class SelectUserActivity extends Activity {

	/**
	 * Keeps the int default of 0, which equals AppWidgetManager.INVALID_APPWIDGET_ID, when the
	 * intent has no extras.
	 */
	private int mAppWidgetId;
	private ArrayList<User> users;
	private SelectListAdapter selectUsersAdapter;
	private ListView selectUsersListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getIntent().getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
		// The host reads this result when the screen closes, so a cancelled result is in place
		// before any early exit.
		setResult(RESULT_CANCELED, resultValue);
		if(ParseUser.getCurrentUser() == null){
			Toast.makeText(this, "Please sign up or login first", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(this,WelcomeActivity.class);
			// NEW_TASK with CLEAR_TASK clears the current task so the welcome screen becomes its
			// root.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
		else{
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			if (extras != null) {
				mAppWidgetId = extras.getInt(
						AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
			}

			// The adapter is built from this same list, so a row position is also an index into
			// users.
			users = YoApplication.getInstance().getUsersList("users");
			setContentView(R.layout.select_user_layout);
			selectUsersListView = (ListView) findViewById(R.id.select_user_listview);
			TextView selectUserTitle = (TextView) findViewById(R.id.select_user_textview);
			YoUtils.setUpYoRow(selectUserTitle, false);
			selectUsersAdapter = new SelectListAdapter(users);
			selectUsersListView.setAdapter(selectUsersAdapter);
			selectUsersListView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int postion, long id) {
					// An invalid id means there is no widget to configure. The tap then finishes with
					// the cancelled result.
					if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
						// postion indexes the list the adapter shows, so it maps straight to the
						// tapped user.
						User receiverUser = users.get(postion);
						int[] ids = { mAppWidgetId };
						Intent widgetUpdate = new Intent();
						// The update broadcast carries the single widget id plus the chosen name
						// under "yo_user_name".
						widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
						widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
						widgetUpdate.putExtra("yo_user_name", receiverUser.username);
						sendBroadcast(widgetUpdate);
						// send intent and create widget link
						WidgetUtils widgetUtils = WidgetUtils.getInstance(SelectUserActivity.this);
						// The color comes from WidgetUtils before the new widget user is saved
						// with it.
						int colorToSet = widgetUtils.getNextColorOfWidget();
						String username = receiverUser.username;
						WidgetUser newUser = new WidgetUser(mAppWidgetId, username, colorToSet);
						widgetUtils.saveNewWidgetUser(newUser);
						YoAppWidgetProvider.setUpRemoteWidget(SelectUserActivity.this, newUser);
						Intent resultValue = new Intent();
						resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
						// Overwrites the cancelled result set in onCreate so the host keeps the
						// widget.
						setResult(RESULT_OK, resultValue);					
					}
					finish();
				}
			});
		}
	}

}
