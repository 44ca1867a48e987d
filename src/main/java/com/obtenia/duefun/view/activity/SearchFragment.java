/*
 * Builds the search form. Each row opens a chooser activity for a result, and onActivityResult
 * stores the chosen city, type, price range or keyword in fields and shows it in black. The search
 * button passes all these fields to ServiceListActivity. A broadcast receiver keeps the location
 * label current, and keeps the city label current while no city has been chosen here. A banner
 * image and its link are fetched once when the view is created, and tapping the banner opens the
 * link with ACTION_VIEW.
 */
package com.obtenia.duefun.view.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.obtenia.duefun.R;
import com.obtenia.duefun.db.DueFunCache;
import com.obtenia.duefun.db.DueFunSp;
import com.obtenia.duefun.net.RequestListener;
import com.obtenia.duefun.net.RequestTask;
import com.obtenia.duefun.utils.ImageUtils;
import com.obtenia.duefun.utils.PubConstant;
import com.obtenia.duefun.utils.ToastUtil;
import com.obtenia.duefun.view.adapter.PriceRangeAdapter;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索Fragment
 */
public class SearchFragment extends BaseFragment {

	private ImageView ivLink;
	/**
	 * Stays null until the banner request succeeds; Uri.parse(null) throws inside onClick's try,
	 * so an early tap does nothing.
	 */
	private String link;
	private TextView tvLoc, tvCity, tvType, tvPrice, tvKey;
	/**
	 * Distinct request codes let onActivityResult tell which chooser returned; any new chooser
	 * needs an unused value.
	 */
	private static final int CODE_CITY = 301, CODE_TYPE = 302, CODE_PRICE = 303, CODE_KEY = 304;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		init(inflater.inflate(R.layout.fragment_search, container, false));
		ivLink = (ImageView) contentView.findViewById(R.id.search_iv_link);
		tvLoc = (TextView) contentView.findViewById(R.id.search_tv_loc);
		tvCity = (TextView) contentView.findViewById(R.id.search_tv_city);
		tvType = (TextView) contentView.findViewById(R.id.search_tv_type);
		tvPrice = (TextView) contentView.findViewById(R.id.search_tv_price);
		tvKey = (TextView) contentView.findViewById(R.id.search_tv_key);

