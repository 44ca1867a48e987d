/*
 * Stand-in for the Baidu map SDK's MapView (no renderer here): it keeps the centre and the marker it is
 * given and draws a plain background with the marker as a dot in the middle and its title.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	private double centerLatitude, centerLongitude;
	private double markerLatitude, markerLongitude;
	private String markerTitle;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context ct) {
		super(ct);
	}

	public MapView(Context ct, AttributeSet attrs) {
		super(ct, attrs);
	}

	public void setCenter(double latitude, double longitude) {
		centerLatitude = latitude;
		centerLongitude = longitude;
		invalidate();
	}

	public void addMarker(double latitude, double longitude, String title) {
		markerLatitude = latitude;
		markerLongitude = longitude;
		markerTitle = title;
		invalidate();
	}

	public double getCenterLatitude() {
		return centerLatitude;
	}

	public double getCenterLongitude() {
		return centerLongitude;
	}

	public double getMarkerLatitude() {
		return markerLatitude;
	}

	public double getMarkerLongitude() {
		return markerLongitude;
	}

	public String getMarkerTitle() {
		return markerTitle;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xe8, 0xf0, 0xd8));
		if (markerTitle != null) {
			paint.setColor(Color.RED);
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, 12, paint);
			paint.setColor(Color.BLACK);
			paint.setTextSize(32);
			canvas.drawText(markerTitle, getWidth() / 2f + 20, getHeight() / 2f, paint);
		}
	}
}
