package com.obtenia.duefun.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtenia.duefun.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 带下拉刷新头和“查看更多”尾的 ListView
 * 自己的 header 固定在位置 0（平时隐藏）；footer 点击或滚动到底部时调用 onLoadMore。
 * footer/header 都不可选中，点击不会传给调用者的 OnItemClickListener。
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final float PULL_DISTANCE = 60; // 下拉多少 dp 松手后刷新

	private IXListViewListener mListener;
	private OnScrollListener mScrollListener; // 调用者的滚动监听

	// header
	private View mHeaderView;
	private View mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgress;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	// footer
	private View mFooterView;
	private View mFooterContent;
	private TextView mFooterHint;
	private ProgressBar mFooterProgress;
	private boolean mFooterReady = false;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;

	// touch
	private boolean mTouchAction = true;
	private float mDownY = -1;
	private boolean mPulling = false;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		super.setOnScrollListener(mOwnScrollListener);
		LayoutInflater inflater = LayoutInflater.from(context);

		// header：位置 0，平时隐藏
		mHeaderView = inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		mHeaderArrow = (ImageView) mHeaderView.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderContent.setVisibility(View.GONE);
		addHeaderView(mHeaderView, null, false);

		// footer：在 setAdapter 时加入
		mFooterView = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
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
		int c = Color.parseColor(color);
		setBackgroundColor(c);
		setCacheColorHint(c);
	}

	/** false：去掉下拉/上拉的 touch 处理（普通滚动不受影响） */
	public void setTouchAction(boolean enable) {
		mTouchAction = enable;
		if (!enable) {
			resetPull();
		}
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable && !mPullRefreshing) {
			resetPull();
		}
	}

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

	/** 刷新结束，隐藏 header */
	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		}
		resetPull();
	}

	/** 加载更多结束，footer 恢复成“查看更多” */
	public void stopLoadMore() {
		mPullLoading = false;
		showFooterNormal();
	}

	private void startLoadMore() {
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

	private void resetPull() {
		mPulling = false;
		mDownY = -1;
		if (!mPullRefreshing) {
			mHeaderContent.setVisibility(View.GONE);
		}
	}

	// ---------- 下拉刷新（简化：header 显示/隐藏） ----------

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mTouchAction && mEnablePullRefresh && !mPullRefreshing) {
			float pull = PULL_DISTANCE * getResources().getDisplayMetrics().density;
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (mDownY < 0) {
					mDownY = ev.getRawY();
				}
				if (getFirstVisiblePosition() == 0 && ev.getRawY() - mDownY > 0) {
					mPulling = true;
					mHeaderContent.setVisibility(View.VISIBLE);
					mHeaderArrow.setVisibility(View.VISIBLE);
					mHeaderProgress.setVisibility(View.GONE);
					mHeaderHint.setText(ev.getRawY() - mDownY > pull ? "松开刷新数据" : "下拉刷新");
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mPulling && ev.getRawY() - mDownY > pull) {
					mPullRefreshing = true;
					mHeaderArrow.setVisibility(View.GONE);
					mHeaderProgress.setVisibility(View.VISIBLE);
					mHeaderHint.setText("正在加载...");
					mPulling = false;
					mDownY = -1;
					if (mListener != null) {
						mListener.onRefresh();
					}
				} else {
					resetPull();
				}
				break;
			}
		}
		return super.onTouchEvent(ev);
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
