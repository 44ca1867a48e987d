/*
 * Pages through the image URIs passed in the "imgs" string-list extra, with one PhotoView per
 * page. Each page's image is loaded by ImageUtils, using a loading picture for the loading, empty
 * and failed states, with memory and disk caching.
 */
package com.obtenia.duefun.view.activity;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.obtenia.duefun.R;
import com.obtenia.duefun.utils.ImageUtils;
import com.obtenia.duefun.view.widget.ViewPagerEx;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class ViewPagerActivity extends BaseActivity {

	private ViewPagerEx viewPager;
	private List<String> items;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viewpager);

		initActionBar("图片浏览", null);
		viewPager = (ViewPagerEx) findViewById(R.id.vp);

		items = getIntent().getStringArrayListExtra("imgs");

		viewPager.setAdapter(new MyAdapter());
	}

	/**
	 * Each page's own view object serves as its key: instantiateItem adds and returns it,
	 * isViewFromObject compares by identity, and destroyItem removes it. The adapter saves no
	 * state, so the pager does not restore pages on its own.
	 */
	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			PhotoView iv = new PhotoView(container.getContext());
			((ViewPager) container).addView(iv);

			// IN_SAMPLE_INT decodes large images at a power-of-two reduced size, and
			// considerExifParams applies the EXIF orientation.
			ImageUtils.getInstance().SetImage(items.get(position), iv,
					new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pic_loading_big)
							.showImageForEmptyUri(R.drawable.pic_loading_big)
							.showImageOnFail(R.drawable.pic_loading_big).cacheOnDisk(true).considerExifParams(true)
							.cacheInMemory(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
							.displayer(new SimpleBitmapDisplayer()).build());

			return iv;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}
}
