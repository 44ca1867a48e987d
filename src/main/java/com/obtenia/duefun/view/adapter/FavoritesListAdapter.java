/*
 * Lists favorited hotels, each kept as raw JSON in a FavoritesItem, with a selection box,
 * thumbnail, name, description, rating, rank and price read straight from JSON keys. Selection
 * mode works as in the evaluation list: showCheck toggles the boxes and clears every check flag,
 * and the boxes write into item.check. removeChecked and removeAll edit the shared list in place.
 * Tapping the row body opens ServiceDetailActivity with the hotel JSON as a string.
 */
package com.obtenia.duefun.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obtenia.duefun.R;
import com.obtenia.duefun.utils.ImageUtils;
import com.obtenia.duefun.view.activity.ServiceDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesListAdapter extends BaseAdapter {
	private Context ct;
	private LayoutInflater inflater;
	private List<FavoritesItem> items;
	private boolean showCheck;

	public FavoritesListAdapter(Context ct, List<FavoritesItem> items) {
		this.inflater = LayoutInflater.from(ct);
		this.ct = ct;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public FavoritesItem getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_favorites_list, null);
			holder = new Holder();
			holder.cb = (CheckBox) convertView
					.findViewById(R.id.favorite_list_cb_check);
			holder.iv = (ImageView) convertView
					.findViewById(R.id.favorite_list_iv);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.favorite_list_tv_name);
			holder.tvLoc = (TextView) convertView
					.findViewById(R.id.favorite_list_tv_loc);
			holder.rb = (RatingBar) convertView
					.findViewById(R.id.favorite_list_rating_bar);
			holder.tvRank = (TextView) convertView
					.findViewById(R.id.favorite_list_tv_rank);
			holder.tvPrice = (TextView) convertView
					.findViewById(R.id.favorite_list_tv_price);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		if (showCheck) {
			holder.cb.setVisibility(View.VISIBLE);
		} else {
			holder.cb.setVisibility(View.GONE);
		}
		
		final FavoritesItem item = items.get(position);
		if (item != null) {
			// Cleared first so setChecked on a recycled box does not write into the item the row
			// showed before.
			holder.cb.setOnCheckedChangeListener(null);
			holder.cb.setChecked(item.check);
			// Fields bind in order inside one try, so the first missing key logs and stops the
			// rest; for example, no "desc" leaves the rating, rank and price unset on this bind.
			try {
				ImageUtils.getInstance().SetImage(
						"http://wx.hotelimg.example/" + item.json.getString("thumb"),
						holder.iv, null);
				holder.tvName.setText(item.json.getString("name"));
				holder.tvLoc.setText(item.json.getString("desc"));
				// The rank value drives both the stars and the rank text; getDouble also accepts a
				// numeric string.
				holder.rb.setRating((float) item.json.getDouble("rank"));
				holder.tvRank.setText(item.json.getString("rank"));
				holder.tvPrice.setText(item.json.getString("price"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Set after the checked state is restored, so only later taps update the item.
		holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				item.check = isChecked;
			}
		});
		
		convertView.findViewById(R.id.favorite_list_layout_content)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent it = new Intent(ct, ServiceDetailActivity.class);
						it.putExtra("hotel", item.json.toString());
						ct.startActivity(it);
					}
				});
		return convertView;
	}

	/**
	 * 显示/隐藏CheckBox
	 */
	public void showCheck(boolean check) {
		// Clears every check flag whether selection is turned on or off.
		this.showCheck = check;
		
		for(FavoritesItem item : items) {
			item.check = false;
		}
		notifyDataSetChanged();
	}
	
	public boolean isShowCheck() {
		return showCheck;
	}
	
	/**
	 * 删除选中项
	 */
	public void removeChecked() {
		// Checked items are collected first, then removed in one call, so items is not changed
		// while it is iterated.
		List<FavoritesItem> del = new ArrayList<FavoritesItem>();
		for(FavoritesItem item : items) {
			if (item.check) {
				del.add(item);
			}
		}
		
		items.removeAll(del);
		notifyDataSetChanged();
	}
	
	/**
	 * 删除所有项
	 */
	public void removeAll() {
		items.clear();
		notifyDataSetChanged();
	}

	class Holder {
		CheckBox cb;
		ImageView iv;
		TextView tvName;
		TextView tvLoc;
		RatingBar rb;
		TextView tvRank;
		TextView tvPrice;
	}

	public static class FavoritesItem {
		public boolean check;
		public JSONObject json;
		
		/**
		 * check starts false, so a new item is unselected.
		 */
		public FavoritesItem(JSONObject json) {
			this.json = json;
		}
	}
}
