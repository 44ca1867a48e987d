package com.obtenia.duefun.view.activity;

import android.os.Bundle;

import com.baidu.mapapi.map.MapView;
import com.obtenia.duefun.R;

/**
 * 在地图上显示一个店：标题来自"title"，位置来自"latitude"/"longitude"
 */
public class MapActivity extends BaseActivity {

	private MapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		String title = getIntent().getStringExtra("title");
		initActionBar(title == null ? "地图" : title, null);

		double latitude = getIntent().getDoubleExtra("latitude", 0);
		double longitude = getIntent().getDoubleExtra("longitude", 0);
		mapView = (MapView) findViewById(R.id.map);
		mapView.setCenter(latitude, longitude);
		mapView.addMarker(latitude, longitude, title == null ? "" : title);
	}
}
