/*
 * Drives the Me tab's screens: reviewable orders, the review form, favourites, messages, both
 * sign-up forms and the sign-up result screen, against StandInServer reset and logged in as the
 * demo user before each test. MeFragment is hosted in a FragmentActivity; open() taps one of its
 * entries, checks the target class and builds that screen through an ActivityController, so a test
 * can pause and resume it to force a reload. deleteChecked switches a list into edit mode, ticks
 * rows and deletes them; tests then check the ids the server received and the demo user's state on
 * the server.
 */
package com.obtenia.duefun;

import static com.obtenia.duefun.OrderTest.awaitRows;
import static com.obtenia.duefun.OrderTest.dialog;
import static com.obtenia.duefun.OrderTest.host;
import static com.obtenia.duefun.OrderTest.row;
import static com.obtenia.duefun.OrderTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;

import com.obtenia.duefun.db.DueFunCache;
import com.obtenia.duefun.view.activity.AuthBussinessActivity;
import com.obtenia.duefun.view.activity.AuthManagerActivity;
import com.obtenia.duefun.view.activity.AuthResultActivity;
import com.obtenia.duefun.view.activity.EvaluationActivity;
import com.obtenia.duefun.view.activity.EvaluationListActivity;
import com.obtenia.duefun.view.activity.FavoritesListActivity;
import com.obtenia.duefun.view.activity.MeFragment;
import com.obtenia.duefun.view.activity.MessageListActivity;
import com.obtenia.duefun.view.activity.ServiceDetailActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.StandInServer;

public class ListsTest extends AppTestBase {

	/**
	 * Holds the host of a new MeFragment, built again before each test.
	 */
	private FragmentActivity me;

	@Before
	public void demo() {
		StandInServer.reset();
		loginDemo();
		me = host(new MeFragment());
	}

