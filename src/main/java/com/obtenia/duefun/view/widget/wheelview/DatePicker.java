/*
 * Builds a date and time picker from five WheelViews in an inflated layout: year, month, day, hour
 * and minute. initDateTimePicker finds the wheels, fills each with zero-padded labels and selects
 * the given values, and getTime reads the wheels back into a Date. Wheel positions are plain
 * indices, so the year wheel counts from startYear and the month and day wheels sit one below
 * their calendar numbers. A shared listener on the year and month wheels rebuilds the day wheel so
 * it always matches the month's real length. screenheight only takes effect if it is set before
 * initDateTimePicker runs.
 */
package com.obtenia.duefun.view.widget.wheelview;

import android.view.View;

import com.obtenia.duefun.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间滚轮（布局 dlg_date_picker：year, month, day, hours, min）
 */
public class DatePicker {

	/**
	 * The year wheel is not cyclic, so it offers exactly this many consecutive years from
	 * startYear, for example 2024 to 2033.
	 */
	private static final int YEAR_COUNT = 10; // 年份可选几年

	/** 屏幕高度（像素），用来算文字大小；0 则用默认大小 */
	public int screenheight;

	private View view;
	/**
	 * The year at index 0 of the year wheel; the listener and getTime add the wheel index to it to
	 * get the real year.
	 */
	private int startYear;
	private WheelView wvYear;
	private WheelView wvMonth;
	private WheelView wvDay;
	private WheelView wvHours;
	private WheelView wvMins;

	/**
	 * @param view dlg_date_picker 布局
	 * @param hasTime 是否显示时、分（调用者传 true：时、分总是显示）
	 */
	public DatePicker(View view, boolean hasTime) {
		this.view = view;
	}

	/**
	 * @param month 0-11
	 */
	public void initDateTimePicker(int year, int month, int day, int hour, int minute) {
		wvYear = (WheelView) view.findViewById(R.id.year);
		wvMonth = (WheelView) view.findViewById(R.id.month);
		wvDay = (WheelView) view.findViewById(R.id.day);
		wvHours = (WheelView) view.findViewById(R.id.hours);
		wvMins = (WheelView) view.findViewById(R.id.min);

		// 年：从今年（或更早的已选年份）起
		startYear = Math.min(year, Calendar.getInstance().get(Calendar.YEAR));
		// startYear is the earlier of the given year and the current year, so a past year can
		// still be selected; a given year more than nine after startYear is clamped by the year
		// wheel to its last entry.
		String[] years = new String[YEAR_COUNT];
		for (int i = 0; i < YEAR_COUNT; i++) {
			years[i] = "" + (startYear + i);
		}
		wvYear.setAdapter(new ArrayWheelAdapter<String>(years));
		wvYear.setCurrentItem(year - startYear);

		wvMonth.setAdapter(new ArrayWheelAdapter<String>(numbers(1, 12)));
		wvMonth.setCyclic(true);
		wvMonth.setCurrentItem(month);

		// The day wheel is sized for the starting year and month; day is 1-based, so its index is
		// day - 1.
		wvDay.setAdapter(new ArrayWheelAdapter<String>(numbers(1, daysOf(year, month))));
		wvDay.setCyclic(true);
		wvDay.setCurrentItem(day - 1);

		wvHours.setAdapter(new ArrayWheelAdapter<String>(numbers(0, 23)));
		wvHours.setCyclic(true);
		wvHours.setCurrentItem(hour);

		wvMins.setAdapter(new ArrayWheelAdapter<String>(numbers(0, 59)));
		wvMins.setCyclic(true);
		wvMins.setCurrentItem(minute);

		// 年、月变了，天数跟着变
		WheelView.OnWheelChangedListener dayFix = new WheelView.OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Caps the old day index at the new month's length, e.g. 31 January moving to
				// February 2023 gives n = 28 and cur = min(30, 27) = 27, so day 28 stays selected.
				int n = daysOf(startYear + wvYear.getCurrentItem(), wvMonth.getCurrentItem());
				int cur = Math.min(wvDay.getCurrentItem(), n - 1);
				wvDay.setAdapter(new ArrayWheelAdapter<String>(numbers(1, n)));
				wvDay.setCurrentItem(cur);
			}
		};
		// The listener is attached only after the initial selections, so the setCurrentItem calls
		// above never rebuild the day wheel.
		wvYear.setOnChangedListener(dayFix);
		wvMonth.setOnChangedListener(dayFix);

		// 文字大小按屏幕高度
		if (screenheight > 0) {
			// The division runs first and is integer, e.g. 1920 / 100 = 19, times 3 = 57 pixels;
			// the wheels read TEXT_SIZE when they measure and draw.
			int size = screenheight / 100 * 3;
			wvYear.TEXT_SIZE = size;
			wvMonth.TEXT_SIZE = size;
			wvDay.TEXT_SIZE = size;
			wvHours.TEXT_SIZE = size;
			wvMins.TEXT_SIZE = size;
		}
	}

	/** 选中的日期时间（精确到分） */
	public Date getTime() throws ParseException {
		StringBuffer sb = new StringBuffer();
		// Month and day indices get +1 to become calendar numbers, so a March 5 selection becomes
		// "2024-03-05 09:07"; parsing uses the default time zone, and the seconds are zero.
		sb.append(startYear + wvYear.getCurrentItem()).append("-")
				.append(two(wvMonth.getCurrentItem() + 1)).append("-")
				.append(two(wvDay.getCurrentItem() + 1)).append(" ")
				.append(two(wvHours.getCurrentItem())).append(":").append(two(wvMins.getCurrentItem()));
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(sb.toString());
	}

	private static String[] numbers(int from, int to) {
		// Both ends are inclusive, so numbers(1, 12) gives the twelve labels "01" to "12".
		String[] s = new String[to - from + 1];
		for (int i = from; i <= to; i++) {
			s[i - from] = two(i);
		}
		return s;
	}

	private static String two(int n) {
		return n < 10 ? "0" + n : "" + n;
	}

	/** month: 0-11 */
	private static int daysOf(int year, int month) {
		Calendar c = Calendar.getInstance();
		// clear drops the current time fields so only year and month count, and day 1 keeps set
		// from rolling into the next month; February 2024 gives 29.
		c.clear();
		c.set(year, month, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
}
