/*
 * Lists orders, each an OrderItem holding the order's JSON and a selection flag, and wires the
 * per-row actions. getView fills the row from the JSON, maps the numeric status to a label and
 * cancel-button visibility, and attaches fresh click listeners bound to the current item. Tapping
 * the content opens ServiceDetailActivity with the order JSON. The SMS button sends request 10033
 * and the cancel button sends request 10032, both keyed by orderId through RequestTask. Selection
 * mode resets flags in showCheck, records checkbox taps in the item, and removeChecked drops the
 * checked items from the caller's list.
 */
package com.obtenia.duefun.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obtenia.duefun.R;
import com.obtenia.duefun.net.RequestListener;
import com.obtenia.duefun.net.RequestTask;
import com.obtenia.duefun.utils.ImageUtils;
import com.obtenia.duefun.utils.ToastUtil;
import com.obtenia.duefun.view.activity.ServiceDetailActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单列表
 */
public class OrderListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context ct;
	private List<OrderItem> items;
	private boolean showCheck;

	public OrderListAdapter(Context ct, List<OrderItem> items) {
		inflater = LayoutInflater.from(ct);
		this.ct = ct;
		this.items = items;
	}

	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public OrderItem getItem(int position) {
		return items == null ? null : items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_order_list, null);
			holder = new Holder();
			holder.cb = (CheckBox) convertView
					.findViewById(R.id.order_list_check);
			holder.tvOrderId = (TextView) convertView
					.findViewById(R.id.order_list_tv_id);
			holder.tvPrice = (TextView) convertView
					.findViewById(R.id.order_list_tv_price);
			holder.tvDate = (TextView) convertView
					.findViewById(R.id.order_list_tv_date);
			holder.iv = (ImageView) convertView
					.findViewById(R.id.order_list_iv);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.order_list_tv_name);
			holder.rbStar = (RatingBar) convertView
					.findViewById(R.id.order_list_rating_bar);
			holder.tvRange = (TextView) convertView
					.findViewById(R.id.order_list_tv_range);
			holder.tvStatus = (TextView) convertView
					.findViewById(R.id.order_list_tv_status);
			holder.btnSms = (Button) convertView
					.findViewById(R.id.order_list_btn_sms);
			holder.btnCancel = (Button) convertView
					.findViewById(R.id.order_list_btn_cancel);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		if (showCheck)
			holder.cb.setVisibility(View.VISIBLE);
		else
			holder.cb.setVisibility(View.GONE);
		final OrderItem item = items.get(position);
		if (item != null) {
			// Clear the listener before setChecked, because the recycled row's listener still
			// targets the item bound earlier and setChecked would fire it.
			holder.cb.setOnCheckedChangeListener(null);
			holder.cb.setChecked(item.check);
			try {
				// status is read first, so an order without it aborts the whole bind before any
				// field is written.
				int status = item.json.getInt("status");
				// Copies hotelId into id inside the item's own JSON. That same object is later
				// passed on as the hotel extra, so it carries the hotel id under the key id as
				// well.
				item.json.put("id", item.json.getString("hotelId"));
				holder.tvOrderId.setText(item.json.getString("orderId"));
				holder.tvPrice.setText(item.json.getString("price"));
				// dt holds seconds, scaled by 1000 to the milliseconds that Date takes.
				holder.tvDate.setText(new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss").format(new Date(item.json
						.getLong("dt") * 1000)));
				// The thumb path from the JSON is appended to a fixed image base address before
				// ImageUtils loads it into the row.
				ImageUtils.getInstance().SetImage(
						"http://images.example/"
								+ item.json.getString("thumb"),
						holder.iv, null);
				holder.tvName.setText(item.json.getString("name"));
				holder.rbStar.setRating((float) item.json.getDouble("star"));
				holder.tvRange.setText(item.json.getString("range"));
				// Status 0 means awaiting use and is the only state that shows the cancel button;
				// 1 means completed and 2 deleted. Any other value leaves the label and button as
				// the reused row had them.
				switch (status) {
				case 0:
					holder.tvStatus.setText("等待消费");
					holder.btnCancel.setVisibility(View.VISIBLE);
					break;
				case 1:
					holder.tvStatus.setText("交易完成");
					holder.btnCancel.setVisibility(View.GONE);
					break;
				case 2:
					holder.tvStatus.setText("已删除");
					holder.btnCancel.setVisibility(View.GONE);
					break;
				}
			} catch (Exception e) {
				// Catching Exception rather than only JSONException keeps any failure while
				// filling this row to a logged stack trace.
				e.printStackTrace();
			}
		}
		holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				item.check = isChecked;
			}
		});
		// Listeners are replaced on every bind because the row view is reused for other orders;
		// each new Listener captures the item at this position.
		convertView.findViewById(R.id.order_list_layout_content)
				.setOnClickListener(new Listener(item));
		convertView.findViewById(R.id.order_list_btn_sms).setOnClickListener(
				new Listener(item));
		convertView.findViewById(R.id.order_list_btn_cancel)
				.setOnClickListener(new Listener(item));
		return convertView;
	}

	public void showCheck(boolean show) {
		showCheck = show;
		for (OrderItem item : items) {
			item.check = false;
		}
		notifyDataSetChanged();
	}

	public boolean isShowCheck() {
		return showCheck;
	}

	public void removeChecked() {
		List<OrderItem> del = new ArrayList<OrderItem>();
		for (OrderItem item : items) {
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
	 * Dispatches on the clicked view's id, so one class serves the content area and both buttons.
	 */
	class Listener implements View.OnClickListener {
		OrderItem item;

		public Listener(OrderItem item) {
			this.item = item;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.order_list_layout_content: {
				Intent it = new Intent(ct, ServiceDetailActivity.class);
				// Sends the whole order JSON as a string, including the id key copied in getView.
				it.putExtra("hotel", item.json.toString());
				ct.startActivity(it);
			}
				break;
			case R.id.order_list_btn_sms:
				getSMS(item.json);
				break;
			case R.id.order_list_btn_cancel:
				cancel(item);
				break;
			}
		}

	}

	/**
	 * Sends request 10033 with the order id, then shows a fixed confirmation toast on success or
	 * the returned error text on failure. A missing orderId throws before execute, so no request
	 * is sent.
	 */
	private void getSMS(JSONObject json) {
		RequestTask req = new RequestTask(ct, 10033,
				new RequestListener() {

					@Override
					public void responseResult(JSONObject result) {
						ToastUtil.showMessage(ct, "短信已下发，请注意查收");
					}

					@Override
					public void responseException(String str) {
						ToastUtil.showMessage(ct, str);
					}
				}, true, null);
		try {
			req.execute(new BasicNameValuePair("orderId", json
					.getString("orderId")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends request code 10032. On success the cancelled item alone leaves the list.
	 */
	private void cancel(final OrderItem item) {
		RequestTask req = new RequestTask(ct, 10032,
				new RequestListener() {

					@Override
					public void responseResult(JSONObject result) {

						// OrderItem does not override equals, so remove matches this exact
						// instance even if another order has the same data.
						items.remove(item);
						notifyDataSetChanged();
					}

					@Override
					public void responseException(String str) {
						ToastUtil.showMessage(ct, str);
					}
				}, true, null);
		try {
			// A missing orderId throws before execute, so no request goes out and the item stays
			// in the list.
			req.execute(new BasicNameValuePair("orderId", item.json
					.getString("orderId")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	class Holder {
		CheckBox cb;
		TextView tvOrderId;
		TextView tvPrice;
		TextView tvDate;
		ImageView iv;
		TextView tvName;
		RatingBar rbStar;
		TextView tvRange;
		TextView tvStatus;
		Button btnSms;
		Button btnCancel;
	}

	/**
	 * One order row: the JSON, which getView also writes the id key into, plus the selection flag.
	 */
	public static class OrderItem {
		public JSONObject json;
		public boolean check = false;

		public OrderItem(JSONObject json) {
			this.json = json;
		}
	}

}
