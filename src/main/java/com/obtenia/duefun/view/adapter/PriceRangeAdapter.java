/*
 * Shows price ranges as single-line rows, one per JSON object with optional from and to bounds.
 * The label comes from the static getPriceString, which other code can call without an adapter
 * instance.
 */
package com.obtenia.duefun.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtenia.duefun.R;

import java.util.List;

import org.json.JSONObject;

/**
 * 价格区间adapter
 */
public class PriceRangeAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context ct;
	private List<JSONObject> items;

	public PriceRangeAdapter(Context ct, List<JSONObject> items) {
		inflater = LayoutInflater.from(ct);
		this.ct = ct;
		this.items = items;
	}

	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public JSONObject getItem(int position) {
		return items == null ? null : items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_price_range, null);
			holder = new Holder();
			holder.tv = (TextView) convertView
					.findViewById(R.id.item_price_range_tv_content);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		JSONObject json = items.get(position);
		if (json != null) {
			// A missing bound defaults to 0, which getPriceString treats as open-ended.
			int from = json.optInt("from", 0);
			int to = json.optInt("to", 0);
			holder.tv.setText(getPriceString(from, to));
		}

		return convertView;
	}
	/**
	 * Zero marks an unbounded side. (0,0) gives the no-limit label, (0,200) gives ￥200 and below,
	 * (150,0) gives ￥150 and above, and (100,300) gives ￥100-300.
	 */
	public static String getPriceString(int from,int to){
		String content;
		if (from == 0 && to == 0)
			content = "不限";
		else if (from == 0) {
			content = "￥" + to + "及以下";
		} else if (to == 0) {
			content = "￥" + from + "及以上";
		} else {
			content = "￥" + from + "-" + to;
		}
		return content;
	}
	class Holder {
		TextView tv;
	}
}
