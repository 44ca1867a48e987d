/*
 * Robolectric tests for booking and for order lists, run against StandInServer with a demo login
 * before each test. Before the class runs, the server's data file is copied to a temp file with 11
 * extra orders appended. The copy is named through the standin.data system property, which is
 * cleared after the class. The static helpers read list adapters, wait for row counts, host
 * fragments and catch started intents. The tests walk a booking from hotel detail through each
 * validation to the order list, page and switch ranges in a list, and act on single and ticked
 * rows.
 */
package com.obtenia.duefun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obtenia.duefun.db.DueFunCache;
import com.obtenia.duefun.view.activity.OrderActivity;
import com.obtenia.duefun.view.activity.OrderFragment;
import com.obtenia.duefun.view.activity.OrderListActivity;
import com.obtenia.duefun.view.activity.ServiceDetailActivity;
import com.obtenia.duefun.view.widget.wheelview.WheelView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.concurrent.Callable;

import server.StandInServer;

public class OrderTest extends AppTestBase {

	@BeforeClass
	public static void moreOrders() throws Exception {
		// 11 old sauna orders beside data.txt's own, so the full sauna list has a second page
		StringBuilder sb = new StringBuilder(new String(Files.readAllBytes(Paths.get("stubs/server/data.txt")), "UTF-8"));
		for (int i = 0; i < 11; i++)
			sb.append("\norder|user=13800000000|hotel=4|manager=105|people=1|days=-200|status=1|phone=13800000000");
		// The checked-in data stays unchanged. The property is set before any reset in demo(), so
		// every test of the class sees the extra orders.
		File f = File.createTempFile("orders", ".txt");
		Files.write(f.toPath(), sb.toString().getBytes("UTF-8"));
		System.setProperty("standin.data", f.getPath());
	}

	@AfterClass
	public static void plainData() {
		// Clearing the property keeps later test classes on the plain data.
		System.clearProperty("standin.data");
	}

	@Before
	public void demo() {
		StandInServer.reset();
		loginDemo();
	}

	// ---- helpers (ListsTest uses them too)
	/** The row the list's adapter binds at pos (headers count). */
	static View row(ListView lv, int pos) {
		// Builds a fresh row with no recycled view. Positions count header views, so position 1 is
		// the first order row in these lists.
		return lv.getAdapter().getView(pos, null, lv);
	}

