/*
 * Renders Hotel entities as service rows showing a thumbnail, name, three optional badges, star
 * rating, address, distance and price. Each bind sets every badge's visibility on both branches,
 * so a recycled row never carries another hotel's badges. The thumbnail loads through the shared
 * ImageUtils instance, and the list is only read here, never changed.
 */
package com.obtenia.duefun.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obtenia.duefun.R;
import com.obtenia.duefun.entity.Hotel;
import com.obtenia.duefun.utils.ImageUtils;

import java.util.List;

/**
 * 服务列表
 */
public class ServiceListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context ct;
	private List<Hotel> items;

	public ServiceListAdapter(Context ct, List<Hotel> items) {
		inflater = LayoutInflater.from(ct);
		this.ct = ct;
		this.items = items;
	}

	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public Hotel getItem(int position) {
		return items == null ? null : items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_service_list, null);
			holder = new Holder();
			holder.iv = (ImageView) convertView
					.findViewById(R.id.service_list_iv);
			holder.name = (TextView) convertView
					.findViewById(R.id.service_list_tv_name);
			holder.ivJing = (ImageView) convertView
					.findViewById(R.id.service_list_iv_jing);
			holder.ivTuan = (ImageView) convertView
					.findViewById(R.id.service_list_iv_tuan);
			holder.ivXi = (ImageView) convertView
					.findViewById(R.id.service_list_iv_xi);
			holder.rb = (RatingBar) convertView
					.findViewById(R.id.service_list_rating_bar);
			holder.loc = (TextView) convertView
					.findViewById(R.id.service_list_tv_loc);
			holder.distance = (TextView) convertView
					.findViewById(R.id.service_list_tv_distance);
			holder.price = (TextView) convertView
					.findViewById(R.id.service_list_tv_price);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		Hotel hotel = items.get(position);
		if (hotel != null) {
			// The hotel's thumb path is appended to a fixed image base address before loading.
			ImageUtils.getInstance()
					.SetImage(
							"http://images.example/"
									+ hotel.thumb, holder.iv, null);
			holder.name.setText(hotel.name);
			// Only the value 1 shows this badge; 0 or any other value hides it, and hasTuan below
			// follows the same rule.
			if (1 == hotel.hasManager) {
				holder.ivJing.setVisibility(View.VISIBLE);
			} else
				holder.ivJing.setVisibility(View.GONE);
			if (1 == hotel.hasTuan)
				holder.ivTuan.setVisibility(View.VISIBLE);
			else
				holder.ivTuan.setVisibility(View.GONE);
			// A sysRank of 1 or 2 selects its own icon. Values of 3 and higher share the third
			// icon because case 3 falls through into default, and 0 or a negative value hides the
			// badge.
			if (hotel.sysRank > 0) {
				holder.ivXi.setVisibility(View.VISIBLE);
				switch (hotel.sysRank) {
				case 1:
					holder.ivXi.setImageResource(R.drawable.ic_xi1);
					break;
				case 2:
					holder.ivXi.setImageResource(R.drawable.ic_xi2);
					break;
				case 3:
				default:
					holder.ivXi.setImageResource(R.drawable.ic_xi3);
					break;
				}
			} else
				holder.ivXi.setVisibility(View.GONE);
			// star is cast because RatingBar takes a float.
			holder.rb.setRating((float) hotel.star);
			holder.loc.setText(hotel.address);
			// Formats to two decimals with half-up rounding, e.g. 1.236 shows 1.24; the decimal
			// separator follows the default locale.
			holder.distance.setText(String.format("%.2f", hotel.distance));
			// Concatenating with an empty string turns the price into its text form before
			// setText.
			holder.price.setText(hotel.price + "");
		}

		return convertView;
	}

	class Holder {
		ImageView iv;
		TextView name;
		ImageView ivJing;
		ImageView ivTuan;
		ImageView ivXi;
		RatingBar rb;
		TextView loc;
		TextView distance;
		TextView price;
	}
}
