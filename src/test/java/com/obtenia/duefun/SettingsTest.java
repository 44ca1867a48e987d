/*
 * Robolectric tests for the personal settings screen, opened from the Me tab's right action-bar
 * button after a demo login, with StandInServer reset each time. The set field holds the opened
 * PersonSetActivity. next() pops its next started intent, and awaitDialog waits for a showing
 * dialog whose tv_msg matches. The tests cover the image and push switches with their saved
 * preferences, where each row leads, the version check, the password change, and crash logs
 * written then uploaded.
 */
package com.obtenia.duefun;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtenia.duefun.db.DueFunCache;
import com.obtenia.duefun.db.DueFunSp;
import com.obtenia.duefun.utils.FilePathUtils;
import com.obtenia.duefun.utils.ImageUtils;
import com.obtenia.duefun.view.activity.*;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import server.StandInServer;

public class SettingsTest extends AppTestBase {
	/**
	 * Opened anew for each test by openSettings.
	 */
	PersonSetActivity set;

	@Before
	public void openSettings() {
		StandInServer.reset();
		loginDemo();
		MainFragmentActivity main = start(MainFragmentActivity.class, new Intent());
		click(main, R.id.main_rb_me);
		click(main, R.id.action_bar_layout_right);
		Intent it = shadowOf(main).getNextStartedActivity();
		assertStarted(PersonSetActivity.class, it);
		set = start(PersonSetActivity.class, it);
	}

