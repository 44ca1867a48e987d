/*
 * Stand-in for the Baidu location SDK's LocationClient. There is no device here: start() reports one fix
 * read from a properties file (keys latitude, longitude, addr, city; UTF-8), whose path is the system
 * property "baidu.location" (default stubs/baidu/location.properties). A run changes the fix by editing
 * that file or pointing the property elsewhere; a missing or unreadable file reports TypeServerError.
 * Listeners are called on a background thread, as the SDK does.
 */
package com.baidu.location;

import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class LocationClient {
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();

	/**
	 * The Context is ignored here; the real client uses it to reach its location service.
	 */
	public LocationClient(Context ct) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		new Thread() {
			@Override
			public void run() {
				BDLocation loc = readFix();
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners))
					l.onReceiveLocation(loc);
			}
		}.start();
	}

	public void stop() {
		// Clearing the listeners is this stub's own; the real stop() ends locating and keeps
		// registered listeners for a later start().
		listeners.clear();
	}

	static BDLocation readFix() {
		BDLocation loc = new BDLocation();
		String path = System.getProperty("baidu.location", "stubs/baidu/location.properties");
		try (Reader in = new InputStreamReader(new FileInputStream(path), "UTF-8")) {
			Properties p = new Properties();
			p.load(in);
			loc.setLatitude(Double.parseDouble(p.getProperty("latitude")));
			loc.setLongitude(Double.parseDouble(p.getProperty("longitude")));
			loc.setAddrStr(p.getProperty("addr"));
			loc.setCity(p.getProperty("city"));
			loc.setLocType(BDLocation.TypeNetWorkLocation);
		} catch (Exception e) {
			loc.setLocType(BDLocation.TypeServerError);
		}
		return loc;
	}
}
