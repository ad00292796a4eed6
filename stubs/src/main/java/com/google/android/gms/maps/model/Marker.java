/* STAND-IN for Google Play services maps (not served): a marker on a GoogleMap. */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * An info window here is only text on the map's view.
 */
public final class Marker {
	private final GoogleMap map;
	private final MarkerOptions options;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		this.options = options;
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public String getTitle() {
		return options.getTitle();
	}
}
