/*
 * Handles a link that names a user to add. When someone is logged in, it takes a username out of
 * the link's URI. If that name is not the current user's and its type is not INVALID, it asks the
 * API to add the friend and puts the user either into the live main screen or into the stored
 * "users" list. An invalid name only gets a toast. The activity then finishes without ever showing
 * a layout of its own.
 */
package com.jalvero.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.jalvero.R;
import com.jalvero.application.YoApplication;
import com.jalvero.api.ApiClient;
import com.jalvero.YoUtils;
import com.jalvero.User;
import com.jalvero.data.UserStore;
import com.jalvero.data.UserType;

public class AddUserActivity extends Activity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if(YoApplication.getInstance().isLoggedIn()){
                Uri uri = getIntent().getData();
                if (uri != null) {
                    String username = getUsernameFromUri(uri);
                    // A null name means the link matched neither accepted form. A link naming the
                    // logged-in user is ignored, so nobody can add themselves.
                    if(username != null && !username.equals(YoApplication.getInstance().getUsername())) {
                        if (new User(username).getType() != UserType.INVALID) {
                            ApiClient.getInstance().addFriend(username);
                        }
                        MainActivity activity = YoApplication.getInstance().getMainActivity();

                        // With a running main screen, a valid user goes straight into its list.
                        // Otherwise a valid user is added to the "users" store, and an invalid
                        // name, with or without a main screen, ends in the toast.
                        if (activity != null && new User(username).getType() != UserType.INVALID) {
                            activity.addUser(username, 0, false);
                        }
                        else {
                            User user = new User(username);
                            if(user.getType() != UserType.INVALID) {
                                UserStore.open("users").add(user);
                            }
                            else {
                                Toast.makeText(getApplicationContext(), getString(R.string.valid_user), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // The main screen is opened and the store saved on every path that got a
                        // username other than the user's own, including the invalid one.
                        YoUtils.goToMainActivity(this);
                        UserStore.save();
                    }
                }
            }
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    public String getUsernameFromUri(Uri uri) {
        try {
            String uriString = uri.toString();
            // replace removes every occurrence, not only a leading one, so these strings are also
            // dropped from the middle of the link.
            uriString = uriString.replace("http://", "");
            uriString = uriString.replace("www.", "");
            if(uriString.startsWith("yo://")) {
                return uriString.replace("yo://", "").toUpperCase();
            }
            else if(uriString.startsWith("jalvero.co/")) {
                if(uriString.contains("?")) {
                    return uriString.split("\\?")[0].replace("jalvero.co/", "").replaceAll("/", "").toUpperCase();
                }
                else {
                    return uriString.replace("jalvero.co/", "").replaceAll("/", "").toUpperCase();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return null;
    }
}
