/*
 * Tests the effect store (EffectListActivity) and its category list (EfferListTypeActivity)
 * against StandIn, which is started on a copy of stubs/serverdata. It also tests the editor strips
 * whose first child opens the store and which pick up downloaded packs. The store's loads,
 * previews and downloads finish off the main thread, so the tests poll with waitFor instead of
 * idling once. StandIn is stopped after each test. The cases cover paging while scrolling, the
 * hottest and newest tabs, a category pick, the purchase offer when unpaid, a download through to
 * the database and the editor, a failed connection followed by refresh, a refresh during a pending
 * load, and a download whose grid row was reused.
 */
package com.cysaza.qditorvix.activity;

import static com.cysaza.qditorvix.activity.HomeOnlineTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cysaza.qditorvix.AppStart;
import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.application.BanbanApp;
import com.cysaza.qditorvix.ShadowAssetList;
import com.cysaza.qditorvix.bean.ResInfo;
import com.cysaza.qditorvix.editeffect.FiveEditActivity;
import com.cysaza.qditorvix.sqlite.DBService;
import com.cysaza.qditorvix.util.StorageUtil;
import com.media.cysaza.Project;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowAssetList.class) // a phone's asset listing, for the editor's bundled effects
public class EffectStoreTest {
	/**
	 * Each test gets its own copy of the data in a folder that is deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		AppStart.host();
	}

	@After
	public void tearDown() {
		StandIn.stop();
	}

	/** The stand-in's data with one resource a page, and the gold frame (201) hotter than the snow frame. */
	private File data() throws Exception {
		// The path is relative to the working directory. Files.walk lists each directory before
		// its contents, so copying a directory entry creates it before its files are copied into
		// it.
		Path src = Paths.get("stubs/serverdata"), dst = tmp.getRoot().toPath().resolve("data");
		try (Stream<Path> files = Files.walk(src)) {
			for (Path p : (Iterable<Path>) files::iterator)
				Files.copy(p, dst.resolve(src.relativize(p).toString()));
		}
		// The leading newline keeps each appended key on its own line even if the file does not
		// end with a newline.
		Files.write(dst.resolve("server.properties"), "\npage_size=1\n".getBytes(), StandardOpenOption.APPEND);
		Files.write(dst.resolve("res/201/info.properties"), "\ndownloads=100\n".getBytes(), StandardOpenOption.APPEND);
		return dst.toFile();
	}

	/** The editor opened on two pictures, once its strips are filled. */
	static FiveEditActivity editor() throws Exception {
		ArrayList<Project.InputFile> list = new ArrayList<Project.InputFile>();
		for (int color : new int[] { Color.RED, Color.BLUE }) {
			// Writes two 64x48 PNGs, red and blue, named by their colour value, and lists them as
			// the project's inputs.
			File f = new File(StorageUtil.PICTURE_DEFAULT, "p" + color + ".png");
			f.getParentFile().mkdirs();
			Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(color);
			try (FileOutputStream out = new FileOutputStream(f)) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			list.add(new Project.InputFile(f.getPath(), "none"));
		}
		FiveEditActivity a = Robolectric.buildActivity(FiveEditActivity.class,
				new Intent().putExtra("fileList", list).putExtra("transition", true)).setup().get();
		for (int id : new int[] { R.id.anime_group, R.id.border_group, R.id.card_group, R.id.talk_group }) {
			ViewGroup strip = (ViewGroup) a.findViewById(id);
			// Each strip is ready once it holds more than its first child, the "more" button.
			waitFor(() -> strip.getChildCount() > 1);
		}
		return a;
	}

	/** Texts of the labels of a strip of the editor. */
	static ArrayList<String> labels(FiveEditActivity a, int id) {
		ArrayList<String> texts = new ArrayList<String>();
		ViewGroup strip = (ViewGroup) a.findViewById(id);
		for (int i = 0; i < strip.getChildCount(); i++)
			texts.add(((TextView) strip.getChildAt(i)).getText().toString());
		return texts;
	}

	private static String name(GridView grid, int i) {
		// getChildAt indexes the views on screen, so this only reads items that are currently
		// shown.
		return ((TextView) grid.getChildAt(i).findViewById(R.id.tv_res_name)).getText().toString();
	}

	private static EffectListActivity store(Intent intent) throws Exception {
		EffectListActivity store = Robolectric.buildActivity(EffectListActivity.class, intent).setup().get();
		// The store is returned only after its first page is drawn in the hottest grid.
		waitFor(() -> store.gridview_hotest.getChildCount() > 0);
		return store;
	}

