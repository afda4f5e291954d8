/*
 * Builds projects and exported videos with the app's own engine, then drives MyWorkActivity under
 * Robolectric to check its project and video lists. Each test makes its files first: project()
 * saves a project through the shared Project, export() runs SaveActivity on it, and .info records
 * are written through FileUtil. It then opens the screen and finds rows by the name they show. The
 * media shadows are fed per file path before the screen reads a video. waitFor, imported from
 * SaveAndShareTest, idles the main looper until background loading lands. The storage folders are
 * emptied before and after every test, so each test sees only the files it made.
 */
package com.cysaza.qditorvix.activity;

import static com.cysaza.qditorvix.activity.SaveAndShareTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cysaza.qditorvix.AppStart;
import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.application.BanbanApp;
import com.cysaza.qditorvix.editeffect.FiveEditActivity;
import com.cysaza.qditorvix.util.FileUtil;
import com.cysaza.qditorvix.util.StorageUtil;
import com.media.cysaza.Project;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * NATIVE graphics gives bitmaps real pixels, which solid pictures and thumbColor's pixel reads
 * depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyWorkActivityTest {

	/**
	 * Running on both sides of each test keeps files left by this class or SaveAndShareTest from
	 * appearing as extra rows.
	 */
	@Before
	@After
	public void noFilesOfOtherTests() throws Exception {
		SaveAndShareTest.cleanStorage();
	}

	/** the app's engine opens the pictures (6 s) and saves them as project name, with that thumbnail */
	static void project(String name, int thumbColor) throws Exception {
		// The application holds one Project, so every call here reuses the same engine object.
		Project p = ((BanbanApp) app()).getmProject();
		// The latch is released only by openFileSuccess. A failure callback leaves it at 1, so the
		// await below fails after 10 s instead of the test hanging.
		final CountDownLatch opened = new CountDownLatch(1);
		// A size-2 array fits the two pictures that pictures() returns.
		p.openFilesAsync(pictures().toArray(new Project.InputFile[2]), true, new Project.IOpenResult() {
			public void openProjectSuccess() {}
			public void openProjectFailure(int errCode) {}
			public void openFileSuccess() { opened.countDown(); }
			public void openFileFailure() {}
		});
		assertTrue(opened.await(10, TimeUnit.SECONDS));
		// The solid bitmap becomes the project's thumbnail, which the tests later read back from
		// the row's iv_content.
		p.saveProject(StorageUtil.PROJECT_PATH, name, solid(thumbColor));
	}

	/** SaveActivity exports the project as the export dialog starts it */
	static File export(String name) throws Exception {
		// setup drives SaveActivity to resumed with the extras the export dialog would pass. Only
		// isShareEnabled is awaited, and the returned path, name.mp4 in SAVE_VIDEO_PATH, is not
		// checked for existence here.
		SaveActivity save = Robolectric.buildActivity(SaveActivity.class, new Intent().putExtra("projectName", name)
				.putExtra("fileName", name).putExtra("videoPath", StorageUtil.SAVE_VIDEO_PATH).putExtra("clean_type", 1))
				.setup().get();
		assertTrue(waitFor(() -> save.isShareEnabled));
		return new File(StorageUtil.SAVE_VIDEO_PATH, name + ".mp4");
	}

	static MyWorkActivity myWork() throws Exception {
		MyWorkActivity a = Robolectric.buildActivity(MyWorkActivity.class).setup().get();
		// The project list's adapter is null until the screen's search delivers, so row lookups
		// made before this wait would fail.
		assertTrue(waitFor(() -> a.lvMyProject.getAdapter() != null));
		return a;
	}

	/** the shown row of the list with that name */
	static View row(ListView list, String name) {
		// A ListView creates child views only during layout, so it is measured and laid out at
		// 480x4000 first. That gives room for every row these tests make, at most three, before
		// getChildAt is used.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(text(row, R.id.project_name)))
				return row;
		}
		// Fails the test when no laid-out row shows that name, for example when the list is
		// shorter than expected.
		throw new AssertionError("no row " + name);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static int thumbColor(View row, int id) {
		// Assumes the view's background is a BitmapDrawable. For a solid picture the centre pixel
		// equals its single colour.
		Bitmap thumb = ((BitmapDrawable) row.findViewById(id).getBackground()).getBitmap();
		return thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2);
	}

	@Test
	public void projectsAreListedOpenedAndDeleted() throws Exception {
		AppStart.host();
		project("Trip", Color.GREEN);
		project("Walk", Color.YELLOW);
		MyWorkActivity a = myWork();
		View trip = row(a.lvMyProject, "Trip");
		// The row's create date must be exactly what the project's .info record holds.
		assertEquals(FileUtil.read("Trip.info", "create_time"), text(trip, R.id.tv_create));
		// Two pictures of 3 s each give the 6 s shown as 00:06.
		assertEquals("00:06", text(trip, R.id.tv_duration));
		assertEquals(Color.GREEN, thumbColor(trip, R.id.iv_content));

		// its menu: edit opens it in the editor as it was saved
		trip.findViewById(R.id.project_operate).performClick();
		// project_operate opens the row's menu holding edit, share and delete.
		assertEquals(View.VISIBLE, trip.findViewById(R.id.line_operate).getVisibility());
		trip.findViewById(R.id.btn_edit).performClick();
		// Edit starts the editor for a result. The test checks that intent's code and extras, then
		// builds the editor from the same intent.
		IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(30, edit.requestCode);
		assertTrue(edit.intent.getBooleanExtra("openProject", false));
		assertEquals("Trip", edit.intent.getStringExtra("projectName"));
		// fileList carries both input pictures of the saved project.
		assertEquals(2, ((ArrayList<?>) edit.intent.getSerializableExtra("fileList")).size());
		FiveEditActivity editor = editor(edit.intent);
		// The reopened project keeps its 6 s length.
		assertEquals(6, editor.mProject.duration(), 0.001);
		// saved under a name no file can take: the message, and Trip is still there
		editor.findViewById(R.id.top_save).performClick();
		editor.findViewById(R.id.project_file).performClick();
		Dialog named = ShadowDialog.getLatestDialog();
		((EditText) named.findViewById(R.id.project_name_edit)).setText("Trip 7/14");
		// The slash in the typed name cannot be part of a file name, so the save is refused with
		// name_error and both Trip files remain.
		named.findViewById(R.id.btn_ok).performClick();
		assertEquals(a.getString(R.string.name_error), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(StorageUtil.PROJECT_PATH, "Trip").exists() && new File(StorageUtil.PROJECT_PATH, "Trip.info").exists());
		named.dismiss();
		// saved again in the editor (over the old one), then back: its new thumbnail, the red picture
		editor.findViewById(R.id.top_save).performClick();
		editor.findViewById(R.id.project_file).performClick();
		// OK with the name left as Trip targets the existing project, and yes() accepts the
		// overwrite question.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		yes();
		editor.finish();
		// The result is sent as canceled. The row is looked up afresh on each poll because the
		// reload can create new row views.
		shadowOf(a).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
		assertTrue(waitFor(() -> thumbColor(row(a.lvMyProject, "Trip"), R.id.iv_content) == Color.RED));
		// Still two projects: the save replaced Trip rather than adding one.
		assertEquals(2, a.lvMyProject.getAdapter().getCount());

		// delete, after the question
		View walk = row(a.lvMyProject, "Walk");
		walk.findViewById(R.id.project_operate).performClick();
		walk.findViewById(R.id.btn_delete).performClick();
		yes();
		// Deleting removes both the project file and its png thumbnail.
		assertFalse(new File(StorageUtil.PROJECT_PATH, "Walk").exists());
		assertFalse(new File(StorageUtil.PROJECT_PATH, "Walk.png").exists());
		assertEquals(1, a.lvMyProject.getAdapter().getCount());
		assertEquals("Trip", text(a.lvMyProject.getChildAt(0), R.id.project_name));

		// settings, back
		a.findViewById(R.id.riv_setting).performClick();
		// riv_setting starts SettingActivity, and riv_convert finishes this screen.
		assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.riv_convert).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void aProjectWithoutVideoIsExportedFromItsRow() throws Exception {
		AppStart.host();
		project("Trip", Color.GREEN);
		MyWorkActivity a = myWork();
		View trip = row(a.lvMyProject, "Trip");
		trip.findViewById(R.id.project_operate).performClick();
		trip.findViewById(R.id.btn_share).performClick();
		yes(); // no video yet: export it?
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.save_path_btn).performClick();
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(FolderSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
		// Result code 2 with a file extra is how the folder picker's choice is fed back. The
		// export request below must carry that folder as videoPath.
		shadowOf(a).receiveResult(pick.intent, 2, new Intent().putExtra("file", StorageUtil.MOVIE_DEFAULT));
		dialog.findViewById(R.id.high_clean_nine).performClick();
		dialog.findViewById(R.id.btn_ok).performClick();
		Intent save = shadowOf(a).getNextStartedActivity();
		assertEquals(SaveActivity.class.getName(), save.getComponent().getClassName());
		assertEquals("Trip", save.getStringExtra("fileName"));
		assertEquals(StorageUtil.MOVIE_DEFAULT, save.getStringExtra("videoPath"));
		// After high_clean_nine was chosen, the request carries clean_type 2 and aspect 1.
		assertEquals(2, save.getIntExtra("clean_type", 0));
		assertEquals(1, save.getIntExtra("aspect", 0));
		// Starting the export also closes the row's menu.
		assertEquals(View.GONE, trip.findViewById(R.id.line_operate).getVisibility());
	}

	@Test
	public void videosArePlayedSharedAndDeleted() throws Exception {
		AppStart.host();
		project("Trip", Color.GREEN);
		File trip = export("Trip");
		project("Walk", Color.YELLOW);
		File walk = export("Walk");
		// Walk now counts as uploaded, while Trip has no youtube_video_id.
		FileUtil.put("Walk.info", "youtube_video_id", "abc123"); // as the upload stores it
		// ShadowMediaPlayer needs media info for a source before it can prepare and play it.
		// Trip's file gets 6000 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(trip.getPath()), new ShadowMediaPlayer.MediaInfo(6000, 0));
		// what the phone's decoder finds in it: a 320x240 picture, green in the middle of its 6 s
		ShadowMediaMetadataRetriever.addMetadata(trip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(trip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(trip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "6000");
		// The frame time is in microseconds: 3000000 is 3 s, the midpoint of 6000 ms.
		ShadowMediaMetadataRetriever.addFrame(trip.getPath(), 3000000, solid(Color.GREEN));

		MyWorkActivity a = myWork();
		// rb_video switches to the video list, whose adapter loads separately from lvMyProject.
		a.findViewById(R.id.rb_video).performClick();
		assertTrue(waitFor(() -> a.lvMyVideo.getAdapter() != null && a.lvMyVideo.getAdapter().getCount() == 2));
		View row = row(a.lvMyVideo, "Trip");
		assertEquals(FileUtil.read("Trip.info", "create_time"), text(row, R.id.tv_create));
		assertEquals("00:06", text(row, R.id.tv_duration));
		assertEquals(Color.GREEN, thumbColor(row, R.id.first_pic));

		// plays in its row, pauses, resumes
		row.findViewById(R.id.iv_play).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.sv_content).getVisibility());
		// 1100 ms of looper time moves the shadow player past one second, so the elapsed label
		// reads 00:01/.
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		assertEquals("00:01/", text(row, R.id.tv_lefttime));
		// Tapping the playing surface pauses it. Two more seconds of looper time leave the label
		// at 00:01/, showing playback stopped.
		row.findViewById(R.id.sv_content).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_pause).getVisibility());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("00:01/", text(row, R.id.tv_lefttime));
		// Resuming and another 1100 ms take the label to 00:02/.
		row.findViewById(R.id.iv_pause).performClick();
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		assertEquals("00:02/", text(row, R.id.tv_lefttime));
		// a video the phone cannot read: its row shows its picture and play button again
		ShadowMediaPlayer.addException(DataSource.toDataSource(walk.getPath()), new IOException("unreadable"));
		// Preparing Walk's file now throws. The row must fall back to its picture and play button
		// rather than crash.
		View walkRow = row(a.lvMyVideo, "Walk");
		walkRow.findViewById(R.id.iv_play).performClick();
		assertEquals(View.VISIBLE, walkRow.findViewById(R.id.iv_play).getVisibility());
		assertEquals(View.VISIBLE, walkRow.findViewById(R.id.first_pic).getVisibility());

		// share: not uploaded, the saved video in SaveActivity; uploaded, after the question, ShareActivity
		row.findViewById(R.id.project_operate).performClick();
		row.findViewById(R.id.btn_share).performClick();
		// Trip was never uploaded, so sharing hands the saved file to SaveActivity with
		// fromSavedVideo set.
		Intent save = shadowOf(a).getNextStartedActivity(); // SaveActivity
		assertTrue(save.getBooleanExtra("fromSavedVideo", false));
		assertEquals(trip.getPath(), save.getStringExtra("videoPath"));
		// Walk has the youtube_video_id put above. After yes(), ShareActivity gets that id with
		// the file and project names.
		row(a.lvMyVideo, "Walk").findViewById(R.id.btn_share).performClick();
		yes();
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("abc123", share.getStringExtra("videoId"));
		assertEquals("Walk.mp4", share.getStringExtra("fileName"));
		assertEquals("Walk", share.getStringExtra("projectName"));

		// delete, after the question: the file and its video_path gone
		row(a.lvMyVideo, "Trip").findViewById(R.id.btn_delete).performClick();
		yes();
		// Idling lets the deletion's follow-up work on the main looper finish before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(trip.exists());
		// Trip's .info record survives, but its video_path becomes empty.
		assertEquals("", FileUtil.read("Trip.info", "video_path"));
		assertEquals(1, a.lvMyVideo.getAdapter().getCount());
		assertTrue(walk.exists());
	}

	/**
	 * Both halves end with the activity destroyed before queued work runs. The test passes if
	 * idling afterwards throws nothing.
	 */
	@Test
	public void leavingDuringOrRightAfterTheSearchIsNoCrash() throws Exception {
		AppStart.host();
		project("Trip", Color.GREEN);
		// The png exists, so the video search finds a file for Trip.
		FileUtil.put("Trip.info", "video_path", StorageUtil.PROJECT_PATH + "/Trip.png"); // as if exported
		// right after it: the list's refresh is still due
		ActivityController<MyWorkActivity> c = Robolectric.buildActivity(MyWorkActivity.class).setup();
		assertTrue(waitFor(() -> c.get().lvMyProject.getAdapter() != null));
		// The activity is destroyed while its list refresh is still posted, and the 100 ms idle
		// then lets that refresh run.
		c.pause().stop().destroy();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		// during it: what the searches found arrives when the screen is gone
		ArrayList<Runnable> searches = new ArrayList<Runnable>();
		// Every AsyncTask execution is held in this list until the test runs it, so the searches
		// cannot finish early.
		ShadowPausedAsyncTask.overrideExecutor(searches::add);
		ActivityController<MyWorkActivity> d = Robolectric.buildActivity(MyWorkActivity.class).setup();
		d.get().findViewById(R.id.rb_video).performClick();
		d.pause().stop().destroy();
		// setup and the video tab between them queue two tasks.
		assertEquals(2, searches.size());
		// Running them after destroy posts their results to a screen that is gone, and the idle
		// delivers them.
		searches.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Only project files are made here: Walk has an empty document and an .info record with its
	 * name, which is enough for a row.
	 */
	@Test
	public void aProjectWithoutFilesIsShownAndDeletedInItsRow() throws Exception {
		AppStart.host();
		project("Trip", Color.GREEN);
		// Walk's document is empty, as a save cut short leaves it
		new File(StorageUtil.PROJECT_PATH, "Walk").createNewFile();
		FileUtil.put("Walk.info", "project_name", "Walk");
		MyWorkActivity a = myWork();
		View walk = row(a.lvMyProject, "Walk");
		walk.findViewById(R.id.project_operate).performClick();
		walk.findViewById(R.id.btn_delete).performClick();
		yes();
		// Walk's deletion must leave Trip's project untouched.
		assertFalse(new File(StorageUtil.PROJECT_PATH, "Walk").exists());
		assertTrue(new File(StorageUtil.PROJECT_PATH, "Trip").exists());
	}

	@Test
	public void aVideosOpenMenuStaysWithItsVideo() throws Exception {
		AppStart.host();
		// Three empty mp4s, each with an .info record naming it, make three video rows without any
		// project or export.
		for (String name : new String[] { "A", "B", "C" }) {
			File video = new File(StorageUtil.SAVE_VIDEO_PATH, name + ".mp4");
			video.getParentFile().mkdirs();
			video.createNewFile();
			FileUtil.put(name + ".info", "project_name", name);
			FileUtil.put(name + ".info", "video_path", video.getPath());
		}
		MyWorkActivity a = Robolectric.buildActivity(MyWorkActivity.class).setup().get();
		a.findViewById(R.id.rb_video).performClick();
		assertTrue(waitFor(() -> a.lvMyVideo.getAdapter() != null && a.lvMyVideo.getAdapter().getCount() == 3));
		ListView list = a.lvMyVideo;
		// The row found is not used. The call measures and lays out the list so getChildAt works
		// below.
		row(list, "A");
		// Names are read from the laid-out rows, since the list order is the adapter's.
		String second = text(list.getChildAt(1), R.id.project_name), third = text(list.getChildAt(2), R.id.project_name);
		// the second one's menu open, the first one deleted: the rows move up, the menu with its video
		list.getChildAt(1).findViewById(R.id.project_operate).performClick();
		list.getChildAt(0).findViewById(R.id.btn_delete).performClick();
		yes();
		// The open menu must follow its video into the first row, and the video that moved into
		// the second row must not inherit it.
		assertEquals(View.VISIBLE, row(list, second).findViewById(R.id.line_operate).getVisibility());
		assertEquals(View.GONE, row(list, third).findViewById(R.id.line_operate).getVisibility());
	}
}
