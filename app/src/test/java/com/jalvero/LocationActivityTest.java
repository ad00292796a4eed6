/*
 * Builds LocationActivity from an intent holding a friend's name and coordinates and checks the
 * map camera, the marker label, the city line and the yo-back, maps, back and done controls.
 * ParisGeocoder shadows Geocoder for the whole class; its static none flag switches it to a null
 * answer. The second test sets that flag and resets it in a finally block, so later tests in the
 * same run see Paris again.
 */
package com.jalvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.jalvero.activities.LocationActivity;
import com.jalvero.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The location screen of a friend's location Yo. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationActivityTest.ParisGeocoder.class)
public class LocationActivityTest extends YoTestBase {

    /** Geocodes every position to Paris, or answers null (no result) while {@code none} is set. */
    @Implements(Geocoder.class)
    public static class ParisGeocoder {
        /**
         * Static so a test can flip it for every Geocoder the screen creates.
         */
        static boolean none;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Answers null rather than an empty list, which is the no-result case the screen must
            // tolerate.
            if (none) return null;
            Address address = new Address(Locale.getDefault());
            address.setLocality("Paris");
            // Coordinates and maxResults are ignored: every position yields this single address.
            return Collections.singletonList(address);
        }
    }

    @Test
    public void showsTheFriendOnTheMapAndYosBack() throws Exception {
        final String friend = newName();
        signUp(friend, "1");
        String me = logIn(newName());
        Intent intent = new Intent().putExtra("friend", friend).putExtra("latitude", 48.85).putExtra("longitude", 2.35);
        LocationActivity screen = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();

        SupportMapFragment map = (SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map);
        CameraPosition camera = map.getMap().getCameraPosition();
        // The camera must be centred exactly, with a delta of 0, on the intent's coordinates.
        assertEquals(48.85, camera.target.latitude, 0);
        assertEquals(2.35, camera.target.longitude, 0);
        // The only text inside the map view is the friend's name.
        assertEquals(Collections.singletonList(friend), StartTest.texts(map.getView(), new ArrayList<String>()));
        assertEquals("Paris", ((TextView) screen.findViewById(R.id.city_text)).getText().toString());

        Button yoBack = (Button) screen.findViewById(R.id.yo_back_button);
        final View spinner = screen.findViewById(R.id.location_progress_bar);
        // While the Yo is out the button text is blank and the spinner visible; both revert once
        // the reply arrives, and the friend's inbox then holds a message whose sender is me.
        yoBack.performClick();
        assertEquals("", yoBack.getText().toString());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        await(() -> spinner.getVisibility() == View.GONE);
        assertEquals(screen.getString(R.string.yo_back), yoBack.getText().toString());
        assertEquals(me, lastMessage(friend).getString("sender"));

        // With no active network the yo-back must show an alert dialog and leave the spinner
        // hidden.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        yoBack.performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(View.GONE, spinner.getVisibility());

        screen.findViewById(R.id.maps_button).performClick();
        Intent maps = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The maps button opens a geo URI starting with the coordinates; the data string is passed
        // as the failure message.
        assertTrue(maps.getDataString(), maps.getDataString().startsWith("geo:48.85,2.35"));

        screen.onBackPressed();
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Back must start MainActivity with the reorder-to-front flag and nothing else, and finish
        // this screen.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, main.getFlags());
        assertTrue(screen.isFinishing());

        LocationActivity again = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
        // A second screen from the same intent checks that the done button alone finishes it.
        again.findViewById(R.id.done_button).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void staysOpenWithoutAGeocoderResult() {
        ParisGeocoder.none = true;
        // The flag is static, so it is reset in finally even when an assertion fails.
        try {
            LocationActivity screen = Robolectric.buildActivity(LocationActivity.class,
                    new Intent().putExtra("friend", "ANN").putExtra("latitude", 1.0).putExtra("longitude", 2.0)).setup().get();
            // With no geocoder result the screen stays open and the city line is empty.
            assertFalse(screen.isFinishing());
            assertEquals("", ((TextView) screen.findViewById(R.id.city_text)).getText().toString());
        } finally {
            ParisGeocoder.none = false;
        }
    }
}
