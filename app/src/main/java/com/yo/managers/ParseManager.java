/*
 * Wraps the Parse SDK for the app's account and messaging flows: phone verification, friend
 * lookup, sign-up and login, yos, blocking and password changes. Most operations build a string
 * map that carries the device id from YoApplication, call a named cloud function in the
 * background, and hand the caller's callback straight to Parse. Sign-up and login use ParseUser
 * directly instead. On success they store the username in YoApplication and subscribe to a push
 * channel named after it. The password calls send that saved username, so they depend on an
 * earlier sign-up or login.
 */
package com.yo.managers;

import android.provider.Settings;
import android.util.Log;

import com.jalvero.YoApplication;
import com.jalvero.activities.MainActivity;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.ParsePush;
import com.parse.SignUpCallback;

import java.util.ArrayList;
import java.util.HashMap;

public class ParseManager {
    private static final String TAG = "ParseManager";
    /**
     * User field that signUp and a successful login set to true to record that the account has a
     * password.
     */
    public static final String DID_ENTER_PASSWORD = "didEnterPassword";

    private static ParseManager INSTANCE;

    /**
     * Created lazily on the first call and reused afterwards; the constructor is private, so this
     * is the only way to get an instance.
     */
    public static ParseManager getInstance() {

        if (INSTANCE == null) {
            INSTANCE = new ParseManager();
        }


        return INSTANCE;
    }

    private ParseManager() {

    }

    public boolean isUserLoggedIn() {
        // Counts as logged in when Parse holds a current session or when YoApplication reports a
        // saved username, which signUp and login store on success; either alone is enough.
        return ParseUser.getCurrentUser() != null || YoApplication.getInstance().hasSavedUsername();
    }


    public void checkUserVerified(FunctionCallback<Boolean> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("udid", YoApplication.getInstance().getUdid());

        ParseCloud.callFunctionInBackground("isVerified", params, callback);
    }

    public void sendVerificationCode(String phone, String countryCode, FunctionCallback<String> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("number", phone);
        params.put("countryCode", countryCode);
        params.put("udid", YoApplication.getInstance().getUdid());
        ParseCloud.callFunctionInBackground("sendVerificationCode", params, callback);

    }

    public void verifyCode(String code, FunctionCallback<String> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("code", code);
        params.put("udid", YoApplication.getInstance().getUdid());
        ParseCloud.callFunctionInBackground("verifyCode", params, callback);
    }

    public void findFriends(ArrayList<String> contacts, FunctionCallback<ArrayList<HashMap<String, String>>> callback) {

        // Joins the numbers into one comma-separated string: for ["111","222"] the loop yields
        // "111,222," and the trim below gives "111,222". An empty list stays an empty string.
        String joinedContacts = "";
        for (String str : contacts) {
            joinedContacts += str + ",";
        }

        if (joinedContacts.endsWith(",") && joinedContacts.length() > 1) {
            joinedContacts = joinedContacts.substring(0, joinedContacts.length() - 1);
        }

        final HashMap<String, String> params = new HashMap<>();
        System.out.println(joinedContacts);
        params.put("numbers", joinedContacts);
        params.put("udid", YoApplication.getInstance().getUdid());
        ParseCloud.callFunctionInBackground("findFriends", params, callback);
    }

    public void checkIfUserRegistered(FunctionCallback<String> callback) {
        // When already logged in, the callback is completed at once with a null result and a null
        // error, and no server call is made; only this branch checks the callback for null.
        if (isUserLoggedIn()) {
            if (callback != null) callback.done(null, null);
            return;
        }
        final HashMap<String, String> params = new HashMap<>();
        params.put("udid", YoApplication.getInstance().getUdid());

        ParseCloud.callFunctionInBackground("getUserByUDID", params, callback);

    }

