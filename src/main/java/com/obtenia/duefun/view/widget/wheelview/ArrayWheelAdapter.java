/*
 * Wraps an array for a wheel control: it gives the item count, the item at an index as a string,
 * and the length of the longest item.
 */
package com.obtenia.duefun.view.widget.wheelview;

/**
 * 数组数据的滚轮适配器
 */
public class ArrayWheelAdapter<T> {

	private T[] items;

	public ArrayWheelAdapter(T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}

	/** 越界返回 null */
	public String getItem(int index) {
		if (index >= 0 && index < getItemsCount()) {
			// String.valueOf turns a null element into "null", so getMaximumLength never receives
			// null.
			return String.valueOf(items[index]);
		}
		return null;
	}

	/** 最长一项的字符数，用来算宽度 */
	public int getMaximumLength() {
		int max = 0;
		for (int i = 0; i < getItemsCount(); i++) {
			max = Math.max(max, getItem(i).length());
		}
		return max;
	}
}
