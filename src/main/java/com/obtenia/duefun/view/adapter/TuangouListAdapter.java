/*
 * Shows a list of JSON objects as group-buy rows. getView inflates item_tuangou_list once for each
 * row it recycles, keeps the six child views in a Holder tag, and fills them from the object's
 * fields, using a default for each missing key. Prices pass through the public static
 * getPriceRange and formatPrice.
 */
package com.obtenia.duefun.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenia.duefun.R;
import com.obtenia.duefun.utils.ImageUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * 团购列表，每行是cmd 10019的一项（thumb是完整的图片地址）
 */
public class TuangouListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<JSONObject> items;

	public TuangouListAdapter(Context ct, List<JSONObject> items) {
		inflater = LayoutInflater.from(ct);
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
			convertView = inflater.inflate(R.layout.item_tuangou_list, null);
			holder = new Holder();
			holder.iv = (ImageView) convertView.findViewById(R.id.tuangou_list_iv);
			holder.name = (TextView) convertView.findViewById(R.id.tuangou_list_tv_name);
			holder.count = (TextView) convertView.findViewById(R.id.tuangou_list_tv_count);
			holder.price = (TextView) convertView.findViewById(R.id.tuangou_list_tv_price);
			holder.address = (TextView) convertView.findViewById(R.id.tuangou_list_tv_address);
			holder.distance = (TextView) convertView.findViewById(R.id.tuangou_list_tv_distance);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		JSONObject json = items.get(position);
		// A null entry skips all binding for that row.
		if (json != null) {
			// The thumb value goes to ImageUtils unchanged and with null options; a missing key
			// gives an empty string.
			ImageUtils.getInstance().SetImage(json.optString("thumb", ""), holder.iv, null);
			holder.name.setText(json.optString("name", ""));
			// A missing tuanCount shows 0 followed by the count suffix.
			holder.count.setText(json.optInt("tuanCount", 0) + "个团购");
			// Missing prices default to 0, which getPriceRange turns into an empty string or a
			// single price.
			holder.price.setText(getPriceRange(json.optDouble("startPrice", 0), json.optDouble("endPrice", 0)));
			holder.address.setText(json.optString("address", ""));
			// The distance always has two decimals: 1.5 shows as "1.50km" and a missing value as
			// "0.00km".
			holder.distance.setText(String.format("%.2fkm", json.optDouble("distance", 0)));
		}
		return convertView;
	}

	/**
	 * (50,120) gives "￥50-120", (50,50) or (50,0) gives "￥50", (0,0) gives "".
	 */
	public static String getPriceRange(double start, double end) {
		// Zero and negative values both count as no price.
		if (start <= 0 && end <= 0)
			return "";
		// When the end is absent or equal to the start, only one price is shown.
		if (end <= 0 || end == start)
			return "￥" + formatPrice(start);
		return "￥" + formatPrice(start) + "-" + formatPrice(end);
	}

	/**
	 * 整数价格不显示小数：88.0 gives "88", 88.5 gives "88.5".
	 */
	public static String formatPrice(double price) {
		// Casting to long drops the fraction, so the equality holds only for whole values within
		// long range. Those are printed without the ".0" that String.valueOf(double) would add.
		if (price == (long) price)
			return String.valueOf((long) price);
		// A fractional price keeps the Double.toString form.
		return String.valueOf(price);
	}

	class Holder {
		ImageView iv;
		TextView name;
		TextView count;
		TextView price;
		TextView address;
		TextView distance;
	}
}