	/**
	 * Returns null once no started intent is left; rowsOpenTheirScreens relies on this to show
	 * that the call dialog has started nothing yet.
	 */
	Intent next() {
		return shadowOf(set).getNextStartedActivity();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Waits for an AlertDialogEx with this message and returns it. */
	static Dialog awaitDialog(final String msg) {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// A dialog counts only while showing and only if it has a tv_msg equal to msg. The
				// null check skips dialogs without that view.
				return d != null && d.isShowing() && d.findViewById(R.id.tv_msg) != null && msg.equals(text(d, R.id.tv_msg));
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void wifiOnlyImagesAndPushSwitches() {
		CheckBox wifi = (CheckBox) set.findViewById(R.id.set_cb_wifi);
		assertTrue(wifi.isChecked());
		ImageView iv = new ImageView(set);
		// no WiFi here: while "WiFi only" is on, ImageUtils loads nothing
		ImageUtils.getInstance().SetImage("http://img.example/a.png", iv, null);
		// A null loading uri means ImageUtils handed nothing to ImageLoader.
		assertNull(ImageLoader.getInstance().getLoadingUriForView(iv));
		wifi.performClick();
		// Each click stores the new state at once, 0 for off and 1 for on. The defaults passed are
		// the opposite values, so a missing key would fail.
		assertEquals(0, DueFunSp.getInt("sp.wifi.pic", 1));
		ImageUtils.getInstance().SetImage("http://img.example/a.png", iv, null);
		// startsWith allows for a suffix after the uri.
		assertTrue(ImageLoader.getInstance().getLoadingUriForView(iv).startsWith("http://img.example/a.png"));
		wifi.performClick();
		assertEquals(1, DueFunSp.getInt("sp.wifi.pic", 0));

		CheckBox push = (CheckBox) set.findViewById(R.id.set_cb_push_msg);
		assertTrue(push.isChecked());
		push.performClick();
		// The push preference changes only after the server answers, hence the wait. The user
		// record must show push off.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return DueFunSp.getInt("sp.push.msg", 1) == 0;
			}
		});
		assertFalse(StandInServer.user(DEMO_USER).push);
		assertFalse(push.isChecked());
		// the server refuses an account it does not know: the switch goes back
		DueFunCache.getInstance().userId = 999;
		push.performClick();
		awaitToast("请先登录");
		assertEquals("1", StandInServer.lastRequest("10029").get("isOpen"));
		assertFalse(push.isChecked());
		assertEquals(0, DueFunSp.getInt("sp.push.msg", 1));
	}

	@Test
	public void rowsOpenTheirScreens() {
		click(set, R.id.set_btn_password);
		Intent it = next();
		assertStarted(RegisterActivity.class, it);
		// Type 0 is passed explicitly, not the default of 1.
		assertEquals(0, it.getIntExtra("type", 1));
		click(set, R.id.set_btn_sdpassword);
		assertStarted(SetSdpwdActivity.class, next());
		click(set, R.id.set_btn_about);
		it = next();
		assertStarted(SetAboutActivity.class, it);
		assertEquals("关于我们", ((TextView) start(SetAboutActivity.class, it).findViewById(R.id.action_bar_tv_title)).getText());

		click(set, R.id.set_btn_phone);
		// The phone row asks first and starts nothing until the user confirms. Confirming then
		// starts ACTION_CALL with the number shown.
		Dialog ask = awaitDialog("是否现在拨打：4000000000");
		assertNull(next());
		ask.findViewById(R.id.btn_positive).performClick();
		it = next();
		assertEquals(Intent.ACTION_CALL, it.getAction());
		assertEquals("tel:4000000000", it.getDataString());

		click(set, R.id.set_btn_score);
		it = next();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("market://details?id=com.obtenia.duefun", it.getDataString());

		click(set, R.id.set_btn_help);
		it = next();
		assertStarted(QAActivity.class, it);
		final QAActivity qa = start(QAActivity.class, it);
		final ListView lv = (ListView) qa.findViewById(R.id.simple_list_lv);
		// The help list fills asynchronously. It ends with 4 entries, the booking question first,
		// and the note layout stays hidden.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter().getCount() == 4;
			}
		});
		TextView q = (TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.qa_list_tv_question);
		assertTrue(q.getText().toString().contains("如何预约服务？"));
		assertEquals(android.view.View.GONE, qa.findViewById(R.id.simple_list_layout_note).getVisibility());
	}

	@Test
	public void checkUpdateSaysLatestOrOffersDownload() throws Exception {
		click(set, R.id.set_btn_update);
		awaitToast("当前已是最新版本");
		// The app sends its own version. After the server's version is raised, the app offers an
		// upgrade and saves the newer version under sp.last.check.version.
		assertEquals("1.0.0", StandInServer.lastRequest("100211").get("version"));

		StandInServer.setCurrentVersion("9.9.9");
		click(set, R.id.set_btn_update);
		awaitDialog("检测到新版本，是否升级？");
		assertEquals("9.9.9", DueFunSp.getString("sp.last.check.version", ""));
	}

	@Test
	public void changePasswordWithTheOldOne() {
		click(set, R.id.set_btn_sdpassword);
		SetSdpwdActivity pwd = start(SetSdpwdActivity.class, next());
		click(pwd, R.id.set_layout_forgetpwd);
		assertStarted(ForgetPwdActivity.class, shadowOf(pwd).getNextStartedActivity());

		// Each row gives the old password, the new one, its repeat and the expected toast. Only
		// the last row passes every check, and only it finishes the screen.
		String[][] tries = { { "", "", "", "请输入原密码" }, { "123456", "", "", "请输入新密码" },
				{ "123456", "654321", "654320", "密码和第一次输入不一致" }, { "111111", "654321", "654321", "原密码错误" },
				{ "123456", "654321", "654321", "密码修改成功" } };
		for (String[] t : tries) {
			type(pwd, R.id.set_edit_oldpwd, t[0]);
			type(pwd, R.id.set_edit_pwd, t[1]);
			type(pwd, R.id.set_edit_submitpwd, t[2]);
			click(pwd, R.id.set_btn_submit);
			awaitToast(t[3]);
			assertEquals(t[3].equals("密码修改成功"), pwd.isFinishing());
		}
		assertEquals("654321", StandInServer.user(DEMO_USER).password);
		// Clearing the cache and logging in with the new password proves the server kept the
		// change.
		DueFunCache.getInstance().clear();
		login(DEMO_USER, "654321");
		assertEquals(10001, DueFunCache.getInstance().userId);
	}

	@Test
	public void crashIsLoggedThenUploadedAndDeleted() throws Exception {
		// The previous handler is restored in finally, so other tests keep it.
		Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] handedOn = new Throwable[1];
		// a harmless handler stands for the system's one, which would end the process
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				handedOn[0] = e;
			}
		});
		try {
			Application app = RuntimeEnvironment.getApplication();
			// init runs after the harmless handler is installed. assertSame then proves the
			// exception was passed on to that handler.
			CrashHandler.getInstance().init(app);
			RuntimeException boom = new RuntimeException("boom-for-the-log");
			CrashHandler.getInstance().uncaughtException(Thread.currentThread(), boom);
			assertSame(boom, handedOn[0]);
			// The log is found by its content, not by its name.
			File[] logs = new File(FilePathUtils.getInstance(app).getDefaultLogPath()).listFiles();
			File log = null;
			for (File f : logs)
				if (new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("boom-for-the-log"))
					log = f;
			assertNotNull(log);

			// Each sent log must be deleted. The test waits for the file to vanish, then looks for
			// its text among the server's uploads.
			CrashHandler.getInstance().uploadLogs();
			final File sent = log;
			idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return !sent.exists();
				}
			});
			boolean uploaded = false;
			for (byte[] b : StandInServer.uploads().values())
				uploaded |= new String(b, "UTF-8").contains("boom-for-the-log");
			assertTrue(uploaded);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(prev);
		}
	}
}
