/*
 * Follows the launch path from AdverActivity through the swipe guide to MainActivity. It also
 * checks that the guide opened from help closes itself instead of going home. Fades and delayed
 * handlers are run by advancing the paused main looper with ShadowLooper. swipe() feeds the
 * ViewPager real touch events instead of calling setCurrentItem, so the guide's handling of an
 * over-swipe on the last page is exercised. The last test checks that each home button starts its
 * screen.
 */
package com.cysaza.qditorvix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cysaza.qditorvix.AppStart;
import com.cysaza.qditorvix.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartAndGuideTest {

	@Test
	public void launcherTapsAndSwipesReachTheHomeScreen() throws Exception {
		AppStart.host();
		Activity adver = Robolectric.buildActivity(AdverActivity.class).setup().get();
		// Three seconds of looper time let the logo's delayed steps finish before the first tap.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // logo fades in, then it takes taps
		adver.findViewById(R.id.iv_logo).performClick();
		View panel = adver.findViewById(R.id.iv_icon);
		// the second panel fades in and takes taps once the billing stand-in has answered (unpaid)
		for (int i = 0; i < 200 && !(panel.hasOnClickListeners() && panel.isShown() && panel.getAlpha() == 1f); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		assertEquals(View.VISIBLE, panel.getVisibility());
		panel.performClick(); // the interstitial stand-in shows and closes
		// Runs what the panel's click posted, after which AdverActivity has started the guide and
		// is finishing.
		shadowOf(Looper.getMainLooper()).idle();
		Intent toGuide = shadowOf(adver).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), toGuide.getComponent().getClassName());
		assertTrue(adver.isFinishing());

		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, toGuide).setup().get();
		ViewGroup dots = (ViewGroup) guide.findViewById(R.id.guide_dots);
		// Pages are indexed from 0, so reaching the last page takes last swipes.
		int last = guide.viewPager.getAdapter().getCount() - 1;
		for (int page = 1; page <= last; page++) {
			swipe(guide.viewPager, 0.8f, 0.1f);
			assertEquals(page, guide.viewPager.getCurrentItem());
			// The dot for the current page gets the focused drawable and the one before it reverts
			// to the plain one, so the indicator follows every page.
			assertEquals(R.drawable.ic_page_indicator_focused, shadowOf(dots.getChildAt(page).getBackground()).getCreatedFromResId());
			assertEquals(R.drawable.ic_page_indicator, shadowOf(dots.getChildAt(page - 1).getBackground()).getCreatedFromResId());
			assertFalse(guide.isFinishing());
		}
		// A further leftward swipe cannot change the page, and in the launch flow the guide
		// answers it by starting MainActivity and finishing.
		swipe(guide.viewPager, 0.8f, 0.1f); // over-swipe on the last page
		Intent toHome = shadowOf(guide).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), toHome.getComponent().getClassName());
		assertTrue(guide.isFinishing());
		Activity home = Robolectric.buildActivity(MainActivity.class, toHome).setup().get();
		assertTrue(home.findViewById(R.id.btnShoot).isShown());
	}

	@Test
	public void helpOpensTheGuideThatClosesOnlyAtItsEnd() throws Exception {
		AppStart.host();
		Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.btnHelp).performClick();
		Intent help = shadowOf(home).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), help.getComponent().getClassName());
		assertTrue(help.getBooleanExtra("isHelp", false));

		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, help).setup().get();
		// On page 0 a rightward drag has no page to go to and must not finish the guide.
		swipe(guide.viewPager, 0.1f, 0.8f); // back-swipe on the first page does nothing
		assertFalse(guide.isFinishing());
		int last = guide.viewPager.getAdapter().getCount() - 1;
		for (int page = 1; page <= last; page++) {
			swipe(guide.viewPager, 0.8f, 0.1f);
			assertFalse(guide.isFinishing());
		}
		swipe(guide.viewPager, 0.8f, 0.1f);
		// With isHelp set, the over-swipe only finishes the guide and starts no activity.
		assertTrue(guide.isFinishing());
		assertNull(shadowOf(guide).getNextStartedActivity());
	}

	@Test
	public void homeButtonsOpenTheirScreens() throws Exception {
		AppStart.host();
		Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		int[] buttons = { R.id.btnShoot, R.id.btnImport, R.id.btnOpen, R.id.app_set };
		Class<?>[] screens = { TakePhoneActivity.class, ImportFileActivity.class, MyWorkActivity.class,
				SettingActivity.class };
		// getNextStartedActivity removes the intent it returns, so each pass sees only the intent
		// started by its own button.
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** A finger drag across the pager from one fraction of its width to another, then release. */
	private static void swipe(ViewPager pager, float from, float to) {
		// Positions are fractions of the width: 0.8 → 0.1 drags leftward toward the next page, 0.1
		// → 0.8 rightward. y stays at mid-height.
		int w = pager.getWidth();
		float y = pager.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, w * from, y, 0));
		// Five moves, 10 ms of looper time apart. From 0.8 to 0.1 on a 1000 px pager, x runs 660,
		// 520, 380, 240, 100.
		for (int i = 1; i <= 5; i++) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			float x = w * (from + (to - from) * i / 5);
			pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, w * to, y, 0));
		// One second of looper time lets the pager's settling scroll and page-change callbacks
		// finish before the caller asserts.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}
}
