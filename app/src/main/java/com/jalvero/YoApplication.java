/*
 * Application singleton of the phone app: at start it sets up Parse and Sentry, registers one
 * receiver for two status broadcasts, and creates the button colour tables and the preference
 * store, then counts the launch. Every other method reads or writes the private preference file
 * "YoSharedPreferences", for counters, the saved username, the password flag, stored user lists
 * and the last action before a restart. It also holds the current MainActivity and users-list
 * adapter so other code can reach them through getInstance(). onCreate must run before any other
 * method, because each of them uses state it creates.
 */
package com.jalvero;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.joshdholtz.sentry.Sentry;
import com.jalvero.activities.MainActivity;
import com.jalvero.activities.SplashActivity;
import com.jalvero.appwidget.WidgetUtils;
import com.jalvero.appwidget.YoAppWidgetProvider;
import com.parse.Parse;
import com.parse.ParseUser;
import com.yo.adapters.UsersListAdapter;
import com.yo.managers.ScreenManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Random;

/**
 * getInstance() returns null until onCreate has run; the fields below are filled in onCreate and
 * stay for the life of the process.
 */
public class YoApplication extends Application {

	public static final String USERS = "users";
	public static final String BLOCK_USERS = "blockUsers";
	public static final int NUMBER_OF_COLORS = 8;
	private static YoApplication instance;
	
	/**
	 * Fixed to Production, so onCreate always reads the production Parse id and client key.
	 */
	private final Enviornment mEnviornment = Enviornment.Production;
	private final String YO_SHARED = "YoSharedPreferences";
	private final String YO_COUNTER = "YoCounter";
	private final String LAST_ACTION = "LastAction";
	private final String ENTRANCE_COUNTER = "EntranceCounter";
	private final String DID_USER_REGISTER_A_PASSWORD_KEY = "did_user_register_a_password";
	
	/**
	 * Indexed 0 to NUMBER_OF_COLORS-1 in the same colour order as btnSelectors, so a row index
	 * picks a matching pair from both.
	 */
	private StateListDrawable[] btnsBckgrds;
	private int[] btnSelectors;

	private UsersListAdapter mUersListAdapter;
	private Random mRandom = new Random();
	private SharedPreferences yoSharedPreferences;
	private String udid;
	private MainActivity theMainActivity;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so code reached during the rest of start-up can already call getInstance().
		instance = this;
		String parseAppId = null, parseClientKey = null;
		if (mEnviornment == Enviornment.Production) {
			parseAppId = getResources().getString(R.string.parse_ApplicationId);
			parseClientKey = getResources().getString(R.string.parse_ClientKey);
		} else if (mEnviornment == Enviornment.Stage) {
			parseAppId = getResources().getString(R.string.parse_stage_ApplicationId);
			parseClientKey = getResources().getString(R.string.parse_stage_ClientKey);
		}
		// Parse must be initialized before any ParseUser call, such as those in
		// rememberUserHadEnteredPassword and didUserRegisterAPassword.
		Parse.initialize(new Parse.Configuration.Builder(this).applicationId(parseAppId)
				.clientKey(parseClientKey).server(getResources().getString(R.string.parse_server_url)).build());
		Sentry.init(this, getResources().getString(R.string.sentry_sdn));
		
		// One receiver instance serves both actions below.
		BroadcastReceiver receiver = new MyCustomReceiver(); 
		IntentFilter filter = new IntentFilter("com.example.yo.UPDATE_STATUS");
		// With a broadcast permission given, only senders holding C2D_MESSAGE can deliver these
		// intents to the receiver.
		registerReceiver(receiver, filter, Manifest.permission.C2D_MESSAGE, null);
		
		IntentFilter passwordFilter = new IntentFilter("com.example.yo.UPDATE_PASSWORD");
		registerReceiver(receiver, passwordFilter, Manifest.permission.C2D_MESSAGE, null);
		
