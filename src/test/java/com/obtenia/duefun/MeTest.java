/*
 * Robolectric tests for the Me tab of MainFragmentActivity, run against StandInServer after a demo
 * login. Before every test, openMeTab resets the server's state, allows image loading on any
 * network, logs in, opens the main screen and switches to the Me tab, keeping main and me for the
 * test to use. The static helpers do the shared steps: menuItem picks an entry from the newest
 * MenuDialog, centre samples what a drawable paints, and crop answers a crop request with a red
 * bitmap. The tests check what the tab shows and that nickname and avatar changes reach the
 * server, the cache and the left panel. They also check where each row of the tab leads.
 */
package com.obtenia.duefun;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer.RoundedDrawable;
import com.obtenia.duefun.db.DueFunCache;
import com.obtenia.duefun.db.DueFunSp;
import com.obtenia.duefun.view.activity.*;
import com.obtenia.duefun.view.widget.MenuDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import server.StandInServer;

public class MeTest extends AppTestBase {
	/**
	 * Fully opaque ARGB colour painted into the cropped picture. Pixels read back from the
	 * uploaded PNG and from the left panel's drawable are compared to it with exact equality.
	 */
	static final int RED = 0xFFD02010;
	/**
	 * Main activity and its Me-tab container, both set by openMeTab before every test.
	 */
	MainFragmentActivity main;
	View me;

	@Before
	public void openMeTab() {
		// Resetting first keeps uploads, users and recorded requests from an earlier test out of
		// checks such as uploads().size() == 1.
		StandInServer.reset();
		DueFunSp.putInt("sp.wifi.pic", 0); // the user lets images load on any network
		loginDemo();
		main = start(MainFragmentActivity.class, new Intent());
		// The radio button shows the fourth content container. The assertion stops every test at
		// once if the tab switch did not happen.
		click(main, R.id.main_rb_me);
		me = main.findViewById(R.id.main_fragment_content_4);
		assertEquals(View.VISIBLE, me.getVisibility());
	}

	@Test
	public void showsUserAndRenameReachesLeftPanel() {
		// The greeting depends on the local hour, so the expectation is computed the same way. The
		// hour bands are before 6, 6 to 10, 11 to 13, 14 to 17, and 18 onward; for example, hour
		// 13 falls in the third band.
		int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		assertEquals(h < 6 ? "夜深了" : h < 11 ? "早上好" : h < 14 ? "中午好" : h < 18 ? "下午好" : "晚上好",
				text(me, R.id.me_tv_time));
		assertEquals("演示用户", text(me, R.id.me_tv_user_name));
		assertEquals("10001", text(me, R.id.me_tv_id));
		// The four counters are joined with spaces, so one failure message shows all of them.
		assertEquals("2 100 3 50", text(me, R.id.me_tv_coupons) + " " + text(me, R.id.me_tv_beans) + " "
				+ text(me, R.id.me_tv_orders) + " " + text(me, R.id.me_tv_credits));
		assertEquals(View.VISIBLE, me.findViewById(R.id.me_tv_orders_dot).getVisibility());
		assertEquals("演示用户", text(main, R.id.left_panel_tv_name));

		// The edit icon toggles. The first click opens the nickname editor, filled with the
		// current name, and the next click submits it.
		click(me, R.id.me_iv_edit);
		EditText et = (EditText) me.findViewById(R.id.me_et_user_name);
		assertEquals(View.VISIBLE, et.getVisibility());
		assertEquals("演示用户", et.getText().toString());
		// A blank name is submitted unchanged. The refusal must leave the editor open and the
		// stored nickname as it was.
		et.setText(" ");
		click(me, R.id.me_iv_edit);
		awaitToast("昵称不能为空"); // the server refuses, the editor stays
		assertEquals(View.VISIBLE, et.getVisibility());
		assertEquals("演示用户", StandInServer.user(DEMO_USER).nickname);

		// The stored value has no surrounding spaces, so the name is trimmed before it is sent.
		// Success closes the editor and updates both the tab and the left panel.
		et.setText(" 小明 ");
		click(me, R.id.me_iv_edit);
		awaitToast("修改成功");
		assertEquals(View.GONE, et.getVisibility());
		assertEquals("小明", text(me, R.id.me_tv_user_name));
		assertEquals("小明", StandInServer.user(DEMO_USER).nickname);
		assertEquals("小明", text(main, R.id.left_panel_tv_name));
	}

