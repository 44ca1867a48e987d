/*
 * Shows a list of messages and supports a selection mode for deleting entries. Each MessageItem
 * wraps a JSON object read for its dt, title and desc keys. showCheck toggles the row checkboxes
 * and clears every selection, and checkbox taps are written straight into the bound MessageItem.
 * removeChecked then drops the selected items and redraws. The adapter keeps the list reference it
 * was given, so its removals also change that list for the caller.
 */
package com.obtenia.duefun.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.obtenia.duefun.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context ct;
	private List<MessageItem> items;
	/**
	 * Read on every bind, so a change only shows after notifyDataSetChanged, which showCheck
	 * calls.
	 */
	private boolean showCheck;// 是否显示checkbox

	public MessageListAdapter(Context ct, List<MessageItem> items) {
		inflater = LayoutInflater.from(ct);
		this.ct = ct;
		this.items = items;
	}

	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public MessageItem getItem(int position) {
		return items == null ? null : items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_message_list, null);
			holder = new Holder();
			holder.cb = (CheckBox) convertView
					.findViewById(R.id.message_list_cb_check);
			holder.tvTime = (TextView) convertView
					.findViewById(R.id.message_list_tv_time);
			holder.tvTitle = (TextView) convertView
					.findViewById(R.id.message_list_tv_title);
			holder.tvDesc = (TextView) convertView
					.findViewById(R.id.message_list_tv_desc);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		if (showCheck)
			holder.cb.setVisibility(View.VISIBLE);
		else
			holder.cb.setVisibility(View.GONE);
		final MessageItem item = items.get(position);
		if (item != null) {
			// Detach the old listener first: setChecked fires it, and on a recycled row it still
			// points at the previously bound item, which would then take this item's state.
			holder.cb.setOnCheckedChangeListener(null);
			holder.cb.setChecked(item.check);
			try {
				// dt is in seconds and is multiplied by 1000 to get the milliseconds Date expects;
				// e.g. 60 becomes 60000.
				holder.tvTime.setText(new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss").format(new Date(
						item.json.getLong("dt") * 1000)));
				String title = item.json.getString("title");
				// A title that is null, the literal text "null" or empty falls back to a fixed app
				// title.
				if (title == null || "null".equals(title) || "".equals(title))
					title = "乐游天下";
				holder.tvTitle.setText(title);
				holder.tvDesc.setText(item.json.getString("desc"));

			} catch (JSONException e) {
				// A missing key throws here and leaves the fields after it unset for this bind.
				e.printStackTrace();
			}
		}
		// Attached only after setChecked, so binding does not count as a change and only user taps
		// update item.check.
		holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				item.check = isChecked;
			}
		});
		return convertView;
	}

	class Holder {
		CheckBox cb;
		TextView tvTime;
		TextView tvTitle;
		TextView tvDesc;
	}

	/**
	 * Clears every selection whether the mode is turned on or off, so a new selection always
	 * starts empty.
	 */
	public void showCheck(boolean show) {
		showCheck = show;
		for (MessageItem item : items) {
			item.check = false;
		}
		notifyDataSetChanged();
	}

	public boolean isShowCheck() {
		return showCheck;
	}

	/**
	 * Collects the items first and removes them afterwards, because removing from items inside the
	 * for-each loop would throw ConcurrentModificationException.
	 */
	public void removeChecked() {
		List<MessageItem> del = new ArrayList<MessageItem>();
		for (MessageItem item : items) {
			if (item.check)
				del.add(item);
		}
		items.removeAll(del);
		notifyDataSetChanged();
	}

	public void removeAll() {
		items.clear();
		notifyDataSetChanged();
	}

	/**
	 * Pairs one message's JSON with its selection flag; both are public and changed directly by
	 * the adapter.
	 */
	public static class MessageItem {
		public JSONObject json;
		public boolean check = false;

		public MessageItem(JSONObject json) {

			this.json = json;
		}
	}

}
