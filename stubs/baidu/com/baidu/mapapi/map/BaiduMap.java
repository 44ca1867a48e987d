/*
 * Stand-in for the Baidu map SDK's BaiduMap (no renderer here): it keeps the centre and the markers it is given,
 * and its MapView draws them.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	private final MapView view;
	LatLng center = new LatLng(0, 0);
	final List<LatLng> markers = new ArrayList<>();

	BaiduMap(MapView view) {
		this.view = view;
	}

	public void setMapStatus(MapStatusUpdate update) {
		center = update.target;
		view.invalidate();
	}

	/**
	 * Only markers work here, and nothing is returned; the real method returns the added Overlay.
	 */
	public void addOverlay(OverlayOptions options) {
		markers.add(((MarkerOptions) options).position);
		view.invalidate();
	}
}
