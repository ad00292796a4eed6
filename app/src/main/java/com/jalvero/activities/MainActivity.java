/*
 * Main screen for a logged-in user: a contact list driven by UsersListAdapter, a settings panel
 * that slides over it, and sharing of the user's username. onCreate sends a user who is not logged
 * in to the welcome screen; otherwise it builds the views, the animations and the adapter, then
 * handles an incoming link and may show an invite dialog. onResume reloads the stored list,
 * reconciles it with the Parse user's "contacts" field and replays a pending share. The adapter
 * calls back through onUserDeleted and onUserBlocked, which hand rows to AnimateDismissAdapter.
 * positionsBeingBlocked records, per position, whether the dismissal blocks or deletes.
 */
package com.jalvero.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvero.R;
import com.jalvero.User;
import com.jalvero.Utils;
import com.jalvero.YoApplication;
import com.jalvero.YoUtils;
import com.nhaarman.listviewanimations.itemmanipulation.AnimateDismissAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.SwipeDismissAdapter;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.yo.adapters.UsersListAdapter;
import com.yo.managers.ParseManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainActivity extends BaseActivity implements UsersListAdapter.OnUsersListAdapterListener {
	public static final String OPEN_CREATE_ACTIVITY_KEY = "open_create_activity";

	/**
	 * The "#" is replaced by the saved username in doShare, so the link ends with that username.
	 */
	private final String msg = "Add my Yo username by tapping here: http://share.example/#\n(Get Yo: http://share.example)";
	private final String YOS = "YO'S: ";
	/**
	 * doSchemaAction cuts this many characters off the launching Intent's data URI and treats the
	 * remainder as a username.
	 */
	private final String schemaPrefix = "http://share.example/";
	
	protected ParseUser mCurrentUser;
	
	private ArrayList<User> mContacts;
	private UsersListAdapter usersAdapter;
	private ListView usersListView;
	private View listLayout;
	private RelativeLayout settingsLayout;
	
	private ImageView settingsButton;
	private Button settingsAddFriendsButton;
	private Button settingsDoneButton;
	private Button settingsFindFriendsButton;
	private Button settingsInvite;
	private Button unblock;
	private Button mLogoutButton;
	
	private TextView username;

	private TextView yos;
	private Button mainInvite;
	private Animation slideInTopAnim;
	private Animation slideOutBottomAnim;
	private Animation slideInBottomAnim;
	private Animation slideOutTopAnim;
	
	/**
	 * Set when slideOutBottomAnim starts and cleared when it ends; onBackPressed ignores presses
	 * while it is true.
	 */
	private boolean isSettingsAnimating = false;
	/**
	 * Positions that onUserBlocked queued for dismissal. The animate-dismiss callback removes each
	 * position and uses whether it was present as the block flag.
	 */
	private final Set<Integer> positionsBeingBlocked = new HashSet<Integer>();
	
	private SwipeDismissAdapter swipeDismissAdapter;
	private AnimateDismissAdapter animateDismissAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		YoApplication.getInstance().setMainActivity(this);
		
		// When isUserLoggedIn returns false it has already started the welcome activity, and no
		// layout or views are set up here.
		if(isUserLoggedIn()){
			setContentView(R.layout.activity_main);
			transitionsEnabled = false;
			mCurrentUser = ParseUser.getCurrentUser();
			
			initViews();
			initSettingsMenuAnimations();
			
			// Same "users" key that loadUsersFromParse saves to, so the list shown first is the
			// last saved one.
			mContacts = YoApplication.getInstance().getUsersList("users");
			initUsersListAdapter();
			doSchemaAction();
			showInvitePopup();
		}
	}
	
	private boolean isUserLoggedIn(){
		if(!ParseManager.getInstance().isUserLoggedIn()) {
			YoUtils.goToWelcomeActivity(this);
			return false;
		}

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reset to 0 before the list is reloaded and the adapter rebound.
		User.usersCount = 0;
		mContacts = 
				YoApplication.getInstance().getUsersList("users");
		
		initUsersListAdapter();
		loadUsersFromParse();
		restoreLastAction();
	}

	private void restoreLastAction() {
		YoApplication.LastAction lastAction = YoApplication.getInstance().getLastAction();
		switch (lastAction) {
		case SHARE:
			doShare();
			break;
		default:
			break;
		}
	}

	/**
	 * Reconciles by count only. If Parse holds more names, the local list is rebuilt from them,
	 * saved under "users" and rebound. If the local list is longer, it is pushed back through
	 * YoUtils.saveContacts. Equal counts change nothing. Example: 3 local and 5 on Parse gives 5
	 * new User rows. Any exception, such as a missing field, is only printed.
	 */
	public void loadUsersFromParse() {
		try {
			// Getting current user contacts from parse.com
			@SuppressWarnings("unchecked")
			List<String> contacts = (List<String>) mCurrentUser
					.get("contacts");
			Log.d("contacts", "loaded contacts from Parse");
			// A "+" entry is dropped before the counts are compared, so it is never counted or
			// turned into a User.
			if (contacts.contains("+"))
				contacts.remove("+");

			// Saving the data from parse.com in our user list
			if (mContacts.size() < contacts.size()) {

				mContacts = new ArrayList<User>();
				for (String user : contacts) {
					mContacts.add(new User(user));
				}
				YoApplication.getInstance().saveUsersList(
						"users", mContacts);
				initUsersListAdapter();
			} else if (mContacts.size() > contacts.size()) {
				YoUtils.saveContacts(mContacts);
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
	
	private void initViews() {
		final Typeface font = YoApplication.getInstance().getAppFont();
		int rowHeight = YoApplication.getInstance().getRowHeight();
		
		// Initiate main activity views
		mainInvite = (Button) findViewById(R.id.mainInviteText);
		mainInvite.setTypeface(font);
		mainInvite.setHeight(rowHeight);
		mainInvite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doShare();
			}
		});
		
		usersListView = (ListView) findViewById(R.id.usersList);
		listLayout = findViewById(R.id.ListMainLayout);
		settingsLayout = (RelativeLayout) findViewById(R.id.settingsMainLayout);
		settingsButton = (ImageView) findViewById(R.id.settingsButton);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens settings: the add-friends row is reset and the Yo counter refreshed, then
				// settings slide in from the bottom while the list slides out the top.
				// slideInBottomAnim hides the list when it ends.
				usersAdapter.resetAddFriendsView();
				yos.setText(YOS + YoApplication.getInstance().getYoCounter());
				settingsLayout.setVisibility(View.VISIBLE);
				settingsLayout.startAnimation(slideInBottomAnim);
				listLayout.startAnimation(slideOutTopAnim);
			}
		});
		
		// Initiate settings menu views
		username = (TextView) findViewById(R.id.settingsUsernameText);
		username.setTypeface(font);
		username.setHeight(rowHeight);
		username.setText(YoApplication.getInstance().getSavedUsername());
		
		settingsInvite = (Button) findViewById(R.id.settingsInviteText);
		settingsInvite.setTypeface(font);
		settingsInvite.setHeight(rowHeight);
		Utils.setBckgDrawable(settingsInvite, YoApplication.getInstance().getBtnBckg(1));
		settingsInvite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doShare();
			}
		});
		
		settingsFindFriendsButton = (Button) findViewById(R.id.settingsFindFriendsButton);
		settingsFindFriendsButton.setTypeface(font);
		settingsFindFriendsButton.setHeight(rowHeight);
		settingsFindFriendsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findFriends();
			}
		});
		
		unblock = (Button) findViewById(R.id.settingsUnblock);
		unblock.setTypeface(font);
		unblock.setHeight(rowHeight);
		Utils.setBckgDrawable(unblock, YoApplication.getInstance().getBtnBckg(3));
		unblock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.launchActivity(MainActivity.this, BlockUsersActivity.class);
			}
		});
		
		yos = (TextView) findViewById(R.id.settingsCounterText);
		yos.setTypeface(font);
		yos.setHeight(rowHeight);
		Utils.setBckgDrawable(yos, YoApplication.getInstance().getBtnBckg(4));
		yos.setText(YOS + YoApplication.getInstance().getYoCounter());
		
		mLogoutButton = (Button) findViewById(R.id.settings_logout_button);
		YoUtils.setUpYoRow(mLogoutButton, false);
		Utils.setBckgDrawable(mLogoutButton, YoApplication.getInstance().getBtnBckg(5));
		mLogoutButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				YoApplication.getInstance().performLogout(MainActivity.this);
			}
		});
		
		settingsAddFriendsButton = (Button) findViewById(R.id.settingsPlusText);
		settingsAddFriendsButton.setTypeface(font);
		settingsAddFriendsButton.setHeight(rowHeight);
		Utils.setBckgDrawable(settingsAddFriendsButton, YoApplication.getInstance().getBtnBckg(6));
		settingsAddFriendsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listLayout.setVisibility(View.VISIBLE);
				// This listener is attached for one run and cleared when it ends, so later runs of
				// slideInTopAnim, such as from Done, do not activate the add-friends view.
				slideInTopAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						slideInTopAnim.setAnimationListener(null);
						usersAdapter.activateAddFriendsView();
					}
				});
				
				listLayout.startAnimation(slideInTopAnim);
				settingsLayout.startAnimation(slideOutBottomAnim);
			}
		});
		
		settingsDoneButton = (Button) findViewById(R.id.settingsDoneText);
		settingsDoneButton.setTypeface(font);
		settingsDoneButton.setHeight(rowHeight);
		Utils.setBckgDrawable(settingsDoneButton, YoApplication.getInstance().getBtnBckg(7));
		settingsDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listLayout.setVisibility(View.VISIBLE);
				listLayout.startAnimation(slideInTopAnim);
				settingsLayout.startAnimation(slideOutBottomAnim);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Presses are swallowed while settings are sliding out. Visible settings are closed
		// exactly as the Done button closes them; otherwise the default back behaviour runs.
		if (!isSettingsAnimating) {
			if (settingsLayout.getVisibility() == View.VISIBLE) {
				settingsDoneButton.performClick();
			} else {
				super.onBackPressed();
			}
		}
	}

	private void onRefresh() {
		// The invite button shows only while the list has 4 or fewer rows; with 5 rows it is
		// hidden.
		mainInvite.setVisibility(usersAdapter.getCount() > 4 ? View.GONE : View.VISIBLE);
	}
	
	private void findFriends() {
		// Swaps the button for the row's progress bar while Parse checks verification. The reply
		// restores the button, then opens FindFriendsActivity or VerifyUserActivity. On error the
		// label reads "FAIL" for 2000 ms before the find_friends string returns.
		final View findFriends = findViewById(R.id.settingsFindFriends);
		final ProgressBar progressBar = (ProgressBar) findFriends.findViewById(R.id.rowProgressBar);
		settingsFindFriendsButton.setVisibility(View.INVISIBLE);
		settingsFindFriendsButton.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);

		ParseManager.getInstance().checkUserVerified(new FunctionCallback<Boolean>(){
			@Override
			public void done(Boolean isVerified, ParseException e) {
				settingsFindFriendsButton.setVisibility(View.VISIBLE);
				settingsFindFriendsButton.setEnabled(true);
				progressBar.setVisibility(View.GONE);
				if (e == null) {
					if (isVerified) {
						Utils.launchActivity(MainActivity.this, FindFriendsActivity.class);
					} else {
						Utils.launchActivity(MainActivity.this, VerifyUserActivity.class);
					}
				} else {
					settingsFindFriendsButton.setText("FAIL");
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							settingsFindFriendsButton.setText(getResources().getString(R.string.find_friends));
						}
					}, 2000);
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Loaded once per activity. slideOutBottomAnim toggles isSettingsAnimating and hides settings
	 * at its end; slideInBottomAnim hides the list at its end. The two top animations get no fixed
	 * listener.
	 */
	private void initSettingsMenuAnimations() {
		slideInBottomAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
		slideInBottomAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				listLayout.setVisibility(View.INVISIBLE);
			}
		});
		
		slideOutBottomAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
		slideOutBottomAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				isSettingsAnimating = true;
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				settingsLayout.setVisibility(View.INVISIBLE);
				isSettingsAnimating = false;
			}
		});
		
		slideInTopAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
		slideOutTopAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
	}
	
	private void initUsersListAdapter(){
		// The adapter is created and registered with YoApplication only once; later calls reuse it
		// with the current mContacts.
		if(usersAdapter==null){
			usersAdapter = new UsersListAdapter(mContacts, this);
			YoApplication.getInstance().setUsersListAdapter(usersAdapter);
		}
		
		usersAdapter.setUsers(mContacts);
		
		usersListView.setAdapter(usersAdapter);
		
		// A new dismiss adapter pair is built on every call, replacing the previous one. Both wrap
		// usersAdapter and are bound to the same ListView.
		animateDismissAdapter = new AnimateDismissAdapter(usersAdapter, new OnDismissCallback() {
			@Override
			public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
				for (int position : reverseSortedPositions) {
					// onUserBlocked marked the position just before animateDismiss, so each row is
					// blocked or deleted as it was asked.
					usersAdapter.removeItem(position, positionsBeingBlocked.remove(position));
				}
			}
		});
		animateDismissAdapter.setAbsListView(usersListView);
		
		swipeDismissAdapter = new SwipeDismissAdapter(usersAdapter, new OnDismissCallback() {
			@Override
			public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
				for (int position : reverseSortedPositions) {
					// A swipe dismissal always blocks, as onUserBlocked does.
					usersAdapter.removeItem(position, true);
				}
			}
		}, usersAdapter);
		swipeDismissAdapter.setAbsListView(usersListView);
		
		// A tap asks the adapter to createPushUser for that row; moveToPosition reaches the same
		// path through performItemClick.
		usersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				usersAdapter.createPushUser(position);
			}
		});
		
		usersAdapter.setListener(this);
		// Syncs the invite button with the new row count.
		onRefresh();
	}
	
	private void doSchemaAction() {
		if(getIntent() == null || getIntent().getData() == null)
			return;

		String schemaStr = getIntent().getData().toString();
		try {
			String username = schemaStr.substring(schemaPrefix.length());
			usersAdapter.addUser(username);
			usersAdapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}
	
	public void hideSettingButton() {
		settingsButton.setVisibility(View.GONE);
	}
	
	public void showSettingButton() {
		settingsButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Always scrolls. Only when a row view is given does it also click the row, whose item
	 * listener calls createPushUser.
	 */
	public void moveToPosition(int position , View v) {
		usersListView.smoothScrollToPosition(position);
		if (v != null) {
			usersListView.performItemClick(v, position, position);
		}
	}
	
	public void updateSwipeAdapter() {
		// Both wrapping adapters are told separately, since they are distinct from usersAdapter.
		swipeDismissAdapter.notifyDataSetChanged();
		animateDismissAdapter.notifyDataSetChanged();
	}

	public void notifyDataSetChanged() {
		// Refreshes the invite button and persists the current contacts.
		onRefresh();
		YoUtils.saveContacts(mContacts);
	}
	
	
	private void doShare() {
		// Without a saved username, the first attempt restarts the app with LastAction.SHARE, so
		// onResume's restoreLastAction calls doShare again. If that attempt still has no username,
		// the action is cleared, so the restart happens at most once.
		final String username = YoApplication.getInstance().getSavedUsername();
		if (username == null || username.length() == 0) {
			if (YoApplication.getInstance().getLastAction() != YoApplication.LastAction.SHARE) {
				YoApplication.getInstance().restartApplication(this, YoApplication.LastAction.SHARE);
			} else {
				YoApplication.getInstance().clearLastAction();
			}
			return;
		}
		
		YoApplication.getInstance().clearLastAction();
		String shareText = this.msg.replace("#", username);
		boolean completed = false;
		// WhatsApp is tried first; the generic chooser is tried only if WhatsApp cannot be
		// launched. The report is sent only when one of them starts.
		if (shareByWhatsapp(shareText)) {
			completed = true;
		} else if (shareByOtheApp(shareText)) {
			completed = true;
		}
		
		if (completed) {
			String sentryMsg = username + " shared username";
			YoApplication.getInstance().reportSentryMsg(sentryMsg);
		}
	}

	private boolean shareByWhatsapp(String msg) {
		boolean shared = false;
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.setPackage("com.whatsapp");
		intent.putExtra(Intent.EXTRA_TEXT, msg);
		// Launches only when some activity resolves the intent. A failed start is caught and
		// counted as not shared.
		if (isIntentAvailable(intent)) {
			try {
				startActivity(Intent.createChooser(intent, "Share with"));
				shared = true;
			} catch (Exception e) {}
		}
		
		return shared;
	}
	
	private boolean shareByOtheApp(String msg) {
		boolean shared = false;
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, msg);
		if (isIntentAvailable(intent)) {
			try {
				startActivity(Intent.createChooser(intent, "Share with"));
				shared = true;
			} catch (Exception e) {}
		}
		
		return shared;
	}

	private boolean shareBySMS(String msg) {
		boolean shared = false;
		Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		smsIntent.setData(Uri.parse("sms:"));
		smsIntent.putExtra("sms_body", msg);
		if (isIntentAvailable(smsIntent)) {
			try {
				startActivity(smsIntent);
				shared = true;
			} catch (Exception e) {}
		}
		
		return shared;
	}
	
	private boolean shareByEmail(String msg) {
		boolean shared = false;
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setData(Uri.parse("mailto:"));
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Come and join me!");
		shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
		if (isIntentAvailable(shareIntent)) {
			try {
				startActivity(shareIntent);
				shared = true;
			} catch (Exception e) {}
		}
		
		return shared;
	}
	
	/**
	 * True when at least one activity matches under MATCH_DEFAULT_ONLY; a null result counts as
	 * none.
	 */
	public boolean isIntentAvailable(Intent intent) {
		final PackageManager packageManager = getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list != null && list.size() > 0;
	}
	
	private void showInvitePopup() {
		int entranceCount = YoApplication.getInstance().getEntranceCount();
		// The invite dialog appears only on the second and fifth entrance counts.
		if (entranceCount == 2 ||
				entranceCount == 5) {
			final AlertDialog.Builder inviteBuilder = new AlertDialog.Builder(this);
			
			final int rowHeight = YoApplication.getInstance().getRowHeight();
			final Typeface font = YoApplication.getInstance().getAppFont();

			LayoutInflater inflater= (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TextView titleView = (TextView) inflater.inflate(R.layout.dialog_title, null);
			titleView.setTypeface(font);
			inviteBuilder.setCustomTitle(titleView);

			View view = inflater.inflate(R.layout.invite_dialog_body, null);
			YoUtils.setUpYoRow((TextView) view.findViewById(R.id.textView), true);

			Button cancelButton = (Button) view.findViewById(R.id.dialog_cancel_button);
			Button inviteButton = (Button) view.findViewById(R.id.dialog_invite_button);


			inviteBuilder.setView(view);
			final Dialog dialog = inviteBuilder.create();
			dialog.show();

			cancelButton.setTypeface(font);
			cancelButton.setHeight(rowHeight);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			inviteButton.setTypeface(font);
			inviteButton.setHeight(rowHeight);
			inviteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Shares first, then closes the dialog.
					MainActivity.this.doShare();
					dialog.dismiss();
				}
			});
		}
	}

	@Override
	public void onUserDeleted(int position) {
		// Clears any earlier block mark for this position, so its dismissal deletes rather than
		// blocks.
		positionsBeingBlocked.remove(position);
		animateDismissAdapter.animateDismiss(position);
	}

	@Override
	public void onUserBlocked(int position) {
		// The mark must be set before animateDismiss, because the dismiss callback reads it when
		// the row is removed.
		positionsBeingBlocked.add(position);
		animateDismissAdapter.animateDismiss(position);
	}

	public void resetAddFriendsView() {
		usersAdapter.resetAddFriendsView();
	}

	/** Adds a friend (AddUserActivity); the list's addUser places the row, so position and scroll are unused. */
	public void addUser(String username, int position, boolean scroll) {
		usersAdapter.addUser(username);
	}
}