	/** Opens the Me tab's entry and starts the screen it asks for. */
	private ActivityController<? extends Activity> open(int entry, Class<? extends Activity> cls) {
		Intent it = tap(me, me.findViewById(entry));
		assertStarted(cls, it);
		// setup() takes the screen through create, start and resume so its first load begins.
		return Robolectric.buildActivity(cls, it).setup();
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.simple_list_lv);
	}

	/** Edit mode (action bar right), tick the rows' boxes, then 删除. */
	private static void deleteChecked(Activity a, int box, int... rows) {
		click(a, R.id.action_bar_layout_right);
		// Seeing the delete button first proves the tap switched into edit mode before any box is
		// ticked.
		assertEquals(View.VISIBLE, a.findViewById(R.id.simple_list_tv_del).getVisibility());
		for (int r : rows)
			click(row(list(a), r), box);
		click(a, R.id.simple_list_tv_del);
	}

	@Test
	public void reviewListFavouritesReviewsAndDeletes() throws Exception {
		ActivityController<? extends Activity> ctl = open(R.id.me_li_menu_2, EvaluationListActivity.class);
		Activity a = ctl.get();
		ListView lv = list(a);
		// Three rows at first; the first row shows hotel 1 at price 198.0.
		awaitRows(lv, 3); // hotels 1, 2, 3 of the demo orders
		View r1 = row(lv, 1);
		assertEquals("天河水会", text(r1, R.id.evaluation_list_tv_name));
		assertEquals("198.0", text(r1, R.id.evaluation_list_tv_price));
		CheckBox fav = (CheckBox) r1.findViewById(R.id.evaluation_list_cb_favorite);
		assertFalse(fav.isChecked());
		fav.performClick();
		awaitToast("已添加到收藏列表");
		// Ticking the row's box adds the hotel on the server.
		assertTrue(StandInServer.user(DEMO_USER).favorites.contains(1));

		Intent it = tap(a, r1.findViewById(R.id.evaluation_list_list_tv_evaluation));
		assertStarted(EvaluationActivity.class, it);
		EvaluationActivity ev = start(EvaluationActivity.class, it);
		assertEquals("天河水会 1280 4.6 4.4", String.join(" ", text(ev, R.id.evaluation_tv_name), text(ev, R.id.evaluation_tv_visits),
				text(ev, R.id.evaluation_tv_service_rank), text(ev, R.id.evaluation_tv_environment_rank)));
		((RadioButton) ev.findViewById(R.id.evaluation_rb_likes)).performClick();
		int[] bars = { R.id.evaluation_rb_environment, R.id.evaluation_rb_service, R.id.evaluation_rb_price };
		for (int i = 0; i < 3; i++)
			((RatingBar) ev.findViewById(bars[i])).setRating(3 + i);
		assertEquals("4分", text(ev.getWindow().getDecorView(), R.id.evaluation_tv_cur_service));
		click(ev, R.id.evaluation_btn_submit);
		awaitToast("评价成功，谢谢您的评价");
		assertTrue(ev.isFinishing());
		StandInServer.Review v = StandInServer.reviews().get(0);
		// The review is stored for hotel 1 with level 1 from the like button and ratings 3, 4, 5.
		assertEquals("1 1 3 4 5", v.hotelId + " " + v.level + " " + v.environment + " " + v.service + " " + v.price);

		ctl.pause().resume(); // back on the list, it reloads
		// Hotel 1, now reviewed, drops off, leaving 2 rows.
		awaitRows(lv, 2);
		assertEquals("天河大酒店", text(row(lv, 1), R.id.evaluation_list_tv_name));
		deleteChecked(a, R.id.evaluation_list_check, 1);
		awaitRows(lv, 1);
		// Deleting row 1 sends hotel 2's id, and the server drops it from the reviewable list.
		assertEquals("2", StandInServer.lastRequest("10034").get("ids"));
		assertFalse(StandInServer.user(DEMO_USER).reviewable.contains(2));
	}

	@Test
	public void reviewRefusedWithoutLevelOrRatingAndFailedCallsKeepState() throws Exception {
		Activity a = open(R.id.me_li_menu_2, EvaluationListActivity.class).get();
		awaitRows(list(a), 3);
		View r2 = list(a).getChildAt(2); // the row as the list shows it (after its header)
		DueFunCache.getInstance().userId = 4242; // a session the server does not know
		CheckBox fav = (CheckBox) r2.findViewById(R.id.evaluation_list_cb_favorite);
		fav.performClick();
		awaitToast("请先登录");
		// Hotel 2 starts as a favourite, so the tap would remove it; the refusal leaves the box
		// ticked.
		assertTrue(fav.isChecked()); // hotel 2 stays a favourite

		EvaluationActivity ev = start(EvaluationActivity.class, tap(a, r2.findViewById(R.id.evaluation_list_list_tv_evaluation)));
		click(ev, R.id.evaluation_btn_submit);
		// Checks run in order: level first, then all three ratings, then the session.
		assertEquals("请选择好评、中评或差评", toast());
		((RadioButton) ev.findViewById(R.id.evaluation_rb_dislikes)).performClick();
		((RatingBar) ev.findViewById(R.id.evaluation_rb_environment)).setRating(2);
		click(ev, R.id.evaluation_btn_submit);
		// One rating alone is refused; environment, service and price must all be set.
		assertEquals("请为环境、服务和价格评分", toast());
		((RatingBar) ev.findViewById(R.id.evaluation_rb_service)).setRating(2);
		((RatingBar) ev.findViewById(R.id.evaluation_rb_price)).setRating(2);
		click(ev, R.id.evaluation_btn_submit);
		awaitToast("请先登录");
		assertFalse(ev.isFinishing());
		// With every field set, the unknown session is still refused, the screen stays open and
		// nothing is stored.
		assertTrue(StandInServer.reviews().isEmpty());
	}

	@Test
	public void favouritesOpenTheHotelDeleteAndShowTheNoteWhenEmpty() throws Exception {
		ActivityController<? extends Activity> ctl = open(R.id.me_li_collect, FavoritesListActivity.class);
		Activity a = ctl.get();
		// The first row is hotel 2, with its address and price 388.
		awaitRows(list(a), 2); // hotels 2 and 6
		View r0 = row(list(a), 0);
		assertEquals("天河大酒店", text(r0, R.id.favorite_list_tv_name));
		assertEquals("体育西路12号", text(r0, R.id.favorite_list_tv_loc));
		assertEquals("388", text(r0, R.id.favorite_list_tv_price));
		Intent it = tap(a, r0.findViewById(R.id.favorite_list_layout_content));
		assertStarted(ServiceDetailActivity.class, it);
		assertEquals("2", new JSONObject(it.getStringExtra("hotel")).getString("id"));

		deleteChecked(a, R.id.favorite_list_cb_check, 0, 1);
		awaitRows(list(a), 0);
		// Both ids go in one request, joined by a comma in row order.
		assertEquals("2,6", StandInServer.lastRequest("10024").get("ids"));
		assertTrue(StandInServer.user(DEMO_USER).favorites.isEmpty());
		ctl.pause().resume();
		// After the reload the empty list shows the note layout instead of rows.
		idleUntil(() -> a.findViewById(R.id.simple_list_layout_note).getVisibility() == View.VISIBLE);
		assertEquals("你还没有收藏任何东西", text(a.getWindow().getDecorView(), R.id.simple_list_tv_note));
	}

	@Test
	public void messagesShowAndDeleteInEditMode() {
		Activity a = open(R.id.me_li_message, MessageListActivity.class).get();
		awaitRows(list(a), 3);
		assertEquals("系统维护通知", text(row(list(a), 0), R.id.message_list_tv_title));
		assertEquals("乐游天下", text(row(list(a), 1), R.id.message_list_tv_title)); // untitled message
		// Deleting row 1 sends message id 2, leaving two messages on the server.
		deleteChecked(a, R.id.message_list_cb_check, 1);
		awaitRows(list(a), 2);
		assertEquals("2", StandInServer.lastRequest("10022").get("ids"));
		assertEquals(2, StandInServer.user(DEMO_USER).messages.size());
	}

	/**
	 * Each array lists fields in the order the form checks them, and fill() relies on that order.
	 */
	private static final int[] BIZ = { R.id.auth_edit_firmname, R.id.auth_edit_firmclass, R.id.auth_edit_firmcity,
			R.id.auth_edit_frontphone, R.id.auth_edit_phone };
	private static final int[] MGR = { R.id.auth_edit_sname, R.id.auth_edit_phone, R.id.auth_edit_firmname,
			R.id.auth_edit_fsname, R.id.auth_edit_frontphone };

	/** Fills the fields in order; with toasts, first checks that the form refuses each one still empty. */
	private static void fill(Activity a, int[] fields, String[] values, String... toasts) {
		for (int i = 0; i < fields.length; i++) {
			// With toasts, apply is tapped before typing field i, so the toast must name field i,
			// the first one still empty.
			if (toasts.length > 0) {
				click(a, R.id.auth_btn_apply);
				assertEquals(toasts[i], toast());
			}
			type(a, fields[i], values[i]);
		}
	}

	@Test
	public void signUpFormsRefuseEachEmptyField() {
		String[] x = { "a", "b", "c", "d", "e" };
		fill(start(AuthBussinessActivity.class, new Intent()), BIZ, x,
				"请输入企业名称", "请输入企业分类", "请输入所在城市", "请输入公司前台电话", "请输入手机号码");
		fill(start(AuthManagerActivity.class, new Intent()), MGR, x,
				"请输入您在贵公司的称呼", "请输入您的手机号码", "请输入贵公司执照上的全称", "请输入贵公司的简称", "请输入贵公司的前台电话号码");
		// The last field is typed but never submitted, so no sign-up reaches the server.
		assertTrue(StandInServer.signUps().isEmpty());
	}

	@Test
	public void signUpsOpenTheResultThatCallsServicePhone() {
		AuthManagerActivity m = start(AuthManagerActivity.class, new Intent());
		fill(m, MGR, new String[] { "王先生", "13900000003", "广州天河水会有限公司", "天河水会", "020-38880001" });
		click(m, R.id.auth_btn_apply);
		Intent it = awaitStarted(m);
		assertStarted(AuthResultActivity.class, it);
		// The result Intent carries the service phone, and the form finishes after starting it.
		assertEquals("400-555-0100", it.getStringExtra("phone"));
		assertTrue(m.isFinishing());

		AuthBussinessActivity b = start(AuthBussinessActivity.class, new Intent());
		fill(b, BIZ, new String[] { "天河新会所", "水疗", "广州", "020-38889999", "13900000002" });
		click(b, R.id.auth_btn_apply);
		it = awaitStarted(b);
		assertStarted(AuthResultActivity.class, it);
		assertTrue(b.isFinishing());
		// Sign-ups are kept in order: the manager form sent 10041 with hotelName, the business
		// form 10042 with hotelPhone.
		assertEquals("10041 天河水会", StandInServer.signUps().get(0).get("cmd") + " " + StandInServer.signUps().get(0).get("hotelName"));
		assertEquals("10042 020-38889999", StandInServer.signUps().get(1).get("cmd") + " " + StandInServer.signUps().get(1).get("hotelPhone"));

		AuthResultActivity r = start(AuthResultActivity.class, it);
		assertEquals("客服电话：400-555-0100", text(r.getWindow().getDecorView(), R.id.auth_btn_action));
		click(r, R.id.auth_btn_action);
		assertEquals("是否现在拨打：400-555-0100", text(dialog().getWindow().getDecorView(), R.id.tv_msg));
		click(dialog().getWindow().getDecorView(), R.id.btn_positive);
		Intent call = shadowOf(r).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dashes in the shown number are dropped from the tel: URI.
		assertEquals("tel:4005550100", call.getDataString());
	}
}
