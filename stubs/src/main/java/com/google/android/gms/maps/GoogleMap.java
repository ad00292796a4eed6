/*
 * STAND-IN for Google Play services maps (not served): a map that keeps its camera and markers; an
 * open info window shows its marker's title on the SupportMapFragment's view.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the open marker's title is shown, as text on the fragment's view; markers, camera and
 * buildings draw nothing, unlike the library's rendered map.
 */
public final class GoogleMap {

	private final SupportMapFragment fragment;
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private boolean buildingsEnabled;

	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	public void clear() {
		markers.clear();
		showInfoWindow(null);
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.position;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public void setBuildingsEnabled(boolean enabled) {
		buildingsEnabled = enabled;
	}

	/** Called by Marker.showInfoWindow: the title appears on the map's view. */
	public void showInfoWindow(Marker marker) {
		if (fragment.surface != null) {
			fragment.surface.setText(marker == null ? "" : marker.getTitle());
		}
	}
}
