package com.obtenia.duefun.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.obtenia.duefun.R;
import com.obtenia.duefun.db.DueFunCache;
import com.obtenia.duefun.entity.City;
import com.obtenia.duefun.utils.PubConstant;
import com.obtenia.duefun.utils.PubUtils;
import com.obtenia.duefun.utils.ToastUtil;
import com.obtenia.duefun.view.adapter.CityChooseAdapter;
import com.obtenia.duefun.view.adapter.CitySearchResultAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 选择城市。城市来自assets/cities.txt（每行 id,字母,名称,是否热门）。
 * 选中后以RESULT_OK返回 id(int) 和 name(String)。
 */
public class CityChooseActivity extends BaseActivity {

	/**
	 * Letters of the side index. "热" is the catalog of the placeholder at index 0, so it jumps to
	 * the hot-city grid.
	 */
	private static final String[] LETTERS = { "热", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private ListView lvCity;
	private ListView lvSearch;
	private EditText edtSearch;
	private TextView tvSearchCancel;
	private TextView tvCatalog;
	private TextView tvLoc;
	private ImageView ivRefreshLoc;

	// listCity的第0项是占位（CityChooseAdapter把第0行画成热门城市）
	private List<City> listCity = new ArrayList<City>();
	private List<City> listHotCity = new ArrayList<City>();
	private List<City> listSearch = new ArrayList<City>();
	private CityChooseAdapter adapter;
	private CitySearchResultAdapter adapterSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_choose);
		initActionBar("选择城市", null);

		loadCities();

		lvCity = (ListView) findViewById(R.id.city_choose_lv_city);
		adapter = new CityChooseAdapter(ct, listCity, listHotCity);
		adapter.setOnSelectListener(new CityChooseAdapter.OnSelectListener() {
			@Override
			public void OnSelect(City city) {
				select(city);
			}
		});
		lvCity.setAdapter(adapter);

