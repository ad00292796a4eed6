/*
 * STAND-IN for Google Play services maps (com.google.android.gms.maps), a host program on the device
 * that is not served. The fragment's view is a plain text surface: it shows the title of the marker
 * whose info window is open. getMap() gives the GoogleMap that keeps the camera and the markers.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Its view is a centred TextView, not a rendered map, and getMap never returns null here.
 */
public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap(this);
	TextView surface;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		surface = new TextView(getActivity());
		surface.setGravity(Gravity.CENTER);
		return surface;
	}

	public GoogleMap getMap() {
		return map;
	}
}
