/*
 * Lists city search results with the same row layout as the city chooser, putting a single "查询结果"
 * (query results) header over the first row only; rows get no click handling here.
 */
package com.obtenia.duefun.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtenia.duefun.R;
import com.obtenia.duefun.entity.City;

import java.util.List;

public class CitySearchResultAdapter extends BaseAdapter {
	private Context ct;
	private List<City> listCity;

	public CitySearchResultAdapter(Context ct, List<City> listCity) {
		this.ct = ct;
		this.listCity = listCity;
	}

	@Override
	public int getCount() {
		return listCity != null ? listCity.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return listCity.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Only views carrying a Holder tag are reused; others are inflated and tagged.
		if (convertView != null && convertView.getTag() != null) {
			holder = (Holder) convertView.getTag();
		} else {
			holder = new Holder();
			convertView = View.inflate(ct, R.layout.item_city_choose, null);
			
			holder.tvCatalog = (TextView) convertView
					.findViewById(R.id.item_city_choose_tv_catalog);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.item_city_choose_tv_name);
			convertView.setTag(holder);
		}
		
		// The header is shown or hidden on every bind, because a recycled row may come from
		// position 0.
		if (position == 0) {
			holder.tvCatalog.setVisibility(View.VISIBLE);
			holder.tvCatalog.setText("查询结果");
		} else {
			holder.tvCatalog.setVisibility(View.GONE);
		}

		City city = listCity.get(position);
		String name = city.getName();
		holder.tvName.setText(name);
		
		return convertView;
	}
	
	class Holder {
		TextView tvCatalog;
		TextView tvName;
	}
}
