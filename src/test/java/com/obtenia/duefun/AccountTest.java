/*
 * Robolectric tests of the account screens, driving real activities against StandInServer through
 * the AppTestBase helpers. Each step types into fields, clicks views, or waits for a toast, a
 * dialog or a started activity. The static helpers here find the last shown dialog of a type, read
 * its message, press its buttons, pick menu rows, and walk sign-up from the register screen to the
 * security question screen. Tests check both what the screens show and what the server recorded in
 * its request log, keyed by command codes such as 10001 for login. The server is reset after every
 * test, so version and user changes do not carry over.
 */
package com.obtenia.duefun;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtenia.duefun.db.DueFunCache;
import com.obtenia.duefun.db.DueFunSp;
import com.obtenia.duefun.view.activity.*;
import com.obtenia.duefun.view.widget.AlertDialogEx;
import com.obtenia.duefun.view.widget.MenuDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import server.StandInServer;

/** Account jobs: login, upgrade offer, sign-up, password resets, trial gate, logout, session timeout. */
public class AccountTest extends AppTestBase {
	/**
	 * Set by openMain so the logout test can confirm the login screen it started from is still
	 * open.
	 */
	private LoginActivity login;

	@After
	public void resetServer() {
		StandInServer.reset(); // also puts the current version back
	}

	/** The last showing dialog of the class, or null. */
	static <T extends Dialog> T shown(Class<T> cls) {
		// Scans every dialog shown so far and keeps the last one of the class that is still
		// showing, so a dialog that was closed earlier never matches.
		T found = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (cls.isInstance(d) && d.isShowing())
				found = cls.cast(d);
		return found;
	}

	static <T extends Dialog> T awaitDialog(Class<T> cls) {
		// Waits until the dialog appears, then looks it up again to return it.
		idleUntil(() -> shown(cls) != null);
		return shown(cls);
	}

	static String msg(Dialog d) {
		return ((TextView) d.findViewById(R.id.tv_msg)).getText().toString();
	}

	static void press(Dialog d, int id) {
		d.findViewById(id).performClick();
	}

	/** Taps and waits for the toast (earlier toasts are forgotten first). */
	static void tapToast(Activity a, int id, String text) {
		// Clearing the latest toast stops an identical toast from an earlier tap from satisfying
		// awaitToast's latest-toast check.
		ShadowToast.reset();
		click(a, id);
		awaitToast(text);
	}

	static void pickMenu(int i) {
		// Row i of the list inside the menu dialog; the click has to reach its tv_content child.
		ViewGroup rows = (ViewGroup) awaitDialog(MenuDialog.class).findViewById(R.id.list_item);
		rows.getChildAt(i).findViewById(R.id.tv_content).performClick();
	}

	/** Demo login, then the main screen (behind the trial gate) once its first loads are done. */
	MainFragmentActivity openMain() throws Exception {
		login = loginDemo();
		MainFragmentActivity main = start(MainFragmentActivity.class, new Intent());
		// The cached location shows the main screen's first loads have started; settle then waits
		// out the requests still queued.
		idleUntil(() -> DueFunCache.getInstance().loc != null);
		settle();
		return main;
	}

	static RegisterActivity openRegister(LoginActivity login, int link, int type) {
		click(login, link);
		Intent it = shadowOf(login).getNextStartedActivity();
		// The type extra tells the register screen its mode: 1 from the sign-up link, 0 from the
		// forgotten-password link.
		assertEquals(type, it.getIntExtra("type", -1));
		// Robolectric only records the intent, so the register screen is built by hand from it.
		return Robolectric.buildActivity(RegisterActivity.class, it).setup().get();
	}

	static void fill(RegisterActivity reg, String pwd, String confirm, String yzm) {
		type(reg, R.id.register_edt_pwd, pwd);
		type(reg, R.id.register_edt_pwd_confirm, confirm);
		type(reg, R.id.register_edt_yzm, yzm);
	}

	/** Gets the SMS code for name and fills the form with it. */
	static void withCode(RegisterActivity reg, String name, String pwd) {
		type(reg, R.id.register_edt_name, name);
		tapToast(reg, R.id.register_tv_yzm, "验证码已下发，请查收");
		// The code is read back from the last SMS the server recorded, so the form holds a valid
		// code.
		fill(reg, pwd, pwd, StandInServer.lastSmsCode());
	}

	/** Registers; the security question screen opens next. */
	static PwdQuestionActivity register(RegisterActivity reg, String name) {
		click(reg, R.id.register_btn_register);
		Intent next = awaitStarted(reg);
		assertStarted(PwdQuestionActivity.class, next);
		assertTrue(reg.isFinishing());
		assertEquals(name, DueFunSp.getString("sp.login.name", ""));
		// The saved password is fixed at pw1234, so every caller must register with that password.
		assertEquals("pw1234", DueFunSp.getString("sp.login.pwd", ""));
		return Robolectric.buildActivity(PwdQuestionActivity.class, next).setup().get();
	}

