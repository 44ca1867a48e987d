/*
 * Stand-in for the Baidu map SDK's MapView (no renderer here): it draws a plain background and a dot for each
 * marker of its BaiduMap, placed around the map's centre.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class MapView extends View {
	/**
	 * A fixed scale with no zoom or tiles, unlike the real view: 0.001 degree from the centre is
	 * 100 pixels.
	 */
	private static final double PIXELS_PER_DEGREE = 100000;
	private final BaiduMap map = new BaiduMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context ct) {
		super(ct);
	}

	public MapView(Context ct, AttributeSet attrs) {
		super(ct, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xe8, 0xf0, 0xd8));
		paint.setColor(Color.RED);
		for (LatLng p : map.markers) {
			float x = getWidth() / 2f + (float) ((p.longitude - map.center.longitude) * PIXELS_PER_DEGREE);
			float y = getHeight() / 2f - (float) ((p.latitude - map.center.latitude) * PIXELS_PER_DEGREE);
			canvas.drawCircle(x, y, 12, paint);
		}
	}
}