		// 搜索结果，CitySearchResultAdapter自己不处理点击
		lvSearch = (ListView) findViewById(R.id.city_choose_lv_search);
		adapterSearch = new CitySearchResultAdapter(ct, listSearch);
		lvSearch.setAdapter(adapterSearch);
		lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				select(listSearch.get(position));
			}
		});
		lvSearch.setVisibility(View.GONE);

		edtSearch = (EditText) findViewById(R.id.city_choose_edt_search);
		edtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				search(s.toString().trim());
			}
		});
		tvSearchCancel = (TextView) findViewById(R.id.city_choose_tv_search_cancel);
		tvSearchCancel.setOnClickListener(this);
		tvSearchCancel.setVisibility(View.GONE);

		tvCatalog = (TextView) findViewById(R.id.city_choose_tv_catalog);
		tvCatalog.setVisibility(View.GONE);
		initSideBar();

		// 定位城市
		tvLoc = (TextView) findViewById(R.id.city_choose_tv_loc);
		ivRefreshLoc = (ImageView) findViewById(R.id.city_choose_iv_refresh_loc);
		findViewById(R.id.city_choose_layout_loc).setOnClickListener(this);
		ivRefreshLoc.setOnClickListener(this);
		if (DueFunCache.getInstance().loc == null) {
			refreshLoc();
		} else {
			tvLoc.setText(getLocCity(DueFunCache.getInstance().loc));
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.city_choose_tv_search_cancel:
			edtSearch.setText("");
			hideInput();
			break;
		case R.id.city_choose_iv_refresh_loc:
			refreshLoc();
			break;
		case R.id.city_choose_layout_loc:
			BDLocation loc = DueFunCache.getInstance().loc;
			if (loc == null) {
				ToastUtil.showMessage(ct, "正在定位，请稍候");
				break;
			}
			City city = findCity(getLocCity(loc));
			if (city == null) {
				ToastUtil.showMessage(ct, "当前城市暂未开通");
			} else {
				select(city);
			}
			break;
		}
	}

	/**
	 * Reads assets/cities.txt. Bad lines are skipped. listCity gets a placeholder at index 0 and then
	 * every city sorted by its letter (file order kept within a letter); listHotCity the hot ones in
	 * file order.
	 */
	private void loadCities() {
		List<City> all = new ArrayList<City>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(getAssets().open("cities.txt"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] f = line.trim().split(",");
				if (f.length < 3) {
					continue;
				}
				try {
					City city = new City(Integer.parseInt(f[0].trim()), f[1].trim().toUpperCase(), f[2].trim());
					all.add(city);
					if (f.length > 3 && "1".equals(f[3].trim())) {
						listHotCity.add(city);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			ToastUtil.showMessage(ct, "城市列表读取失败");
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Collections.sort(all, new Comparator<City>() {
			@Override
			public int compare(City lhs, City rhs) {
				return lhs.getCatalog().compareTo(rhs.getCatalog());
			}
		});
		listCity.add(new City(-1, "热", "热门城市"));
		listCity.addAll(all);
	}

	/**
	 * 右侧字母索引：按下或滑动时显示字母并跳到该字母的第一个城市，抬起时隐藏字母
	 */
	private void initSideBar() {
		final LinearLayout sideBar = (LinearLayout) findViewById(R.id.city_choose_side_bar);
		for (String letter : LETTERS) {
			TextView tv = new TextView(ct);
			tv.setText(letter);
			tv.setTextSize(11);
			tv.setTextColor(Color.parseColor("#666666"));
			tv.setGravity(Gravity.CENTER);
			sideBar.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		}
		sideBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					if (v.getHeight() > 0) {
						int index = (int) (event.getY() / v.getHeight() * LETTERS.length);
						index = Math.max(0, Math.min(LETTERS.length - 1, index));
						showSection(LETTERS[index]);
					}
					break;
				default:
					tvCatalog.setVisibility(View.GONE);
					break;
				}
				return true;
			}
		});
	}

	/**
	 * Shows the letter and moves the city list to its first row; a letter no city has leaves the list
	 * where it is.
	 */
	private void showSection(String letter) {
		tvCatalog.setText(letter);
		tvCatalog.setVisibility(View.VISIBLE);
		int position = adapter.getPositionForSection(letter.charAt(0));
		if (position >= 0) {
			lvCity.setSelection(position);
		}
	}

	/**
	 * 按名称查找；空字符串回到城市列表
	 */
	private void search(String key) {
		listSearch.clear();
		if ("".equals(key)) {
			tvSearchCancel.setVisibility(View.GONE);
			lvSearch.setVisibility(View.GONE);
			lvCity.setVisibility(View.VISIBLE);
		} else {
			// index 0 is the placeholder
			for (int i = 1; i < listCity.size(); i++) {
				if (listCity.get(i).getName().contains(key)) {
					listSearch.add(listCity.get(i));
				}
			}
			tvSearchCancel.setVisibility(View.VISIBLE);
			lvCity.setVisibility(View.GONE);
			lvSearch.setVisibility(View.VISIBLE);
		}
		adapterSearch.notifyDataSetChanged();
	}

	private void refreshLoc() {
		tvLoc.setText("定位中");
		final Animation operatingAnim = AnimationUtils.loadAnimation(ct, R.anim.rotate_circle);
		operatingAnim.setInterpolator(new LinearInterpolator());
		ivRefreshLoc.startAnimation(operatingAnim);
		PubUtils.getCurLocString(ct, new PubUtils.LocResultCallBack() {
			@Override
			public void onSuccess(BDLocation loc) {
				DueFunCache.getInstance().loc = loc;
				tvLoc.setText(getLocCity(loc));
				sendBroadcast(new Intent(PubConstant.BC_LOC_RESULT));
				operatingAnim.cancel();
			}

			@Override
			public void onFail() {
				BDLocation loc = DueFunCache.getInstance().loc;
				tvLoc.setText(loc == null ? "定位失败" : getLocCity(loc));
				sendBroadcast(new Intent(PubConstant.BC_LOC_RESULT));
				operatingAnim.cancel();
			}
		});
	}

	/**
	 * 定位结果中的城市名，没有城市时用地址
	 */
	private String getLocCity(BDLocation loc) {
		String city = loc.getCity();
		if (city == null || "".equals(city)) {
			city = loc.getAddrStr();
		}
		return city == null ? "" : city;
	}

	/**
	 * Finds the list city whose name is the located name, with or without the "市" suffix (广州市 ->
	 * 广州).
	 */
	private City findCity(String name) {
		if (name.endsWith("市")) {
			name = name.substring(0, name.length() - 1);
		}
		for (int i = 1; i < listCity.size(); i++) {
			if (listCity.get(i).getName().equals(name)) {
				return listCity.get(i);
			}
		}
		return null;
	}

	private void select(City city) {
		Intent it = new Intent();
		it.putExtra("id", city.getId());
		it.putExtra("name", city.getName());
		setResult(Activity.RESULT_OK, it);
		finish();
	}
}
