/*
 * Drives the settings screen under Robolectric. Before every test, start() calls AppStart.host()
 * and builds a fresh SettingActivity. Each test then taps views by id and checks what the screen,
 * the toasts, the dialogs and the stored state show. tap() drains the main looper after each
 * click, so work posted by a click has run before any assertion. The tests cover the collapsible
 * sections, binding and unbinding share accounts, the offline case, the save-folder round trip
 * through FolderSelectActivity into the export dialog, and the links to the FAQ, about and help
 * screens.
 */
package com.cysaza.qditorvix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.linkedin.LinkedIn;
import cn.sharesdk.twitter.Twitter;

import com.cysaza.qditorvix.AppStart;
import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.dialogs.SaveVideoDialog;
import com.cysaza.qditorvix.editeffect.FiveEditActivity;
import com.cysaza.qditorvix.util.StorageUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	SettingActivity setting;

	@Before
	public void start() throws Exception {
		AppStart.host();
		setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/**
	 * Clicks the view, then runs everything queued on the paused main looper, so toasts, dialogs
	 * and visibility changes the click posts exist before the caller asserts.
	 */
	private void tap(int id) {
		setting.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The cast is unchecked: an id that is not a CheckBox throws ClassCastException instead of
	 * failing an assertion.
	 */
	private boolean checked(int id) {
		return ((CheckBox) setting.findViewById(id)).isChecked();
	}

	@Test
	public void sectionsOpenAndCloseWithTheirArrows() {
		// Each pair is a header id and the body it toggles.
		int[][] sections = { { R.id.shangchuan_set, R.id.shangchuan_body }, { R.id.shejiao_set, R.id.shejiao_body } };
		for (int[] s : sections) {
			TextView head = (TextView) setting.findViewById(s[0]);
			// The body starts open, so the first tap must hide it and set the show_more arrow, and
			// the second tap must show it again with the down arrow.
			for (boolean open : new boolean[] { false, true }) {
				tap(s[0]);
				assertEquals(open, setting.findViewById(s[1]).isShown());
				// Index 2 of getCompoundDrawables is the right-hand drawable, since the order is
				// left, top, right, bottom.
				assertEquals(open ? R.drawable.set_item_down_arrow : R.drawable.show_more,
						shadowOf(head.getCompoundDrawables()[2]).getCreatedFromResId());
			}
		}
	}

	@Test
	public void unboundAccountsAuthoriseAndTheBoxFollows() throws Exception {
		assertFalse(checked(R.id.facebook_checkbox));
		tap(R.id.facebook_relative);
		assertEquals("completed at Facebook", ShadowToast.getTextOfLatestToast());
		assertTrue(checked(R.id.facebook_checkbox));
		assertTrue(setting.findViewById(R.id.facebook_image).isEnabled());
		// Twitter and LinkedIn are bound by tapping the checkbox itself rather than the row, and
		// both paths must end checked.
		tap(R.id.twitter_checkbox);
		assertTrue(checked(R.id.twitter_checkbox));
		tap(R.id.linkedin_checkbox);
		assertTrue(checked(R.id.linkedin_checkbox));
		// the platform reports a cancel or an error from its own thread: the row shows unbound
		final Platform twitter = ShareSDK.getPlatform(setting, Twitter.NAME);
		final Platform linkedIn = ShareSDK.getPlatform(setting, LinkedIn.NAME);
		// Because the callbacks arrive off the main thread, the activity has to post its UI
		// changes. The idle after the join is what runs them.
		Thread sdk = new Thread() {
			public void run() {
				setting.onCancel(twitter, Platform.ACTION_USER_INFOR);
				setting.onError(linkedIn, Platform.ACTION_USER_INFOR, new Exception("refused"));
			}
		};
		sdk.start();
		// Waits at most 5 s for the callback thread. If the thread is still running, the test
		// carries on.
		sdk.join(5000);
		shadowOf(Looper.getMainLooper()).idle();
		// LinkedIn's toast is the latest because onError runs after onCancel on the same thread.
		// The earlier Twitter toast is checked with showedToast, which searches every toast shown.
		assertEquals("error at LinkedIn", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowToast.showedToast("canceled at Twitter"));
		assertFalse(checked(R.id.twitter_checkbox));
		assertFalse(checked(R.id.linkedin_checkbox));
		assertFalse(setting.findViewById(R.id.linkedin_image).isEnabled());
		// Facebook, bound earlier, is untouched by the other platforms' failures.
		assertTrue(checked(R.id.facebook_checkbox));
	}

	@Test
	public void boundAccountIsUnboundOnlyOnYes() {
		// Binds Facebook through its row first, so the later checkbox tap reaches the unbind
		// question instead of authorising.
		tap(R.id.facebook_relative);
		Platform facebook = ShareSDK.getPlatform(setting, Facebook.NAME);
		assertTrue(facebook.isValid());
		// a bound account stays bound when the question is answered no, though its box was tapped
		tap(R.id.facebook_checkbox);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("Unbind your Facebook account?", ((TextView) ask.findViewById(R.id.unbind_text)).getText().toString());
		// Cancel must leave both the box and isValid() as they were, even though a tapped CheckBox
		// normally toggles itself.
		ask.findViewById(R.id.unbind_cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(checked(R.id.facebook_checkbox));
		assertTrue(facebook.isValid());

		// A tap on the row of a bound account raises the same question as a tap on its box.
		tap(R.id.facebook_relative);
		ask = ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.unbind_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		assertFalse(checked(R.id.facebook_checkbox));
		assertFalse(setting.findViewById(R.id.facebook_image).isEnabled());
		assertFalse(facebook.isValid());
		// a new activity reads the stored state
		Activity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertFalse(((CheckBox) again.findViewById(R.id.facebook_checkbox)).isChecked());
	}

	@Test
	public void offlineTheAccountRowsOnlySayThereIsNoNetwork() {
		// Replaces the active network with a disconnected Wi‑Fi entry, so any connectivity check
		// made by the activity sees no network.
		ConnectivityManager cm = (ConnectivityManager) setting.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		tap(R.id.twitter_relative);
		assertEquals(setting.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		assertFalse(ShareSDK.getPlatform(setting, Twitter.NAME).isValid());
		assertFalse(checked(R.id.twitter_checkbox));
		// No dialog at all: offline, the row neither authorises nor opens the unbind question.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void chosenSaveFolderIsShownRememberedAndOfferedOnExport() {
		TextView path = (TextView) setting.findViewById(R.id.save_path_set);
		// Before any choice, the label shows the default StorageUtil.SAVE_VIDEO_PATH.
		assertEquals(StorageUtil.SAVE_VIDEO_PATH, path.getText().toString());
		File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
		// mkdirs returns false when the folder already exists, so this also asserts that the test
		// storage starts without Movies.
		assertTrue(movies.mkdirs());
		tap(R.id.save_path_img);
		// The picker is started for a result. The same intent is later passed to receiveResult so
		// the answer matches that request.
		Intent pick = shadowOf(setting).getNextStartedActivityForResult().intent;
		assertEquals(FolderSelectActivity.class.getName(), pick.getComponent().getClassName());

		Activity folders = Robolectric.buildActivity(FolderSelectActivity.class, pick).setup().get();
		ListView list = (ListView) folders.findViewById(R.id.folder_list);
		// The loop keeps scanning after a match. Entering a folder refills the list, so later
		// indexes refer to the new contents.
		for (int i = 0; i < list.getCount(); i++) {
			if ("Movies".equals(list.getItemAtPosition(i))) {
				list.performItemClick(null, i, i);
			}
		}
		assertEquals(movies.getAbsolutePath(), ((TextView) folders.findViewById(R.id.folder_path)).getText().toString());
		folders.findViewById(R.id.folder_choose).performClick();
		assertTrue(folders.isFinishing());
		// 2 is the result code the picker returns for a chosen folder. The setting screen receives
		// it together with the picker's result intent, which holds the path.
		assertEquals(2, shadowOf(folders).getResultCode());
		shadowOf(setting).receiveResult(pick, 2, shadowOf(folders).getResultIntent());

		// The path must agree in three places: the label updated in place, a newly built
		// SettingActivity, and the export dialog. This shows that all three read one stored value.
		assertEquals(movies.getAbsolutePath(), path.getText().toString());
		Activity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals(movies.getAbsolutePath(), ((TextView) again.findViewById(R.id.save_path_set)).getText().toString());
		// The editor activity is built without setup() and handed to the dialog with two string
		// arguments.
		SaveVideoDialog save = new SaveVideoDialog(Robolectric.buildActivity(FiveEditActivity.class).get(), "1", "p");
		save.show();
		assertEquals(movies.getAbsolutePath(), ((TextView) save.findViewById(R.id.save_path_textview)).getText().toString());
	}

	@Test
	public void faqAboutAndHelpOpenAndBackCloses() {
		// rows and screens are parallel arrays: tapping rows[i] must start screens[i].
		int[] rows = { R.id.setting_faq, R.id.setting_about, R.id.setting_help };
		Class<?>[] screens = { FaqActivity.class, AboutActivity.class, GuideActivity.class };
		for (int i = 0; i < rows.length; i++) {
			tap(rows[i]);
			Intent next = shadowOf(setting).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// asSubclass turns Class<?> into the Class<? extends Activity> that buildActivity
			// needs. It throws if an entry is not an Activity.
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup().get();
			// Only the FAQ screen's back button is checked. The about and help intents must
			// instead carry isHelp=true.
			if (screen instanceof FaqActivity) {
				screen.findViewById(R.id.back).performClick();
				assertTrue(screen.isFinishing());
			} else {
				assertTrue(next.getBooleanExtra("isHelp", false));
			}
		}
		// The settings screen's own back button finishes it.
		tap(R.id.back);
		assertTrue(setting.isFinishing());
	}
}
