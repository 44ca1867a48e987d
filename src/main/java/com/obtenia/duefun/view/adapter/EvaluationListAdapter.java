/*
 * Shows hotels, each held as a JSON object in an EvaluationItem, with a selection box, thumbnail,
 * name, stars, rank, price and a favorite box. Tapping the favorite box sends a request through
 * favorite. Tapping the evaluation label opens EvaluationActivity and tapping the row body opens
 * ServiceDetailActivity, each given the hotel JSON as a string. Selection boxes write each item's
 * check flag, which showCheck resets and removeChecked uses to drop rows. The items list is
 * changed in place, so the list the caller passed in changes too.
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
import com.obtenia.duefun.entity.Hotel;
import com.obtenia.duefun.net.RequestListener;
import com.obtenia.duefun.net.RequestTask;
import com.obtenia.duefun.utils.ImageUtils;
import com.obtenia.duefun.utils.ToastUtil;
import com.obtenia.duefun.view.activity.EvaluationActivity;
import com.obtenia.duefun.view.activity.ServiceDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class EvaluationListAdapter extends BaseAdapter {
	private Context ct;
	private LayoutInflater inflater;
	private List<EvaluationItem> items;
	/**
	 * Whether selection boxes are visible; changed only through showCheck.
	 */
	private boolean showCheck;

	public EvaluationListAdapter(Context ct, List<EvaluationItem> items) {
		this.inflater = LayoutInflater.from(ct);
		this.ct = ct;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public EvaluationItem getItem(int position) {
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
			convertView = inflater.inflate(R.layout.item_evaluation_list, null);
			holder = new Holder();
			holder.cb = (CheckBox) convertView
					.findViewById(R.id.evaluation_list_check);
			holder.iv = (ImageView) convertView
					.findViewById(R.id.evaluation_list_iv);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.evaluation_list_tv_name);
			holder.rbStar = (RatingBar) convertView
					.findViewById(R.id.evaluation_list_rating_bar);
			holder.tvRank = (TextView) convertView
					.findViewById(R.id.evaluation_list_tv_rank);
			holder.tvPrice = (TextView) convertView
					.findViewById(R.id.evaluation_list_tv_price);
			holder.cbFavorite =(CheckBox) convertView
					.findViewById(R.id.evaluation_list_cb_favorite);
					
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		if (showCheck) {
			holder.cb.setVisibility(View.VISIBLE);
		} else {
			holder.cb.setVisibility(View.GONE);
		}
		
		final EvaluationItem item = items.get(position);
		if (item != null) {
			// Removing the listener first keeps setChecked on a recycled box from writing into the
			// item it showed before; a listener for this item is set further down.
			holder.cb.setOnCheckedChangeListener(null);
			holder.cb.setChecked(item.check);
			
			// The thumbnail URL is the fixed image host followed by the hotel's thumb value.
			Hotel hotel = new Hotel(item.json);
			ImageUtils.getInstance().SetImage(
					"http://wx.hotelimg.example/" + hotel.thumb,
					holder.iv, null);
			holder.tvName.setText(hotel.name);
			holder.rbStar.setRating((float) hotel.star);
			// A missing "rank" is logged and shows blank, and the fields after it still bind.
			try {
				holder.tvRank.setText(item.json.getString("rank"));
			} catch (JSONException e) {
				e.printStackTrace();
				holder.tvRank.setText("");
			}
			holder.tvPrice.setText(hotel.price + "");
			// The favorite box is checked only when isFavorite is exactly 1.
			holder.cbFavorite.setChecked(hotel.isFavorite == 1);
		}
		// The row's box is captured so the click handler can read its state; a CheckBox toggles
		// before its click listener runs, so favorite sees the new state.
		final CheckBox cb = holder.cbFavorite;
		holder.cbFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				favorite(cb, item.json);
			}
		});
		convertView.findViewById(R.id.evaluation_list_list_tv_evaluation)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent it = new Intent(ct, EvaluationActivity.class);
						it.putExtra("hotel", item.json.toString());
						ct.startActivity(it);
					}
				});
		// Set after setChecked above, so only later taps update item.check.
		holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				item.check = isChecked;
			}
		});
		convertView.findViewById(R.id.evaluation_list_layout_content)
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
		// Entering or leaving selection mode clears every item's check flag, so a later
		// removeChecked starts with nothing selected.
		this.showCheck = check;
		
		for(EvaluationItem item : items) {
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
		// Checked items are gathered first and removed in one call, so items is not changed while
		// it is being iterated. EvaluationItem does not override equals, so removeAll matches by
		// identity.
		List<EvaluationItem> del = new ArrayList<EvaluationItem>();
		for(EvaluationItem item : items) {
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
		// Clears the list the adapter shares with its caller.
		items.clear();
		notifyDataSetChanged();
	}

	class Holder {
		CheckBox cb;			// CheckBox
		ImageView iv;			// 宾馆图标
		TextView tvName; 		// 宾馆名称
		RatingBar rbStar;		// 星级
		TextView tvRank; 		// 排名
		TextView tvPrice; 		// 价格
		CheckBox cbFavorite;	// 是否是收藏项目
	}

	/**
	 * Sends hotelId and the box's current state. On success the state is written into the item's
	 * JSON, so rebinding with new Hotel(item.json) shows it. The state is read at the click, as the
	 * row's box may show another item by the time the answer comes.
	 */
	private void favorite(final CheckBox cb, final JSONObject json) {
		final boolean isFavorite = cb.isChecked();
		// On success the toast reports an addition or a removal, matching the state captured at
		// the click.
		RequestTask req = new RequestTask(ct, 10017,
				new RequestListener() {
					@Override
					public void responseResult(JSONObject object) {
						try {
							if (isFavorite) {
								json.put("isFavorite", 1);
								ToastUtil.showMessage(ct,
										"已添加到收藏列表");
							} else {
								json.put("isFavorite", 0);
								ToastUtil.showMessage(ct,
										"已从收藏列表移除");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void responseException(String errorMessage) {
						// Rebinding restores each box from its item's JSON after a failed request.
						// setChecked does not fire the click listener, so no second request is sent.
						notifyDataSetChanged();
						ToastUtil.showMessage(ct, errorMessage);
					}

				}, true, null);
		
		try {
			// If the JSON has no "id", the error is logged and no request is sent; the box then
			// stays as tapped until the list redraws.
			req.execute(new BasicNameValuePair("hotelId", json.getString("id")),
				new BasicNameValuePair("isFavorite", cb.isChecked() ? "1" : "0"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static class EvaluationItem {
		public boolean check;
		public JSONObject json;
		
		/**
		 * Wraps one hotel's JSON; check starts false, so a new item is unselected.
		 */
		public EvaluationItem(JSONObject json) {
			this.json = json;
		}
	}
}