	@Test
	public void storeFromTheEditorLoadsBothTabsAndMorePagesWhileScrolling() throws Exception {
		StandIn.start(data());
		FiveEditActivity editor = editor();
		((ViewGroup) editor.findViewById(R.id.anime_group)).getChildAt(0).performClick(); // "more"
		EffectListActivity store = store(shadowOf(editor).getNextStartedActivity());
		assertEquals(editor.getString(R.string.anime), store.effect_title.getText().toString());
		GridView hot = store.gridview_hotest;
		assertEquals("Balloons", name(hot, 0));
		// The size label ends in KB, and the first item's GIF preview is downloaded to the path
		// the database gives for 101.
		assertTrue(((TextView) hot.getChildAt(0).findViewById(R.id.tv_res_size)).getText().toString().endsWith("KB"));
		DBService db = new DBService(store);
		waitFor(() -> new File(db.getGifPathById(101)).isFile()); // its GIF preview

		// Called directly, as if the user stopped scrolling at the end. With one resource a page,
		// this loads page two and adds Leaves.
		store.onScrollStateChanged(hot, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // at the end
		waitFor(() -> hot.getChildCount() == 2);
		assertEquals("Leaves", name(hot, 1));

		store.tab_newest.performClick();
		waitFor(() -> store.gridview_newest.getChildCount() > 0);
		// The newest tab hides the hottest grid and lists Leaves first.
		assertEquals(View.GONE, hot.getVisibility());
		assertEquals("Leaves", name(store.gridview_newest, 0));
	}

	@Test
	public void unreachableServerShowsTheFailureAndRefreshLoadsAgain() throws Exception {
		InetAddress local = InetAddress.getLoopbackAddress();
		EffectListActivity store;
		try (ServerSocket silent = new ServerSocket(80, 1, local); Socket a = new Socket(local, 80);
				Socket b = new Socket(local, 80)) { // its queue is full: further connections time out
			store = Robolectric.buildActivity(EffectListActivity.class, new Intent().putExtra("type", 3)
					.putExtra("flag", 2).putExtra("effectTitle", "Stickers")).setup().get();
			waitFor(1000, () -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(store.getString(R.string.get_data_fail), ShadowToast.getTextOfLatestToast());
			assertEquals(0, store.gridview_hotest.getChildCount());
		}
		// With the sockets closed and StandIn running, refresh loads the stickers page and
		// downloads the thumbnail of 301.
		StandIn.start(data());
		store.findViewById(R.id.iv_refresh).performClick();
		waitFor(() -> store.gridview_hotest.getChildCount() > 0);
		assertEquals("Heart", name(store.gridview_hotest, 0));
		DBService db = new DBService(store);
		waitFor(() -> new File(db.getPicturePathById(301)).isFile()); // its thumbnail
	}

	@Test
	public void categoryPickOpensTheStoreOnItWithItsNameAndSortOrders() throws Exception {
		StandIn.start(data());
		EffectListActivity store = store(new Intent().putExtra("type", 2).putExtra("flag", 2).putExtra("effectTitle", "Frames"));
		store.findViewById(R.id.iv_type).performClick();
		// The category button starts the category list, which has a single entry, Classic. Picking
		// it starts a store for that category titled Classic.
		Intent toTypes = shadowOf(store).getNextStartedActivity();
		EfferListTypeActivity types = Robolectric.buildActivity(EfferListTypeActivity.class, toTypes).setup().get();
		ListView list = (ListView) types.findViewById(R.id.lv_effecttype);
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("Classic", ((TextView) list.getChildAt(0)).getText().toString());
		list.performItemClick(list.getChildAt(0), 0, 0);

		EffectListActivity category = store(shadowOf(types).getNextStartedActivity());
		assertEquals("Classic", category.effect_title.getText().toString());
		// 201 has 100 downloads, so the gold frame leads the hottest tab and the snow frame leads
		// the newest tab.
		assertEquals("Gold frame", name(category.gridview_hotest, 0));
		category.tab_newest.performClick();
		waitFor(() -> category.gridview_newest.getChildCount() > 0);
		assertEquals("Snow frame", name(category.gridview_newest, 0));
	}

	@Test
	public void downloadShowsProgressStoresThePackAndTheEditorAddsIt() throws Exception {
		StandIn.start(data());
		FiveEditActivity editor = editor();
		((ViewGroup) editor.findViewById(R.id.anime_group)).getChildAt(0).performClick();
		Intent storeIntent = shadowOf(editor).getNextStartedActivity();
		EffectListActivity unpaid = store(storeIntent);
		// Unpaid, the download button shows the purchase message and leaves no file.
		unpaid.gridview_hotest.getChildAt(0).findViewById(R.id.btn_res_download).performClick();
		assertEquals(unpaid.getString(R.string.pay_mesage), // unpaid: the purchase is offered, no download
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(new File(StorageUtil.DOWNLOAD_ANIME, "101").exists());
		((BanbanApp) editor.getApplication()).setUserPaid(true); // as if bought: set by the test alone
		// A new store is built from the same intent after the paid flag is set.
		EffectListActivity store = store(storeIntent);
		Button download = (Button) store.gridview_hotest.getChildAt(0).findViewById(R.id.btn_res_download);
		download.performClick();
		// A finished download disables the button, shows has_download and leaves progress at 1.
		// The pack file is written, and the database holds 101 under its English name.
		waitFor(() -> !download.isEnabled() && download.getText().toString().equals(store.getString(R.string.has_download)));
		assertEquals(1f, ((ResInfo) download.getTag()).downloadProgress, 0f);
		assertTrue(new File(StorageUtil.DOWNLOAD_ANIME, "101").length() > 0);
		DBService db = new DBService(store);
		assertTrue(db.isAnimeExistById(101));
		assertEquals("Balloons", db.getResNameById(101, "en"));

		// The editor's anime strip gains Balloons at position 2 with the add_anime_success toast,
		// and the pack's frames are unpacked under EFS_ANIME.
		waitFor(() -> labels(editor, R.id.anime_linear).get(2).equals("Balloons")); // back in the editor
		assertEquals(editor.getString(R.string.add_anime_success), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(StorageUtil.EFS_ANIME, "101/image/101_002.png").isFile());
	}

	@Test
	public void refreshWhileThePageIsStillLoadingLoadsItOnce() throws Exception {
		StandIn.start(data());
		CountDownLatch busy = new CountDownLatch(1), done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time in order. Holding it with this task queues both
		// the first load and the refresh's load before either runs.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { // an earlier task: the page's load waits for it
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		EffectListActivity store = Robolectric.buildActivity(EffectListActivity.class, new Intent().putExtra("type", 3)
				.putExtra("flag", 2).putExtra("effectTitle", "Stickers")).setup().get();
		store.findViewById(R.id.iv_refresh).performClick();
		busy.countDown();
		// Queued behind every load, so done reaches zero only after all of them have run. Idling
		// then applies what they posted to the main thread, and a count of 1, the page size, shows
		// the page was added once.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown); // after every load
		waitFor(() -> done.getCount() == 0 && store.gridview_hotest.getChildCount() > 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, store.gridview_hotest.getCount());
	}

	@Test
	public void downloadOfARowScrolledAwayIsStillRecorded() throws Exception {
		File data = data();
		// The appended page_size=18 replaces the 1 from data(). Copies of 101 as 103 to 120 give
		// more items than fit on the screen.
		Files.write(data.toPath().resolve("server.properties"), "\npage_size=18\n".getBytes(), StandardOpenOption.APPEND);
		Path res = data.toPath().resolve("res");
		for (int id = 103; id <= 120; id++) { // enough animations to scroll
			Files.createDirectories(res.resolve("" + id));
			try (Stream<Path> files = Files.list(res.resolve("101"))) {
				for (Path p : (Iterable<Path>) files::iterator)
					Files.copy(p, res.resolve(id + "/" + p.getFileName()));
			}
		}
		StandIn.start(data);
		((BanbanApp) RuntimeEnvironment.getApplication()).setUserPaid(true); // as if bought: set by the test alone
		EffectListActivity store = store(new Intent().putExtra("type", 1).putExtra("flag", 2).putExtra("effectTitle", "Animations"));
		Button download = (Button) store.gridview_hotest.getChildAt(2).findViewById(R.id.btn_res_download); // not 101: other cases check its file
		long id = ((ResInfo) download.getTag()).id;
		download.performClick();
		// Scrolling by the grid's height makes the grid reuse this row's view for another item, so
		// its tag changes.
		store.gridview_hotest.scrollListBy(store.gridview_hotest.getHeight()); // its row now shows another item
		assertNotEquals(id, ((ResInfo) download.getTag()).id);
		DBService db = new DBService(store);
		// The download still finishes and is recorded for the original id, and the reused button
		// keeps its enabled state.
		waitFor(() -> db.isAnimeExistById(id));
		assertTrue(download.isEnabled()); // the other item's button is left as it was
	}
}
