/*
 * Drives the service list, hotel detail, comment, picture, map and group-buy screens under
 * Robolectric against StandInServer, reset before each test so seeded counts such as votes and
 * favourites always start equal. Helpers unwrap HeaderViewListAdapter so counts skip headers and
 * footers, read a drop-down only once its content view is shown at height 600, and wait through
 * done() for the request's progress dialog to close before req() reads what the server got.
 * Screens are opened by asserting on the Intent from next() and then starting its target with that
 * same Intent.
 */
package com.obtenia.duefun;

import static com.obtenia.duefun.BrowseTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obtenia.duefun.db.DueFunCache;
import com.obtenia.duefun.db.DueFunSp;
import com.obtenia.duefun.view.activity.*;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;
import uk.co.senab.photoview.PhotoView;

/** Service list, hotel detail and its screens, group-buys, against the stand-in. */
public class DetailTest extends AppTestBase {
	/**
	 * Only the id is needed for the server lookup; the header later shows stars, visits and the
	 * address, none of which this JSON carries.
	 */
	static final String HOTEL1 = "{\"id\":\"1\",\"name\":\"天河水会\",\"hasTuan\":1}";


	@Before
	public void seed() {
		// Without the reset a favourite or vote from one test would change the counts another test
		// asserts.
		StandInServer.reset();
	}

