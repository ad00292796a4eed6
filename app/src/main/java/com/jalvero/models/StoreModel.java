/*
 * Holds one store parsed from a JSON object. Every field except subscribed is set once in the
 * constructor and read through getters. subscribed starts false, and only setSubscribed changes
 * it. Missing text becomes an empty string, missing arrays become empty lists, and missing flags
 * become false, so only getUsername can return null.
 */
package com.jalvero.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** A store of the Yo store, as the server's store list gives it; subscribed is this phone's own. */
public class StoreModel {

    private final String id;
    private final String name;
    private final String username;
    private final String description;
    private final String url;
    private final String iconUrl;
    private final String bannerImage;
    private final ArrayList<String> categories;
    private final ArrayList<String> featuredUrl;
    private final boolean verified;
    private final boolean featured;
    private boolean subscribed;

    /** Reads one entry of the store list; a missing username is null (the store is only opened). */
    public StoreModel(JSONObject store) {
        id = store.optString("id");
        name = store.optString("name");
        // isNull is true for both a missing key and a JSON null, so either gives null. optString
        // alone would give an empty string for a missing key.
        username = store.isNull("username") ? null : store.optString("username");
        description = store.optString("description");
        url = store.optString("url");
        iconUrl = store.optString("iconUrl");
        bannerImage = store.optString("bannerImage");
        categories = strings(store.optJSONArray("categories"));
        // The JSON key is featuredUrls, while the field is featuredUrl.
        featuredUrl = strings(store.optJSONArray("featuredUrls"));
        verified = store.optBoolean("verified");
        featured = store.optBoolean("featured");
    }

    private static ArrayList<String> strings(JSONArray array) {
        ArrayList<String> list = new ArrayList<String>();
        // A null array, whether the key is missing or the value is not an array, ends the loop at
        // once. optString turns entries that are not strings, such as numbers, into text.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getBannerImage() {
        return bannerImage;
    }

    public ArrayList<String> getCategories() {
        // Returns the list itself, not a copy. StoreListAdapter's filter matches categories
        // against it with contains.
        return categories;
    }

    /** The screenshots' URLs. */
    public ArrayList<String> getFeaturedUrl() {
        return featuredUrl;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isFeatured() {
        return featured;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }
}
