/*
 * Shows the blocked users in a list view, using the list that the application returns for the
 * "blockUsers" key. The screen slides in from the bottom. It closes with the reverse animation,
 * whether the user taps the Done text or presses back.
 */
package com.jalvero.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvero.R;
import com.jalvero.User;
import com.jalvero.YoApplication;
import com.yo.adapters.BlockListAdapter;

import java.util.ArrayList;

public class BlockUsersActivity extends Activity {

	private TextView done;

	private ArrayList<User> blockUsers;
	private BlockListAdapter blockUsersAdapter;
	private ListView blockUsersListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The entry animation is set at the start of onCreate, so the screen slides up from the
		// bottom while the previous one shrinks.
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.shrink);
		setContentView(R.layout.activity_block);

		// The adapter gets this same list object, so the rows show whatever the application
		// returned under this key.
		blockUsers = YoApplication.getInstance().getUsersList("blockUsers");

		blockUsersListView = (ListView) findViewById(R.id.blockList);
		blockUsersAdapter = new BlockListAdapter(blockUsers);
		blockUsersListView.setAdapter(blockUsersAdapter);

		done = (TextView) findViewById(R.id.blockDoneText);
		done.setTypeface(YoApplication.getInstance().getAppFont());
		done.setHeight(YoApplication.getInstance().getRowHeight());
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// finish() runs first, then the override swaps the default exit for expand and
				// slide-out, mirroring the entry set in onCreate.
				overridePendingTransition(R.anim.expand, R.anim.slide_out_bottom);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back uses the same exit animation as Done, so both ways out look alike.
		overridePendingTransition(R.anim.expand, R.anim.slide_out_bottom);
	}

}
