/*
 * A ListView with a load-more footer. init installs a private scroll listener, adds a header that
 * cannot be selected, and inflates the footer; whichever of setAdapter or setPullLoadEnable runs
 * first attaches that footer. A load starts when the footer is tapped or when scrolling stops at
 * the last row. mPullLoading stays set from startLoadMore until stopLoadMore, allowing one request
 * at a time. A caller's scroll listener is stored and called from the internal one instead of
 * replacing it.
 */
package com.obtenia.duefun.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtenia.duefun.R;

/**
 * 带“查看更多”尾的 ListView（调用者都关掉下拉刷新）
 * 自己的 header 固定在位置 0（一直隐藏）；footer 点击或滚动到底部时调用 onLoadMore。
 * footer/header 都不可选中，点击不会传给调用者的 OnItemClickListener。
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener mListener;
	private OnScrollListener mScrollListener; // 调用者的滚动监听

	// footer
	private View mFooterView;
	private View mFooterContent;
	private TextView mFooterHint;
	private ProgressBar mFooterProgress;
	/**
	 * Set by whichever of setAdapter or setPullLoadEnable adds the footer first.
	 */
	private boolean mFooterReady = false;
	/**
	 * Whether loading more is allowed; it stays off until setPullLoadEnable(true), so the footer
	 * content is hidden by default.
	 */
	private boolean mEnablePullLoad = false;
	/**
	 * True from startLoadMore until stopLoadMore or setPullLoadEnable; while true, new triggers
	 * are ignored.
	 */
	private boolean mPullLoading = false;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Calls super directly, because the overridden setOnScrollListener only stores the
		// caller's listener.
		super.setOnScrollListener(mOwnScrollListener);
		LayoutInflater inflater = LayoutInflater.from(context);

		// header：位置 0，一直隐藏
		addHeaderView(inflater.inflate(R.layout.xlistview_header, this, false), null, false);

		// footer：在 setAdapter 时加入
		mFooterView = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		// The footer view is added, but its content starts hidden, so nothing shows until loading
		// more is enabled.
		mFooterContent.setVisibility(View.GONE);
		mFooterContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// footer 要在 setAdapter 之前加，只加一次
		if (!mFooterReady) {
			mFooterReady = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	/** 背景颜色，如 "#ffffff" */
	public void setBackgroundColor(String color) {
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse. The cache
		// colour hint gets the same colour so the background matches while scrolling.
		int c = Color.parseColor(color);
		setBackgroundColor(c);
		setCacheColorHint(c);
	}

	/** 调用者都传 false：没有下拉/上拉的 touch 处理 */
	public void setTouchAction(boolean enable) {
	}

	/** 调用者都传 false：没有下拉刷新 */
	public void setPullRefreshEnable(boolean enable) {
	}

	/**
	 * May be called before setAdapter, in which case the footer is added here. Enabling also
	 * clears a load that has not finished, so it can be triggered again.
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!mFooterReady) {
			mFooterReady = true;
			addFooterView(mFooterView, null, false);
		}
		if (enable) {
			mPullLoading = false;
			showFooterNormal();
			mFooterContent.setVisibility(View.VISIBLE);
		} else {
			mFooterContent.setVisibility(View.GONE);
		}
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	/** 刷新结束：header 一直隐藏，无事可做 */
	public void stopRefresh() {
	}

	/** 加载更多结束，footer 恢复成“查看更多” */
	public void stopLoadMore() {
		// The caller must call this when its onLoadMore work finishes; until then, further
		// triggers are ignored.
		mPullLoading = false;
		showFooterNormal();
	}

	private void startLoadMore() {
		// Both the tap path and the scroll path go through this check, so onLoadMore fires once
		// per load.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterHint.setText("正在加载...");
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private void showFooterNormal() {
		mFooterProgress.setVisibility(View.GONE);
		mFooterHint.setText("查看更多");
	}

	// ---------- 滚动：转发给调用者，并检测滚到底部 ----------

	private OnScrollListener mOwnScrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 用户滚动停下时，如果 footer 可见且有数据，加载更多
			if (scrollState == SCROLL_STATE_IDLE && mEnablePullLoad && !mPullLoading
					&& getCount() > getHeaderViewsCount() + getFooterViewsCount()
					&& getLastVisiblePosition() >= getCount() - 1) {
				startLoadMore();
			}
			if (mScrollListener != null) {
				// The caller's listener is called after the load check.
				mScrollListener.onScrollStateChanged(view, scrollState);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (mScrollListener != null) {
				mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}
	};
}
