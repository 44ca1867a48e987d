/*
 * Binds a list of MenuListItem entries to menu rows. Each row is inflated once and its child views
 * are cached in a Holder stored as the row's tag, so recycled rows skip the lookups. Each item
 * carries an optional icon, a name, an optional count badge, a checked flag that picks the row
 * background, and an opaque param that callers read back through getParam. setCheck only changes
 * the item, so the new background appears only after the list is redrawn.
 */
package com.obtenia.duefun.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtenia.duefun.R;

import java.util.List;

/**
 * 菜单项Adapter
 */
public class MenuAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context ct;
	private List<MenuListItem> items;

	public MenuAdapter(Context ct, List<MenuListItem> items) {
		inflater = LayoutInflater.from(ct);
		this.ct = ct;
		this.items = items;
	}

	public int getCount() {
		return items == null ? 0 : items.size();
	}

	/**
	 * Returns null only when the adapter was built without a list; otherwise an out-of-range
	 * position throws from List.get.
	 */
	public MenuListItem getItem(int position) {
		return items == null ? null : items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_service_list_menu,
					null);
			holder = new Holder();
			holder.iv = (ImageView) convertView
					.findViewById(R.id.item_service_list_menu_iv);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.item_service_list_menu_tv_name);
			holder.layoutCount = (LinearLayout) convertView
					.findViewById(R.id.item_service_list_menu_layout_count);
			holder.tvCount = (TextView) convertView
					.findViewById(R.id.item_service_list_menu_tv_count);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		MenuListItem item = items.get(position);
		if (item != null) {
			// An imgId of -1 means no icon, so the image view is hidden and does not keep showing
			// a recycled row's picture.
			if (-1 != item.imgId) {
				holder.iv.setVisibility(View.VISIBLE);
				holder.iv.setImageResource(item.imgId);
			} else
				holder.iv.setVisibility(View.GONE);
			holder.tvName.setText(item.name);
			// A count of -1 hides the whole badge layout; any other value, e.g. 3, is shown as the
			// text "3". Appending "" matters because setText with a bare int would be read as a
			// resource id.
			if (-1 != item.count) {
				holder.tvCount.setText(item.count + "");
				holder.layoutCount.setVisibility(View.VISIBLE);
			} else
				holder.layoutCount.setVisibility(View.GONE);
			// Checked rows get a light grey background and others white; both branches set a
			// colour, so a recycled row never keeps the previous item's shade.
			if (item.check)
				convertView.setBackgroundColor(Color.parseColor("#efefef"));
			else
				convertView.setBackgroundColor(Color.parseColor("#ffffff"));
		}

		return convertView;
	}

	class Holder {
		ImageView iv;
		TextView tvName;
		LinearLayout layoutCount;
		TextView tvCount;
	}

	/**
	 * Value holder for one menu row. The fields are package-private so getView reads them
	 * directly, and check always starts false.
	 */
	public static class MenuListItem {
		int imgId;
		String name;
		int count;
		boolean check;
		Object param;

		public MenuListItem(int imgId, String name, int count, Object param) {
			this.imgId = imgId;
			this.name = name;
			this.count = count;
			this.param = param;
			check = false;
		}

		public void setCheck(boolean check) {
			this.check = check;
		}

		public Object getParam() {
			return param;
		}
		public String getName() {
			return name;
		}
	}
}