	/** Back on the login screen, it logs in by itself with the saved account. */
	static void autoLogin(ActivityController<LoginActivity> lc, String name) {
		// Resuming the paused login screen makes it log in by itself with the saved account.
		lc.resume();
		assertStarted(MainFragmentActivity.class, awaitStarted(lc.get()));
		assertEquals(name, StandInServer.lastRequest("10001").get("username"));
	}

	@Test
	public void loginFillsCacheAndOpensMainAfterRefusingBadInput() {
		// Input is checked in order: name, then password, then the server; every refusal toasts
		// and starts nothing.
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		tapToast(a, R.id.login_btn_login, "请输入用户名");
		type(a, R.id.login_edt_name, DEMO_USER);
		tapToast(a, R.id.login_btn_login, "请输入密码");
		type(a, R.id.login_edt_pwd, "654321");
		tapToast(a, R.id.login_btn_login, "用户名或密码错误");
		assertNull(shadowOf(a).getNextStartedActivity());

		type(a, R.id.login_edt_pwd, DEMO_PWD);
		click(a, R.id.login_btn_login);
		assertStarted(MainFragmentActivity.class, awaitStarted(a));
		DueFunCache c = DueFunCache.getInstance();
		// The cache holds what the login response returned, and money is expected as an empty
		// string.
		assertEquals(10001, c.userId);
		assertEquals("演示用户", c.nickname);
		assertEquals(StandInServer.user(DEMO_USER).session, c.session);
		assertEquals("2 100 50 3", c.coupons + " " + c.beans + " " + c.credits + " " + c.orders);
		assertEquals("", c.money);
		assertEquals(DEMO_USER, DueFunSp.getString("sp.login.name", ""));
	}

	static AlertDialogEx offerUpgrade(LoginActivity a) {
		// A server version newer than the app makes login offer an upgrade instead of opening
		// main.
		StandInServer.setCurrentVersion("9.9.9");
		type(a, R.id.login_edt_name, DEMO_USER);
		type(a, R.id.login_edt_pwd, DEMO_PWD);
		click(a, R.id.login_btn_login);
		AlertDialogEx d = awaitDialog(AlertDialogEx.class);
		assertEquals("检测到新版本，是否升级？", msg(d));
		// The offered version is saved before the user chooses.
		assertEquals("9.9.9", DueFunSp.getString("sp.last.check.version", ""));
		assertNull(shadowOf(a).getNextStartedActivity());
		return d;
	}

	@Test
	public void upgradeOfferDownloadsAndOpensTheNewVersion() throws Exception {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		press(offerUpgrade(a), R.id.btn_positive);
		// Accepting downloads the package and opens it with a VIEW intent for the package-archive
		// type.
		Intent view = awaitStarted(a);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.android.package-archive", view.getType());
		File apk = new File(view.getData().getPath());
		assertEquals("com.obtenia.duefun9.9.9.apk", apk.getName());
		// The saved file is named with the new version, and its bytes include the name of the file
		// that was requested.
		assertTrue(new String(Files.readAllBytes(apk.toPath()), "ISO-8859-1").contains("duefun-9.9.9.apk"));
	}