		// 当前定位
		if(DueFunCache.getInstance().loc == null) {
			tvLoc.setText("当前：定位中");
		} else {
			tvLoc.setText("当前：" + DueFunCache.getInstance().loc.getAddrStr());
		}
		// 当前选择城市
		tvCity.setText(DueFunSp.getString(PubConstant.SP_CUR_CITY, "请选择"));
		// 事件设置
		contentView.findViewById(R.id.search_layout_city).setOnClickListener(this);
		contentView.findViewById(R.id.search_layout_type).setOnClickListener(this);
		contentView.findViewById(R.id.search_layout_price).setOnClickListener(this);
		contentView.findViewById(R.id.search_layout_key).setOnClickListener(this);
		// 搜索
		contentView.findViewById(R.id.search_btn_ok).setOnClickListener(this);
		// 图片点击监听
		contentView.findViewById(R.id.search_iv_link).setOnClickListener(this);
		// 动态改变当前定位
		initReceiver();
		// 加载链接图片
		loadTopImgLink();
		return contentView;
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// 图片链接跳转
		case R.id.search_iv_link:
			try {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse(link);
				intent.setData(content_url);
				ct.startActivity(intent);
			} catch (Exception e) {
				// 链接无效或无可处理的应用时忽略
			}
			break;
		// 模块跳转
		case R.id.search_layout_city:
			startActivityForResult(new Intent(ct, CityChooseActivity.class), CODE_CITY);
			break;
		case R.id.search_layout_type:
			Intent it = new Intent(ct, ServiceTypeActivity.class);
			// A city picked in this fragment wins; otherwise the saved current city id is used,
			// with 1950 if none is saved.
			if(-1 == cityId) {
				it.putExtra("areaId", DueFunSp.getInt(PubConstant.SP_CUR_CITY_ID, 1950));
			} else {
				it.putExtra("areaId", cityId);
			}
			startActivityForResult(it, CODE_TYPE);
			break; 
		case R.id.search_layout_price:
			startActivityForResult(new Intent(ct, PriceRangeActivity.class), CODE_PRICE);
			break; 
		case R.id.search_layout_key:
			startActivityForResult(new Intent(ct, KeywordActivity.class), CODE_KEY);
			break; 
		// 搜索
		case R.id.search_btn_ok:
			Intent itSearch = new Intent(ct, ServiceListActivity.class);
			// Id and name come from the same source in each branch, so the search never mixes a
			// chosen id with the saved city's name.
			if(-1 == cityId) {
				itSearch.putExtra("areaId", DueFunSp.getInt(PubConstant.SP_CUR_CITY_ID, 1950));
				itSearch.putExtra("city", DueFunSp.getString(PubConstant.SP_CUR_CITY, "广州"));
			} else {
				itSearch.putExtra("areaId", cityId);
				itSearch.putExtra("city", city);
			}
			// Filters never chosen are sent at their defaults: type 0, both prices 0, keyword
			// null.
			itSearch.putExtra("type", type);
			itSearch.putExtra("startPrice", startPrice);
			itSearch.putExtra("endPrice", endPrice);
			itSearch.putExtra("keyword", keyword);
			startActivity(itSearch);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 定位状态更新广播初始化
	 */
	private void initReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(PubConstant.BC_LOC_RESULT);
		intentFilter.addAction(PubConstant.BC_CUR_CITY_CHANGE);
		ct.registerReceiver(receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if(PubConstant.BC_LOC_RESULT.equals(action)) {
					// 当前定位. Also sent when locating fails, and then no location may be cached yet.
					if(DueFunCache.getInstance().loc != null) {
						tvLoc.setText("当前：" + DueFunCache.getInstance().loc.getAddrStr());
					}
				} else if(PubConstant.BC_CUR_CITY_CHANGE.equals(action)) {
					// 当前城市改变. 筛选城市，则不改变
					if(-1 == cityId) {
						tvCity.setText(DueFunSp.getString(PubConstant.SP_CUR_CITY, "请选择"));
					}
				}
			}
		}, intentFilter);
	}
	
	private float startPrice, endPrice;
	/**
	 * cityId -1 means no city has been picked here; it drives the fallbacks in onClick and the
	 * receiver.
	 */
	private int cityId = -1, type;
	private String city, keyword;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled chooser or a null result leaves every filter and label unchanged.
		if(Activity.RESULT_OK==resultCode && data!=null){
			switch (requestCode) {
			// 城市
			case CODE_CITY:
				// If the result has no "id", 1950 is stored, so cityId stops being -1 and the
				// receiver no longer updates the city label.
				cityId = data.getIntExtra("id", 1950);
				city = data.getStringExtra("name");
				tvCity.setText(city);
				tvCity.setTextColor(Color.parseColor("#000000"));
				break;
			// 服务类型
			case CODE_TYPE:
				type = data.getIntExtra("type", 0);
				String strType = "";
				// For example, type 2 shows "酒店"; a value outside 0–3 leaves the label empty, but
				// the number is still stored and sent with the search.
				switch (type) {
				case 0:
					strType = "全部分类";
					break;
				case 1:
					strType = "桑拿";
					break;
				case 2:
					strType = "酒店";
					break;
				case 3:
					strType = "水疗";
					break;
				default:
					break;
				}
				tvType.setText(strType);
				tvType.setTextColor(Color.parseColor("#000000"));
				break;
			// 服务价格
			case CODE_PRICE:
				// Prices arrive as ints and are stored as floats. For example, from 100 to 300 is
				// stored as 100.0 and 300.0 and cast back to 100 and 300 for the label.
				startPrice = data.getIntExtra("from", 0);
				endPrice = data.getIntExtra("to", 0);
				tvPrice.setText(PriceRangeAdapter.getPriceString((int)startPrice, (int)endPrice));
				tvPrice.setTextColor(Color.parseColor("#000000"));
				break;
			// 关键字
			case CODE_KEY:
				keyword = data.getStringExtra("keyword");
				tvKey.setText(keyword);
				tvKey.setTextColor(Color.parseColor("#000000"));
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * loadTopImgLink:加载链接图
	 */
	private void loadTopImgLink() {
		RequestTask req = new RequestTask(ct, 10012, new RequestListener() {
			@Override
			public void responseResult(JSONObject jsonObject) {
				try {
					// Only the first entry of "items" is used. A missing key or an empty array
					// throws JSONException, which is caught, so link stays null and no image is
					// set.
					JSONObject item = jsonObject.getJSONArray("items").getJSONObject(0);
					link = item.getString("url");
					// The same placeholder covers loading, an empty URL and a failed load. The
					// image is cached in memory and on disk, so later loads of the same URL can
					// skip the network.
					ImageUtils.getInstance().SetImage(item.getString("thumb"), ivLink,
							new DisplayImageOptions.Builder()
							.showImageOnLoading(R.drawable.pic_search_demo)
							.showImageForEmptyUri(R.drawable.pic_search_demo)
							.showImageOnFail(R.drawable.pic_search_demo)
							.cacheOnDisk(true).considerExifParams(true)
							.cacheInMemory(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
							.displayer(new SimpleBitmapDisplayer())
							.build());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void responseException(String errorMessage) {
				ToastUtil.showMessage(ct, errorMessage);
			}
		}, false, null); 
		// Uses the saved current city id, not a city chosen in this fragment, so the banner does
		// not change with the filter. "type" is always "3".
		req.execute(new BasicNameValuePair("areaId", DueFunSp.getInt(PubConstant.SP_CUR_CITY_ID, 1950)+""), 
				new BasicNameValuePair("type", "3"));
	}

}