    public void checkIfUserExists(String username, FunctionCallback<String> callback) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("udid", YoApplication.getInstance().getUdid());
        params.put("username", username);
        ParseCloud.callFunctionInBackground("getUserByUsername", params, callback);
    }


    /**
     * Creates the account with an email built from the username, the android device type and the
     * password flag set. On success the username is saved locally, subscribed as a push channel
     * and reported, then the listener gets OnComplete with null.
     */
    public void signUp(final String username, String password, final ParseQueryListener parseQueryListener) {
        ParseUser user = new ParseUser();
        user.setUsername(username);
        user.setPassword(password);
        user.setEmail(username + "@mail.example");
        user.put("deviceType", "android");
        user.put(DID_ENTER_PASSWORD, true);
        user.saveInBackground();
        // This device id is read from the platform ANDROID_ID setting, not from the getUdid value
        // that the cloud calls send.
        String uuid = Settings.Secure.getString(YoApplication.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        user.put("udid", uuid);


        user.signUpInBackground(new SignUpCallback() {

            @Override
            public void done(ParseException e) {
                if (e == null) {
                    YoApplication.getInstance().saveUserName(username);
                    ParsePush.subscribeInBackground(username);
                    String msg = "Signup: " + username;
                    YoApplication.getInstance().reportSentryMsg(msg);
                    parseQueryListener.OnComplete(null);
                } else {
                    parseQueryListener.OnFaliure(e);
                }
            }
        });
    }


    /**
     * Logs in with the given credentials; the saved username and the push channel come from the
     * user that Parse returns, not from the username argument.
     */
    public void login(final String username, String password, final ParseQueryListener parseQueryListener) {
        ParseUser.logInInBackground(username, password, new LogInCallback() {

            @Override
            public void done(ParseUser parseUser, ParseException e) {
                if (e == null && parseUser != null) {
                    YoApplication.getInstance().saveUserName(parseUser.getUsername());
                    ParsePush.subscribeInBackground(parseUser.getUsername());
                    String msg = "Login: " + parseUser.getUsername();
                    YoApplication.getInstance().reportSentryMsg(msg);
                    // The listener is notified before the password flag is written; that save then
                    // runs in the background without a callback.
                    parseQueryListener.OnComplete(null);
                    ParseUser currentUser = ParseUser.getCurrentUser();
                    if (currentUser != null) {
                        currentUser.put(DID_ENTER_PASSWORD, true);
                        currentUser.saveInBackground();
                    }
                } else {
                    parseQueryListener.OnFaliure(e);
                }
            }
        });

    }

    public void sendYo(String username, FunctionCallback<String> callback) {
        // A null recipient is only logged, and the callback is not invoked in that case.
        if (username == null) {
            Log.e("ParseManager", "Can't yo null username");
            return;
        }

        final HashMap<String, String> params = new HashMap<>();
        params.put("udid", YoApplication.getInstance().getUdid());
        params.put("to", username);
        params.put("sound", "yo.mp3");
        // Sends the sender's device id, the recipient and the sound file name to the cloud
        // function.
        ParseCloud.callFunctionInBackground("yo", params, callback);


    }

    public void block(String username, FunctionCallback<String> callback) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("udid", YoApplication.getInstance().getUdid());
        params.put("username", username);
        ParseCloud.callFunctionInBackground("block", params, callback);
    }

    public void unblock(String username, FunctionCallback<String> callback) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("udid", YoApplication.getInstance().getUdid());
        params.put("username", username);
        ParseCloud.callFunctionInBackground("unblock", params, callback);
    }


    /**
     * Asks the server for a change-password token for the saved username; the result is only
     * written to the debug log here.
     */
    public void requestPasswordChange(FunctionCallback<String> callback) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("udid", YoApplication.getInstance().getUdid());
        params.put("username", YoApplication.getInstance().getSavedUsername());
        ParseCloud.callFunctionInBackground("requestChangePasswordToken", params,
                new FunctionCallback<Object>() {
                    @Override
                    public void done(Object object, ParseException e) {
                        if (e == null) {
                            Log.d("ParseManager", "succeeded requesting");
                        } else {
                            Log.d("ParseManager", "failed requesting " + e);
                        }
                    }
                });


    }

    public void updatePassword(final String newPassword, String token, final ParseQueryListener callback) {
        // Goes ahead only when isUserLoggedIn holds; otherwise the listener gets OnFaliure with a
        // null exception, so listeners must accept null.
        if (getInstance().isUserLoggedIn()) {
            final HashMap<String, String> params = new HashMap<>();
            params.put("token", token);
            params.put("password", newPassword);
            params.put("udid", YoApplication.getInstance().getUdid());
            params.put("username", YoApplication.getInstance().getSavedUsername());
            ParseCloud.callFunctionInBackground("updatePassword", params,
                    new FunctionCallback<Object>() {
                        @Override
                        public void done(Object o, ParseException e) {
                            if (e == null) {
                                // On success the user is logged in again with the saved username
                                // and the new password, so the listener receives the outcome of
                                // that login rather than of the update.
                                login(YoApplication.getInstance().getSavedUsername(), newPassword, callback);
                            } else {
                                Log.e("ParseManager", "Error updating password = " + e);
                                callback.OnFaliure(e);
                            }
                        }
                    }
            );
        } else {
            callback.OnFaliure(null);
        }
    }

    public void didEnterPassword(FunctionCallback<Object> callback) {
        if (getInstance().isUserLoggedIn()) {
            final HashMap<String, String> params = new HashMap<>();
            params.put("udid", YoApplication.getInstance().getUdid());
            params.put("username", YoApplication.getInstance().getSavedUsername());
            ParseCloud.callFunctionInBackground("didEnterPassword", params, callback);
        } else {
            // When not logged in, the callback is called synchronously with a ParseException of
            // code 0, and no request is sent.
            callback.done(null, new ParseException(0, "User is not logged in"));
        }
    }
}