	@Test
	public void upgradeOfferLaterOpensMain() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AlertDialogEx d = offerUpgrade(a);
		// Declining closes the offer and goes on to the main screen.
		press(d, R.id.btn_negative);
		assertFalse(d.isShowing());
		assertStarted(MainFragmentActivity.class, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void signUpSetsQuestionThenLogsInByItself() {
		ActivityController<LoginActivity> lc = Robolectric.buildActivity(LoginActivity.class).setup();
		RegisterActivity reg = openRegister(lc.get(), R.id.login_tv_register, 1);
		// Pausing the login screen holds back its auto login until autoLogin resumes it.
		lc.pause();
		// The sign-up form is refused in order: missing name, a number already registered, missing
		// password, missing confirmation, mismatch, missing code, wrong code.
		tapToast(reg, R.id.register_tv_yzm, "请输入用户名");
		type(reg, R.id.register_edt_name, DEMO_USER);
		tapToast(reg, R.id.register_tv_yzm, "该手机号已注册");
		type(reg, R.id.register_edt_name, "13900000001");
		tapToast(reg, R.id.register_btn_register, "请输入密码");
		fill(reg, "pw1234", "", "");
		tapToast(reg, R.id.register_btn_register, "请再次输入密码");
		fill(reg, "pw1234", "pw9999", "");
		tapToast(reg, R.id.register_btn_register, "两次密码不符");
		fill(reg, "pw1234", "pw1234", "");
		tapToast(reg, R.id.register_btn_register, "请输入验证码");
		tapToast(reg, R.id.register_tv_yzm, "验证码已下发，请查收");
		// The countdown reads 59 s right after the code is sent, and it stays there because the
		// test clock is not advanced.
		assertEquals("获取验证码(59s)", text(reg, R.id.register_tv_yzm));
		fill(reg, "pw1234", "pw1234", "x");
		tapToast(reg, R.id.register_btn_register, "验证码错误");
		// A wrong code leaves the server without the new account.
		assertNull(StandInServer.user("13900000001"));
		fill(reg, "pw1234", "pw1234", StandInServer.lastSmsCode());
		PwdQuestionActivity pq = register(reg, "13900000001");
		press(awaitDialog(MenuDialog.class), R.id.tv_cancel); // the list opens by itself
		// Confirming with no question chosen is refused.
		tapToast(pq, R.id.pwd_question_btn_ok, "请选择密保问题");
		click(pq, R.id.pwd_question_layout_menu);
		pickMenu(0);
		assertEquals("您母亲的姓名是？", text(pq, R.id.pwd_question_tv_menu));
		tapToast(pq, R.id.pwd_question_btn_ok, "请输入您的答案");
		type(pq, R.id.pwd_question_edt_answer, "李雷");
		tapToast(pq, R.id.pwd_question_btn_ok, "设置成功");
		assertTrue(pq.isFinishing());
		// The login screen stays open to take the user back.
		assertFalse(lc.get().isFinishing());
		StandInServer.User u = StandInServer.user("13900000001");
		// The first menu row is stored as question id 1.
		assertEquals(1, u.questionId);
		assertEquals("李雷", u.answer);
		autoLogin(lc, "13900000001");
	}

	@Test
	public void signUpSkippingQuestionReturnsToLoginWhichLogsIn() {
		ActivityController<LoginActivity> lc = Robolectric.buildActivity(LoginActivity.class).setup();
		RegisterActivity reg = openRegister(lc.get(), R.id.login_tv_register, 1);
		lc.pause();
		withCode(reg, "13900000003", "pw1234");
		PwdQuestionActivity pq = register(reg, "13900000003");
		click(pq, R.id.pwd_question_tv_skip);
		assertTrue(pq.isFinishing());
		// Skipping leaves the question id at 0.
		assertEquals(0, StandInServer.user("13900000003").questionId);
		autoLogin(lc, "13900000003");
	}

	@Test
	public void resetBySmsCodeReplacesThePassword() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		RegisterActivity reg = openRegister(a, R.id.login_tv_forget, 0);
		assertEquals("忘记密码", text(reg, R.id.action_bar_tv_title));
		type(reg, R.id.register_edt_name, "13911112222");
		// The forgotten-password mode refuses unregistered numbers before sending a code.
		tapToast(reg, R.id.register_tv_yzm, "该手机号未注册");

		withCode(reg, DEMO_USER, "654321");
		tapToast(reg, R.id.register_btn_register, "设置成功");
		assertTrue(reg.isFinishing());
		// The 10009 request carries register "0", which separates a reset from a sign-up.
		assertEquals("0", StandInServer.lastRequest("10009").get("register"));
		// The new password logs in, and the old one is then rejected.
		login(DEMO_USER, "654321");
		LoginActivity b = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(b, R.id.login_edt_pwd, DEMO_PWD);
		tapToast(b, R.id.login_btn_login, "用户名或密码错误");
	}

