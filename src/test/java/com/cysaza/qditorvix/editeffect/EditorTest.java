/*
 * Drives the editor activity end to end under Robolectric, with native graphics so the bitmaps it
 * checks hold real pixels. Static helpers start the editor from picked files or through My Work's
 * edit button, run the main looper between steps, and read results from the time label, the
 * overlay layer and the JSON that saveProject writes. Each test writes its own inputs under the
 * app's storage paths and then checks duration, thumbnails, playback, filters, saving, damaged
 * projects and reset. The helpers are package-visible and static so EditorToolsTest reuses them.
 */
package com.cysaza.qditorvix.editeffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cysaza.qditorvix.AppStart;
import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.ShadowAssetList;
import com.cysaza.qditorvix.activity.MyWorkActivity;
import com.cysaza.qditorvix.util.CommonData;
import com.cysaza.qditorvix.util.StorageUtil;
import com.media.cysaza.Project;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode is needed because tests compare pixel colours of thumbnails and layers; the
 * ShadowAssetList shadow is installed for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowAssetList.class)
public class EditorTest {

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so every test starts from the state AppStart.host sets up.
		AppStart.host();
	}

	/**
	 * Writes a 64×48 PNG of one solid colour into the default picture folder, creating the folder
	 * if needed. Because the image is uniform, any pixel of a thumbnail made from it has that
	 * colour, which is why tests can sample (20, 15) of a 40×30 thumbnail.
	 */
	static File png(String name, int color) throws Exception {
		File dir = new File(StorageUtil.PICTURE_DEFAULT);
		dir.mkdirs();
		File f = new File(dir, name);
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		FileOutputStream out = new FileOutputStream(f);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	/**
	 * With 0 it runs only what is already due on the main looper, without moving the clock; any
	 * other value advances the looper clock by that many milliseconds and runs what falls due,
	 * which is how playback time passes in these tests.
	 */
	static void idle(long ms) {
		if (ms == 0)
			shadowOf(Looper.getMainLooper()).idle();
		else
			ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** starts the editor as the system does, until the project has answered and the strips are filled */
	static ActivityController<FiveEditActivity> open(Intent intent) throws Exception {
		// Clears earlier alert dialogs so the checks below and the callers' getLatestAlertDialog
		// see only dialogs from this opening.
		ShadowAlertDialog.reset();
		ActivityController<FiveEditActivity> c = Robolectric.buildActivity(FiveEditActivity.class, intent).setup();
		idle(0);
		// setup does not report window focus, so it is sent here as the system would.
		c.windowFocusChanged(true);
		FiveEditActivity a = c.get();
		// opened: the preview shows; failed: a message replaces the progress dialog
		for (int i = 0; i < 500 && a.playView.getVisibility() != View.VISIBLE
				&& ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; i++) {
			// The sleep gives background loading real time to run, and idle then runs what it
			// posted; at most 500 rounds of 20 ms, about ten seconds.
			Thread.sleep(20);
			idle(0);
		}
		// Waits up to 20 s for the download thread to finish, so anything it posted is on the
		// looper before the final idle runs it.
		a.downloadThread.join(20000);
		idle(0);
		return c;
	}

	/**
	 * Each file becomes one Project.InputFile holding its path and "none", in argument order, with
	 * the transition extra set to true.
	 */
	static ActivityController<FiveEditActivity> openFiles(File... files) throws Exception {
		ArrayList<Project.InputFile> list = new ArrayList<Project.InputFile>();
		for (File f : files)
			list.add(new Project.InputFile(f.getPath(), "none"));
		return open(new Intent().putExtra("fileList", list).putExtra("transition", true));
	}

	/** My Work lists the project; its row's edit button starts the editor */
	static ActivityController<FiveEditActivity> openProject(String name) throws Exception {
		MyWorkActivity work = Robolectric.buildActivity(MyWorkActivity.class).setup().get();
		ListView list = (ListView) work.findViewById(R.id.my_project);
		// Waits up to 100 rounds of 20 ms for the project list to get at least one row.
		for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
			Thread.sleep(20);
			idle(0);
		}
		// Clicks the edit button of every row whose name matches; with no match nothing is started
		// and the lookup of the started intent below fails.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(R.id.project_name)).getText().toString()))
				row.findViewById(R.id.btn_edit).performClick();
		}
		// Passes on the exact intent My Work built, so the editor receives the same extras as in
		// the app.
		return open(shadowOf(work).getNextStartedActivityForResult().intent);
	}

	static void click(FiveEditActivity a, int id) {
		a.findViewById(id).performClick();
		idle(0);
	}

	/**
	 * The index is the child's position in the group, including any non-item children such as a
	 * leading button.
	 */
	static void clickChild(FiveEditActivity a, int group, int index) {
		((ViewGroup) a.findViewById(group)).getChildAt(index).performClick();
		idle(0);
	}

	/**
	 * Builds one event at view-local coordinates with down and event time both now, recycles it
	 * after dispatch, and runs posted work.
	 */
	static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		idle(0);
	}

	static String label(FiveEditActivity a) {
		// Tests compare this with time(), built from the same format string, so they do not depend
		// on the string's wording.
		return ((TextView) a.findViewById(R.id.play_total_time)).getText().toString();
	}

	static String time(FiveEditActivity a, String pos, String total) {
		return a.getString(R.string.play_total_time, pos, total);
	}

	/** the overlay layer as the preview shows it */
	static Bitmap layer(FiveEditActivity a) {
		// The bitmap has the editor's NEW_WIDTH × NEW_HEIGHT size, so pixel (1, 1) is the layer's
		// top-left edge and the centre is at half of each.
		Bitmap b = Bitmap.createBitmap(a.NEW_WIDTH, a.NEW_HEIGHT, Bitmap.Config.ARGB_8888);
		a.mDefLayer.draw(new Canvas(b));
		return b;
	}

	/** the project document as saveProject writes it */
	static JSONObject doc(Project p) throws Exception {
		// Each call saves into a fresh temporary directory under the name "probe" with a 4×4
		// thumbnail, then parses that file as UTF-8 JSON.
		File dir = Files.createTempDirectory("doc").toFile();
		p.saveProject(dir.getPath(), "probe", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		return new JSONObject(new String(Files.readAllBytes(new File(dir, "probe").toPath()), "UTF-8"));
	}

	@Test
	public void opensPickedFilesInOrder() throws Exception {
		// a video: 6 s long and blue at its second 1, as the platform reads it
		File video = new File(StorageUtil.MOVIE_DEFAULT, "b.mp4");
		video.getParentFile().mkdirs();
		// The bytes are not a real video; the shadow retriever answers for this path with the
		// duration and frame registered below.
		Files.write(video.toPath(), "video bytes".getBytes("UTF-8"));
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "6000");
		Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.BLUE);
		// The frame time is in microseconds, so the blue frame sits at 1 s into the video.
		ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1000000, frame);
		FiveEditActivity a = openFiles(png("a.png", Color.RED), video).get();
		// Two pictures give 6 s elsewhere, so the picture counts 3 s; 3 s plus the 6 s video is 9
		// s.
		assertEquals(9, a.mProject.duration(), 0.001);
		assertEquals(time(a, "00:00", "00:09"), label(a));
		assertEquals(Color.RED, a.mProject.getThumbnail(1, 40, 30).getPixel(20, 15));
		// Second 4 is 1 s into the video (4 − 3), the time the blue frame was registered at.
		assertEquals(Color.BLUE, a.mProject.getThumbnail(4, 40, 30).getPixel(20, 15));
		assertEquals(View.VISIBLE, a.findViewById(R.id.effect_bottom).getVisibility());
	}

	@Test
	public void unreadableFileGivesTheFailureDialogAndCloses() throws Exception {
		File junk = new File(StorageUtil.PICTURE_DEFAULT, "junk.png");
		junk.getParentFile().mkdirs();
		// The name ends in .png but the content is text, so opening it fails.
		Files.write(junk.toPath(), "not a picture".getBytes("UTF-8"));
		FiveEditActivity a = openFiles(png("a.png", Color.RED), junk).get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.open_file_failure_msg), shadowOf(d).getMessage().toString());
		// Confirming the failure message finishes the editor.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(a.isFinishing());
	}

	@Test
	public void playbackFollowsTheClockAndReturnsToTheStart() throws Exception {
		ActivityController<FiveEditActivity> c = openFiles(png("a.png", Color.RED), png("b.png", Color.BLUE));
		FiveEditActivity a = c.get();
		SeekBar bar = (SeekBar) a.findViewById(R.id.sound_seekbar);
		click(a, R.id.ib_start_preview);
		assertFalse(a.mProject.is_paused());
		assertEquals(View.GONE, a.findViewById(R.id.ib_start_preview).getVisibility());
		// Two pictures make 6 s; after 1.5 s on the clock the label reads 00:01 and the bar, whose
		// maximum is 100, sits near 25, so 16 to 30 allows for start-up lag.
		idle(1500);
		assertEquals(time(a, "00:01", "00:06"), label(a));
		assertTrue(bar.getProgress() >= 16 && bar.getProgress() <= 30);
		// a tap on the video pauses
		click(a, R.id.surfaceview);
		assertTrue(a.mProject.is_paused());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ib_start_preview).getVisibility());
		// dragging the bar to its middle seeks to second 3
		int y = bar.getHeight() / 2;
		// The middle of the track between the paddings is 50 of 100, which is second 3 of 6.
		float mid = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
		touch(bar, MotionEvent.ACTION_DOWN, mid, y);
		touch(bar, MotionEvent.ACTION_UP, mid, y);
		assertEquals(3, a.mProject.getCurrentPos(), 0.2);
		assertEquals(time(a, "00:03", "00:06"), label(a));
		// played to the end: full bar, then back to the start a second later
		click(a, R.id.ib_start_preview);
		// From second 3, 3.3 s covers the remaining 3 s.
		idle(3300);
		assertEquals(100, bar.getProgress());
		assertEquals(time(a, "00:06", "00:06"), label(a));
		idle(1100);
		assertEquals(0, bar.getProgress());
		assertEquals(0, a.mProject.getCurrentPos(), 0.001);
		assertEquals(time(a, "00:00", "00:06"), label(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.ib_start_preview).getVisibility());
		// leaving the screen stops playback; coming back keeps the position
		click(a, R.id.ib_start_preview);
		idle(1000);
		// Pausing the activity stops the project; resuming leaves it paused at the same position
		// rather than restarting.
		c.pause();
		assertTrue(a.mProject.is_stopped());
		double pos = a.mProject.getCurrentPos();
		c.resume();
		assertTrue(a.mProject.is_paused());
		assertFalse(a.mProject.is_stopped());
		assertEquals(pos, a.mProject.getCurrentPos(), 0.001);
	}

	@Test
	public void effectStripsSetTheProjectFilter() throws Exception {
		FiveEditActivity a = openFiles(png("a.png", Color.RED)).get();
		click(a, R.id.effect_lvjing);
		assertEquals(View.VISIBLE, a.findViewById(R.id.lvjing_bottom).getVisibility());
		ViewGroup lvjing = (ViewGroup) a.findViewById(R.id.lvjing_group);
		// The filter strip has exactly one child per filter name, with no extra buttons.
		assertEquals(a.getResources().getStringArray(R.array.lvjing_names).length, lvjing.getChildCount());
		clickChild(a, R.id.lvjing_group, 2);
		// Child 2 writes lvjing_types[2] into the document's "fx" key, and child 0 clears it to
		// null.
		assertEquals(CommonData.lvjing_types[2], doc(a.mProject).getString("fx"));
		clickChild(a, R.id.lvjing_group, 0);
		assertTrue(doc(a.mProject).isNull("fx"));

		click(a, R.id.fx);
		click(a, R.id.effect_fx);
		assertEquals(View.VISIBLE, a.findViewById(R.id.fx_bottom).getVisibility());
		// The effect strip writes the same "fx" key as the filter strip, so either choice replaces
		// the other.
		assertEquals(CommonData.fxs.length, ((ViewGroup) a.findViewById(R.id.fx_group)).getChildCount());
		clickChild(a, R.id.fx_group, 1);
		assertEquals(CommonData.fx_types[1], doc(a.mProject).getString("fx"));
		clickChild(a, R.id.fx_group, 0);
		assertTrue(doc(a.mProject).isNull("fx"));
	}

	/**
	 * Opens the save buttons, asks for a project file, types the name and confirms; the dialog is
	 * returned so callers can check whether it stayed open.
	 */
	static Dialog saveAs(FiveEditActivity a, String name) {
		click(a, R.id.top_save);
		assertEquals(View.VISIBLE, a.findViewById(R.id.save_btns).getVisibility());
		click(a, R.id.project_file);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.project_name_edit)).setText(name);
		d.findViewById(R.id.btn_ok).performClick();
		idle(0);
		return d;
	}

	@Test
	public void savedProjectIsListedAndReopensAsItWas() throws Exception {
		FiveEditActivity a = openFiles(png("a.png", Color.RED), png("b.png", Color.BLUE)).get();
		// Removing a second leaves 5 s; the blue picture then starts at second 2, so second 4
		// still shows blue after reopening.
		a.mProject.remove(1, 2);	// as the cut screen does: a second of the red picture goes
		click(a, R.id.effect_lvjing);
		clickChild(a, R.id.lvjing_group, 3);
		click(a, R.id.biankuang);
		click(a, R.id.frame_border);
		clickChild(a, R.id.border_group, 2);
		click(a, R.id.top_save);
		click(a, R.id.project_file);
		Dialog d = ShadowDialog.getLatestDialog();
		// With no project saved yet, the name field is prefilled with this default.
		assertEquals("My Project1", ((EditText) d.findViewById(R.id.project_name_edit)).getText().toString());
		// An empty name only gives a toast and leaves the dialog open, so it is dismissed before
		// the next attempt.
		d = saveAs(a, "");
		assertEquals(a.getString(R.string.project_name_toast), ShadowToast.getTextOfLatestToast());
		d.dismiss();
		d = saveAs(a, "trip");
		assertEquals(a.getString(R.string.save_project_success), ShadowToast.getTextOfLatestToast());
		assertFalse(d.isShowing());
		assertTrue(new File(StorageUtil.PROJECT_PATH, "trip").length() > 0);
		assertTrue(new File(StorageUtil.PROJECT_PATH, "trip.png").length() > 0);
		// the same name again asks before replacing
		ShadowToast.reset();
		// Saving under an existing name asks first; confirming overwrites and closes the name
		// dialog.
		d = saveAs(a, "trip");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.this_project_has_exist), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(a.getString(R.string.save_project_success), ShadowToast.getTextOfLatestToast());
		assertFalse(d.isShowing());
		// My Work lists it, and it opens again as it was
		FiveEditActivity b = openProject("trip").get();
		assertEquals(5, b.mProject.duration(), 0.001);
		assertEquals(time(b, "00:00", "00:05"), label(b));
		assertEquals(CommonData.lvjing_types[3], doc(b.mProject).getString("fx"));
		assertEquals(Color.BLUE, b.mProject.getThumbnail(4, 40, 30).getPixel(20, 15));
		// The frame border chosen before saving is back in the layer, so its edge is opaque again.
		assertEquals(255, Color.alpha(layer(b).getPixel(1, 1)));
	}

	@Test
	public void damagedProjectsGiveTheirMessages() throws Exception {
		File dir = new File(StorageUtil.PROJECT_PATH);
		dir.mkdirs();
		// "bad" is not valid JSON, "lost" is valid but names an input that does not exist, and
		// "absent" has no file at all; each gets its own cause in the message.
		Files.write(new File(dir, "bad").toPath(), "{urlist".getBytes("UTF-8"));
		Files.write(new File(dir, "lost").toPath(), ("{\"urlist\":[\"/none.png\"],\"transpose\":[\"none\"],"
				+ "\"crop\":[[0,0,0,0]],\"timeline\":[[0,0,3]]}").getBytes("UTF-8"));
		String[] names = { "absent", "lost", "bad" };
		int[] causes = { R.string.project_err_one, R.string.project_err_two, R.string.project_err_three };
		for (int i = 0; i < 3; i++) {
			// the extras My Work sends
			FiveEditActivity a = open(new Intent().putExtra("openProject", true).putExtra("projectName", names[i])
					.putExtra("fileList", new ArrayList<String>(Arrays.asList("/none.png")))).get();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(a.getString(R.string.open_project_failure_msg, a.getString(causes[i])),
					shadowOf(d).getMessage().toString());
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle(0);
			assertTrue(a.isFinishing());
		}
	}

	@Test
	public void resetRemovesEveryEdit() throws Exception {
		FiveEditActivity a = openFiles(png("a.png", Color.RED)).get();
		click(a, R.id.effect_fx);
		clickChild(a, R.id.fx_group, 2);
		click(a, R.id.fx);
		click(a, R.id.effect_anime);
		clickChild(a, R.id.anime_group, 2);
		click(a, R.id.biankuang);
		click(a, R.id.frame_border);
		clickChild(a, R.id.border_group, 2);
		click(a, R.id.biankuang);
		click(a, R.id.frame_card);
		clickChild(a, R.id.card_group, 1);
		click(a, R.id.wenzi);
		click(a, R.id.wenzi_border);
		clickChild(a, R.id.talk_group, 1);
		click(a, R.id.shouhui);
		DrawView draw = (DrawView) a.findViewById(R.id.drawview);
		touch(draw, MotionEvent.ACTION_DOWN, 10, 10);
		touch(draw, MotionEvent.ACTION_MOVE, 60, 60);
		touch(draw, MotionEvent.ACTION_UP, 60, 60);
		click(a, R.id.fx);
		// Moves off zero so that reset's return to the start can be seen.
		a.mProject.seek_time(0.5f);
		JSONObject before = doc(a.mProject);
		assertEquals(1, before.getJSONArray("text").length());
		assertEquals(1, before.getJSONArray("card").length());
		assertEquals(1, before.getJSONArray("scribble").length());
		assertFalse(before.isNull("fx"));

		// Reset clears texts, stickers, scribbles, filter, animation and frame, rewinds to 0 and
		// leaves no effect button checked.
		click(a, R.id.top_init);
		JSONObject after = doc(a.mProject);
		assertEquals(0, after.getJSONArray("text").length());
		assertEquals(0, after.getJSONArray("card").length());
		assertEquals(0, after.getJSONArray("scribble").length());
		assertTrue(after.isNull("fx"));
		assertFalse(after.has("anime"));
		assertFalse(after.has("frame"));
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.wenzi_frame)).getChildCount());
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.card_frame)).getChildCount());
		assertEquals(0, a.mProject.getCurrentPos(), 0.001);
		assertEquals(-1, ((RadioGroup) a.findViewById(R.id.fx_group)).getCheckedRadioButtonId());
	}
}
