/*
 * Posts named calls to the v2 API. Each public method names a route and lists its fields as
 * alternating name and value arguments. post turns those into a JSON body, adds the token and
 * device id, and hands the whole request with its handler to client.a. recoverPassword and
 * fetchProfilePhoto wrap the caller's handler. The first passes a 500 on as success. The second
 * parses the reply and keeps found photo URLs in profileCache, which lives as long as the single
 * instance.
 */
package com.jalvero.api;

import com.b.a.a.a;
import com.b.a.a.g;
import com.jalvero.R;
import com.jalvero.application.YoApplication;
import com.jalvero.utils.Logger;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Client of the v2 API (the stand-in server's /rpc/ routes): each call POSTs a JSON body with the
 * log-in's session token; the handler gets the answer on the main thread.
 */
public class ApiClient {

    /**
     * Made on first use; getInstance is synchronized, so two threads racing on the first call
     * still share one instance.
     */
    private static ApiClient instance;
    /**
     * Grows with every user whose photo is found, and nothing here removes entries. A user without
     * a photo is never cached, so each fetch for that user asks the server again.
     */
    private final HashMap<String, String> profileCache = new HashMap<String, String>();

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /** A Yo to the user; location is "latitude;longitude"; null values are left out. */
    public void sendYo(String username, String sound, String location, boolean silent, String context, String link, g handler) {
        // silent is always sent, as a JSON boolean. For example, a Yo with only a username and
        // "yo.mp3" sends to, sound and silent.
        post("yo", handler, "to", username, "sound", sound, "location", location, "silent", silent,
                "context", context, "link", link);
    }

    /** A Yo to the user carrying this phone's last known position. */
    public void requestLocation(String username, g handler) {
        YoApplication app = YoApplication.getInstance();
        // Joins the application's stored coordinates with ";". For example, 52.1 and 4.3 give
        // "52.1;4.3", sent with the "yo.mp3" sound and not silent.
        sendYo(username, "yo.mp3", app.latitude + ";" + app.longitude, false, null, null, handler);
    }

    public void addFriend(String username) {
        // No handler is passed, so nothing here learns how the call ended.
        post("add", null, "username", username);
    }

    public void removeFriend(String username) {
        post("remove", null, "username", username);
    }

    /** The sender's profile: {"username": ...}. */
    public void fetchSender(String username, g handler) {
        post("get_profile", handler, "username", username);
    }

    public void ackYo(String yoId, g handler) {
        post("ack", handler, "yo_id", yoId);
    }

    /** The friends list: {"contacts": [...]}. */
    public void getContacts(g handler) {
        post("get_contacts", handler);
    }

    public void logout(g handler) {
        post("logout", handler);
    }

    /** Saves the address as the user's e-mail, where a passcode recovery sends to. */
    public void updateEmail(String email, g handler) {
        post("update_email", handler, "email", email);
    }

    /** Sets the logged-in user's password; this log-in stays valid. */
    public void resetPassword(String password, g handler) {
        post("reset_password", handler, "password", password);
    }

    /**
     * Sends the user a new passcode: {"RecoveryMethod": 0 by e-mail, 1 by text}. A user with neither
     * is a 500, which the caller reads in onSuccess.
     */
    public void recoverPassword(String username, final g handler) {
        post("recover_password", new g() {
            @Override
            public void onSuccess(Object o, int statusCode) {
                handler.onSuccess(o, statusCode);
            }

            @Override
            public void onFailure(Object o, int statusCode) {
                // Only status 500 becomes a success, so the caller must read the status code to
                // tell a sent passcode from a user with no recovery method. Every other failure
                // stays a failure.
                if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    handler.onSuccess(o, statusCode);
                } else {
                    handler.onFailure(o, statusCode);
                }
            }
        }, "username", username);
    }

    /** Profile photo URLs by username, as fetchProfilePhoto found them. */
    public HashMap<String, String> getProfileCache() {
        return profileCache;
    }

    /** The URL of the user's profile photo (a String) to onSuccess; onFailure when the user has none. */
    public void fetchProfilePhoto(final String username, final g handler) {
        // A cached URL is answered with status 200 before this method returns, and no request is
        // made.
        if (profileCache.containsKey(username)) {
            handler.onSuccess(profileCache.get(username), 200);
            return;
        }
        post("get_profile", new g() {
            @Override
            public void onSuccess(Object o, int statusCode) {
                String photo = null;
                try {
                    // The reply is read as UTF-8 JSON bytes, and a missing photo key gives null. A
                    // reply that is not bytes, or is not JSON, is caught and also ends as null.
                    photo = new JSONObject(new String((byte[]) o, "UTF-8")).optString("photo", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only a found URL is cached, so a failure leaves the cache as it was.
                if (photo == null) {
                    handler.onFailure(o, statusCode);
                } else {
                    profileCache.put(username, photo);
                    handler.onSuccess(photo, statusCode);
                }
            }

            @Override
            public void onFailure(Object o, int statusCode) {
                handler.onFailure(o, statusCode);
            }
        }, "username", username);
    }

    /** The photo (base64 JPEG) becomes the logged-in user's profile photo. */
    public void uploadProfilePhoto(String photo, g handler) {
        post("upload_profile_photo", handler, "photo", photo);
    }

    /** The logged-in user's name; the server refuses one that is no valid name. */
    public void updateName(String name, g handler) {
        post("update_name", handler, "name", name);
    }

    /** The handler of a call nobody waits for: its outcome is only logged. */
    public static class LoggedCall extends g {
        /**
         * The name given at construction starts both log lines, so the log shows which call ended.
         */
        private final String call;

        public LoggedCall(String call) {
            this.call = call;
        }

        @Override
        public void onSuccess(Object o, int statusCode) {
            Logger.log("ApiClient", call + ": done");
        }

        @Override
        public void onFailure(Object o, int statusCode) {
            Logger.log("ApiClient", call + ": failed, status " + statusCode);
        }
    }

    private void post(String method, g handler, Object... params) {
        HashMap<String, Object> body = new HashMap<String, Object>();
        // params must hold pairs of a String name and its value; with an odd count the last name
        // has no value and the loop reads past the end. Pairs whose value is null are skipped.
        for (int i = 0; i < params.length; i += 2) {
            if (params[i + 1] != null) {
                // The body is a HashMap, so the JSON fields come out in no fixed order.
                body.put((String) params[i], params[i + 1]);
            }
        }
        YoApplication app = YoApplication.getInstance();
        a client = new a();
        client.a("Content-Type", "application/json");
        client.a("Authorization", "Bearer " + app.getToken());
        client.a("X-RPC-UDID", app.getAndroidId());
        // The route is the api_url string with the method name appended; for example, "ack" gives
        // api_url followed by ack. The handler is passed on unchanged and may be null.
        client.a(app.getString(R.string.api_url) + method, new JSONObject(body).toString(), handler);
    }
}
