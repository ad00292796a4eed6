/*
 * Sets up process-wide state when the app starts and acts as the shared store the rest of the app
 * reaches through getInstance. onCreate picks an image size by screen density, opens two
 * preference files and a secure store, builds row colour selectors, starts the image loader,
 * connects a location client and a wearable Google API client, and counts the session. Most other
 * methods read or write the preferences: username, string and JSON lists, recent Yo names, last
 * action and counters, while the token lives in the secure store. Each string-list save, and each
 * wearable connection, sends the contacts to a watch; resetApp and clearUserData wipe the user's
 * data.
 */
package com.jalvero.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.b.a.a.g;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalvero.R;
import com.jalvero.User;
import com.jalvero.Utils;
import com.jalvero.activities.MainActivity;
import com.jalvero.activities.WelcomeActivity;
import com.jalvero.appwidget.YoAppWidgetProvider;
import com.jalvero.adapters.ContactsManager;
import com.jalvero.api.ApiClient;
import com.jalvero.utils.ActivityUtils;
import com.jalvero.utils.Logger;
import com.yo.managers.ScreenManager;
import com.jalvero.utils.SecureStore;
import com.jalvero.utils.SessionManager;
import com.jalvero.data.UserStore;
import com.jalvero.notification.YoReceiver;
import com.jalvero.notification.YoNotification;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.parse.ParseUser;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoApplication extends com.jalvero.YoApplication {

    /**
     * The default of 200 stays when the screen density matches none of the cases in onCreate.
     */
    public static int imageWidth = 200;
    public static int imageHeight = 200;
    /**
     * Keyed by username; removeNotification and resetApp take entries out.
     */
    public static HashMap<String, YoNotification> notificationMap;
    public static int launchCount;
    /**
     * Length cap for the recent-Yo list kept by addLastYo.
     */
    public static int maxLastYos = 5;
    /**
     * Assigned in onCreate before the rest of the set-up, so getInstance returns null only before
     * the application is created.
     */
    private static YoApplication instance;
    private final Environment environment = Environment.Production;
    /**
     * Main preferences file; clearUserData wipes all of it.
     */
    SharedPreferences prefs;
    LocationClient locationClient;
    public GoogleApiClient googleApiClient;
    public double latitude;
    public double longitude;
    private boolean ready;
    private String androidId;
    private ContactsManager contactsManager;
    private StateListDrawable[] selectorDrawables;
    private int[] selectorResIds;
    private SessionManager sessionManager;
    private final String lastActionKey = "LastAction";
    private final String entranceCounterKey = "EntranceCounter";
    private MainActivity mainActivity;
    private SecureStore secureStore;
    /**
     * Separate file for the push registration id and the session counter, which clearUserData
     * leaves in place.
     */
    private SharedPreferences gcmPrefs;

    @Override
    public void onCreate() {
        super.onCreate();
        // Statics are reset on each process start.
        launchCount = 0;
        Logger.enabled = Logger.checkEnabled(this);
        // ready takes the same value as the logger flag.
        setReady(Logger.checkEnabled(this));
        instance = this;

        notificationMap = new HashMap<String, YoNotification>();

        if (sessionManager == null) {
            sessionManager = SessionManager.getInstance(getApplicationContext());
        }

        YoReceiver receiver = new YoReceiver();
        // One receiver instance serves both actions.
        registerReceiver(receiver, new IntentFilter("com.example.yo.UPDATE_STATUS"));
        registerReceiver(receiver, new IntentFilter("com.example.yo.UPDATE_PASSWORD"));

        // Pick the image size for the screen density
        int initialDensity = getResources().getDisplayMetrics().densityDpi;
        // LOW, MEDIUM and HIGH get 100, TV and XHIGH get 150, XXHIGH and XXXHIGH get 250; any
        // other density keeps the current value.
        switch (initialDensity) {
            case DisplayMetrics.DENSITY_LOW:
                imageWidth = 100;
                imageHeight = 100;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                imageWidth = 100;
                imageHeight = 100;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                imageWidth = 100;
                imageHeight = 100;
                break;
            case DisplayMetrics.DENSITY_TV:
                imageWidth = 150;
                imageHeight = 150;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                imageWidth = 150;
                imageHeight = 150;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                imageWidth = 250;
                imageHeight = 250;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                imageWidth = 250;
                imageHeight = 250;
                break;
            default:
                break;
        }
        ScreenManager.INSTANCE.create(this);
        // Both preference files and the secure store must exist before incrementSession and the
        // token methods run, since those read them.
        prefs = getSharedPreferences("YoSharedPreferences", Context.MODE_PRIVATE);
        gcmPrefs = getSharedPreferences("YoGcmSharedPreferences", Context.MODE_PRIVATE);
        secureStore = new SecureStore(this, "Yo", "YOUR_SECURE_STORE_SECRET", true);

        // Both arrays are indexed by row position through getSelectorDrawable and
        // getSelectorResId.
        initSelectorDrawables();
        initSelectorResIds();

        ActivityUtils.init(getApplicationContext());
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Image loader init
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(displayOptions)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);

        // Both clients connect asynchronously; their callbacks fill latitude and longitude and
        // send the contacts to a watch.
        connectLocation();

        if (googleApiClient == null) {
            buildGoogleApi();
        }
        googleApiClient.connect();
        incrementSession();


    }

    private void incrementSession() {
        // getSessionNumber reads the stored count and saveSessionNumber stores it plus one, so
        // each launch adds one: a stored 3 becomes 4, and the first launch stores 1.
        int session = getSessionNumber();
        saveSessionNumber(session);
    }


    public void connectLocation() {
        // Each call makes a new client; its connect callback stores the last known position.
        locationClient =  new LocationClient(this, new LocationConnectionCallbacks(this), new LocationConnectionFailedListener(this));
        locationClient.connect();
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        // The wearable client is disconnected only if it is connected.
        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
        locationClient.disconnect();
    }

    public void buildGoogleApi() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(new WearConnectionCallbacks(this))
                .addOnConnectionFailedListener(new WearConnectionFailedListener(this))
                .build();
    }


    public void sendToWear(final String path, final String msg) {
        boolean isWearableInstalled = true;

        try {
            // Throws NameNotFoundException when the wearable companion app isn't installed, and
            // then nothing is sent.
            getPackageManager().getPackageInfo("com.google.android.wearable.app", PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            isWearableInstalled = false;
        }

        if(isWearableInstalled) {

            // Sending blocks on await, so it runs off the calling thread.
            Thread worker = new Thread(new WearMessageSender(this, path, msg));
            worker.start();

        }
    }

    public void syncContacts() {
        // Builds "a,b," with a comma after every name, the last included; an empty store sends "".
        // The source is the "users" UserStore, not the preferences.
        String contacts = "";
        Iterator<User> iterator = UserStore.open("users").iterator();
        while (iterator.hasNext()) {
            contacts = contacts + iterator.next().username + ",";
        }
        sendToWear("/contacts", contacts);
    }

    public boolean isLoggedIn() {
        // Logged in means a token is present in the secure store.
        return getToken() != null;
    }

    private void initSelectorDrawables() {
        // Fills slots 0 to 7; each selector shows its _down colour while pressed and its _up
        // colour otherwise.
        selectorDrawables = new StateListDrawable[NUMBER_OF_COLORS];

        StateListDrawable setTurquoise = new StateListDrawable();
        setTurquoise.addState(new int[]{-android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.TURQUOISE_up)));
        setTurquoise.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.TURQUOISE_down)));
        selectorDrawables[0] = setTurquoise;

        StateListDrawable setEmerald = new StateListDrawable();
        setEmerald.addState(new int[]{-android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.EMERALD_up)));
        setEmerald.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.EMERALD_down)));
        selectorDrawables[1] = setEmerald;

        StateListDrawable setPeter = new StateListDrawable();
        setPeter.addState(new int[]{-android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.PETER_up)));
        setPeter.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.PETER_down)));
        selectorDrawables[2] = setPeter;

        StateListDrawable setAsphalt = new StateListDrawable();
        setAsphalt.addState(new int[]{-android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.ASPHALT_up)));
        setAsphalt.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.ASPHALT_down)));
        selectorDrawables[3] = setAsphalt;

        StateListDrawable setGreen = new StateListDrawable();
        setGreen.addState(new int[]{-android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.GREEN_up)));
        setGreen.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.GREEN_down)));
        selectorDrawables[4] = setGreen;

        StateListDrawable setSunflower = new StateListDrawable();
        setSunflower.addState(new int[]{-android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.SUNFLOWER_up)));
        setSunflower.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.SUNFLOWER_down)));
        selectorDrawables[5] = setSunflower;

        StateListDrawable setBelize = new StateListDrawable();
        setBelize.addState(new int[]{-android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.BELIZE_up)));
        setBelize.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.BELIZE_down)));
        selectorDrawables[6] = setBelize;

        StateListDrawable setWisteria = new StateListDrawable();
        setWisteria.addState(new int[]{-android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.WISTERIA_up)));
        setWisteria.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(R.color.WISTERIA_down)));
        selectorDrawables[7] = setWisteria;
    }

    private void initSelectorResIds() {
        selectorResIds = new int[NUMBER_OF_COLORS];
        selectorResIds[0] = R.drawable.selector_row_color_turquoise;
        selectorResIds[1] = R.drawable.selector_row_color_emerald;
        selectorResIds[2] = R.drawable.selector_row_color_peter;
        selectorResIds[3] = R.drawable.selector_row_color_asphalt;
        selectorResIds[4] = R.drawable.selector_row_color_green;
        selectorResIds[5] = R.drawable.selector_row_color_sunflower;
        selectorResIds[6] = R.drawable.selector_row_color_belize;
        selectorResIds[7] = R.drawable.selector_row_color_wisteria;
    }

    public static YoApplication getInstance() {
        return instance;
    }

    public void refreshWidgets(Context ctx) {
        // The registered flag is set before the widgets redraw.
        markRegistered();
        YoAppWidgetProvider.updateAllWidgets(ctx);
    }

    public void markRegistered() {
        prefs.edit().putBoolean("did_user_register_a_password", true).commit();
    }

    public void saveUsername(String username) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("username", username);
        editor.commit();
    }

    public void saveGcmRegId(String regId) {
        SharedPreferences.Editor editor = gcmPrefs.edit();
        editor.putString("gcm_reg_id", regId);
        // Logs only whether the id is empty, not the id itself.
        Logger.log(YoApplication.class.getSimpleName(),"Reg id : "+(TextUtils.isEmpty(regId) ? "empty" : "set"));
        editor.commit();
    }

    public String getGcmRegId(){
        Logger.log(YoApplication.class.getSimpleName(),"Reg id : "+(TextUtils.isEmpty(gcmPrefs.getString("gcm_reg_id", "")) ? "empty" : "set"));
        // Returns an empty string when no id is stored.
        return gcmPrefs.getString("gcm_reg_id", "");
    }

    public void saveSessionNumber(int session) {
        SharedPreferences.Editor editor = gcmPrefs.edit();
        // Stores the given value plus one; incrementSession relies on this to count.
        editor.putInt("yo_session_number", session+1);
        editor.commit();
    }

    public synchronized int getSessionNumber(){
        return gcmPrefs.getInt("yo_session_number", 0);
    }

    public void clearUserData() {
        // Removes every key in the main file (username, lists, last action, counters), plus the
        // secure store and the session manager; gcmPrefs survives.
        prefs.edit().clear().commit();
        secureStore.clear();
        if (sessionManager != null) {
            sessionManager.clear();
        }
    }

    public String getUsername() {
        // Returns an empty string when no username is saved.
        return prefs.getString("username", "");
    }

    /** The photo EditProfile saves (files/profilePhotoURL.jpg), as a file URL. */
    public String getProfilePhotoURL() {
        return Uri.fromFile(new File(getFilesDir(), "profilePhotoURL.jpg")).toString();
    }

    public String getAndroidId() {
        return androidId;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void saveContactList(String key, UserStore contacts) {
        ArrayList<String> contactList = new ArrayList<String>();
        // Keeps only the usernames, in the store's order.
        for (Iterator<User> iterator = contacts.iterator(); iterator.hasNext();) {
            User contact = iterator.next();
            contactList.add(contact.username);
        }
        saveStringList(key, contactList);
        syncContacts();
    }

    public synchronized void saveStringList(String key, ArrayList<String> arrayList) {
        Gson gson = new Gson();
        // The TypeToken subclass carries ArrayList<String> for Gson; ["a","b"] is stored as the
        // JSON text ["a","b"].
        String jsonList = gson.toJson(arrayList, new StringListSaveToken(this).getType());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, jsonList);
        editor.commit();

        // Every save, whatever the key, sends the "users" UserStore to a watch.
        syncContacts();
    }

    public synchronized void saveJsonList(String key, ArrayList<JSONObject> jsArray) {
        // org.json writes each object's own names and values; getJsonList reads them back the same.
        String jsonList = new JSONArray(jsArray).toString();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, jsonList);
        editor.commit();
    }

    public void saveString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public synchronized ArrayList<String> getStringList(String key) {
        Gson gson = new Gson();
        Type type = new StringListLoadToken(this).getType();
        String json = prefs.getString(key, null);
        // A missing key yields a new empty list; otherwise Gson builds a fresh list, so callers
        // may change it but must save it back for the change to last.
        if (json == null) {
            return new ArrayList<String>();
        } else {
            return gson.fromJson(json, type);
        }
    }

    public synchronized ArrayList<JSONObject> getJsonList(String key) {
        String json = prefs.getString(key, null);
        if (json == null) {
            return new ArrayList<JSONObject>();
        } else {
            ArrayList<JSONObject> list = new ArrayList<JSONObject>();
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getJSONObject(i));
                }
            } catch (JSONException e) {
                // On malformed JSON, the objects read before the error are kept and returned.
                e.printStackTrace();
            }
            return list;
        }
    }

    public void fetchContacts() {
        ApiClient.getInstance().getContacts(new ContactsCallback(this));
    }

    public boolean areContactsLoaded() {
        return prefs.getBoolean("contactsLoaded", false);
    }

    public void saveToken(String token) {
        secureStore.putString("token", token);
    }

    public String getToken() {
        return secureStore.getString("token");
    }

    public void removeNotification(String username) {
        notificationMap.remove(username);
    }

    public StateListDrawable getSelectorDrawable(int position) {
        // Positions past the end wrap round: with eight selectors, 10 gives slot 2.
        return (position < selectorDrawables.length) ?
                selectorDrawables[position] :
                selectorDrawables[position % selectorDrawables.length];
    }

    public int getSelectorResId(int position) {
        // Adding the length first lets -1 map to 7 as well as 10 to 2, with eight ids.
        return selectorResIds[(position + selectorResIds.length) % selectorResIds.length];
    }

    public int getAvatarSize() {
        double ratio = 0.155;
        // For example, a screen 1080 px wide gives 167 (167.4 truncated).
        return (int) (ScreenManager.INSTANCE.getScreenWidth() * ratio);
    }

    public Typeface getBoldTypeface() {
        // A new Typeface is read from the asset on each call.
        return Typeface.createFromAsset(getAssets(), "fonts/montserrat_bold.ttf");
    }

    public void setContactsManager(ContactsManager contactsManager) {
        this.contactsManager = contactsManager;
    }

    public void finishWithAction(Activity activity, LastAction action) {
        // The action is recorded after the activity finishes and is read back later through
        // getLastAction.
        ActivityUtils.prepareFinish(activity);
        activity.finish();
        saveLastAction(action);
    }

    private void saveLastAction(LastAction action) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(lastActionKey, action.getValue());
        editor.commit();
    }

    public LastAction getLastAction() {
        // Stored values -1, 0 and 1 read back as NONE, SHARE and PUSH, and any other number gives
        // NONE; a missing key reads NONE's own value.
        int savedAction = prefs.getInt(lastActionKey, LastAction.NONE.getValue());
        LastAction lastAction;
        switch (savedAction) {
            case -1:
                lastAction = LastAction.NONE;
                break;
            case 0:
                lastAction = LastAction.SHARE;
                break;
            case 1:
                lastAction = LastAction.PUSH;
                break;
            default:
                lastAction = LastAction.NONE;
                break;
        }
        return lastAction;
    }

    public void clearLastAction() {
        SharedPreferences.Editor editor = prefs.edit();
        // Without the key, getLastAction falls back to NONE.
        editor.remove(lastActionKey);
        editor.commit();
    }

    public void incrementEntranceCount() {
        SharedPreferences.Editor editor = prefs.edit();
        // A missing counter counts from 0, so the first call stores 1.
        editor.putInt(entranceCounterKey, prefs.getInt(entranceCounterKey, 0) + 1);
        editor.commit();
    }

    public int getEntranceCount() {
        return prefs.getInt(entranceCounterKey, 0);
    }

    public void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void resetApp(Activity activity) {
        // The logout request is started first; then the user stores, notifications, users and
        // preferences are cleared. If an activity is given, the welcome screen is shown and that
        // activity finishes, and the widgets redraw from the emptied data.
        ApiClient.getInstance().logout(new ResetCallback(this));
        UserStore.clearAll();
        notificationMap.clear();
        User.clearAll();
        clearUserData();
        if (activity != null) {
            Utils.launchActivity(activity, new Intent(activity, WelcomeActivity.class));
            activity.finish();
            // mainActivity is cleared only when an activity is passed in.
            mainActivity = null;
        }
        YoAppWidgetProvider.updateAllWidgets(instance);
        secureStore.clear();
    }

    public void addLastYo(String username) {
        try {
            String lastYos = prefs.getString("lastYos", "");
            // Kept as a comma-joined string, newest first: a name already present moves to the
            // front instead of repeating, and the oldest falls off past maxLastYos. For example,
            // "a,b" plus "b" gives "b,a", and "a,b,c,d,e" plus "f" gives "f,a,b,c,d".
            LinkedList<String> list = new LinkedList<String>(Arrays.asList(lastYos.split(",")));
            if (list.contains(username)) {
                list.remove(username);
            }
            list.addFirst(username);
            if (list.size() > maxLastYos) {
                list.removeLast();
            }

            String result = "";
            for (String name : list) {
                // Skips empty entries, such as the one that splitting an empty saved string
                // yields.
                if (!name.isEmpty()) {
                    result += name + ",";
                }
            }

            // Drops the trailing comma; apply writes in the background, unlike the commit calls
            // elsewhere.
            prefs.edit().putString("lastYos", result.substring(0, result.length() - 1)).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<String> getLastYos() {
        ArrayList<String> lastYos = new ArrayList<String>();
        try {
            String savedList = prefs.getString("lastYos", "");
            // Names come back in saved order, newest first.
            Collections.addAll(lastYos, savedList.split(","));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return lastYos;
    }

    /** v1 saves the username after every Parse log-in and sign-up: the v2 token is that session's. */
    @Override
    public void saveUserName(String username) {
        super.saveUserName(username);
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null && user.getSessionToken() != null) {
            saveToken(user.getSessionToken());
        }
    }

    /** Logging out of v1 also clears what v2 keeps. */
    @Override
    public void performLogout(Activity currentActivity) {
        super.performLogout(currentActivity);
        clearUserData();
    }

    private enum Environment {
        Production,
        Stage
    }

    /**
     * The subclass fixes the generic type for Gson to read; the app argument isn't kept.
     */
    static class StringListSaveToken extends TypeToken<ArrayList<String>> {
        StringListSaveToken(YoApplication app) {
        }
    }

    static class StringListLoadToken extends TypeToken<ArrayList<String>> {
        StringListLoadToken(YoApplication app) {
        }
    }

    /** Keeps the last fix of the location client as the phone's position. */
    static class LocationConnectionCallbacks implements GooglePlayServicesClient.ConnectionCallbacks {
        private final YoApplication app;

        LocationConnectionCallbacks(YoApplication app) {
            this.app = app;
        }

        @Override
        public void onConnected(Bundle connectionHint) {
            // With no last location available, the previous values stay, 0 at first.
            Location location = app.locationClient.getLastLocation();
            if (location != null) {
                app.latitude = location.getLatitude();
                app.longitude = location.getLongitude();
            }
        }

        @Override
        public void onDisconnected() {
        }
    }

    static class LocationConnectionFailedListener implements GooglePlayServicesClient.OnConnectionFailedListener {
        LocationConnectionFailedListener(YoApplication app) {
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            // The failure is only logged; nothing retries from here.
            Logger.log("Location", "connection failed: " + result);
        }
    }

    /** A watch that connects gets the friends list. */
    static class WearConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        private final YoApplication app;

        WearConnectionCallbacks(YoApplication app) {
            this.app = app;
        }

        @Override
        public void onConnected(Bundle connectionHint) {
            app.syncContacts();
        }

        @Override
        public void onConnectionSuspended(int cause) {
        }
    }

    static class WearConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
        WearConnectionFailedListener(YoApplication app) {
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Logger.log("Wear", "connection failed: " + result);
        }
    }

    /** Sends the message to every connected watch; await() blocks, so it runs on its own thread. */
    static class WearMessageSender implements Runnable {
        private final YoApplication app;
        private final String path;
        private final String msg;

        WearMessageSender(YoApplication app, String path, String msg) {
            this.app = app;
            this.path = path;
            this.msg = msg;
        }

        @Override
        public void run() {
            // Both calls block on await; msg bytes use the platform default charset, which is
            // UTF-8 on Android.
            for (Node node : Wearable.NodeApi.getConnectedNodes(app.googleApiClient).await().getNodes()) {
                Wearable.MessageApi.sendMessage(app.googleApiClient, node.getId(), path, msg.getBytes()).await();
            }
        }
    }

    /** Stores the server's friends list ({"contacts": [...]}) as the "users" list. */
    static class ContactsCallback extends g {
        private final YoApplication app;

        ContactsCallback(YoApplication app) {
            this.app = app;
        }

        @Override
        public void onSuccess(Object o, int statusCode) {
            try {
                // Decodes the body as UTF-8 JSON and takes the "contacts" strings in order; any
                // parse error is caught before anything is saved, so the list and flag stay as
                // they were.
                JSONArray contacts = new JSONObject(new String((byte[]) o, "UTF-8")).getJSONArray("contacts");
                ArrayList<String> usernames = new ArrayList<String>();
                for (int i = 0; i < contacts.length(); i++) {
                    usernames.add(contacts.getString(i));
                }
                app.saveStringList("users", usernames);
                // The flag is set only after the list has been saved.
                app.prefs.edit().putBoolean("contactsLoaded", true).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Object o, int statusCode) {
            // A failure leaves the stored list and the loaded flag as they were.
            Logger.log("Contacts", "not loaded: " + statusCode);
        }
    }

    static class ResetCallback extends ApiClient.LoggedCall {
        ResetCallback(YoApplication app) {
            super("logout");
        }
    }
}
