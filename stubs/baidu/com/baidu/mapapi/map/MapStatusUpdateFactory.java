/*
 * Stand-in for the Baidu map SDK's MapStatusUpdateFactory: makes the update that centres the map on a point.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdateFactory {
	public static MapStatusUpdate newLatLng(LatLng point) {
		return new MapStatusUpdate(point);
	}
}
