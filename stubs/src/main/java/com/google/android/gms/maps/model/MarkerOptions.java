/* STAND-IN for Google Play services maps (not served): what GoogleMap.addMarker places. */
package com.google.android.gms.maps.model;

/**
 * position is kept but never read.
 */
public final class MarkerOptions {
	private LatLng position;
	private String title;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public String getTitle() {
		return title;
	}
}
