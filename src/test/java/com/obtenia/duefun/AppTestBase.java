/*
 * Shared base for the Robolectric tests: it starts StandInServer once per class, clears the user
 * cache before each test, and provides helpers to type, click, log in, start activities and wait.
 * Requests run as AsyncTasks on background threads, while Robolectric's main looper only runs when
 * told to. Every wait therefore loops between idling the main looper and checking a condition,
 * with a 20 s wall-clock limit. settle drains the serial AsyncTask queue so requests from one step
 * do not spill into the next.
 */
package com.obtenia.duefun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obtenia.duefun.db.DueFunCache;
import com.obtenia.duefun.view.activity.LoginActivity;
import com.obtenia.duefun.view.activity.MainFragmentActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import server.StandInServer;

/** Starts the server stand-in once per test class and drives screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * The account the server knows as the demo user.
	 */
	public static final String DEMO_USER = "13800000000", DEMO_PWD = "123456";

	@BeforeClass
	public static void startServer() {
		StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StandInServer.stop();
	}

	/** Requests an earlier test queued run first, while its login is still cached: none runs logged out. */
	@Before
	public void freshCache() throws Exception {
		settle();
		DueFunCache.getInstance().clear();
	}

	/** Waits until every request task started so far has done its network part (they run one after another). */
	public static void settle() throws Exception {
		// An empty task used as a marker: SERIAL_EXECUTOR runs tasks one at a time in order, so
		// when it finishes, every task queued before it has finished too.
		FutureTask<Object> mark = new FutureTask<Object>(new Runnable() {
			public void run() {
			}
		}, null);
		AsyncTask.SERIAL_EXECUTOR.execute(mark);
		// Throws TimeoutException after 60 s, which fails the caller.
		mark.get(60, TimeUnit.SECONDS);
		// The looper is idled so results that tasks posted back to the main thread are delivered.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (requests run on background threads). */
	public static void idleUntil(Callable<Boolean> condition) {
		// The limit uses the wall clock, because the Robolectric clock only moves when told to.
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end)
					fail("condition not reached in 20 s");
				shadowOf(Looper.getMainLooper()).idle();
				// The sleep gives background request threads time to move forward.
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// One more idle after the condition holds, so the main-thread work it made possible runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Text of the latest toast shown through ToastUtil, or null. */
	public static String toast() {
		Toast t = ShadowToast.getLatestToast();
		if (t == null)
			return null;
		// The app's toasts use a custom view with toast_tv; if no toast has been shown, null is
		// returned.
		return ((TextView) t.getView().findViewById(R.id.toast_tv)).getText().toString();
	}

	/** Waits for the given toast text: the latest toast, or one shown meanwhile and replaced since. */
	public static void awaitToast(final String text) {
		// Only toasts shown after this call are scanned in the list.
		final int from = shownToasts().size();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				List<Toast> shown = shownToasts();
				for (int i = from; i < shown.size(); i++) {
					View v = shown.get(i).getView();
					// Toasts without a view are skipped.
					if (v != null && text.equals(((TextView) v.findViewById(R.id.toast_tv)).getText().toString()))
						return true;
				}
				// The latest toast is also accepted, even one shown before the call.
				return text.equals(toast());
			}
		});
	}

	private static List<Toast> shownToasts() {
		return shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
	}

	/** Waits until the activity starts another one and returns its intent. */
	public static Intent awaitStarted(final Activity act) {
		// A one-element array, because the anonymous class can only capture final locals.
		final Intent[] it = new Intent[1];
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns, so each start is seen only
				// once.
				it[0] = shadowOf(act).getNextStartedActivity();
				return it[0] != null;
			}
		});
		return it[0];
	}

	public static void assertStarted(Class<?> cls, Intent it) {
		assertEquals(cls.getName(), it.getComponent().getClassName());
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity act, int id) {
		// The decor view spans the whole window, action bar included.
		return text(act.getWindow().getDecorView(), id);
	}

	public static void type(Activity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	public static void click(Activity act, int id) {
		act.findViewById(id).performClick();
	}

	public static void click(View root, int id) {
		root.findViewById(id).performClick();
	}

	/** Logs in through LoginActivity against the stand-in; returns the login screen. */
	public static LoginActivity login(String name, String pwd) {
		LoginActivity act = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(act, R.id.login_edt_name, name);
		type(act, R.id.login_edt_pwd, pwd);
		click(act, R.id.login_btn_login);
		assertStarted(MainFragmentActivity.class, awaitStarted(act));
		return act;
	}

	public static LoginActivity loginDemo() {
		return login(DEMO_USER, DEMO_PWD);
	}

	public static <T extends Activity> T start(Class<T> cls, Intent it) {
		// Sets the component on the given intent itself, then creates, starts and resumes the
		// activity.
		return Robolectric.buildActivity(cls, it.setClassName("com.obtenia.duefun", cls.getName())).setup().get();
	}
}
