/*
 * Robolectric tests of the browsing screens: main frame tabs and sliding left panel, Home banner
 * and tiles, the city picker, the search form and its pickers, keyword history, and receivers left
 * behind by closed screens. Unlike AppTestBase.idleUntil, until advances the looper clock 10 ms
 * per step, so animations and delayed posts run. It also fails as soon as a log-timeout broadcast
 * is seen. Pickers started for a result are driven in pairs: answer starts the requested activity
 * from the caller's recorded intent, and back hands the picker's result to the caller. Tests steer
 * location by pointing a system property at a missing file or at a properties file they write.
 */
package com.obtenia.duefun;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.obtenia.duefun.db.DueFunCache;
import com.obtenia.duefun.db.DueFunSp;
import com.obtenia.duefun.view.activity.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Main frame, left panel, Home, city choice and the Search tab, against the stand-in. */
public class BrowseTest extends AppTestBase {
	/**
	 * The address location reports while the location property is unset.
	 */
	static final String ADDR = "广东省广州市天河区体育西路";

	/** Idles until cond holds, advancing the clock in 10 ms steps; never after a log-timeout broadcast. */
	static void until(Callable<Boolean> cond) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!cond.call()) {
				// Checked every step, so a lost session fails at once instead of running into the
				// time limit.
				assertFalse(sent("duefun.bc.log.timeout"));
				assertTrue("condition not reached in 20 s", System.currentTimeMillis() < end);
				// idleFor runs everything due within the next 10 ms of looper time.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static boolean sent(String action) {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(b -> action.equals(b.getAction()));
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Taps page i of a ViewPagerAd once its pages are there. */
	static void tapBanner(View ad, int i) {
		ViewPager vp = ad.findViewById(R.id.vp);
		// Pages exist only after the ad content has loaded.
		until(() -> vp.getChildCount() > i);
		vp.getChildAt(i).performClick();
	}

	static void pick(ListView lv, int pos) {
		// Passing no row view is enough for listeners that use only the position.
		lv.performItemClick(null, pos, pos);
	}

	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	static void assertResult(Activity a, int id, String name) {
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(id, shadowOf(a).getResultIntent().getIntExtra("id", 0));
		assertEquals(name, shadowOf(a).getResultIntent().getStringExtra("name"));
	}

	static Intent ask;

	/** Starts the picker the screen asked for; back() hands its result to the screen as Android does. */
	static <T extends Activity> T answer(Activity caller, Class<T> cls) {
		// The intent from startActivityForResult, kept in ask so back can match the result to it.
		ask = shadowOf(caller).getNextStartedActivityForResult().intent;
		assertStarted(cls, ask);
		// Also removes the same start from the plain started list, so a later next() does not
		// return it.
		next(caller);
		// The picker gets a copy, leaving ask as the caller's request.
		return start(cls, new Intent(ask));
	}

	static void back(Activity caller, Activity picker) {
		shadowOf(caller).receiveResult(ask, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	static MainFragmentActivity main() {
		loginDemo();
		return start(MainFragmentActivity.class, new Intent());
	}

	@Test
	public void mainFrameSwitchesTabsSlidesLeftPanelAndCachesLocation() {
		MainFragmentActivity m = main();
		int[] tabs = { R.id.main_rb_home, R.id.main_rb_search, R.id.main_rb_order, R.id.main_rb_me };
		int[] panels = { R.id.main_fragment_content_1, R.id.main_fragment_content_2, R.id.main_fragment_content_3,
				R.id.main_fragment_content_4 };
		String[] titles = { "广州", "搜索", "订单", "个人中心" };
		// Goes from Me down to Home, so the frame ends on Home.
		for (int i = 3; i >= 0; i--) {
			click(m, tabs[i]);
			assertEquals(titles[i], text(m, R.id.action_bar_tv_title));
			for (int j = 0; j < 4; j++)
				assertEquals(i == j, shown(m, panels[j]));
			// The left button shows only on Home and the right only on Me, where it opens
			// PersonSetActivity.
			assertEquals(i == 0, shown(m, R.id.action_bar_layout_left));
			assertEquals(i == 3, shown(m, R.id.action_bar_layout_right));
			if (i == 3) {
				click(m, R.id.action_bar_layout_right);
				assertStarted(PersonSetActivity.class, next(m));
			}
		}
		View main = m.findViewById(R.id.main_fragment_main_panel), cover = m.findViewById(R.id.main_fragment_cover);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) main.getLayoutParams();
		// The open panel pushes the main panel three quarters of the screen width to the right.
		int w = m.getResources().getDisplayMetrics().widthPixels * 3 / 4;
		boolean[] between = new boolean[1];
		click(m, R.id.action_bar_layout_left);
		assertTrue(shown(m, R.id.main_fragment_content_0));
		// between sticks once a margin strictly between 0 and w is seen, so the panel must be
		// caught mid-slide rather than jumping open.
		until(() -> (between[0] |= lp.leftMargin > 0 && lp.leftMargin < w) && cover.getVisibility() == View.VISIBLE);
		assertEquals(w, lp.leftMargin);
		// Tapping the cover slides the panel back and hides the cover.
		cover.performClick();
		until(() -> !shown(m, R.id.main_fragment_content_0));
		assertEquals(0, lp.leftMargin);
		assertFalse(cover.getVisibility() == View.VISIBLE);

		// The location is cached and shown on the search tab with a prefix, and a result broadcast
		// is sent.
		until(() -> DueFunCache.getInstance().loc != null);
		assertEquals(ADDR, DueFunCache.getInstance().loc.getAddrStr());
		until(() -> ("当前：" + ADDR).equals(text(m, R.id.search_tv_loc)));
		assertTrue(sent("duefun.bc.loc.result"));
	}

	/** Receivers registered for the app's broadcasts, in every context. */
	static int receivers() {
		int n = 0;
		for (String a : new String[] { "duefun.bc.loc.result", "duefun.bc.head.change" })
			n += shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(a)).size();
		return n;
	}

	@Test
	public void closedScreensLeaveNoReceiverBehind() throws Exception {
		loginDemo();
		ActivityController<?>[] screens = { Robolectric.buildActivity(MainFragmentActivity.class),
				Robolectric.buildActivity(ServiceListActivity.class, new Intent().putExtra("areaId", 1950)),
				Robolectric.buildActivity(TuangouListActivity.class) };
		for (ActivityController<?> c : screens) {
			int before = receivers();
			// Each screen must register receivers when set up and unregister every one of them by
			// destroy.
			c.setup();
			settle();
			assertTrue(receivers() > before);
			c.pause().stop().destroy();
			assertEquals(before, receivers());
		}
	}

	@Test
	public void leftPanelShowsTheUserAndOpensBothSignUps() {
		MainFragmentActivity m = main();
		click(m, R.id.action_bar_layout_left);
		until(() -> shown(m, R.id.main_fragment_cover));
		assertEquals("演示用户", text(m, R.id.left_panel_tv_name));
		assertEquals("10001", text(m, R.id.left_panel_tv_id));
		assertEquals("2", text(m, R.id.left_panel_tv_coupons));
		assertEquals("50", text(m, R.id.left_panel_tv_credits));
		assertNotNull(((ImageView) m.findViewById(R.id.left_panel_iv)).getDrawable());
		click(m, R.id.left_panel_layout_businesses);
		assertStarted(AuthBussinessActivity.class, next(m));
		click(m, R.id.left_panel_layout_manager);
		assertStarted(AuthManagerActivity.class, next(m));
	}

	@Test
	public void homeOpensBannerLinksTilesAndSwitchesTheCity() {
		MainFragmentActivity m = main();
		// Banner page 1 opens a VIEW intent for its link.
		tapBanner(m.findViewById(R.id.home_vp_link), 1);
		Intent it = next(m);
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("http://www.example.com/promo/2", it.getDataString());
		int[] tiles = { R.id.home_layout_sangna, R.id.home_layout_jiudian, R.id.home_layout_shuiliao };
		for (int i = 0; i < 3; i++) {
			click(m, tiles[i]);
			it = next(m);
			assertStarted(ServiceListActivity.class, it);
			// Tile i opens the service list with type i + 1 and the current city, id 1950.
			assertEquals(i + 1, it.getIntExtra("type", 0));
			assertEquals(1950, it.getIntExtra("areaId", 0));
			assertEquals("广州", it.getStringExtra("city"));
		}
		click(m, R.id.home_layout_tuangou);
		assertStarted(TuangouListActivity.class, next(m));

		click(m, R.id.home_layout_dibiao);
		CityChooseActivity cc = answer(m, CityChooseActivity.class);
		type(cc, R.id.city_choose_edt_search, "深圳");
		pick((ListView) cc.findViewById(R.id.city_choose_lv_search), 0);
		// Returning a city makes Home save its name and id, toast, and relabel itself; the title
		// catches up later.
		back(m, cc);
		assertEquals("深圳", DueFunSp.getString("sp.cur.city", ""));
		assertEquals(1951, DueFunSp.getInt("sp.cur.city.id", 0));
		assertEquals("当前城市已切换至深圳", toast());
		assertEquals("深圳", text(m, R.id.home_tv_city));
		until(() -> "深圳".equals(text(m, R.id.action_bar_tv_title)));
	}

	@Test
	public void cityChoiceByHotCityIndexSearchAndLocation() {
		loginDemo();
		CityChooseActivity c = start(CityChooseActivity.class, new Intent());
		ListView lv = c.findViewById(R.id.city_choose_lv_city);
		until(() -> lv.getChildCount() > 3);
		// The hot-city grid lives in the list's first child; its entry at index 3 returns 1951.
		GridView hot = lv.getChildAt(0).findViewById(R.id.head_city_choose_tv_name);
		assertEquals(4, hot.getCount());
		hot.performItemClick(null, 3, 3);
		assertResult(c, 1951, "深圳");

		CityChooseActivity c2 = start(CityChooseActivity.class, new Intent());
		View bar = c2.findViewById(R.id.city_choose_side_bar);
		ListView lv2 = c2.findViewById(R.id.city_choose_lv_city);
		until(() -> bar.getHeight() > 0);
		long t = SystemClock.uptimeMillis();
		// A touch 19.5/27 down the side bar brings up the letter overlay showing S and scrolls the
		// list to position 7; lifting the finger hides the overlay.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 19.5f / 27, 0));
		assertTrue(shown(c2, R.id.city_choose_tv_catalog));
		assertEquals("S", text(c2, R.id.city_choose_tv_catalog));
		until(() -> lv2.getSelectedItemPosition() == 7);
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		assertFalse(shown(c2, R.id.city_choose_tv_catalog));

		// Search text swaps the city list for the search list, and the single match returns 1953.
		type(c2, R.id.city_choose_edt_search, "上");
		ListView found = c2.findViewById(R.id.city_choose_lv_search);
		assertTrue(found.isShown());
		assertFalse(lv2.isShown());
		assertEquals(1, found.getAdapter().getCount());
		pick(found, 0);
		assertResult(c2, 1953, "上海");

		CityChooseActivity c3 = start(CityChooseActivity.class, new Intent());
		// Once located, the location row shows the city, and tapping it returns 1950.
		until(() -> "广州".equals(text(c3, R.id.city_choose_tv_loc)));
		click(c3, R.id.city_choose_layout_loc);
		assertResult(c3, 1950, "广州");
	}

	@Test
	public void cityChoiceLocationFailsOrNamesACityNotOpen() throws Exception {
		loginDemo();
		File fix = File.createTempFile("loc", ".properties");
		try {
			// A missing file makes location fail; tapping the row then only toasts a wait message.
			System.setProperty("baidu.location", "no-such-file");
			CityChooseActivity c = start(CityChooseActivity.class, new Intent());
			until(() -> "定位失败".equals(text(c, R.id.city_choose_tv_loc)));
			click(c, R.id.city_choose_layout_loc);
			assertEquals("正在定位，请稍候", toast());
			// The written file names a city that is not open, so after a refresh, tapping it
			// toasts and the picker stays.
			Files.write(fix.toPath(), "latitude=29.65\nlongitude=91.13\naddr=Lhasa\ncity=Lhasa\n".getBytes());
			System.setProperty("baidu.location", fix.getPath());
			click(c, R.id.city_choose_iv_refresh_loc);
			until(() -> "Lhasa".equals(text(c, R.id.city_choose_tv_loc)));
			click(c, R.id.city_choose_layout_loc);
			assertEquals("当前城市暂未开通", toast());
			assertFalse(c.isFinishing());
		} finally {
			// Cleared in finally so later tests get the default location.
			System.clearProperty("baidu.location");
			fix.delete();
		}
	}

	@Test
	public void searchTabCollectsCityTypePriceAndKeywordThenSearches() {
		MainFragmentActivity m = main();
		click(m, R.id.main_rb_search);
		until(() -> ("当前：" + ADDR).equals(text(m, R.id.search_tv_loc)));
		Intent[] it = new Intent[1];
		// The click sits inside the loop because the link may not have loaded yet, and an early
		// click starts nothing.
		until(() -> {
			click(m, R.id.search_iv_link);
			return (it[0] = next(m)) != null;
		});
		assertEquals(Intent.ACTION_VIEW, it[0].getAction());
		assertEquals("http://www.example.com/promo/5", it[0].getDataString());

		click(m, R.id.search_layout_city);
		CityChooseActivity cc = answer(m, CityChooseActivity.class);
		type(cc, R.id.city_choose_edt_search, "深圳");
		pick((ListView) cc.findViewById(R.id.city_choose_lv_search), 0);
		back(m, cc);
		assertEquals("深圳", text(m, R.id.search_tv_city));
		// Choosing a city for the search form leaves the saved current city as it was.
		assertEquals("广州", DueFunSp.getString("sp.cur.city", "广州"));

		click(m, R.id.search_layout_type);
		ServiceTypeActivity st = answer(m, ServiceTypeActivity.class);
		// The type picker is asked with the id of the city chosen for the form.
		assertEquals(1951, ask.getIntExtra("areaId", 0));
		until(() -> shown(st, R.id.service_type_tv_shuiliao_count));
		assertEquals("18 6 7 5", text(st, R.id.service_type_tv_all_count) + " " + text(st, R.id.service_type_tv_sangna_count)
				+ " " + text(st, R.id.service_type_tv_jiudian_count) + " " + text(st, R.id.service_type_tv_shuiliao_count));
		click(st, R.id.service_type_layout_jiudian);
		back(m, st);
		// The hotel choice labels the form and later becomes type 2 in the search intent.
		assertEquals("酒店", text(m, R.id.search_tv_type));

		click(m, R.id.search_layout_price);
		PriceRangeActivity pr = answer(m, PriceRangeActivity.class);
		ListView prices = pr.findViewById(R.id.price_range_list);
		assertEquals(6, prices.getCount());
		// The third price row gives the range 301 to 450.
		pick(prices, 2);
		back(m, pr);
		assertEquals("￥301-450", text(m, R.id.search_tv_price));

		click(m, R.id.search_layout_key);
		KeywordActivity k = answer(m, KeywordActivity.class);
		assertEquals("[酒店, 桑拿浴, 体育中心]", items((ListView) k.findViewById(R.id.keyword_lv_his)));
		type(k, R.id.keyword_edt_search, "天河");
		click(k, R.id.action_bar_layout_right);
		back(m, k);
		assertEquals("天河", text(m, R.id.search_tv_key));
		KeywordActivity k2 = start(KeywordActivity.class, new Intent());
		ListView his = k2.findViewById(R.id.keyword_lv_his);
		// A confirmed keyword goes to the front of the history.
		assertEquals("[天河, 酒店, 桑拿浴, 体育中心]", items(his));
		// Picking a history row returns that row's text as the keyword.
		pick(his, 1);
		assertEquals("酒店", shadowOf(k2).getResultIntent().getStringExtra("keyword"));
		KeywordActivity k3 = start(KeywordActivity.class, new Intent());
		// Clearing empties the list, hides the clear button and stores the history value asserted
		// below.
		click(k3, R.id.keyword_layout_clear);
		assertEquals("[]", items((ListView) k3.findViewById(R.id.keyword_lv_his)));
		assertFalse(shown(k3, R.id.keyword_layout_clear));
		assertEquals("▓", DueFunSp.getString("sp.search.key.his", ""));

		click(m, R.id.search_btn_ok);
		Intent s = next(m);
		// The search intent carries the city id and name, the type, the price bounds as floats and
		// the keyword.
		assertStarted(ServiceListActivity.class, s);
		assertEquals(1951, s.getIntExtra("areaId", 0));
		assertEquals("深圳", s.getStringExtra("city"));
		assertEquals(2, s.getIntExtra("type", 0));
		assertEquals(301f, s.getFloatExtra("startPrice", 0), 0);
		assertEquals(450f, s.getFloatExtra("endPrice", 0), 0);
		assertEquals("天河", s.getStringExtra("keyword"));
	}

	/** Rows of a list's own adapter (without headers and footers). */
	static String items(ListView lv) {
		// Assumes the list's adapter is a HeaderViewListAdapter, which ListView uses once headers
		// or footers are added; rows come from the adapter inside it.
		android.widget.ListAdapter a = ((android.widget.HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		java.util.List<Object> l = new java.util.ArrayList<Object>();
		for (int i = 0; i < a.getCount(); i++)
			l.add(a.getItem(i));
		return l.toString();
	}

	@Test
	public void searchFormWithoutLocationKeepsItsLabelsWhenPickersAreLeft() {
		// The location property is cleared in finally.
		System.setProperty("baidu.location", "no-such-file");
		try {
			MainFragmentActivity m = main();
			click(m, R.id.main_rb_search);
			click(m, R.id.search_layout_city);
			CityChooseActivity cc = answer(m, CityChooseActivity.class);
			until(() -> "定位失败".equals(text(cc, R.id.city_choose_tv_loc)));
			assertTrue(sent("duefun.bc.loc.result"));
			shadowOf(Looper.getMainLooper()).idle();
			// With location failed, the search label keeps its locating text.
			assertEquals("当前：定位中", text(m, R.id.search_tv_loc));
			// Leaving the picker by the left action bar button returns no city, so the form keeps
			// its prompt label.
			click(cc, R.id.action_bar_layout_left);
			back(m, cc);
			assertEquals("请选择", text(m, R.id.search_tv_city));
		} finally {
			System.clearProperty("baidu.location");
		}
	}

	@Test
	public void keywordIsNeededBeforeConfirming() {
		loginDemo();
		KeywordActivity k = start(KeywordActivity.class, new Intent());
		// Confirming without a keyword toasts and keeps the screen open.
		click(k, R.id.action_bar_layout_right);
		assertEquals("请输入或选择关键字", toast());
		assertFalse(k.isFinishing());
	}
}