		// getRowHeight reads the screen height from ScreenManager, so it must be created here
		// first.
		ScreenManager.INSTANCE.create(this);
		// Must be assigned before countEntrance below and before any other preference method is
		// called.
		yoSharedPreferences = getSharedPreferences(YO_SHARED, Context.MODE_PRIVATE);
		initBtnsBckgrds();
		initSelectors();
		udid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
		// Runs once per process start, so the stored count grows by one for each cold launch.
		countEntrance();
	}
	
	public void resetAddFriendsView()
	{
		// getMainActivity() is null until setMainActivity has been called.
		getMainActivity().resetAddFriendsView();
	}

	private void initBtnsBckgrds() 
	{
		btnsBckgrds = new StateListDrawable[NUMBER_OF_COLORS];
		
		// A StateListDrawable uses the first state set that matches, so the not-pressed entry
		// shows the "up" colour and the pressed entry the "down" colour.
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[]{-android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.TURQUOISE_up)));
		sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.TURQUOISE_down)));
		btnsBckgrds[0] = sld;
		
				sld = new StateListDrawable();
				sld.addState(new int[]{-android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.EMERALD_up)));
				sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.EMERALD_down)));
				btnsBckgrds[1] = sld;
		
				sld = new StateListDrawable();
				sld.addState(new int[]{-android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.PETER_up)));
				sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.PETER_down)));
				btnsBckgrds[2] = sld;
		
				sld = new StateListDrawable();
				sld.addState(new int[]{-android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.ASPHALT_up)));
				sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.ASPHALT_down)));
				btnsBckgrds[3] = sld;
		
				sld = new StateListDrawable();
				sld.addState(new int[]{-android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.GREEN_up)));
				sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.GREEN_down)));
				btnsBckgrds[4] = sld;
		
				sld = new StateListDrawable();
				sld.addState(new int[]{-android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.SUNFLOWER_up)));
				sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.SUNFLOWER_down)));
				btnsBckgrds[5] = sld;
		
				sld = new StateListDrawable();
				sld.addState(new int[]{-android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.BELIZE_up)));
				sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.BELIZE_down)));
				btnsBckgrds[6] = sld;

				sld = new StateListDrawable();
				sld.addState(new int[]{-android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.WISTERIA_up)));
				sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.WISTERIA_down)));
				btnsBckgrds[7] = sld;
	}
	
	private void initSelectors()
	{
		btnSelectors = new int[NUMBER_OF_COLORS];
		btnSelectors[0] = R.drawable.selector_row_color_turquoise;
		btnSelectors[1] = R.drawable.selector_row_color_emerald;
		btnSelectors[2] = R.drawable.selector_row_color_peter;
		btnSelectors[3] = R.drawable.selector_row_color_asphalt;
		btnSelectors[4] = R.drawable.selector_row_color_green;
		btnSelectors[5] = R.drawable.selector_row_color_sunflower;
		btnSelectors[6] = R.drawable.selector_row_color_belize;
		btnSelectors[7] = R.drawable.selector_row_color_wisteria;
	}

	public static YoApplication getInstance() {
		return instance;
	}
	
	/**
	 * The local flag is committed before the widgets are refreshed, so the widgets already see the
	 * logged-in state.
	 */
	public void saveLoggedInState(Context context) {
		rememberUserHadEnteredPassword();
		YoAppWidgetProvider.updateAllWidgets(context);
	}

	public void rememberUserHadEnteredPassword() {
		// commit() writes to disk synchronously. The Parse field below is saved asynchronously, so
		// the two can differ for a while.
		yoSharedPreferences.edit().putBoolean(DID_USER_REGISTER_A_PASSWORD_KEY, true).commit();
		ParseUser currentUser = ParseUser.getCurrentUser();
		if (currentUser != null) {
			currentUser.put("didEnterPassword", true);
			currentUser.saveInBackground();
		}
	}
	
	public void saveUserName(String username) {
		SharedPreferences.Editor editor = yoSharedPreferences.edit();
		editor.putString("username", username);
		editor.commit();
	}
	
	public void deleteSharedPreferences() {
		yoSharedPreferences.edit().clear().commit();
	}
	
	public String getSavedUsername() {
		return yoSharedPreferences.getString("username", null);
	}
	
	public boolean hasSavedUsername() {
		String username = getSavedUsername();
		return (username != null && username .length() >  0);
	}
	
	public String getUdid() {
		return udid;
	}

	public boolean didUserRegisterAPassword() {
		ParseUser currentUser = ParseUser.getCurrentUser();
		boolean parseDidRegister = true;
		
		if (currentUser != null) {
			// Both the Parse field and the local flag must be true. With no current Parse user,
			// only the local flag decides: for example, no user and local true gives true.
			parseDidRegister = currentUser.containsKey("didEnterPassword") && currentUser.getBoolean("didEnterPassword") == true;
		}
		return parseDidRegister && yoSharedPreferences.getBoolean(DID_USER_REGISTER_A_PASSWORD_KEY, false);
	}

	/**
	 * The context argument is not used; the result is the negation of didUserRegisterAPassword.
	 */
	public boolean shouldRequireUserToRegisterPassword(final Context context) {
		return !didUserRegisterAPassword();
	}
	
	/**
	 * Only the usernames are kept, stored as a JSON array string under the given key.
	 */
	public void saveUsersList(String key, ArrayList<User> users)
	{
		ArrayList<String> usernames = new ArrayList<String>();
		for (User u : users)
		{
			usernames.add(u.username);
		}
		saveUsersStrList(key, usernames);
	}
	
	public void saveUsersStrList(String key, ArrayList<String> users)
	{
		Gson gson = new Gson();
		Type usersListType = new TypeToken<ArrayList<String>>() {}.getType();
		String usersJson = gson.toJson(users, usersListType);
		SharedPreferences.Editor editor = yoSharedPreferences.edit();
		editor.putString(key, usersJson);
		editor.commit();
	}
	
	public void saveLocalString(String key, String string){
		SharedPreferences.Editor editor = yoSharedPreferences.edit();
		editor.putString(key, string);
		editor.commit();
	}
	
	public String getLocalString(String key){
		// A missing key gives "" here, not null.
		return yoSharedPreferences.getString(key,"");
	}

	public ArrayList<User> getUsersList(String key)
	{
		ArrayList<User> ans = new ArrayList<User>();
		ArrayList<String> usernames = getUsersStrList(key);
		for (String username : usernames)
		{
			// Entries equal to "+" are skipped, so they never become User objects.
			if (!username.equals("+"))
			{
				ans.add(new User(username));
			}
		}
		return ans;
	}
	
	public ArrayList<String> getUsersStrList(String key)
	{
		Gson gson = new Gson();
		Type usersListType = new TypeToken<ArrayList<String>>() {}.getType();
		String usersJson = yoSharedPreferences.getString(key, null);
		ArrayList<String> usersList = null;
		// A key that was never saved gives an empty list, not null.
		if (usersJson == null)
		{
			usersList = new ArrayList<String>();
		}
		else
		{
			usersList = gson.fromJson(usersJson, usersListType);
		}
		return usersList;
	}

	/**
	 * The sound argument must be non-null. Exactly "yo.mp3" picks R.raw.yo, and any other name
	 * picks R.raw.yoyo.
	 */
	public void createNotification(String from, String sound) {
		NotificationManager mNotificationManager = 
		        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The PendingIntent to launch our activity if the user selects this
		// notification
		Intent notificationIntent = new Intent(this, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
		        notificationIntent, 0);
		// Instantiate a Notification
		Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.icon)
				.setTicker(from).setWhen(System.currentTimeMillis()).setContentTitle("Yo")
				.setContentText(from).setContentIntent(contentIntent).build();
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		int soundResourceId = 0;
		
		if (sound.equals("yo.mp3")) {
			soundResourceId = R.raw.yo;
		} else {
			soundResourceId = R.raw.yoyo;
		}
		// The sound URI points at the raw resource inside this package, addressed by its resource
		// id.
		notification.sound = Uri.parse("android.resource://" + this.getPackageName() + "/" + soundResourceId);
		notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
		// The vibration pattern is 500 ms of waiting followed by 500 ms of vibration.
		notification.vibrate = new long[] { 500, 500 };
		// A random id gives each notification its own slot, so a new one does not replace an
		// earlier one unless the ids collide.
		mNotificationManager.notify(mRandom.nextInt(), notification);
	}

	public StateListDrawable getBtnBckg(int index) {
		// Indexes past the end wrap: with 8 colours, index 10 gives 10 % 8 = 2.
		return index < btnsBckgrds.length ? btnsBckgrds[index] : btnsBckgrds[index % btnsBckgrds.length];
	}
	
	public int getSelectorResourceId(int index)
	{
		// Adding the length first lets small negative indexes wrap: -3 gives (8 - 3) % 8 = 5, and
		// 11 gives 19 % 8 = 3.
		index = (btnSelectors.length + index) % btnSelectors.length;
		return btnSelectors[index];
	}

	public int getRowHeight() {
		// The row height is 15.5% of the screen height, truncated: a 1920-pixel screen gives 297.
		return (int) (ScreenManager.INSTANCE.getScreenHeight() * 0.155);
	}

	public Typeface getAppFont() {
		// A new Typeface is loaded from assets on each call.
		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/montserrat_bold.ttf");
		return font;
	}

	public void setUsersListAdapter(UsersListAdapter usersListAdapter) {
		mUersListAdapter = usersListAdapter;
	}

	public void updateUsersList() {
		// Does nothing until setUsersListAdapter has been called.
		if (mUersListAdapter != null) {
			mUersListAdapter.updateUsersList();
		}
	}
	
	public void countYo()
	{
		SharedPreferences.Editor editor = yoSharedPreferences.edit();
		// Read, increment and write happen in one editor. A missing counter starts from 0, so the
		// first call stores 1.
		editor.putInt(YO_COUNTER, yoSharedPreferences.getInt(YO_COUNTER, 0) + 1);
		editor.commit();
	}
	
	public int getYoCounter()
	{
		return yoSharedPreferences.getInt(YO_COUNTER, 0);
	}
	
	public void restartApplication(Activity activity, LastAction lastAction)
	{
		final Intent intent = new Intent(activity, SplashActivity.class);
	    // NEW_TASK with CLEAR_TOP starts SplashActivity fresh, and the calling activity finishes
	    // right after.
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    Utils.launchActivity(activity, intent);
	    activity.finish();
	    // The action is committed synchronously, so getLastAction can read it after the restart.
	    // clearLastAction removes it again.
	    saveLastAction(lastAction);
	}
	
	public void reportSentryMsg(String msg) {
		// The message is also used as the culprit, and the event is logged at INFO level.
		Sentry.captureEvent(new Sentry.SentryEventBuilder().setMessage(msg).setCulprit(msg).setLevel(Sentry.SentryEventBuilder.SentryEventLevel.INFO).setTimestamp(System.currentTimeMillis()));
	}
	
	private void saveLastAction(LastAction lastAction) {
		SharedPreferences.Editor editor = yoSharedPreferences.edit();
		editor.putInt(LAST_ACTION, lastAction.getValue());
		editor.commit();
	}
	
	public LastAction getLastAction() {
		// A missing key reads as NONE's value, -1.
		int lastAction = yoSharedPreferences.getInt(LAST_ACTION, LastAction.NONE.getValue());
		LastAction ans = LastAction.NONE;
		// The cases match the enum values. Any other stored number leaves the result at NONE.
		switch (lastAction) {
			case 1 : {
				ans = LastAction.PUSH;
				break;
			}
			case 0 : {
				ans = LastAction.SHARE;
				break;
			}
			case -1 : {
				ans = LastAction.NONE;
				break;
			}
		}

		return ans;
	}
	
	public void clearLastAction() {
		SharedPreferences.Editor editor = yoSharedPreferences.edit();
		editor.remove(LAST_ACTION);
		editor.commit();
	}
	
	private void countEntrance()
	{
		SharedPreferences.Editor editor = yoSharedPreferences.edit();
		editor.putInt(ENTRANCE_COUNTER, yoSharedPreferences.getInt(ENTRANCE_COUNTER, 0) + 1);
		editor.commit();
	}
	
	public int getEntranceCount()
	{
		return yoSharedPreferences.getInt(ENTRANCE_COUNTER, 0);
	}
	
	public void setMainActivity(MainActivity mainActivity)
	{
		theMainActivity = mainActivity;
	}
	
	public MainActivity getMainActivity()
	{
		return theMainActivity;
	}
	
	public void performLogout(Activity currentActivity) {
		// The Parse session ends first. The local preferences, including the counters and the
		// password flag, are then wiped before the welcome screen is started.
		ParseUser.logOut();
		deleteSharedPreferences();
		YoUtils.goToWelcomeActivity(currentActivity);
		// The widgets are signed out before the current activity is finished.
		WidgetUtils.getInstance(instance).logoutWidgets();
		currentActivity.finish();
	
	}
	
	/**
	 * These numbers are what saveLastAction stores, so changing one changes how values already
	 * saved are read back.
	 */
	public enum LastAction {
		NONE(-1),
		SHARE(0),
		PUSH(1);
		
		private int mValue;
		
		private LastAction(int value) {
			mValue = value;
		}
		
		public int getValue() {
			return mValue;
		}
	}
	
	private enum Enviornment {
		Production,
		Stage
	}
}
