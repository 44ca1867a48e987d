/*
 * Robolectric tests of app start-up and of the resource table. The first test follows the launcher
 * path: the launch intent resolves to GuideActivity; paging to its last page and tapping there
 * records that the guide was shown and opens LoginActivity; a second launch goes straight to login
 * and finishes itself. The second test checks that every R field naming a defined resource
 * resolves to a resource of that same type and entry name.
 */
package com.obtenia.duefun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.obtenia.duefun.db.DueFunSp;
import com.obtenia.duefun.view.activity.GuideActivity;
import com.obtenia.duefun.view.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

public class AppStartTest extends AppTestBase {

	@Test
	public void launcherShowsGuideThenLoginAndLaterStartsSkipIt() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof DueFunApp);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.obtenia.duefun");
		assertEquals(GuideActivity.class.getName(), launch.getComponent().getClassName());

		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, launch).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_viewpager);
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(3);
		// Idling lets the pager lay out the new page before its children are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View last = pager.getChildAt(pager.getChildCount() - 1);
		// A press and release 50 ms and 2 px apart, so the page sees a tap rather than a swipe.
		long t = SystemClock.uptimeMillis();
		last.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
		last.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 298, 300, 0));
		assertTrue(DueFunSp.getBoolean("sp.guide.showed", false));
		assertStarted(LoginActivity.class, shadowOf(guide).getNextStartedActivity());

		GuideActivity again = Robolectric.buildActivity(GuideActivity.class, launch).setup().get();
		assertStarted(LoginActivity.class, shadowOf(again).getNextStartedActivity());
		assertTrue(again.isFinishing());
	}

	@Test
	public void committedRIdsResolveToResourcesOfTheirTypeAndName() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getClasses()) {
			// styleable holds attribute arrays and indices rather than resource ids, so getInt and
			// lookup would not apply there.
			if (type == R.styleable.class)
				continue;
			for (Field f : type.getFields()) {
				int id = f.getInt(null);
				try {
					assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
					assertEquals(f.getName(), res.getResourceEntryName(id));
					checked++;
				} catch (Resources.NotFoundException undefined) {
					// R names more resources than the screens use; only defined ones must match
				}
			}
		}
		// Requires that many resources were actually checked, so an R with almost nothing defined
		// cannot pass.
		assertTrue(checked > 500);
	}
}
