/*
 * Lists a hotel's managers as one card. Row 0 shows only the title band and the rows after it show
 * only the name-and-sign content part. The last row gets the bottom background. A one-item list
 * therefore shows just a title saying the store has no manager for now.
 */
package com.obtenia.duefun.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtenia.duefun.R;
import com.obtenia.duefun.entity.Hotel;

import java.util.List;

public class ManagerListAdapter extends BaseAdapter {
	private Context ct;
	private LayoutInflater inflater;
	private List<Hotel.HotelManager> items;

	public ManagerListAdapter(Context ct, List<Hotel.HotelManager> items) {
		this.inflater = LayoutInflater.from(ct);
		this.ct = ct;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Hotel.HotelManager getItem(int position) {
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
			convertView = inflater.inflate(R.layout.item_manager, null);
			holder = new Holder();
			holder.layoutTop = (LinearLayout) convertView.findViewById(R.id.item_manager_layout_top);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.item_manager_tv_title);
			holder.layoutContent = (LinearLayout) convertView.findViewById(R.id.item_manager_layout_content);
			holder.tvName = (TextView) convertView.findViewById(R.id.item_manager_tv_name);
			holder.tvSign = (TextView) convertView.findViewById(R.id.item_manager_tv_sign);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		Hotel.HotelManager manager = items.get(position);

		// Both parts are hidden first, because a recycled row keeps the visibility of the position
		// it showed before.
		holder.layoutTop.setVisibility(View.GONE);
		holder.layoutContent.setVisibility(View.GONE);
		if (position == 0) {
			holder.layoutTop.setVisibility(View.VISIBLE);
			// With exactly one item, row 0 is also the last: it gets the bottom background and the
			// "no manager for now" title. Otherwise it gets the "book with the manager for more
			// offers" title.
			if (items.size() - 1 == position) {
				holder.layoutTop.setBackgroundResource(R.drawable.pic_service_detail_item_bottom_bg);
				holder.tvTitle.setText("该店暂时没有经理");
			} else {
				holder.layoutTop.setBackgroundResource(R.drawable.pic_service_detail_item_bg);
				holder.tvTitle.setText("更多优惠请与经理预订");
			}
		} else {
			// For example, with 3 items row 1 uses the middle background and row 2 the bottom one.
			if (items.size() - 1 == position) {
				holder.layoutContent.setVisibility(View.VISIBLE);
				holder.layoutContent.setBackgroundResource(R.drawable.pic_service_detail_item_bottom_bg);
			} else {
				holder.layoutContent.setBackgroundResource(R.drawable.pic_service_detail_item_bg);
				holder.layoutContent.setVisibility(View.VISIBLE);
			}
		}

		// Name and sign are set on every row, including row 0, where the content part stays
		// hidden.
		holder.tvName.setText(manager.name);
		holder.tvSign.setText(manager.sign);
		
		return convertView;
	}

	class Holder {
		LinearLayout layoutTop;
		TextView tvTitle;
		LinearLayout layoutContent;
		TextView tvName;
		TextView tvSign;
	}
}