	@Test
	public void resetBySecurityQuestionReplacesThePassword() {
		loginDemo();
		// Here the reset is reached from SetSdpwdActivity while logged in, not from the login
		// screen.
		SetSdpwdActivity sd = start(SetSdpwdActivity.class, new Intent());
		click(sd, R.id.set_layout_forgetpwd);
		Intent it = shadowOf(sd).getNextStartedActivity();
		assertStarted(ForgetPwdActivity.class, it);
		ForgetPwdActivity f = Robolectric.buildActivity(ForgetPwdActivity.class, it).setup().get();
		tapToast(f, R.id.forget_pwd_btn_ok, "请输入您的帐号");
		type(f, R.id.forget_pwd_edt_name, DEMO_USER);
		tapToast(f, R.id.forget_pwd_btn_ok, "请选择密保问题");
		click(f, R.id.forget_pwd_layout_menu);
		pickMenu(0);
		assertEquals("您母亲的姓名是？", text(f, R.id.forget_pwd_tv_menu));
		tapToast(f, R.id.forget_pwd_btn_ok, "请输入您的答案");
		type(f, R.id.forget_pwd_edt_answer, "李四");
		// A wrong answer toasts and starts nothing.
		tapToast(f, R.id.forget_pwd_btn_ok, "您的答案不符");
		assertNull(shadowOf(f).getNextStartedActivity());
		type(f, R.id.forget_pwd_edt_answer, "王芳");
		tapToast(f, R.id.forget_pwd_btn_ok, "验证通过，请设置新密码");
		// The answer is checked with a 10003 request for that account.
		assertEquals(DEMO_USER, StandInServer.lastRequest("10003").get("username"));
		it = shadowOf(f).getNextStartedActivity();
		assertStarted(ResetPwdActivity.class, it);
		assertEquals(DEMO_USER, it.getStringExtra("username"));

		ResetPwdActivity r = Robolectric.buildActivity(ResetPwdActivity.class, it).setup().get();
		type(r, R.id.reset_pwd_edt_pwd, "111111");
		type(r, R.id.reset_pwd_edt_pwd_confirm, "222222");
		// Two different passwords are refused before anything is sent.
		tapToast(r, R.id.reset_pwd_btn_ok, "密码和第一次输入不一致");
		type(r, R.id.reset_pwd_edt_pwd_confirm, "111111");
		tapToast(r, R.id.reset_pwd_btn_ok, "设置成功");
		// Success finishes all three screens in the chain.
		assertTrue(r.isFinishing() && f.isFinishing() && sd.isFinishing());
		login(DEMO_USER, "111111");
	}

	static long alerts() {
		// Counts every AlertDialogEx shown, closed ones included, so any new alert raises the
		// count.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialogEx).count();
	}

	@Test
	public void unpaidLoginMeetsTrialGateThatBackAndOutsideCannotClose() throws Exception {
		openMain();
		AlertDialogEx gate = shown(AlertDialogEx.class);
		// The demo account is unpaid, so the main screen shows the trial gate.
		assertEquals("试用期已到，请联系开发者购买", msg(gate));
		gate.onBackPressed();
		gate.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
		// The condition holds at once, so this only idles the looper again to let the back and
		// outside handling run.
		idleUntil(() -> true);
		assertTrue(gate.isShowing());

		StandInServer.setPaid(DEMO_USER, true); // only a test may do this
		// Once the account is paid, a fresh login and main screen must add no alert at all.
		long before = alerts();
		loginDemo();
		start(MainFragmentActivity.class, new Intent());
		assertEquals(before, alerts());
	}

	@Test
	public void logoutFromMeTabReturnsToLogin() throws Exception {
		MainFragmentActivity main = openMain();
		long id = DueFunCache.getInstance().userId;
		click(main, R.id.main_rb_me);
		assertEquals("个人中心", text(main, R.id.action_bar_tv_title));
		click(main, R.id.me_btn_exit);
		AlertDialogEx ask = shown(AlertDialogEx.class);
		// Exit asks first, and declining keeps the session.
		assertEquals("确定退出一路向嘻么？", msg(ask));
		press(ask, R.id.btn_negative);
		assertFalse(ask.isShowing());
		click(main, R.id.me_btn_exit);
		press(shown(AlertDialogEx.class), R.id.btn_positive);
		idleUntil(() -> main.isFinishing());
		// Confirming sends exactly one logout request, 10008, carrying the cached user id.
		assertEquals(1, StandInServer.requests().stream().filter(r -> "10008".equals(r.get("cmd"))).count());
		assertEquals("" + id, StandInServer.lastRequest("10008").get("userId"));
		assertFalse(login.isFinishing());
		// Logout resets the cache to user id -1 and an empty session.
		assertEquals(-1, DueFunCache.getInstance().userId);
		assertEquals("", DueFunCache.getInstance().session);
	}

	@Test
	public void requestWithoutSessionSendsNothingAndMainToastsTimeout() throws Exception {
		MainFragmentActivity main = openMain();
		DueFunCache.getInstance().userId = -1; // the cache was lost
		// The request count is recorded so the test can show the refused request never reached the
		// server.
		int sent = StandInServer.requests().size();
		click(main, R.id.me_iv_edit);
		click(main, R.id.me_iv_edit); // submits the name with 10028
		// its 3 s exit must not run: the clock is never advanced
		idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream().anyMatch(
				t -> "登录超时，请重新登录".equals(((TextView) t.getView().findViewById(R.id.toast_tv)).getText().toString())));
		settle();
		// Nothing was sent, because a request with no cached user is stopped before it goes out.
		assertEquals(sent, StandInServer.requests().size());
		// A timeout broadcast is sent as well.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(b -> "duefun.bc.log.timeout".equals(b.getAction())));
	}
}
