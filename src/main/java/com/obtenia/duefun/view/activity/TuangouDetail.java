package com.obtenia.duefun.view.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtenia.duefun.R;
import com.obtenia.duefun.net.RequestListener;
import com.obtenia.duefun.net.RequestTask;
import com.obtenia.duefun.utils.ImageUtils;
import com.obtenia.duefun.utils.ToastUtil;
import com.obtenia.duefun.view.adapter.TuangouListAdapter;
import com.obtenia.duefun.view.widget.AlertDialogEx;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一家店的团购。店的信息来自"data"（团购列表的一项，或酒店详情拼的JSON），团购项来自cmd 10020。
 */
public class TuangouDetail extends BaseActivity {

	private JSONObject data;
	private String phone;

	private TextView tvStartPrice, tvEndPrice, tvCount;
	private List<JSONObject> listData;
	private DealAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tuangou_frame);
		initActionBar("团购详情", null);

		try {
			data = new JSONObject(getIntent().getStringExtra("data"));
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil.showMessage(ct, "程序异常");
			finish();
			return;
		}

		// lv head
		LinearLayout loHead = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.head_tuangou_list, null);
		((TextView) loHead.findViewById(R.id.tuangou_tv_name)).setText(data.optString("name", ""));
		((TextView) loHead.findViewById(R.id.tuangou_tv_address)).setText(data.optString("address", ""));
		((TextView) loHead.findViewById(R.id.tuangou_tv_distance)).setText(String.format("%.2fkm",
				data.optDouble("distance", 0)));
		phone = data.optString("phone", "");
		loHead.findViewById(R.id.tuangou_iv_phone).setOnClickListener(this);
		tvStartPrice = (TextView) loHead.findViewById(R.id.tuangou_tv_start_price);
		tvEndPrice = (TextView) loHead.findViewById(R.id.tuangou_tv_end_price);
		tvCount = (TextView) loHead.findViewById(R.id.tuangou_tv_count);
		showPrice(data.optDouble("startPrice", 0), data.optDouble("endPrice", 0));
		tvCount.setText(data.optInt("tuanCount", 0) + "");

		ListView lv = (ListView) findViewById(R.id.tuangou_listview);
		lv.addHeaderView(loHead);
		listData = new ArrayList<JSONObject>();
		adapter = new DealAdapter();
		lv.setAdapter(adapter);

		loadData();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tuangou_iv_phone:
			if ("".equals(phone)) {
				ToastUtil.showMessage(ct, "暂无电话");
				break;
			}
			new AlertDialogEx.Builder(ct).setMessage("是否现在拨打：" + phone)
					.setPositiveButton("拨打", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							ct.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone.replace("-", ""))));
						}
					}, true).setNegativeButton("取消", null, true).show();
			break;
		}
	}

	private void showPrice(double start, double end) {
		tvStartPrice.setText("￥" + TuangouListAdapter.formatPrice(start));
		tvEndPrice.setText("￥" + TuangouListAdapter.formatPrice(end));
	}

	private void loadData() {
		RequestTask req = new RequestTask(ct, 10020, new RequestListener() {
			@Override
			public void responseResult(JSONObject result) {
				listData.clear();
				try {
					JSONArray items = result.getJSONArray("items");
					for (int i = 0; i < items.length(); i++) {
						listData.add(items.getJSONObject(i));
					}
				} catch (JSONException e) {
					ToastUtil.showMessage(ct, "返回数据异常");
					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();

				// Opened from the hotel detail, "data" carries 0 for the count and prices: they are
				// taken from the deals instead.
				if (data.optInt("tuanCount", 0) == 0) {
					tvCount.setText(listData.size() + "");
				}
				if (data.optDouble("startPrice", 0) == 0 && data.optDouble("endPrice", 0) == 0 && listData.size() > 0) {
					double min = Double.MAX_VALUE, max = 0;
					for (JSONObject item : listData) {
						double price = item.optDouble("price", 0);
						min = Math.min(min, price);
						max = Math.max(max, price);
					}
					showPrice(min, max);
				}
			}

			@Override
			public void responseException(String errorMessage) {
				ToastUtil.showMessage(ct, errorMessage);
			}
		}, true, null);
		req.execute(new BasicNameValuePair("id", data.optString("id", "")));
	}

	/**
	 * 团购项
	 */
	private class DealAdapter extends BaseAdapter {

		public int getCount() {
			return listData.size();
		}

		public JSONObject getItem(int position) {
			return listData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(ct).inflate(R.layout.activity_tuangou_item, null);
				holder = new Holder();
				holder.iv = (ImageView) convertView.findViewById(R.id.tuangou_detail_iv);
				holder.title = (TextView) convertView.findViewById(R.id.tuangou_detail_tv_title);
				holder.price = (TextView) convertView.findViewById(R.id.tuangou_detail_tv_price);
				holder.originalPrice = (TextView) convertView.findViewById(R.id.tuangou_detail_tv_original_price);
				holder.originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
				holder.sourceBy = (TextView) convertView.findViewById(R.id.tuangou_detail_tv_source_by);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			JSONObject item = listData.get(position);
			ImageUtils.getInstance().SetImage(item.optString("thumb", ""), holder.iv, null);
			holder.title.setText(item.optString("title", ""));
			holder.price.setText("￥" + TuangouListAdapter.formatPrice(item.optDouble("price", 0)));
			holder.originalPrice.setText("￥" + TuangouListAdapter.formatPrice(item.optDouble("originalPrice", 0)));
			holder.sourceBy.setText("来自：" + item.optString("sourceBy", ""));
			return convertView;
		}

		class Holder {
			ImageView iv;
			TextView title;
			TextView price;
			TextView originalPrice;
			TextView sourceBy;
		}
	}
}
