/*
 * A banner of swipeable images with page-indicator dots. setup inflates view_pager and links page
 * changes to selectDot. init replaces the item list, installs a new AdAdapter, rebuilds one dot
 * per item, and shows or hides the dots and the cover image. AdAdapter reads items directly and
 * builds one ImageView per page, which loads its URL with the shared options and reports clicks to
 * the listener. The page count therefore changes only when init installs a new adapter over the
 * new list.
 */
package com.obtenia.duefun.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.obtenia.duefun.R;
import com.obtenia.duefun.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告栏：左右滑动的图片 + 底部小圆点
 * init 每次刷新都会调用，会重建页面和圆点；点击页面回调 (位置, payload)。
 */
public class ViewPagerAd extends RelativeLayout {

	/**
	 * Receives the index of the clicked page and that item's obj.
	 */
	public interface VPClickListener {
		void OnClick(int pos, Object obj);
	}

	/** 一页：图片地址、文字、点击时回传的对象 */
	public static class ViewPagerItem {
		String imageUrl;
		String text; // 暂不显示
		Object obj;

		public ViewPagerItem(String imageUrl, String text, Object obj) {
			this.imageUrl = imageUrl;
			this.text = text;
			this.obj = obj;
		}
	}

	private ViewPagerEx vp;
	private LinearLayout loDot;
	private ImageView ivCover;
	private List<ViewPagerItem> items = new ArrayList<ViewPagerItem>();
	private VPClickListener listener;
	private DisplayImageOptions options;

	public ViewPagerAd(Context context) {
		super(context);
		setup(context);
	}

	public ViewPagerAd(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	private void setup(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_pager, this, true);
		vp = (ViewPagerEx) findViewById(R.id.vp);
		loDot = (LinearLayout) findViewById(R.id.v_dot);
		ivCover = (ImageView) findViewById(R.id.iv_cover);
		// The same placeholder is used while loading, for an empty URI and on failure. Images are
		// cached in memory and on disk, respect EXIF orientation, and are decoded with an integer
		// sample size.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pic_loading_big)
				.showImageForEmptyUri(R.drawable.pic_loading_big).showImageOnFail(R.drawable.pic_loading_big)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).displayer(new SimpleBitmapDisplayer()).build();
		// Keeps the dots in step with swipes; for the first page, init calls selectDot(0) directly
		// rather than relying on this listener.
		vp.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectDot(position);
			}
		});
	}

	/** 设置（或刷新）所有页面 */
	public void init(List<ViewPagerItem> list) {
		// The caller's list is copied, so later changes to it do not reach the pager; a null list
		// gives an empty banner.
		items = new ArrayList<ViewPagerItem>();
		if (list != null) {
			items.addAll(list);
		}
		// Installing a new adapter makes the pager drop its old pages and build them again from
		// the new list.
		vp.setAdapter(new AdAdapter());
		vp.setCurrentItem(0);

		// 圆点，尺寸取自 dot_style
		loDot.removeAllViews();
		// attrs 要按 id 升序
		int[] attrs = { android.R.attr.layout_width, android.R.attr.layout_height, android.R.attr.layout_margin };
		// Reads the dimensions directly from the dot_style style. Results are indexed by their
		// position in attrs: 0 is width, 1 is height, 2 is margin, and each defaults to 0 if the
		// style does not set it.
		TypedArray a = getContext().obtainStyledAttributes(R.style.dot_style, attrs);
		int w = a.getDimensionPixelSize(0, 0);
		int h = a.getDimensionPixelSize(1, 0);
		int m = a.getDimensionPixelSize(2, 0);
		a.recycle();
		// No image is set on the dots here; selectDot below gives each one the focused or normal
		// drawable.
		for (int i = 0; i < items.size(); i++) {
			ImageView dot = new ImageView(getContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
			lp.setMargins(m, m, m, m);
			dot.setLayoutParams(lp);
			loDot.addView(dot);
		}
		// 只有一页时不显示圆点
		loDot.setVisibility(items.size() > 1 ? View.VISIBLE : View.GONE);
		// Highlights the first dot; with no items there are no dots, so nothing changes.
		selectDot(0);
		// 没有图片时显示默认图
		ivCover.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/** false：不能左右滑动 */
	public void setScrollable(boolean scrollable) {
		vp.setScrollable(scrollable);
	}

	/**
	 * Overloads View.setOnClickListener with a different parameter type, so it sets the page-click
	 * callback, not a click on the whole banner.
	 */
	public void setOnClickListener(VPClickListener l) {
		listener = l;
	}

	/**
	 * Loops over the dot views rather than items; a pos outside that range leaves every dot in the
	 * normal state.
	 */
	private void selectDot(int pos) {
		for (int i = 0; i < loDot.getChildCount(); i++) {
			((ImageView) loDot.getChildAt(i)).setImageResource(i == pos ? R.drawable.dot_focused
					: R.drawable.dot_normal);
		}
	}

	private class AdAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Each page gets a new ImageView; pages removed by destroyItem are not reused.
			ImageView iv = new ImageView(container.getContext());
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			final ViewPagerItem item = items.get(position);
			ImageUtils.getInstance().SetImage(item.imageUrl, iv, options);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						// position and item were captured when the page was built, so the callback
						// reports the page as it was at that time.
						listener.OnClick(position, item.obj);
					}
				}
			});
			container.addView(iv);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