	/**
	 * Clicks entry i of the newest dialog, which must be a MenuDialog, then checks that the click
	 * closed it. In the tests below, entry 0 starts the camera and entry 1 asks for an image from
	 * the album.
	 */
	static void menuItem(int i) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof MenuDialog);
		((ViewGroup) d.findViewById(R.id.list_item)).getChildAt(i).findViewById(R.id.tv_content).performClick();
		assertFalse(d.isShowing());
	}

	/** Colour in the middle of what the drawable draws. */
	static int centre(Drawable d) {
		// The drawable is stretched over a 20x20 bitmap. Pixel (10,10) is the centre, away from
		// any rounded corners.
		Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, 20, 20);
		d.draw(new Canvas(b));
		return b.getPixel(10, 10);
	}

	/** Delivers the crop's result: a red 150x150 picture under "data". */
	static void crop(ShadowActivity sa, IntentForResult crop) {
		// Checks that the request is a crop asking for 150-pixel output before replying with a
		// bitmap of that size.
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(150, crop.intent.getIntExtra("outputX", 0));
		Bitmap bmp = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(RED);
		// The reply is delivered against the crop's own request, so main handles it as a finished
		// crop.
		sa.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", bmp));
	}

	@Test
	public void cameraCropIsUploadedAndShownHereAndInLeftPanel() {
		// Both views are final because the idle condition at the end of the test reads them.
		final ImageView head = (ImageView) me.findViewById(R.id.me_iv_head);
		final ImageView left = (ImageView) main.findViewById(R.id.left_panel_iv);
		ShadowActivity sa = shadowOf(main);
		click(me, R.id.me_iv_camera);
		menuItem(0);
		IntentForResult cam = sa.getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
		// The capture is told where to write. The crop that follows must read from that same uri,
		// so a null result intent is enough here.
		Uri out = cam.intent.getParcelableExtra("output");
		sa.receiveResult(cam.intent, Activity.RESULT_OK, null);
		IntentForResult zoom = sa.getNextStartedActivityForResult();
		assertEquals(out, zoom.intent.getData());
		crop(sa, zoom);
		// Delivering the crop starts the upload behind a progress dialog. That dialog must close
		// once the success toast appears.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("正在上传...", ((TextView) progress.findViewById(R.id.tv_title)).getText().toString());

		awaitToast("修改成功");
		assertFalse(progress.isShowing());
		Map<String, byte[]> up = StandInServer.uploads();
		assertEquals(1, up.size());
		// The key of the only upload serves as the thumb name. The same name must reach both the
		// cache and the user record, and the nickname must stay untouched.
		String thumb = up.keySet().iterator().next();
		byte[] png = up.get(thumb);
		// Decoding the uploaded bytes and sampling their middle, (75,75), proves that the red
		// cropped picture itself was sent.
		assertEquals(RED, BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(75, 75));
		assertEquals(thumb, DueFunCache.getInstance().userThumb);
		assertEquals(thumb, StandInServer.user(DEMO_USER).thumb);
		assertEquals("演示用户", StandInServer.user(DEMO_USER).nickname);
		// Images load asynchronously, so the test waits until the head shows a RoundedDrawable and
		// the panel's centre pixel is RED.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// here a loaded picture (rounded), in the panel the uploaded red one
				return head.getDrawable() instanceof RoundedDrawable && centre(left.getDrawable()) == RED;
			}
		});
	}

	@Test
	public void albumPickGoesToCropAndFailuresKeepTheAvatar() throws Exception {
		ShadowActivity sa = shadowOf(main);
		// Here the head image opens the same menu, and entry 1 asks for any image through
		// ACTION_GET_CONTENT.
		click(me, R.id.me_iv_head);
		menuItem(1);
		IntentForResult pick = sa.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		// the gallery answers a content uri whose row names the picture's file in its _data column
		final File pic = new File(main.getCacheDir(), "album.png");
		Uri uri = Uri.parse("content://gallery/pictures/7");
		final List<String> row = Arrays.asList("7", "album.png", pic.getPath());
		// The returned uri is resolved through this cursor. Column names map to their position in
		// the list, so _data is index 2 and yields pic's path.
		shadowOf(main.getContentResolver()).setCursor(uri, new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public int getColumnIndex(String col) { return Arrays.asList("_id", "_display_name", "_data").indexOf(col); }
			public String getString(int col) { return row.get(col); }
			public void close() {}
		});
		sa.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		IntentForResult zoom = sa.getNextStartedActivityForResult();
		// The crop is given a file uri built from that path, not the content uri.
		assertEquals(Uri.fromFile(pic), zoom.intent.getData());

		// a cancelled picker starts no crop
		click(me, R.id.me_iv_head);
		menuItem(1);
		pick = sa.getNextStartedActivityForResult();
		sa.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		// peek leaves the queue untouched. If anything was started after the cancel, its action
		// must differ from the crop's.
		IntentForResult next = sa.peekNextStartedActivityForResult();
		assertNotEquals(zoom.intent.getAction(), next == null ? null : next.intent.getAction());

		// the upload fails while the server is down
		StandInServer.stop();
		// The finally block restarts the server even if the toast never appears, so the steps
		// after it still have a server.
		try {
			crop(sa, zoom);
			awaitToast("上传失败");
		} finally {
			StandInServer.start();
		}
		// After the failed upload the thumb stays empty and the progress dialog is closed.
		assertEquals("", DueFunCache.getInstance().userThumb);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// 取消 at once: the upload still reaches the server, but nothing is done with it
		crop(sa, zoom);
		// The negative button is pressed right after the crop. The test waits for the upload, then
		// a further second of real time, then settles, so a late follow-up request would have been
		// recorded.
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btn_negative);
		idleUntil(() -> StandInServer.uploads().size() == 1);
		final long end = System.currentTimeMillis() + 1000;
		idleUntil(() -> System.currentTimeMillis() > end);
		settle();
		assertNull(StandInServer.lastRequest("10028"));
		assertEquals("", DueFunCache.getInstance().userThumb);
	}

	@Test
	public void rowsOpenTheirScreensAndFeedbackReachesServer() {
		// Rows and their expected screens are paired by index.
		int[] rows = { R.id.me_li_message, R.id.me_li_collect, R.id.me_li_menu_2, R.id.me_li_apManager };
		Class<?>[] screens = { MessageListActivity.class, FavoritesListActivity.class,
				EvaluationListActivity.class, AuthManagerActivity.class };
		for (int i = 0; i < rows.length; i++) {
			click(me, rows[i]);
			assertStarted(screens[i], shadowOf(main).getNextStartedActivity());
		}

		int[] notes = { R.id.me_li_coupon, R.id.me_li_mall };
		// Title and note text are joined with "|" so one comparison covers both. Index i lines up
		// with notes[i] and imgs[i].
		String[] shown = { "积分礼券|你还没有礼券哦！", "积分商城|积分商城，即将开通\n敬请期待！！！" };
		int[] imgs = { R.drawable.pic_wenhao, R.drawable.pic_dese };
		for (int i = 0; i < notes.length; i++) {
			click(me, notes[i]);
			Intent it = shadowOf(main).getNextStartedActivity();
			assertStarted(NoteActivity.class, it);
			// The started intent is replayed into a real NoteActivity to check what it shows,
			// including the resource its background was created from.
			NoteActivity note = start(NoteActivity.class, it);
			assertEquals(shown[i], text(note, R.id.action_bar_tv_title) + "|" + text(note, R.id.note_tv));
			assertEquals(imgs[i], shadowOf(note.findViewById(R.id.note_iv).getBackground()).getCreatedFromResId());
		}

		click(me, R.id.me_li_feedback);
		Intent it = shadowOf(main).getNextStartedActivity();
		assertStarted(SetFeedBackActivity.class, it);
		SetFeedBackActivity fb = start(SetFeedBackActivity.class, it);
		// Blank input is refused with a toast. Only the second submit reaches the server, which
		// then holds one entry with the text and user id 10001, and the screen finishes.
		type(fb, R.id.set_edt_feedback, "  ");
		click(fb, R.id.feedback_btn_submit);
		awaitToast("请输入反馈内容");
		type(fb, R.id.set_edt_feedback, "希望增加夜间服务");
		click(fb, R.id.feedback_btn_submit);
		awaitToast("提交成功，感谢您的反馈");
		assertTrue(fb.isFinishing());
		assertEquals(1, StandInServer.feedback().size());
		assertEquals("希望增加夜间服务", StandInServer.feedback().get(0).content);
		assertEquals(10001, StandInServer.feedback().get(0).userId);
	}
}
