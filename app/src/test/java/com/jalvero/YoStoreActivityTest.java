/*
 * Tests the store screen against stores written directly into the server's Store class, each
 * listed within a 1 km radius of a random position so runs don't see one another's stores. open
 * sets the app's position, builds YoStoreActivity and waits for its list adapter; names reads
 * store names past the header rows; tapBanner waits for the banner slider and clicks its first
 * banner. The tests cover nearby filtering, category tiles, banner and row taps opening details
 * with the right position, and the offline dialog.
 */
package com.jalvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalvero.activities.YoStoreActivity;
import com.jalvero.activities.YoStoreDetailsActivity;
import com.jalvero.application.YoApplication;
import com.jalvero.models.StoreModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Yo store lists the stores near the phone, with category tiles and banners. */
@RunWith(RobolectricTestRunner.class)
public class YoStoreActivityTest extends YoTestBase {

    /** Puts a store on the server (master key), listed within 1 km of the position; answers its name. */
    static String store(double latitude, double longitude, String json) throws Exception {
        String name = newName();
        // org.json's lenient parser accepts the unquoted keys and single quotes callers pass;
        // name, radius and location are then set over any given, with location tagged as a Parse
        // GeoPoint.
        JSONObject store = new JSONObject(json).put("name", name).put("radius", 1).put("location",
                new JSONObject().put("__type", "GeoPoint").put("latitude", latitude).put("longitude", longitude));
        // classes/Store is appended directly, so the resource URL must end in a slash.
        String url = YoApplication.getInstance().getString(R.string.parse_server_url) + "classes/Store";
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", "yo-app");
        // The master key lets this write skip the class's permissions, so no user has to be logged
        // in.
        connection.setRequestProperty("X-Parse-Master-Key", "yo-master-key");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(store.toString().getBytes("UTF-8"));
        }
        // 201 is the server's answer to a created object; any other code fails the test here.
        assertEquals(201, connection.getResponseCode());
        return name;
    }

    /** Opens the store at this phone's position once its list has loaded. */
    static YoStoreActivity open(double latitude, double longitude) throws Exception {
        // The position is set on the app before building, so the activity queries with these
        // coordinates.
        YoApplication.getInstance().latitude = latitude;
        YoApplication.getInstance().longitude = longitude;
        final YoStoreActivity screen = Robolectric.buildActivity(YoStoreActivity.class).setup().get();
        // The adapter is only set once the query answers, so its presence marks the load.
        await(() -> ((ListView) screen.findViewById(R.id.store_list)).getAdapter() != null);
        return screen;
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        // The adapter's count includes header rows, so iteration starts past them; their items are
        // not StoreModel.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            names.add(((StoreModel) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** Taps the banner shown (after the slider is revealed); answers the details screen it opens. */
    static Intent tapBanner(YoStoreActivity screen) {
        // 1.5 s of simulated time lets the slider's delayed reveal run before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        ViewGroup slider = (ViewGroup) screen.findViewById(R.id.slider);
        assertEquals(View.VISIBLE, slider.getVisibility());
        slider.getChildAt(0).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void listsTheStoresNearbyFiltersByCategoryAndOpensDetails() throws Exception {
        logIn(newName());
        // Latitude in -60..60 and longitude in -150..150 keep each run's stores away from earlier
        // runs' stores.
        double latitude = Math.random() * 120 - 60;
        double longitude = Math.random() * 300 - 150;
        String music = store(latitude, longitude, "{categories: ['Music'], featured: true, bannerImage: 'what_is_yo.png'}");
        String news = store(latitude, longitude, "{categories: ['News'], featured: true, bannerImage: 'what_is_yo.png'}");
        String plain = store(latitude, longitude, "{categories: ['News', 'Music']}");
        // 0.1 degree of latitude is about 11 km, outside the 1 km radius, so this store must not
        // be listed.
        store(latitude + 0.1, longitude, "{categories: ['Far']}");
        YoStoreActivity screen = open(latitude, longitude);
        final ListView list = (ListView) screen.findViewById(R.id.store_list);
        // Expected order is music, news, plain; the far store is absent.
        assertEquals(Arrays.asList(music, news, plain), names(list));
        ViewGroup tiles = (ViewGroup) screen.findViewById(R.id.store_categories);
        // One tile for all categories, then each category of the listed stores once; Far is absent
        // because its store is not nearby.
        assertEquals(Arrays.asList("All Categories", "Music", "News"), StartTest.texts(tiles, new ArrayList<String>()));

        Intent details = tapBanner(screen);
        assertEquals(YoStoreDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(music, details.getStringExtra("name"));
        // The banner's position extra is 0; the default of -2 makes a missing extra fail.
        assertEquals(0, details.getIntExtra("position", -2));
        tiles.getChildAt(0).performClick();
        // Tapping All Categories keeps the slider shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.slider).getVisibility());

        // Tile 2 is News, so the list reloads with only the two stores tagged News.
        tiles.getChildAt(2).performClick();
        await(() -> names(list).size() == 2);
        assertEquals(Arrays.asList(news, plain), names(list));
        assertEquals(news, tapBanner(screen).getStringExtra("name"));
        // List positions include the header, so row 2 is the second store, plain, whose details
        // get data position 1.
        shadowOf(list).performItemClick(2);
        details = shadowOf(screen).getNextStartedActivity();
        assertEquals(plain, details.getStringExtra("name"));
        assertEquals(1, details.getIntExtra("position", -2));
        // A RESULT_OK answer with result true and position -1 must not close the store screen.
        shadowOf(screen).receiveResult(details, Activity.RESULT_OK, new Intent().putExtra("result", true).putExtra("position", -1));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void offlineItShowsTheDialogAndStillLoads() throws Exception {
        double latitude = Math.random() * 120 - 60;
        String name = store(latitude, 0, "{}");
        // A null active network makes the app see itself as offline.
        shadowOf((ConnectivityManager) YoApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        YoStoreActivity screen = open(latitude, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog is shown, yet the list still loads from the server.
        assertEquals(Arrays.asList(name), names((ListView) screen.findViewById(R.id.store_list)));
        // The negative button must close the store screen once the looper has run.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