	/** Idles until the list shows n rows besides its headers and footers. */
	static void awaitRows(final ListView lv, final int n) {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter count includes headers and footers. For example, one header, 10
				// orders and the load-more footer give 12, which counts as 10.
				return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() == n;
			}
		});
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static FragmentActivity host(Fragment f) {
		// A bare FragmentActivity is taken through its lifecycle. executePendingTransactions makes
		// the fragment's views findable at once.
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		a.getSupportFragmentManager().executePendingTransactions();
		return a;
	}

	static Intent tap(Activity a, View v) {
		// Returns the intent the click started, or null if it started none.
		v.performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	private static void submit(Activity a, String toast) {
		click(a, R.id.order_tv_order);
		awaitToast(toast);
	}

	/**
	 * Year and month are wheel positions, not values, and day, hour and minute go to position 0.
	 * For example, (0,0) shows this year's 01-01 00:00, as the first check shows, and (1,5) picks
	 * the following year, sixth position.
	 */
	private static void pickDate(OrderActivity a, int year, int month) {
		click(a, R.id.order_layout_date);
		Dialog d = dialog();
		((WheelView) d.findViewById(R.id.year)).setCurrentItem(year);
		for (int id : new int[] { R.id.month, R.id.day, R.id.hours, R.id.min })
			((WheelView) d.findViewById(id)).setCurrentItem(id == R.id.month ? month : 0);
		d.findViewById(R.id.btn_datetime_sure).performClick();
	}

	@Test
	public void bookWithSecondManagerOfHotelThenOrderIsListed() throws Exception {
		ServiceDetailActivity detail = start(ServiceDetailActivity.class,
				new Intent().putExtra("hotel", new JSONObject().put("id", "1").put("name", "天河水会").toString()));
		ListView managers = (ListView) detail.findViewById(R.id.simple_list_lv);
		awaitRows(managers, 3); // title row + 张经理 + 李娜
		// Position 3 is the second manager. The intent carries index 1 for her, while the order
		// screen shows her server id.
		managers.performItemClick(null, 3, 3);
		Intent it = shadowOf(detail).getNextStartedActivity();
		assertStarted(OrderActivity.class, it);
		assertEquals(1, it.getIntExtra("manager", -1));

		OrderActivity order = start(OrderActivity.class, it);
		assertEquals("天河水会", text(order.getWindow().getDecorView(), R.id.order_tv_name));
		assertEquals("李娜经理", text(order.getWindow().getDecorView(), R.id.order_tv_manager_name));
		assertEquals("102", text(order.getWindow().getDecorView(), R.id.order_tv_manager_id)); // 李娜's id in data.txt
		// Each submit fails at the next check in turn: people, time, past time, then phone. Fixing
		// one field moves the failure to the next check.
		submit(order, "请选择预约人数");

		click(order, R.id.order_layout_people);
		Dialog people = dialog();
		((WheelView) ((ViewGroup) people.findViewById(R.id.lo_view)).getChildAt(0)).setCurrentItem(2);
		click(people.getWindow().getDecorView(), R.id.btn_positive);
		assertFalse(people.isShowing());
		assertEquals("3", text(order.getWindow().getDecorView(), R.id.order_tv_people));
		submit(order, "请选择预约时间");

		pickDate(order, 0, 0); // 1 January of this year, 00:00
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) + "-01-01 00:00", text(order.getWindow().getDecorView(), R.id.order_tv_date));
		submit(order, "预约时间已过，请重新选择");
		pickDate(order, 1, 5); // 1 June of next year
		submit(order, "请留下联系电话");

		type(order, R.id.order_et_phone, "13900000001");
		// With an unknown user id the call is refused. The screen must stay open so the order can
		// go through once the id is restored.
		DueFunCache.getInstance().userId = 4242; // a session the server does not know: the call fails
		submit(order, "请先登录");
		assertFalse(order.isFinishing());
		DueFunCache.getInstance().userId = StandInServer.user(DEMO_USER).id;
		submit(order, "预约已收到，请稍候留意短信，也可以进入订单列表查看订单状态");
		assertTrue(order.isFinishing());
		// The recorded request carries the manager's server id 102, not the list index.
		assertEquals("102", StandInServer.lastRequest("10036").get("managerId"));
		assertEquals("3", StandInServer.lastRequest("10036").get("people"));

		// Type 1 lists these orders in the default range. Two rows are shown, the newest first.
		ListView lv = (ListView) start(OrderListActivity.class, new Intent().putExtra("type", 1)).findViewById(R.id.order_list_lv_order);
		awaitRows(lv, 2);
		View first = row(lv, 1);
		assertEquals(String.valueOf(StandInServer.orders().get(StandInServer.orders().size() - 1).id), text(first, R.id.order_list_tv_id));
		assertEquals("天河水会", text(first, R.id.order_list_tv_name));
		assertEquals("等待消费", text(first, R.id.order_list_tv_status));
	}

	@Test
	public void orderTilesOpenListsThatSwitchRangeLoadMoreAndOpenTheHotel() throws Exception {
		// Tiles are tapped from last to first, so the loop ends holding the first tile's intent,
		// type 1, which the list below opens.
		FragmentActivity main = host(new OrderFragment());
		int[] tiles = { R.id.order_layout_sangna, R.id.order_layout_jiudian, R.id.order_layout_shuiliao };
		Intent it = null;
		for (int i = 2; i >= 0; i--) {
			it = tap(main, main.findViewById(tiles[i]));
			assertStarted(OrderListActivity.class, it);
			assertEquals(i + 1, it.getIntExtra("type", 0));
		}
		OrderListActivity list = start(OrderListActivity.class, it);
		assertEquals("桑拿订单", text(list.getWindow().getDecorView(), R.id.action_bar_tv_title));
		ListView lv = (ListView) list.findViewById(R.id.order_list_lv_order);
		awaitRows(lv, 1); // 3 months: only the coming order
		// dateType 1 is sent for the default range and 2 after switching to all.
		assertEquals("1", StandInServer.lastRequest("10031").get("dateType"));

		click(list, R.id.order_list_tv_all);
		awaitRows(lv, 10);
		assertEquals("2", StandInServer.lastRequest("10031").get("dateType"));
		// The footer is the adapter's last position. A failed load must leave its hint ready for
		// another tap.
		View footer = row(lv, lv.getAdapter().getCount() - 1);
		DueFunCache.getInstance().userId = 4242; // the call fails: the footer must allow another try
		click(footer, R.id.xlistview_footer_content);
		awaitToast("请先登录");
		assertEquals("查看更多", text(footer, R.id.xlistview_footer_hint_textview));
		DueFunCache.getInstance().userId = StandInServer.user(DEMO_USER).id;
		click(footer, R.id.xlistview_footer_content);
		// The second page adds the remaining 2 rows, for 12 in all, and row 12 is the last order.
		awaitRows(lv, 12);
		assertEquals("2", StandInServer.lastRequest("10031").get("page"));
		assertEquals("龙口桑拿城", text(row(lv, 12), R.id.order_list_tv_name));

		click(list, R.id.order_list_tv_3_month);
		awaitRows(lv, 1);
		// Tapping a row's content opens that order's hotel, passed as JSON, here id 1.
		it = tap(list, row(lv, 1).findViewById(R.id.order_list_layout_content));
		assertStarted(ServiceDetailActivity.class, it);
		assertEquals("1", new JSONObject(it.getStringExtra("hotel")).getString("id"));
	}

	@Test
	public void orderRowsResendCancelDeleteCheckedAndClearAll() throws Exception {
		// Switching to the full range shows a first page of 10 rows.
		OrderListActivity list = start(OrderListActivity.class, new Intent().putExtra("type", 1));
		ListView lv = (ListView) list.findViewById(R.id.order_list_lv_order);
		click(list, R.id.order_list_tv_all);
		awaitRows(lv, 10);
		String coming = text(row(lv, 1), R.id.order_list_tv_id);
		click(row(lv, 1), R.id.order_list_btn_sms);
		awaitToast("短信已下发，请注意查收");
		assertEquals(coming, StandInServer.lastRequest("10033").get("orderId"));
		// The right action-bar button enters edit mode, where the clear label becomes the delete
		// label and rows can be ticked.
		click(list, R.id.action_bar_layout_right);
		assertEquals("删除", text(list.getWindow().getDecorView(), R.id.order_list_tv_clear));
		String a = text(row(lv, 2), R.id.order_list_tv_id);
		click(row(lv, 2), R.id.order_list_check); // a ticked row stays when another is cancelled
		// Cancelling the coming order drops the count from 10 to 9. What was row 2, a, stays
		// ticked and moves up to row 1, so the next SMS targets a finished order.
		click(row(lv, 1), R.id.order_list_btn_cancel);
		awaitRows(lv, 9);
		assertEquals(coming, StandInServer.lastRequest("10032").get("orderId"));
		click(row(lv, 1), R.id.order_list_btn_sms); // a finished order: the server refuses
		awaitToast("该订单已完成");

		// b is the new row 2. With both ticked, delete sends the two ids comma-joined in that
		// order, and 9 rows become 7.
		String b = text(row(lv, 2), R.id.order_list_tv_id);
		click(row(lv, 2), R.id.order_list_check);
		click(list, R.id.order_list_tv_clear);
		awaitRows(lv, 7);
		assertEquals(a + "," + b, StandInServer.lastRequest("10034").get("orderIds"));
		for (StandInServer.Order o : StandInServer.orders())
			assertFalse(a.equals("" + o.id) || b.equals("" + o.id));

		// With nothing ticked, the same button asks to clear everything. Confirming empties both
		// the list and the server.
		click(list, R.id.action_bar_layout_right);
		click(list, R.id.order_list_tv_clear);
		Dialog ask = dialog();
		assertEquals("是否清空所有订单", text(ask.getWindow().getDecorView(), R.id.tv_msg));
		click(ask.getWindow().getDecorView(), R.id.btn_positive);
		awaitRows(lv, 0);
		assertTrue(StandInServer.orders().isEmpty());
	}
}
