/*
 * Shows a list of strings in a ListView, one string per row, using the item_price_range row layout
 * and its single TextView. Each inflated row keeps a Holder in its tag, so later reuses of that
 * row skip findViewById.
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

/**
 * 搜索关键字历史，一行一个关键字（复用价格区间的行布局）
 */
public class KeywordAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<String> items;

	public KeywordAdapter(Context ct, List<String> items) {
		inflater = LayoutInflater.from(ct);
		this.items = items;
	}

	public int getCount() {
		// A null list counts as empty, so the list shows no rows instead of failing.
		return items == null ? 0 : items.size();
	}

	public String getItem(int position) {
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
		// getView is only called for positions below getCount, so items is non-null whenever this
		// line runs.
		holder.tv.setText(items.get(position));
		return convertView;
	}

	class Holder {
		TextView tv;
	}
}
