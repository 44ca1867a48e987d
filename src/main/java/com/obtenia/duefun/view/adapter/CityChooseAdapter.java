/*
 * Feeds a city list in which row 0 is replaced by a grid of hot cities and each later row shows
 * the city at the same index of listCity. An ordinary row shows its letter catalog header only
 * where the catalog changes. getView builds the grid through initHotCity and binds ordinary rows
 * through a Holder kept as the view's tag. Grid cells and rows both hand the chosen City to the
 * listener set by setOnSelectListener. getPositionForSection lets an index bar jump to the first
 * city whose catalog starts with a given letter, and refreshList swaps in a new list and redraws.
 */
package com.obtenia.duefun.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.SectionIndexer;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.obtenia.duefun.R;
import com.obtenia.duefun.entity.City;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CityChooseAdapter extends BaseAdapter implements SectionIndexer {
	private Context ct;
	private List<City> listCity;
	private List<City> listHotCity;
	/**
	 * Null until setOnSelectListener is called; every click handler checks it, so taps before then
	 * do nothing.
	 */
	private OnSelectListener listener;

	public CityChooseAdapter(Context ct, List<City> listCity,
							 List<City> listHotCity) {
		this.ct = ct;
		this.listCity = listCity;
		this.listHotCity = listHotCity;
	}

	//设置listCity并刷新
	public void refreshList(List<City> users) {
		listCity = users;
		notifyDataSetChanged();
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

	/**
	 * Builds a new header view on every call, with a grid whose cells show hot city names and
	 * report taps to the listener.
	 */
	private View initHotCity() {
		View view = LayoutInflater.from(ct).inflate(R.layout.head_city_choose,
				null);
		GridView gv = (GridView) view
				.findViewById(R.id.head_city_choose_tv_name);

		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		//在热门城市中添加空城市，凑够每行4个
		int n = 4 - listHotCity.size() % 4;
		if (4 == n)
			n = 0;
		for (int i = 0; i < n; i++)
			listHotCity.add(new City(-1, "", ""));
		for (City city : listHotCity) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", city.getId());
			map.put("name", city.getName());//注意 和下面匹配的是这个  所以不能写死
			lstImageItem.add(map);
		}
		SimpleAdapter saImageItems = new SimpleAdapter(ct,
				lstImageItem,// 数据来源
				R.layout.item_head_city_choose,

				// 动态数组与ImageItem对应的子项
				new String[] { "name" },

				// ImageItem的XML文件里面的TextView ID
				new int[] { R.id.item_head_city_choose_tv_name });


		gv.setAdapter(saImageItems);

		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (listener != null) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
					// Placeholder cells carry id -1 and are ignored; a real cell yields a new City
					// built from its id and name.
					if (-1!=(Integer) item.get("id")) //没有点击空格回调
						listener.OnSelect(new City((Integer) item.get("id"), "", item.get("name") + ""));
				}
			}
		});
		return view;
	}

	/**
	 * Position 0 always gets a new hot-city header and never shows listCity.get(0); rows from 1 on
	 * bind the city at the same index.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// holder配置优化
		if (position == 0)
			convertView = initHotCity();
		else {
			Holder holder;
			// The hot-city header has no tag, so only a tagged city row is reused; any other view
			// is inflated anew and tagged.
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

			final City city = listCity.get(position);
			String name = city.getName();
			holder.tvName.setText(name);

			String catalog = city.getCatalog();
			// With no hot cities the grid at row 0 is empty, and row 1 hides its catalog.
			if (position == 1) { // 第0项是热门城市，有热门城市时第1项显示分类
				if (listHotCity.size() > 0) {
					holder.tvCatalog.setVisibility(View.VISIBLE);
					holder.tvCatalog.setText(catalog);
				} else {
					holder.tvCatalog.setVisibility(View.GONE);
				}
			} else {
				// From row 2 on, the header shows only when the catalog differs from the previous
				// row's. For example, "A" after "A" hides it and "B" after "A" shows it; a null
				// catalog always shows.
				String lastCatalog = listCity.get(position - 1).getCatalog();
				//不是最开始 且 两项类型相同就不显示类型
				if (catalog != null && catalog.equals(lastCatalog)) {
					holder.tvCatalog.setVisibility(View.GONE);
				} else  {
					holder.tvCatalog.setVisibility(View.VISIBLE);
					holder.tvCatalog.setText(catalog);
				}
			}

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.OnSelect(city);
				}
			});
		}
		return convertView;
	}

	public static interface OnSelectListener {
		void OnSelect(City city);
	}

	class Holder {
		TextView tvCatalog;
		TextView tvName;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	/**
	 * Scans from index 0 and returns the first city whose catalog, upper-cased, starts with the
	 * section code; for example, section 'B' matches "bj". A null or empty catalog throws, is
	 * logged and skipped. Returns -1 when nothing matches and 0 when listCity is null.
	 */
	@Override
	public int getPositionForSection(int section) {
		if (listCity != null) {
			for (int i = 0; i < listCity.size(); i++) {
				try {
					String catalog = listCity.get(i).getCatalog();
					char firstChar = catalog.toUpperCase().charAt(0);
					if (firstChar == section) {
						return i;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return -1;
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	public void setOnSelectListener(OnSelectListener listener) {
		this.listener = listener;
	}
}
