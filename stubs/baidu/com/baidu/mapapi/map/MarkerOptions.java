/*
 * Stand-in for the Baidu map SDK's MarkerOptions: a marker at a point (the stand-in draws a dot, not its icon).
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {
	LatLng position;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	/**
	 * The icon is dropped here; the real MarkerOptions keeps it to draw the marker.
	 */
	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}
}
