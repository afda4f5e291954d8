/*
 * Tests the import screen through its views and touch events, using static helpers that other
 * tests can also call. setUp empties the parent of DCIM_PATH, where the app's storage folders lie.
 * Each test then writes PNG files with chosen modified times, and start builds the screen and
 * polls until the picture grid has an adapter. Files are chosen by grid taps, long-press drags or
 * the More dialog. They are read back from the strip's children and the cells' tick visibility, or
 * through editorFiles from the fileList extra sent to the editor on OK. Search results and
 * thumbnails arrive only after real time passes, so the helpers alternate short sleeps with 50 ms
 * idles of the main looper.
 */
package com.cysaza.qditorvix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cysaza.qditorvix.AppStart;
import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.editeffect.FiveEditActivity;
import com.cysaza.qditorvix.util.StorageUtil;
import com.media.cysaza.Project;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** The import screen: search, choose, order, rotate and hand the files to the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportFileActivityTest {
	static final String PICS = StorageUtil.PICTURE_DEFAULT;

	@Before
	public void setUp() throws Exception {
		AppStart.host();
		// the app's storage paths are fixed at class load: empty them between tests
		clear(new File(StorageUtil.DCIM_PATH).getParentFile());
	}

	/**
	 * Deletes depth first: each child's contents go before the child, so directories are empty
	 * when deleted. dir itself is kept. A plain file or a missing folder stops at once because
	 * listFiles returns null.
	 */
	static void clear(File dir) {
		File[] children = dir.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			clear(children[i]);
			children[i].delete();
		}
	}

	/** a 64x48 picture modified at the given second */
	static String png(String dir, String name, long second) throws Exception {
		// Missing parent folders are created first. The content is always a PNG even for .mp4
		// names; for videos the metadata added later is what decides.
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The second is turned into milliseconds, so the newest-first search order follows the
		// given seconds.
		f.setLastModified(second * 1000);
		return f.getPath();
	}

	static void pngs(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			// p0 is the newest at second 1000 and each later index is one second older, so when
			// only these exist grid position i holds p<i>.
			png(PICS, "p" + i + ".png", 1000 - i);
		}
	}

	static void idle() {
		// Advances the main looper by 50 ms of scheduled time, running whatever falls due in that
		// span.
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** starts the screen and waits (bounded) for the search to fill the pictures grid */
	static ImportFileActivity start(Intent intent) throws Exception {
		ImportFileActivity a = Robolectric.buildActivity(ImportFileActivity.class, intent).setup().get();
		waitForGrid(a, R.id.dgv_picture_list);
		return a;
	}

	static GridView waitForGrid(Activity a, int id) throws Exception {
		GridView grid = a.findViewById(id);
		// Up to 200 polls of 10 ms, about two seconds. Unlike waitFor, this returns the grid even
		// if no adapter appears and leaves the caller's asserts to fail. The extra idle lets the
		// adapter's first layout run.
		for (int i = 0; i < 200 && grid.getAdapter() == null; i++) {
			Thread.sleep(10);
			idle();
		}
		idle();
		return grid;
	}

	static GridView grid(Activity a) {
		return a.findViewById(R.id.dgv_picture_list);
	}

	static ViewGroup strip(Activity a) {
		return a.findViewById(R.id.selected_file);
	}

	static Bitmap thumb(Activity a, int i) {
		return ((BitmapDrawable) ((ImageView) strip(a).getChildAt(i).findViewById(R.id.iv_file)).getDrawable()).getBitmap();
	}

	static void tapItem(GridView grid, int pos) {
		// getChildAt takes an index among the visible children, so the first visible position is
		// subtracted; pos serves as both position and id.
		grid.performItemClick(grid.getChildAt(pos - grid.getFirstVisiblePosition()), pos, pos);
		idle();
	}

	static int tick(GridView grid, int pos) {
		// Unlike tapItem, this indexes children directly, so it matches grid positions only while
		// the grid shows from position 0.
		return grid.getChildAt(pos).findViewById(R.id.iv_select).getVisibility();
	}

	static int[] center(View v) {
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		// Window coordinates of the view's middle: for example, a 40x30 view at (10, 20) gives
		// (30, 35).
		return new int[] {loc[0] + v.getWidth() / 2, loc[1] + v.getHeight() / 2};
	}

	/**
	 * Down time of the current gesture, shared between touch calls so that every event of one
	 * gesture carries the same downTime.
	 */
	static long down;

	/** a finger on the screen at window coordinates */
	static void touch(Activity a, int action, int[] at) {
		// Only ACTION_DOWN starts a new gesture time; moves and ups reuse the last one.
		down = action == MotionEvent.ACTION_DOWN ? SystemClock.uptimeMillis() : down;
		a.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0], at[1], 0));
		idle();
	}

	static void drag(Activity a, int[] from, int[] to) {
		touch(a, MotionEvent.ACTION_DOWN, from);
		// Holding past the long press timeout, plus 100 ms, makes the press a long press before
		// the finger moves, which is what starts a drag.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		touch(a, MotionEvent.ACTION_MOVE, to);
		touch(a, MotionEvent.ACTION_UP, to);
	}

	static void tap(Activity a, int[] at) {
		touch(a, MotionEvent.ACTION_DOWN, at);
		touch(a, MotionEvent.ACTION_UP, at);
	}

	/** "OK": the editor's files as "name:transpose ..." */
	static String editorFiles(Activity a) {
		click(a, R.id.riv_certain);
		Intent next = shadowOf(a).getNextStartedActivity();
		// The intent must name FiveEditActivity and carry transition true. Each InputFile becomes
		// name:transpose, for example a.png:clock after one right turn, and trim drops the
		// trailing space.
		assertEquals(FiveEditActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("transition", false));
		StringBuilder sb = new StringBuilder();
		for (Project.InputFile f : (ArrayList<Project.InputFile>) next.getSerializableExtra("fileList")) {
			sb.append(new File(f.url).getName()).append(':').append(f.transpose).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void searchFillsTheGridsNewestFirstSkippingHiddenScreenshotAndOutputFolders() throws Exception {
		ImportFileActivity empty = start(null);
		// A screen that finds nothing toasts no_picture_toast. It is kept open to check, at the
		// end, that it searches again.
		assertEquals(empty.getString(R.string.no_picture_toast), ShadowToast.getTextOfLatestToast());

		png(StorageUtil.DCIM_PATH + "/Camera", "old.png", 1000);
		png(PICS, "new.png", 3000);
		png(StorageUtil.DOWNLOAD_LOCALE, "mid.jpg", 2000);
		png(StorageUtil.DCIM_PATH + "/.thumbnails", "hidden.png", 4000);
		png(StorageUtil.DCIM_PATH + "/Screenshots", "shot.png", 4000);
		png(StorageUtil.SAVE_VIDEO_PATH, "out.png", 4000);
		String video = png(StorageUtil.MOVIE_DEFAULT, "clip.mp4", 1000);
		png(StorageUtil.MOVIE_DEFAULT, "broken.mp4", 1000);	// no duration: not a video
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");

		ImportFileActivity a = start(null);
		GridView pictures = grid(a);
		// Of the six picture files only three count, because the .thumbnails, Screenshots and
		// SAVE_VIDEO_PATH folders are skipped. Their order follows modified seconds 3000, 2000 and
		// 1000.
		assertEquals(3, pictures.getAdapter().getCount());
		assertTrue(((String) pictures.getAdapter().getItem(0)).endsWith("new.png"));
		assertTrue(((String) pictures.getAdapter().getItem(1)).endsWith("mid.jpg"));
		assertTrue(((String) pictures.getAdapter().getItem(2)).endsWith("old.png"));

		click(a, R.id.rb_video);
		GridView videos = waitForGrid(a, R.id.dgv_video_list);
		assertEquals(View.VISIBLE, videos.getVisibility());
		assertEquals(View.GONE, pictures.getVisibility());
		// Only clip.mp4 has a duration, so broken.mp4 stays out of the videos.
		assertEquals(1, videos.getAdapter().getCount());
		assertEquals(video, videos.getAdapter().getItem(0));

		// the screen that found no pictures searches again when they are shown again
		click(empty, R.id.rb_video);
		waitForGrid(empty, R.id.dgv_video_list);
		click(empty, R.id.rb_pic);
		// Polls for up to about two seconds until the latest dialog stops showing, then the
		// repeated search must have found the three pictures.
		for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(3, grid(empty).getAdapter().getCount());
	}

	@Test
	@Config(qualifiers = "h2000dp")	// all 51 cells on screen
	public void aTapSelectsUpToFiftyFilesIntoTheStrip() throws Exception {
		pngs(51);
		ImportFileActivity a = start(null);
		GridView grid = grid(a);
		// A second tap on the same cell deselects it, hiding its tick and emptying the strip.
		tapItem(grid, 0);
		assertEquals(View.VISIBLE, tick(grid, 0));
		assertEquals(1, strip(a).getChildCount());
		tapItem(grid, 0);
		assertEquals(View.GONE, tick(grid, 0));
		assertEquals(0, strip(a).getChildCount());

		// Tapping all 51 cells selects positions 0 to 49. The tap on position 50 shows
		// import_limit_toast and leaves that cell unticked.
		for (int i = 0; i < 51; i++) {
			tapItem(grid, i);
		}
		assertEquals(a.getString(R.string.import_limit_toast), ShadowToast.getTextOfLatestToast());
		assertEquals(50, strip(a).getChildCount());
		assertEquals(View.GONE, tick(grid, 50));
	}

	@Test
	public void theStripTakesDropsReordersRotatesAndDeletes() throws Exception {
		png(PICS, "a.png", 3000);
		png(PICS, "b.png", 2000);
		png(PICS, "c.png", 1000);
		ImportFileActivity a = start(null);
		GridView grid = grid(a);
		tapItem(grid, 0);
		tapItem(grid, 1);

		// c dragged from the grid onto the left half of b lands between a and b
		int[] drop = center(strip(a).getChildAt(1));
		// Four pixels left of b's center is its left half, so the drop goes before b. Further
		// below, four pixels right of a center puts the drop after that item.
		drop[0] -= 4;
		drag(a, center(grid.getChildAt(2)), drop);
		assertEquals("a.png:none c.png:none b.png:none", editorFiles(a));
		// A cell dragged into the strip is ticked like a tapped one. Dragging it again only toasts
		// pic_have_toast, and the strip stays at three.
		assertEquals(View.VISIBLE, tick(grid, 2));
		drag(a, center(grid.getChildAt(2)), drop);
		assertEquals(a.getString(R.string.pic_have_toast), ShadowToast.getTextOfLatestToast());
		assertEquals(3, strip(a).getChildCount());

		// a held and moved past c
		int[] past = center(strip(a).getChildAt(1));
		// a, at index 0, is dropped just right of c's center at index 1, so it lands after c.
		past[0] += 4;
		drag(a, center(strip(a).getChildAt(0)), past);
		assertEquals("c.png:none a.png:none b.png:none", editorFiles(a));

		// a tapped: its menu; right turns the thumbnail upright, then left, left
		int[] item = center(strip(a).getChildAt(1));
		tap(a, item);
		assertEquals(View.VISIBLE, a.findViewById(R.id.rotate_relative).getVisibility());
		click(a, R.id.rotate_right);
		assertEquals(View.GONE, a.findViewById(R.id.rotate_relative).getVisibility());
		// A 64x48 thumbnail turned a quarter is taller than wide. One right turn gives transpose
		// clock, and two left turns from clock give cclock.
		assertTrue(thumb(a, 1).getHeight() > thumb(a, 1).getWidth());
		assertEquals("c.png:none a.png:clock b.png:none", editorFiles(a));
		tap(a, item);
		click(a, R.id.rotate_left);
		tap(a, item);
		click(a, R.id.rotate_left);
		assertEquals("c.png:none a.png:cclock b.png:none", editorFiles(a));

		tap(a, item);
		click(a, R.id.delete_one);
		assertEquals("c.png:none b.png:none", editorFiles(a));
		// Grid positions follow newest first: a is 0, b is 1 and c is 2. Deleting a clears tick 0,
		// and delete_all clears ticks 1 and 2.
		assertEquals(View.GONE, tick(grid, 0));
		tap(a, item);
		click(a, R.id.delete_all);
		assertEquals(0, strip(a).getChildCount());
		assertEquals(View.GONE, tick(grid, 1));
		assertEquals(View.GONE, tick(grid, 2));
	}

	@Test
	public void moreBrowsesFoldersAndSelectsInTheScreen() throws Exception {
		png(Environment.getExternalStorageDirectory() + "/Trip", "sea.png", 1000);
		ImportFileActivity a = start(null);
		click(a, R.id.iv_more);
		Dialog dialog = ShadowDialog.getLatestDialog();
		clickRow(dialog, "Trip");
		// The dialog shows the folder as a path below the external storage root, so opening Trip
		// displays /Trip.
		assertEquals("/Trip", ((TextView) dialog.findViewById(R.id.mPath)).getText().toString());
		clickRow(dialog, "sea.png");
		dialog.findViewById(R.id.buttonConfirm).performClick();
		// Confirming closes the dialog and adds the chosen file to the screen's strip.
		assertFalse(dialog.isShowing());
		assertEquals(1, strip(a).getChildCount());
		assertEquals("sea.png:none", editorFiles(a));
	}

	@Test
	public void moreFilesAVideoAsAVideoWhileThePicturesAreShown() throws Exception {
		String video = png(StorageUtil.MOVIE_DEFAULT, "clip.mp4", 1000);
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		// The 90 degree rotation is expected to appear as transpose clock in the editor's list at
		// the end.
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
		// the dialog browses the storage that the app's folders were fixed to
		ShadowEnvironment.setExternalStorageDirectory(new File(StorageUtil.MOVIE_DEFAULT).getParentFile().toPath());
		ImportFileActivity a = start(null);
		click(a, R.id.rb_video);
		GridView videos = waitForGrid(a, R.id.dgv_video_list);
		tapItem(videos, 0);
		for (int pass = 0; pass < 2; pass++) {	// off, then on again, from the pictures
			click(a, R.id.rb_pic);
			click(a, R.id.iv_more);
			Dialog dialog = ShadowDialog.getLatestDialog();
			clickRow(dialog, "Movies");
			clickRow(dialog, "clip.mp4");
			dialog.findViewById(R.id.buttonConfirm).performClick();
			// On pass 0 the video, already chosen from its grid, is chosen again in the dialog,
			// which removes it and leaves the strip empty. Pass 1 adds it back. So the strip count
			// equals pass, and the video cell's tick follows.
			assertEquals(pass, strip(a).getChildCount());
			click(a, R.id.rb_video);
			assertEquals(pass == 0 ? View.GONE : View.VISIBLE, tick(videos, 0));
		}
		assertEquals("clip.mp4:clock", editorFiles(a));
	}

	static void clickRow(Dialog dialog, String name) {
		ListView list = dialog.findViewById(R.id.file_list);
		// Each row is built afresh through getView and searched for a view showing name. The first
		// match is clicked, and no match fails the test.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			ArrayList<View> found = new ArrayList<>();
			row.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
			if (!found.isEmpty()) {
				list.performItemClick(row, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void okOpensTheEditorOnTheChosenFilesOnlySettingsAndBack() throws Exception {
		pngs(2);
		ImportFileActivity a = start(null);
		// OK with nothing chosen only toasts select_file_toast and starts nothing.
		click(a, R.id.riv_certain);
		assertEquals(a.getString(R.string.select_file_toast), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		tapItem(grid(a), 1);
		tapItem(grid(a), 0);
		// The editor's order follows the taps, not the grid, so p1 comes before p0.
		assertEquals("p1.png:none p0.png:none", editorFiles(a));
		click(a, R.id.riv_setting);
		assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		click(a, R.id.riv_convert);
		// riv_convert finishes the screen instead of starting another one.
		assertTrue(a.isFinishing());
	}

	@Test
	public void aFlingPausesTheThumbnails() throws Exception {
		pngs(60);
		ImportFileActivity a = start(null);
		GridView grid = grid(a);
		assertTrue(waitLoaded(grid));
		// Robolectric runs a whole smoothScrollBy within one frame step, so the grid's report of
		// its fling is made here, while rows further down come into view
		a.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		// Jumping to row 45 of 60 brings new rows into view while the fling state holds. Their
		// thumbnails must stay unloaded even after 300 ms.
		grid.setSelection(45);
		idle();
		Thread.sleep(300);
		idle();
		assertFalse(loaded(grid));
		// Going back to idle must let the visible thumbnails load.
		a.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertTrue(waitLoaded(grid));
	}

	static boolean loaded(GridView grid) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			ImageView iv = grid.getChildAt(i).findViewById(R.id.iv_content);
			// A drawable whose class is named AsyncDrawable marks a thumbnail still pending; any
			// other drawable counts as loaded.
			if (iv.getDrawable().getClass().getSimpleName().equals("AsyncDrawable")) {
				return false;
			}
		}
		return true;
	}

	static boolean waitLoaded(GridView grid) throws InterruptedException {
		// Uses the same 200 polls of 10 ms as waitForGrid, and returns the result rather than
		// asserting it.
		for (int i = 0; i < 200 && !loaded(grid); i++) {
			Thread.sleep(10);
			idle();
		}
		return loaded(grid);
	}
}
