/*
 * Tests the home screen's network behaviour: the register and daily login calls, the banners and
 * what their clicks open, the festival image, and the screen without a network. setUp deletes
 * register.txt and login.txt in WORK, so lines counts only what the current test caused there.
 * Tests that need the server start StandIn themselves, and tearDown stops it. The package-visible
 * waitFor polls a condition while idling the main looper; other tests in the package call it too.
 */
package com.cysaza.qditorvix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;

import com.cysaza.qditorvix.AppStart;
import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.application.BanbanApp;
import com.cysaza.qditorvix.bean.FestivalInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeOnlineTest {
	/**
	 * Defaults to target/standin-work unless the standin.work system property names another
	 * folder.
	 */
	private static final File WORK = new File(System.getProperty("standin.work", "target/standin-work"));

	@Before
	public void setUp() throws Exception {
		AppStart.host();
		new File(WORK, "register.txt").delete();
		new File(WORK, "login.txt").delete();
	}

	@After
	public void tearDown() {
		StandIn.stop();
	}

	/** Waits (bounded) for the app's threads, running the main looper meanwhile. */
	static void waitFor(BooleanSupplier done) throws Exception {
		// 500 tries at 20 ms each give roughly ten seconds, plus looper time, before the final
		// assert fails.
		waitFor(500, done);
	}

	static void waitFor(int tries, BooleanSupplier done) throws Exception {
		// The condition is checked before each sleep, so one that is already true returns at once.
		// When the tries run out, the assertTrue fails the test rather than returning false.
		for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			// Idling the main looper runs what the app's threads posted to it, so their results
			// reach the views between polls.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static int lines(String name) {
		try {
			File f = new File(WORK, name);
			// A missing file counts as zero lines. An IOException becomes an AssertionError, so
			// lines can be called inside BooleanSupplier lambdas, which cannot throw checked
			// exceptions.
			return f.exists() ? Files.readAllLines(f.toPath()).size() : 0;
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void firstRunRegistersAndLaterStartsLogInOnceADay() throws Exception {
		StandIn.start(new File("stubs/serverdata"));
		Robolectric.buildActivity(MainActivity.class).setup();
		// The first start registers exactly once, and the body written must contain
		// "pv":"android".
		waitFor(() -> lines("register.txt") == 1);
		assertTrue(new String(Files.readAllBytes(new File(WORK, "register.txt").toPath())).contains("\"pv\":\"android\""));

		Robolectric.buildActivity(MainActivity.class).setup(); // same day: nothing sent
		// Moving uploadTime in the banban preferences to an earlier day makes the third start
		// count as a later day. commit writes it before that start reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("banban", Context.MODE_PRIVATE).edit()
				.putString("uploadTime", "20000101").commit();
		Robolectric.buildActivity(MainActivity.class).setup(); // a later day: login once
		waitFor(() -> lines("login.txt") == 1);
		// The extra sleep lets any late duplicate arrive before both counts are required to be
		// exactly one.
		Thread.sleep(200);
		assertEquals(1, lines("register.txt"));
		assertEquals(1, lines("login.txt"));
	}

	@Test
	public void unpaidHomeShowsBannersThatOpenThePayDialogAndThePage() throws Exception {
		StandIn.start(new File("stubs/serverdata"));
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Both banners and mService arrive asynchronously, and the banner clicks below depend on
		// them.
		waitFor(() -> home.viewFlipper.getChildCount() == 2 && home.mService != null);
		for (int i = 0; i < 2; i++) {
			ImageView banner = (ImageView) home.viewFlipper.getChildAt(i);
			assertEquals(360, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
		}

		home.viewFlipper.performClick(); // first banner: the pay dialog
		AlertDialog pay = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.pay_mesage), shadowOf(pay).getMessage().toString());
		pay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Every running thread whose class name starts with MainActivity$, an inner class of the
		// home screen, is joined. This ensures the billing call is done before the looper runs its
		// answer.
		for (Thread t : Thread.getAllStackTraces().keySet()) // the billing call's thread ends
			if (t.getClass().getName().startsWith(MainActivity.class.getName() + "$"))
				t.join();
		shadowOf(Looper.getMainLooper()).idle(); // the billing stand-in answers unpaid: no buy screen, nothing unlocked
		assertNull(shadowOf(home).getNextStartedActivityForResult());
		assertFalse(((BanbanApp) home.getApplication()).getUserPaid());
		assertNull(ShadowToast.getTextOfLatestToast());

		home.viewFlipper.showNext(); // second banner: its page in the browser
		home.viewFlipper.performClick();
		Intent page = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://www.res-host.example/images/banner_web.png", page.getDataString());
	}

	@Test
	public void festivalImageShowsAndOpensTheFestival() throws Exception {
		StandIn.start(new File("stubs/serverdata"));
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> home.ivFestival.hasOnClickListeners());
		assertEquals(120, ((BitmapDrawable) home.ivFestival.getDrawable()).getBitmap().getWidth());
		home.ivFestival.performClick();
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(FestivalActivity.class.getName(), open.getComponent().getClassName());
		// The festival info travels as a Serializable extra named festival, and its
		// festival_interface must match the served value.
		FestivalInfo festival = (FestivalInfo) open.getSerializableExtra("festival");
		assertEquals("http://www.res-host.example/active.php?act=festival_goods", festival.festival_interface);
	}

	@Test
	public void offlineHomeWorksWithoutBanners() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null); // and no server answers
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Nothing is expected to arrive, so a fixed half-second sleep and one idle replace waitFor
		// and let any failed attempt finish before the checks.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, home.viewFlipper.getChildCount());
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // the empty flipper flips after 4 s
		// Flipping an empty flipper must not end the activity, and the displayed child stays 0.
		assertFalse(home.isFinishing());
		assertEquals(0, home.viewFlipper.getDisplayedChild());
		// Without server data the festival image gets no listener and nothing is registered, yet
		// the shoot button still starts an activity.
		assertFalse(home.ivFestival.hasOnClickListeners());
		assertEquals(0, lines("register.txt"));
		home.findViewById(R.id.btnShoot).performClick();
		assertNotNull(shadowOf(home).getNextStartedActivity());
	}
}
