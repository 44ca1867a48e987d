package com.obtenia.duefun.view.activity;

import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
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
		BaiduMap map = mapView.getMap();
		LatLng point = new LatLng(latitude, longitude);
		map.setMapStatus(MapStatusUpdateFactory.newLatLng(point));
		map.addOverlay(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_service_loc)));
	}
}
