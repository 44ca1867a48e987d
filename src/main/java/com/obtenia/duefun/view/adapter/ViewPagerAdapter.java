/*
 * Pages through a fixed list of views that already exist, using a ViewPager. instantiateItem
 * attaches the view at a position and returns that same view as the page key, destroyItem detaches
 * it, and isViewFromObject compares by identity. The same views are reused each time and are never
 * rebuilt.
 */
package com.obtenia.duefun.view.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

/**
 * 引导页adapter，每页是一个已经建好的View
 */
public class ViewPagerAdapter extends PagerAdapter {
	private List<View> views;

	public ViewPagerAdapter(Context ct, List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views == null ? 0 : views.size();
	}

	@Override
	public Object instantiateItem(View container, int position) {
		// A view can have only one parent, so this works because destroyItem removes the view from
		// the pager before the view is added again.
		View view = views.get(position);
		((ViewPager) container).addView(view);
		return view;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