	/**
	 * Counts and getItem indices then ignore header and footer views; the cast needs the list to
	 * have at least one of them.
	 */
	static ListAdapter rows(ListView lv) {
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	/** A list's header (i = its position) or footer (i = -1) as the list shows it. */
	static View part(ListView lv, int i) {
		// For a header position HeaderViewListAdapter returns the header view itself, so the
		// result is the live view and later reads see updates; -1 maps to count - 1, the last
		// position, which is the footer.
		return lv.getAdapter().getView(i < 0 ? lv.getAdapter().getCount() - 1 : i, null, lv);
	}

	/** Waits until the progress dialog of the last request has gone. */
	static void done() {
		// Relies on the latest dialog being the progress dialog of the request just made; any
		// dialog opened after it would be checked instead.
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Entries of an open drop-down menu: name and count. */
	static String menu(Activity a, int lvId, int contentId) {
		ListView lv = a.findViewById(lvId);
		// Entries are read only once the content view is shown with height 600, so rows are not
		// taken while the menu is still opening.
		until(() -> a.findViewById(contentId).isShown() && a.findViewById(contentId).getLayoutParams().height == 600);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View r = lv.getAdapter().getView(i, null, lv);
			// Name and count are joined with no gap and entries with one space, so a name with
			// count 18 reads as the name followed by 18.
			b.append(text(r, R.id.item_service_list_menu_tv_name)).append(text(r, R.id.item_service_list_menu_tv_count)).append(' ');
		}
		return b.toString().trim();
	}

	/** Picks a menu entry and waits until the menu has closed and the list reloaded. */
	static void choose(Activity a, int lvId, int contentId, int i) {
		pick((ListView) a.findViewById(lvId), i);
		// The menu must close first so that the latest dialog done() looks at is the reload's
		// progress dialog.
		until(() -> !a.findViewById(contentId).isShown());
		done();
	}

	static String req(String cmd, String key) {
		// Values come back as strings, so a page number is compared as "2", not 2.
		return StandInServer.lastRequest(cmd).get(key);
	}

	static int icon(Activity a) {
		// Gives the resource id the action-bar icon was made from, so tests compare favourite
		// state against R.drawable constants.
		return shadowOf(((ImageView) a.findViewById(R.id.action_bar_iv_right)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void serviceListPagesFiltersShowsBannersAndOpensHotels() throws Exception {
		loginDemo();
		ServiceListActivity a = start(ServiceListActivity.class,
				new Intent().putExtra("areaId", 1950).putExtra("city", "广州").putExtra("type", 0));
		ListView lv = a.findViewById(R.id.service_list_lv_result);
		View head = part(lv, 1);
		// The first page holds 10 rows; tapping the footer asks for page 2 and the list grows to
		// 14.
		until(() -> rows(lv).getCount() == 10);
		assertEquals("广州", text(a, R.id.action_bar_tv_title));
		assertEquals("服务预订", text(head, R.id.service_list_tv_type));
		part(lv, -1).findViewById(R.id.xlistview_footer_content).performClick();
		until(() -> rows(lv).getCount() == 14);
		assertEquals("2", req("10011", "page"));

		// Banner 0 opens hotel 6; banner 1 opens nothing.
		tapBanner(head.findViewById(R.id.service_list_vp), 0);
		Intent it = next(a);
		assertStarted(ServiceDetailActivity.class, it);
		assertEquals("6", new JSONObject(it.getStringExtra("hotel")).optString("id"));
		tapBanner(head.findViewById(R.id.service_list_vp), 1);
		assertNull(next(a));

		click(head, R.id.service_list_layout_type);
		assertEquals("全部18 桑拿预订6 酒店预订7 水疗预订5", menu(a, R.id.service_list_lv_menu, R.id.service_list_layout_menu_content));
		choose(a, R.id.service_list_lv_menu, R.id.service_list_layout_menu_content, 1);
		// Choosing entry 1 of the type menu reloads the list with type 1, leaving 5 rows.
		assertEquals(5, rows(lv).getCount());
		assertEquals("桑拿预订", text(head, R.id.service_list_tv_type));
		click(head, R.id.service_list_layout_area);
		assertEquals("全城5 天河区2 越秀区2 海珠区1", menu(a, R.id.service_list_lv_menu, R.id.service_list_layout_menu_content));
		choose(a, R.id.service_list_lv_menu, R.id.service_list_layout_menu_content, 1);
		// The area choice keeps the type already picked, so the request carries both.
		assertEquals("1 2001", req("10011", "type") + " " + req("10011", "areaId"));
		assertEquals(2, rows(lv).getCount());
		assertEquals("天河区", text(head, R.id.service_list_tv_area));
		click(head, R.id.service_list_layout_sort);
		menu(a, R.id.service_list_lv_menu, R.id.service_list_layout_menu_content);
		choose(a, R.id.service_list_lv_menu, R.id.service_list_layout_menu_content, 1);
		assertEquals("1", req("10011", "sortId"));
		assertEquals("评价最高", text(head, R.id.service_list_tv_sort));

		// part(lv, 1) is the list's second header, so list position 1 is that header and opens
		// nothing; position 3 minus two headers is row 1 of the wrapped adapter.
		pick(lv, 1);
		assertNull(next(a));
		pick(lv, 3);
		it = next(a);
		assertStarted(ServiceDetailActivity.class, it);
		// The extra is that row's Hotel.toString(), not a fresh server copy.
		assertEquals(((com.obtenia.duefun.entity.Hotel) rows(lv).getItem(1)).toString(), it.getStringExtra("hotel"));

		click(head, R.id.service_list_layout_loc);
		assertEquals("当前：定位中", text(head, R.id.service_list_tv_loc));
		// Tapping locate first shows the locating text, then the address once found, which is also
		// stored in DueFunCache.
		until(() -> ("当前：" + ADDR).equals(text(head, R.id.service_list_tv_loc)));
		assertEquals(ADDR, DueFunCache.getInstance().loc.getAddrStr());
		// With this property pointing at a file that does not exist, a second locate must still
		// end on the same address; finally clears it so other tests never see it.
		System.setProperty("baidu.location", "no-such-file");
		try {
			click(head, R.id.service_list_layout_loc);
			assertEquals("当前：定位中", text(head, R.id.service_list_tv_loc));
			until(() -> ("当前：" + ADDR).equals(text(head, R.id.service_list_tv_loc)));
		} finally {
			System.clearProperty("baidu.location");
		}
	}

	/**
	 * Calls loginDemo again each time, so a second call opens a fresh detail screen that reloads
	 * its counts from the server.
	 */
	static ServiceDetailActivity detail() {
		loginDemo();
		ServiceDetailActivity d = start(ServiceDetailActivity.class, new Intent().putExtra("hotel", HOTEL1));
		// The wrapped adapter holds 3 rows; rows 1 and 2 are the two managers.
		until(() -> rows((ListView) d.findViewById(R.id.simple_list_lv)).getCount() == 3);
		return d;
	}

	@Test
	public void hotelDetailShowsDataKeepsFavouriteAndCountsVotes() {
		ServiceDetailActivity d = detail();
		ListView lv = d.findViewById(R.id.simple_list_lv);
		View head = part(lv, 0);
		assertEquals("天河水会 共3张 4.5 1281 120 8 020-38880001 天河路101号",
				String.join(" ", text(head, R.id.service_detail_tv_name), text(head, R.id.service_detail_tv_img_count),
						text(head, R.id.service_detail_tv_star), text(head, R.id.service_detail_tv_visits),
						text(head, R.id.service_detail_tv_likes), text(head, R.id.service_detail_tv_dislikes),
						text(head, R.id.service_detail_tv_phone), text(head, R.id.service_detail_tv_address)));
		assertEquals("张经理", text(rows(lv).getView(1, null, lv), R.id.item_manager_tv_name));
		assertEquals("李娜经理", text(rows(lv).getView(2, null, lv), R.id.item_manager_tv_name));
		// Hotel 1 is not yet a favourite of the demo user.
		assertEquals(R.drawable.ic_unfavorite, icon(d));

		click(d, R.id.action_bar_layout_right);
		awaitToast("已添加到收藏列表");
		// The server side is checked, not just the toast, so the toggle must really reach the
		// server.
		assertTrue(StandInServer.user(DEMO_USER).favorites.contains(1));
		click(head, R.id.service_detail_layout_comment);
		Intent it = next(d);
		assertStarted(CommentActivity.class, it);
		CommentActivity c = start(CommentActivity.class, it);
		// The comment screen opens with the hotel's name and like count from the detail screen.
		assertEquals("天河水会 120", text(c, R.id.comment_tv_name) + " " + text(c, R.id.comment_tv_likes));
		click(c, R.id.comment_layout_likes);
		awaitToast("已赞");
		assertEquals("121", text(c, R.id.comment_tv_likes));
		assertEquals("1", req("10018", "like"));
		// The detail header, still open underneath, also moves from 120 to 121 without being
		// reloaded.
		until(() -> "121".equals(text(head, R.id.service_detail_tv_likes)));
		click(c, R.id.comment_layout_dislikes); // a second vote by the same user counts too
		awaitToast("已踩");
		assertEquals("121 9", text(c, R.id.comment_tv_likes) + " " + text(c, R.id.comment_tv_dislikes));
		until(() -> "9".equals(text(head, R.id.service_detail_tv_dislikes)) && "121".equals(text(head, R.id.service_detail_tv_likes)));
		// A new detail screen shows 121 and 9, so both votes were stored by the server and not
		// only shown.
		View again = part((ListView) detail().findViewById(R.id.simple_list_lv), 0); // the server's counts
		assertEquals("121 9", text(again, R.id.service_detail_tv_likes) + " " + text(again, R.id.service_detail_tv_dislikes));
		// The first screen's icon stays favourited from the earlier tap.
		assertEquals(R.drawable.ic_favorited, icon(d));
		click(d, R.id.action_bar_layout_right);
		awaitToast("已从收藏列表移除");
		// Removing sends isFavorite "0" in request 10017.
		assertEquals("0", req("10017", "isFavorite"));
		assertFalse(StandInServer.user(DEMO_USER).favorites.contains(1));
	}

	@Test
	public void hotelDetailOpensPicturesPhoneMapGroupBuysOrderAndSignUp() {
		ServiceDetailActivity d = detail();
		ListView lv = d.findViewById(R.id.simple_list_lv);
		View head = part(lv, 0);
		tapBanner(head.findViewById(R.id.service_detail_vp), 0);
		Intent it = next(d);
		assertEquals("[http://img.hotel-host.example/hotel/1_1.png, http://img.hotel-host.example/hotel/1_2.png, "
				+ "http://img.hotel-host.example/hotel/1_3.png]", it.getStringArrayListExtra("imgs").toString());
		ViewPager vp = start(ViewPagerActivity.class, it).findViewById(R.id.vp);
		assertEquals(3, vp.getAdapter().getCount());
		// Pages exist only after layout, so the first child is awaited before its type is checked.
		until(() -> vp.getChildCount() > 0);
		assertTrue(vp.getChildAt(0) instanceof PhotoView);

		click(head, R.id.service_detail_tv_phone);
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals("是否现在拨打：020-38880001", text(dlg.getWindow().getDecorView(), R.id.tv_msg));
		dlg.findViewById(R.id.btn_positive).performClick();
		it = next(d);
		assertEquals(Intent.ACTION_CALL, it.getAction());
		// The dash in the shown number is dropped in the tel: URI.
		assertEquals("tel:02038880001", it.getDataString());

		click(head, R.id.service_detail_layout_address);
		it = next(d);
		// The map gets the hotel name as title plus latitude and longitude as doubles.
		assertEquals("天河水会 23.1375 113.3245", it.getStringExtra("title") + " " + it.getDoubleExtra("latitude", 0) + " "
				+ it.getDoubleExtra("longitude", 0));
		assertEquals("天河水会", text(start(MapActivity.class, it), R.id.action_bar_tv_title));

		click(head, R.id.service_detail_iv_tuangou);
		it = next(d);
		assertStarted(TuangouDetail.class, it);
		// Hotel 1 has 2 deals priced from 88 to 128.
		deals(start(TuangouDetail.class, it), "天河水会", "2 ￥88 ￥128 双人沐足套餐");

		// Position 1 opens nothing; position 3 opens OrderActivity with manager extra 1 and hotel
		// JSON that now holds the server's managers array.
		pick(lv, 1);
		assertNull(next(d));
		pick(lv, 3);
		it = next(d);
		assertStarted(OrderActivity.class, it);
		assertEquals(1, it.getIntExtra("manager", -1));
		assertTrue(it.getStringExtra("hotel").contains("\"managers\""));
		// The footer text opens the manager sign-up form.
		click(d, R.id.service_detail_tv_footer);
		assertStarted(AuthManagerActivity.class, next(d));
	}

	/** Checks a TuangouDetail once its deals from 10020 are there: count, price range and first title. */
	static void deals(TuangouDetail t, String name, String shown) {
		ListView lv = t.findViewById(R.id.tuangou_listview);
		// Waits for the 10020 request so the header and rows are filled.
		done();
		View head = part(lv, 0);
		assertEquals(name, text(head, R.id.tuangou_tv_name));
		// Fields are joined by single spaces: deal count, start price, end price, then the first
		// deal's title.
		assertEquals(shown, String.join(" ", text(head, R.id.tuangou_tv_count), text(head, R.id.tuangou_tv_start_price),
				text(head, R.id.tuangou_tv_end_price), text(rows(lv).getView(0, null, lv), R.id.tuangou_detail_tv_title)));
	}

	@Test
	public void groupBuysPageFilterAndOpenTheirDeals() {
		loginDemo();
		TuangouListActivity a = start(TuangouListActivity.class, new Intent());
		ListView lv = a.findViewById(R.id.tuangou_list_lv_result);
		// The first page has 6 rows; asking for page 2 adds none, and the footer hint returns to
		// its idle text when that load ends.
		until(() -> rows(lv).getCount() == 6);
		View foot = part(lv, -1);
		foot.findViewById(R.id.xlistview_footer_content).performClick();
		until(() -> "查看更多".equals(text(foot, R.id.xlistview_footer_hint_textview)));
		assertEquals("2", req("10019", "page"));
		assertEquals(6, rows(lv).getCount());

		click(a, R.id.tuangou_list_layout_area);
		assertEquals("全城6 天河区3 越秀区1 海珠区2", menu(a, R.id.tuangou_list_lv_menu, R.id.tuangou_list_layout_menu_content));
		// Opening the area menu sends request 10013 with type "4".
		assertEquals("4", req("10013", "type"));
		choose(a, R.id.tuangou_list_lv_menu, R.id.tuangou_list_layout_menu_content, 2);
		assertEquals("越秀区", text(a, R.id.tuangou_list_tv_area));
		assertEquals(1, rows(lv).getCount());
		click(a, R.id.tuangou_list_layout_area);
		menu(a, R.id.tuangou_list_lv_menu, R.id.tuangou_list_layout_menu_content);
		// Entry 0 restores the whole city, which is why areaId is back to 1950 below.
		choose(a, R.id.tuangou_list_lv_menu, R.id.tuangou_list_layout_menu_content, 0);
		click(a, R.id.tuangou_list_layout_sort);
		menu(a, R.id.tuangou_list_lv_menu, R.id.tuangou_list_layout_menu_content);
		choose(a, R.id.tuangou_list_lv_menu, R.id.tuangou_list_layout_menu_content, 2);
		assertEquals("距离最近", text(a, R.id.tuangou_list_tv_sort));
		// Sort entry 2 is sent as sortId 3.
		assertEquals("1950 3", req("10019", "areaId") + " " + req("10019", "sortId"));

		Dialog dlg = filter(a, "50", "100", R.id.tuangou_list_cb_only_fast, R.id.tuangou_list_cb_support_coupon);
		assertFalse(dlg.isShowing());
		// Ticked boxes are sent as 1 and the unticked one as 0; prices are sent as doubles, so
		// "50" becomes "50.0".
		assertEquals("1 0 1 50.0 100.0", String.join(" ", req("10019", "onlyFast"), req("10019", "noAppointment"),
				req("10019", "supportCoupon"), req("10019", "startPrice"), req("10019", "endPrice")));
		assertEquals(2, rows(lv).getCount());

		pick(lv, 1);
		Intent it = next(a);
		assertStarted(TuangouDetail.class, it);
		// Position 1 opens the first row's deals: 2 deals priced from 58 to 98.
		deals(start(TuangouDetail.class, it), "流花足浴水疗", "2 ￥58 ￥98 60分钟足浴");
	}

	/** Opens the filter dialog, ticks boxes, types prices and confirms; waits for the reload. */
	static Dialog filter(TuangouListActivity a, String from, String to, int... boxes) {
		click(a, R.id.tuangou_list_layout_shaixuan);
		Dialog dlg = ShadowDialog.getLatestDialog();
		for (int b : boxes)
			dlg.findViewById(b).performClick();
		type(dlg, R.id.tuangou_list_et_start_price, from);
		type(dlg, R.id.tuangou_list_et_end_price, to);
		// the screen takes the tap once the menu it closes has stopped moving
		until(() -> {
			// The tap is repeated until the dialog closes, since one made too early may be
			// ignored.
			dlg.findViewById(R.id.tuangou_list_btn_shaixuan_ok).performClick();
			return !dlg.isShowing();
		});
		// Returns only after the reload started by the confirm has ended.
		done();
		return dlg;
	}

	static void type(Dialog d, int id, String s) {
		((android.widget.EditText) d.findViewById(id)).setText(s);
	}

	@Test
	public void detailScreensSayWhyTheyCannotShowAHotel() {
		loginDemo();
		// Each screen without a "hotel" extra finishes at once and toasts the same text;
		// ShadowToast.reset between them makes toast() read the next screen's toast.
		assertTrue(start(ServiceDetailActivity.class, new Intent()).isFinishing());
		assertEquals("程序异常", toast());
		ShadowToast.reset();
		assertTrue(start(CommentActivity.class, new Intent()).isFinishing());
		assertEquals("程序异常", toast());
		ShadowToast.reset();
		assertTrue(start(TuangouDetail.class, new Intent()).isFinishing());
		assertEquals("程序异常", toast());

		// An id the server does not know gives a toast, and tapping favourite gives the same toast
		// while the icon stays unfavourited.
		ServiceDetailActivity d = start(ServiceDetailActivity.class, new Intent().putExtra("hotel", "{\"id\":\"99\"}"));
		awaitToast("商家不存在");
		ShadowToast.reset();
		click(d, R.id.action_bar_layout_right);
		awaitToast("商家不存在");
		assertEquals(R.drawable.ic_unfavorite, icon(d));
	}

	@Test
	public void listsReportAnUnknownCityAndFilterTakesBlankPricesAsNoBound() {
		loginDemo();
		// With an unknown areaId the list loads no rows and the area menu refuses to open.
		ServiceListActivity s = start(ServiceListActivity.class, new Intent().putExtra("areaId", 9999));
		ListView lv = s.findViewById(R.id.service_list_lv_result);
		done();
		assertEquals(0, rows(lv).getCount());
		click(part(lv, 1), R.id.service_list_layout_area);
		awaitToast("城市不存在");
		assertFalse(s.findViewById(R.id.service_list_layout_menu_content).isShown());

		// The group-buy list takes its city from this preference, so 9999 makes it unknown there
		// too.
		DueFunSp.putInt("sp.cur.city.id", 9999);
		TuangouListActivity a = start(TuangouListActivity.class, new Intent());
		done();
		ShadowToast.reset();
		click(a, R.id.tuangou_list_layout_area);
		awaitToast("城市不存在");
		assertFalse(a.findViewById(R.id.tuangou_list_layout_menu_content).isShown());
		filter(a, "50", "x");
		// A price that is not a number is sent as 0.0, so "x" as the end price gives 50.0 and 0.0.
		assertEquals("50.0 0.0", req("10019", "startPrice") + " " + req("10019", "endPrice"));
		filter(a, "", "120");
		// A blank start price is sent as 0.0 too.
		assertEquals("0.0 120.0", req("10019", "startPrice") + " " + req("10019", "endPrice"));
	}
}
