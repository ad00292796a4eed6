/*
 * Shows a friend's shared location on a map. The friend's name and coordinates arrive as intent
 * extras, both on creation and through onNewIntent. onResume redraws the map from those fields
 * each time, so a new intent is shown after the resume that follows it. The bottom row sends a Yo
 * back, opens the spot in a maps app or closes the screen, and the time on screen is logged on
 * pause.
 */
package com.jalvero.activities;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalvero.R;
import com.jalvero.application.YoApplication;
import com.jalvero.YoUtils;
import com.jalvero.api.ApiClient;
import com.jalvero.analytics.AnalyticsEvent;
import com.jalvero.utils.ActivityUtils;
import com.jalvero.utils.ElapsedTimer;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Zero until an extra sets it; an intent without the extra keeps the previous value.
     */
    private double latitude;
    private double longitude;
    private String friendName;

    private final String analyticsLabel = "Viewed YoMapController ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        readIntentExtras(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        readIntentExtras(intent);
    }
    @Override
    protected void onResume() {
        super.onResume();
        try {
            timer = new ElapsedTimer();

            GoogleMap map = ((SupportMapFragment)getSupportFragmentManager()
                    .findFragmentById(R.id.map)).getMap();

            // Clearing first drops the marker from an earlier intent, so only one marker is shown.
            // The camera centers on the location at zoom 17, and the info window opens at once to
            // show the friend's name.
            map.clear();
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 17));
            Marker m = map.addMarker(new MarkerOptions().position(new LatLng(latitude,longitude)).title(friendName));
            m.showInfoWindow();
            map.setBuildingsEnabled(true);

            findViewById(R.id.yo_back_button).setOnClickListener(this);
            findViewById(R.id.maps_button).setOnClickListener(this);
            findViewById(R.id.done_button).setOnClickListener(this);

            YoUtils.setUpYoRow((Button)findViewById(R.id.yo_back_button), false);
            YoUtils.setUpYoRow((Button)findViewById(R.id.maps_button), false);
            YoUtils.setUpYoRow((Button)findViewById(R.id.done_button), false);
            YoUtils.setUpYoRow((TextView)findViewById(R.id.city_text), false);

            // The city stays empty when the geocoder finds no address or fails with an
            // IOException.
            String city = "";
            Geocoder gcd = new Geocoder(this, Locale.getDefault());
            try {
                List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
                if(addresses != null && !addresses.isEmpty()) {
                    city = addresses.get(0).getLocality();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            ((TextView)findViewById(R.id.city_text)).setText(city);
        }
        catch(Exception e){
            // Any other failure, such as the map not being available, closes the screen.
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Each extra is read only when present. The friend's notification, keyed by "@" plus the name,
     * is removed as soon as the intent is read.
     */
    private void readIntentExtras(Intent intent) {
        if(intent.hasExtra("friend")) {
            YoApplication.getInstance().removeNotification("@"+intent.getStringExtra("friend"));
            friendName = intent.getStringExtra("friend");
        }
        if(intent.hasExtra("latitude")) {
            latitude = intent.getDoubleExtra("latitude", 0);
        }
        if(intent.hasExtra("longitude")) {
            longitude = intent.getDoubleExtra("longitude", 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.yo_back_button:
                new AnalyticsEvent("YoMapController", "SentYoLocation").send();
                final Button button = (Button)v;

                com.b.a.a.g handler = new com.b.a.a.g() {
                    @Override
                    public void onSuccess(Object o, int statusCode) {
                        button.setText(R.string.yo_back);
                        findViewById(R.id.location_progress_bar).setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(Object o, int statusCode) {
                        button.setText(R.string.yo_back);
                        findViewById(R.id.location_progress_bar).setVisibility(View.GONE);
                    }
                };
                // The button text is blanked and a progress bar shown while the Yo is sent. Both
                // callbacks restore them, so the button comes back whether the send worked or not.
                button.setText("");
                findViewById(R.id.location_progress_bar).setVisibility(View.VISIBLE);
                // Without a network no request is made, and the no-connection dialog is shown
                // instead.
                if(ActivityUtils.isNetworkAvailable()){
                    ApiClient.getInstance().sendYo(friendName, "yo.mp3", null, false, null, null, handler);
                }
                else{
                    handler.b();
                    ActivityUtils.showNoConnectionDialog(this);
                }
                break;
            case R.id.maps_button:
                Intent mapIntent = ActivityUtils.createMapsIntent(friendName, latitude, longitude);
                startActivity(mapIntent);

                break;
            case R.id.done_button:
                // Only on API levels 15 to 18 is the main activity started explicitly before
                // finishing; on other versions the screen simply finishes.
                if (Build.VERSION_CODES.ICE_CREAM_SANDWICH < Build.VERSION.SDK_INT
                        && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    YoUtils.goToMainActivity(this);
                }
                finish();
                break;
            default:
                break;
        }
    }

    private ElapsedTimer timer;

    /**
     * Logs the time since the last resume; timer is null only if onResume never reached its first
     * line.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (timer != null) {
            Log.d("", "elapsed time: " + timer.getElapsed());
            ActivityUtils.logViewTime(analyticsLabel, timer.getElapsed());
        }
    }

    /**
     * Back brings an existing MainActivity to the front instead of creating another one, then
     * closes this screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this,MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }
}
