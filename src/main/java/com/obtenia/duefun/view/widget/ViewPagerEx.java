/*
 * A ViewPager with a switch that turns off swiping by refusing to intercept or handle touches.
 * Both touch methods return false instead of letting an IllegalArgumentException from the base
 * class escape.
 */
package com.obtenia.duefun.view.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager：可关闭左右滑动；吞掉 PhotoView 缩放时多点触控引起的 pointerIndex 异常
 */
public class ViewPagerEx extends ViewPager {

	private boolean scrollable = true;

	public ViewPagerEx(Context context) {
		super(context);
	}

	public ViewPagerEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** false：不能左右滑动（点击仍然有效） */
	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false lets child views keep their touch events, so page clicks still work
		// while swiping is off.
		if (!scrollable) {
			return false;
		}
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!scrollable) {
			return false;
		}
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
