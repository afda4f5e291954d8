/*
 * Drives the editor's export, SaveActivity's preview and YouTube upload, and ShareActivity's
 * social shares under Robolectric. It also holds the helpers MyWorkActivityTest imports
 * statically. Each screen is built from the very intent the previous one started, the way the
 * phone would hand it over. Files land in StorageUtil's folders, with .info records read through
 * FileUtil. Storage is emptied before and after every test, and StandIn is stopped after each.
 * Background work is awaited with waitFor, which idles the main looper between short sleeps, and
 * connectivity is switched with offline().
 */
package com.cysaza.qditorvix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cysaza.qditorvix.AppStart;
import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.application.BanbanApp;
import com.cysaza.qditorvix.editeffect.FiveEditActivity;
import com.cysaza.qditorvix.util.FileUtil;
import com.cysaza.qditorvix.util.StorageUtil;
import com.media.cysaza.Project;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveAndShareTest {
	/**
	 * The tests cast this to BanbanApp to reach its shared project and its paid flag.
	 */
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@Before
	public void noFilesOfOtherTests() throws Exception {
		cleanStorage();
	}

	/** StorageUtil's folders stay those of the first test of the class: empties them */
	static void cleanStorage() throws Exception {
		// Each tree is walked deepest path first, so files are deleted before the folders that
		// hold them. A folder that does not exist is skipped.
		for (String dir : new String[] { StorageUtil.DCIM_BANBAN_PATH, StorageUtil.MOVIE_DEFAULT })
			if (new File(dir).exists())
				Files.walk(new File(dir).toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
	}

	@After
	public void stopServers() throws Exception {
		// StandIn is stopped even when the test never started it, and storage is emptied again for
		// the next class.
		StandIn.stop();
		cleanStorage();
	}

	/** runs the main looper until done holds (about 10 s at most) */
	static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of a 20 ms sleep and a looper idle. The condition is checked once
		// more after the loop, so a condition met on the last idle still counts.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return done.getAsBoolean();
	}

	static Bitmap solid(int color) {
		// A 64x48 ARGB_8888 bitmap in one colour, so any pixel of it, or of a scaled copy, reads
		// as that colour.
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		return bmp;
	}

	/** a red and a blue picture of the phone (3 s each), as the picker hands them over */
	static ArrayList<Project.InputFile> pictures() throws Exception {
		ArrayList<Project.InputFile> files = new ArrayList<Project.InputFile>();
		for (int color : new int[] { Color.RED, Color.BLUE }) {
			// The colour's hex in the file name keeps the two pictures apart in PICTURE_DEFAULT.
			File f = new File(StorageUtil.PICTURE_DEFAULT, "p" + Integer.toHexString(color) + ".png");
			f.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(f)) {
				solid(color).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			files.add(new Project.InputFile(f.getPath(), "none"));
		}
		return files;
	}

	/** the editor opened on the pictures, or on what intent names */
	static FiveEditActivity editor(Intent intent) throws Exception {
		// Window focus is given after setup, and the helper waits until the editor shows its
		// surfaceview.
		FiveEditActivity a = Robolectric.buildActivity(FiveEditActivity.class, intent).setup().windowFocusChanged(true).get();
		assertTrue(waitFor(() -> a.findViewById(R.id.surfaceview).getVisibility() == View.VISIBLE));
		return a;
	}

	/** the editor's save button, then "video": the export dialog */
	static Dialog saveVideoDialog(FiveEditActivity editor) {
		// The editor must already be set up, because both buttons are looked up on it.
		editor.findViewById(R.id.top_save).performClick();
		editor.findViewById(R.id.video_file).performClick();
		return ShadowDialog.getLatestDialog();
	}

	static void offline(boolean off) {
		ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
		// A null active network reads as offline; otherwise a connected Wi-Fi network is reported.
		shadowOf(cm).setActiveNetworkInfo(off ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** "yes" to the question shown */
	static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The latest dialog must be an AlertDialog. Idling lets the work the answer posts to the
		// main looper finish before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void exportsTheEditedVideoAndSharesIt() throws Exception {
		AppStart.host();
		FiveEditActivity editor = editor(new Intent().putExtra("fileList", pictures()));
		// share before any export: the export dialog
		editor.findViewById(R.id.top_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();

		Dialog dialog = saveVideoDialog(editor);
		// The dialog proposes My Story1 as the default name of the first export.
		assertEquals("My Story1", ((TextView) dialog.findViewById(R.id.video_name_edit)).getText().toString());
		dialog.findViewById(R.id.save_path_btn).performClick();
		Intent pick = shadowOf(editor).getNextStartedActivity(); // FolderSelectActivity
		File folder = new File(StorageUtil.MOVIE_DEFAULT);
		folder.mkdirs();
		// Result code 2 with the folder in the file extra is the picker's answer. The choice must
		// be kept as savePath in the banban preferences.
		shadowOf(editor).receiveResult(pick, 2, new Intent().putExtra("file", folder.getPath()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(folder.getPath(), app().getSharedPreferences("banban", 0).getString("savePath", null));
		dialog.findViewById(R.id.high_clean_nine).performClick();
		dialog.findViewById(R.id.btn_ok).performClick();
		assertTrue(new File(StorageUtil.PROJECT_PATH, "My Story1").isFile()); // "save the project too"

		IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
		// The export is started for a result, with code 2000, so the editor can receive the
		// finished video's path.
		assertEquals(2000, started.requestCode);
		File video = new File(folder, "My Story1.mp4");
		// This video is registered as a Uri data source, matching how SaveActivity hands it to the
		// player.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(video.getPath())),
				new ShadowMediaPlayer.MediaInfo(6000, 0));
		SaveActivity save = Robolectric.buildActivity(SaveActivity.class, started.intent).setup().get();
		save.surfaceCreated(save.playView.getHolder()); // the phone makes the preview's surface
		// The wait ends when saving_relative turns visible, at which point the progress must read
		// 100%.
		assertTrue(waitFor(() -> save.findViewById(R.id.saving_relative).getVisibility() == View.VISIBLE));
		assertEquals("100%", text(save, R.id.progress_percent));

		// the engine's document: 720 lines at 16:9, high bit rate, the watermark of an unpaid user
		String doc = new String(Files.readAllBytes(video.toPath()), "UTF-8");
		// The written .mp4 is read as UTF-8 text, so the checks match strings inside it instead of
		// decoding video.
		assertTrue(doc, doc.contains("width=\"1280\" height=\"720\""));
		assertTrue(doc, doc.contains("vb=\"4000k\" aspect=\"16:9\""));
		assertTrue(doc, doc.contains("watermark.png"));
		assertTrue(doc, doc.contains("<entry producer=\"clip0\" in=\"0\" out=\"74\"/>\n    <entry producer=\"clip1\" in=\"0\" out=\"74\"/>"));
		String info = "My Story1.info";
		// The three fields are joined with | so one assertion checks them all. The duration is
		// stored as "6.0 ", with a trailing space.
		assertEquals("My Story1|" + video.getPath() + "|6.0 ", FileUtil.read(info, "project_name") + "|"
				+ FileUtil.read(info, "video_path") + "|" + FileUtil.read(info, "duration"));
		assertFalse(FileUtil.read(info, "create_time").isEmpty());

		// the preview plays, pauses and seeks
		assertEquals("00:00 / 00:06", text(save, R.id.play_total_time));
		// Starting the preview plays the file, and tapping play_view pauses it.
		save.findViewById(R.id.start_preview).performClick();
		assertTrue(save.mediaPlayer.isPlaying());
		save.findViewById(R.id.play_view).performClick();
		assertFalse(save.mediaPlayer.isPlaying());
		// Position 50 maps to 3000 ms of the 6000 ms video, so the seekbar is read as a share of
		// the length.
		save.onProgressChanged(save.video_seekbar, 50, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3000, save.mediaPlayer.getCurrentPosition());
		assertEquals("00:03 / 00:06", text(save, R.id.play_total_time));

		// back: the video's path goes to the editor
		save.findViewById(R.id.top_back).performClick();
		// Back returns the path as videoName. Feeding it to the editor is what lets the later
		// share find a saved video.
		assertEquals(video.getPath(), shadowOf(save).getResultIntent().getStringExtra("videoName"));
		shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(save).getResultIntent());

		// share again: offline the message, online the saved video in SaveActivity
		offline(true);
		// Offline, the share is refused with no_network before any screen starts.
		editor.findViewById(R.id.top_share).performClick();
		assertEquals(app().getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		offline(false);
		editor.findViewById(R.id.top_share).performClick();
		Intent shared = shadowOf(editor).getNextStartedActivity(); // SaveActivity
		assertTrue(shared.getBooleanExtra("fromSavedVideo", false));
		assertEquals(video.getPath(), shared.getStringExtra("videoPath"));
	}

	@Test
	public void cancelStopsTheExportAndRemovesItsFiles() throws Exception {
		AppStart.host();
		// savePath is preset, so the dialog's OK needs no folder pick.
		app().getSharedPreferences("banban", 0).edit().putString("savePath", StorageUtil.MOVIE_DEFAULT).commit();
		FiveEditActivity editor = editor(new Intent().putExtra("fileList", pictures()));
		saveVideoDialog(editor).findViewById(R.id.btn_ok).performClick();
		Intent intent = shadowOf(editor).getNextStartedActivity();
		// The screen is built with create only, never started or resumed. The loop below waits up
		// to about 10 s for the engine to report is_stopped.
		SaveActivity save = Robolectric.buildActivity(SaveActivity.class, intent).create().get();
		File video = new File(StorageUtil.MOVIE_DEFAULT, "My Story1.mp4");
		// the engine writes on its worker; the screen has not yet polled its progress
		for (int i = 0; i < 500 && !save.mProject.is_stopped(); i++)
			Thread.sleep(20);
		assertTrue(video.exists());
		assertEquals(View.VISIBLE, save.findViewById(R.id.saving_layout).getVisibility());
		// Cancel must remove the video, the project file and its .info record, and return an empty
		// videoName.
		save.findViewById(R.id.saving_cancel).performClick();
		assertFalse(video.exists());
		assertFalse(new File(StorageUtil.PROJECT_PATH, "My Story1").exists());
		assertFalse(new File(StorageUtil.PROJECT_PATH, "My Story1.info").exists());
		assertEquals("", shadowOf(save).getResultIntent().getStringExtra("videoName"));

		// the back key while saving: the same
		saveVideoDialog(editor).findViewById(R.id.btn_ok).performClick();
		// The same export is started a second time, and this time it is left with the back key.
		SaveActivity again = Robolectric.buildActivity(SaveActivity.class, shadowOf(editor).getNextStartedActivity()).create().get();
		for (int i = 0; i < 500 && !again.mProject.is_stopped(); i++)
			Thread.sleep(20);
		again.onBackPressed();
		assertFalse(video.exists());
		assertFalse(new File(StorageUtil.PROJECT_PATH, "My Story1").exists());
	}

	/** a saved video of project "Trip" and the screen that shows it, as My Work opens it */
	static SaveActivity savedVideo() throws Exception {
		// The video is plain text in SAVE_VIDEO_PATH, named after the project.
		File video = new File(StorageUtil.SAVE_VIDEO_PATH, "Trip.mp4");
		video.getParentFile().mkdirs();
		// The upload test compares these exact bytes with what the server stored.
		Files.write(video.toPath(), "video bytes".getBytes("UTF-8"));
		FileUtil.put("Trip.info", "project_name", "Trip");
		FileUtil.put("Trip.info", "video_path", video.getPath());
		// The metadata describes an 8 s 1280x720 video, from which the screen derives 00:08 and
		// the preview's 16:9 height.
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
		return Robolectric.buildActivity(SaveActivity.class, new Intent().putExtra("fromSavedVideo", true)
				.putExtra("videoPath", video.getPath()).putExtra("projectName", "Trip")).setup().get();
	}

	@Test
	public void uploadsTheVideoToYoutube() throws Exception {
		AppStart.host();
		// StandIn serves the upload from stubs/serverdata.
		StandIn.start(new File("stubs/serverdata"));
		SaveActivity save = savedVideo();
		assertEquals("00:00 / 00:08", text(save, R.id.play_total_time));
		// For a 1280x720 video the preview's height is its width × 9 / 16, for example 1080 wide
		// gives 607.
		assertEquals(save.playView.getLayoutParams().width * 9 / 16, save.playView.getLayoutParams().height);
		save.findViewById(R.id.saving_success).performClick();
		// The wait holds until the upload has finished and ShareActivity is started.
		assertTrue(waitFor(() -> shadowOf(save).peekNextStartedActivity() != null));
		Intent share = shadowOf(save).getNextStartedActivity(); // ShareActivity
		String id = share.getStringExtra("videoId");
		assertEquals(id, FileUtil.read("Trip.info", "youtube_video_id"));
		// The stored bytes are found under the standin.work folder, by default
		// target/standin-work, at youtube/<id>.bin.
		File stored = new File(System.getProperty("standin.work", "target/standin-work"), "youtube/" + id + ".bin");
		assertEquals("video bytes", new String(Files.readAllBytes(stored.toPath()), "UTF-8"));

		// the KakaoTalk message of the uploaded video carries its name
		ShareActivity shared = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
		shared.findViewById(R.id.kakao_checkbox).performClick();
		// The message begins with the project name and a newline.
		assertTrue(shadowOf(shared).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith("Trip\n"));
	}

	@Test
	public void uploadProblemsGiveTheirMessages() throws Exception {
		AppStart.host();
		AccountManager am = AccountManager.get(app());
		am.removeAccountExplicitly(new Account("user@example.com", "com.google"));
		SaveActivity save = savedVideo();
		offline(true);
		save.findViewById(R.id.saving_success).performClick();
		assertEquals(app().getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		offline(false);
		save.findViewById(R.id.saving_success).performClick();
		// No google user arrives from background work, hence the wait.
		assertTrue(waitFor(() -> "No google user".equals(ShadowToast.getTextOfLatestToast())));
		// an account the upload server does not know: its sign-in is refused (401)
		shadowOf(am).addAccount(new Account("nobody@example.com", "com.google"));
		StandIn.start(new File("stubs/serverdata"));
		save.findViewById(R.id.saving_success).performClick();
		assertTrue(waitFor(() -> "youtube upload error".equals(ShadowToast.getTextOfLatestToast())));
		// the server gone: the upload fails
		am.removeAccountExplicitly(new Account("nobody@example.com", "com.google"));
		// The known account is back, but with StandIn stopped the upload cannot reach a server.
		shadowOf(am).addAccount(new Account("user@example.com", "com.google"));
		StandIn.stop();
		// The reset clears the earlier identical toast, so only a new one ends the wait.
		ShadowToast.reset();
		save.findViewById(R.id.saving_success).performClick();
		assertTrue(waitFor(() -> "youtube upload error".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(save.dialogUpload.isShowing());
		assertNull(shadowOf(save).getNextStartedActivity());
	}

	@Test
	public void sendsTheVideoToKakaoTalk() throws Exception {
		AppStart.host();
		SaveActivity save = savedVideo();
		save.findViewById(R.id.toKakao).performClick();
		// Without KakaoTalk's activity registered, the screen shows app_not_install.
		assertEquals(app().getString(R.string.app_not_install), ShadowToast.getTextOfLatestToast());
		ComponentName kakao = new ComponentName("com.kakao.talk", "com.kakao.talk.activity.SendActivity");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(kakao);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("video/*");
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(kakao, filter);
		save.findViewById(R.id.toKakao).performClick();
		// The started intent carries the actual send intent as EXTRA_INTENT.
		Intent send = shadowOf(save).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.kakao.talk", send.getPackage());
		// The stream is the file Uri of the saved Trip.mp4.
		assertEquals(Uri.fromFile(new File(StorageUtil.SAVE_VIDEO_PATH, "Trip.mp4")), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/**
	 * Opens ShareActivity for video abc123 of Trip.mp4, the names savedVideo's record uses.
	 */
	static ShareActivity share() {
		return Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("videoId", "abc123")
				.putExtra("fileName", "Trip.mp4").putExtra("projectName", "Trip")).setup().get();
	}

	@Test
	public void sharesTheLinkAndRemembersWhere() throws Exception {
		AppStart.host();
		// Called only for the Trip.info record it writes; its screen is not used.
		savedVideo();
		ShareActivity share = share();
		share.findViewById(R.id.href).performClick();
		// href opens the video's watch URL.
		assertEquals(Uri.parse("http://www.youtube.com/watch?v=abc123"), shadowOf(share).getNextStartedActivity().getData());

		// Facebook: authorised first, then shared
		share.findViewById(R.id.facebook_checkbox).performClick();
		// Idling lets the Facebook authorisation and post complete before the toast is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app().getString(R.string.sns_share_success, "Facebook"), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, share.findViewById(R.id.facebook_success).getVisibility());
		// a second share asks first
		ShadowToast.reset();
		// After a share was made, a second one asks first, and yes() lets it proceed.
		share.findViewById(R.id.facebook_checkbox).performClick();
		yes();
		assertEquals(app().getString(R.string.sns_share_success, "Facebook"), ShadowToast.getTextOfLatestToast());
		// offline: the message
		offline(true);
		share.findViewById(R.id.twitter_checkbox).performClick();
		assertEquals(app().getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		offline(false);
		// Google+ without its app, Kakao through its link
		share.findViewById(R.id.gplus_checkbox).performClick();
		assertEquals(app().getString(R.string.app_not_install), ShadowToast.getTextOfLatestToast());
		share.findViewById(R.id.kakao_checkbox).performClick();
		Intent kakao = shadowOf(share).getNextStartedActivity();
		assertEquals("com.kakao.talk", kakao.getPackage());
		assertTrue(kakao.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.youtube.com/watch?v=abc123"));
		// The shares are recorded in Trip.info under youtubeShared, which the next ShareActivity
		// reads to mark what is done.
		assertEquals("1;1;4", FileUtil.read("Trip.info", "youtubeShared"));

		// opened again (by a paid user: no interstitial): Facebook and Kakao shown as done
		((BanbanApp) app()).setUserPaid(true);
		// The second screen reads youtubeShared, so only Facebook and Kakao show as done.
		ShareActivity again = share();
		assertEquals(View.VISIBLE, again.findViewById(R.id.facebook_success).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.kakao_success).getVisibility());
		assertEquals(View.INVISIBLE, again.findViewById(R.id.twitter_success).getVisibility());
		// The Ads log holds one interstitial entry in all: the first screen's.
		assertEquals(1, ShadowLog.getLogsForTag("Ads").stream().filter(l -> l.msg.startsWith("interstitial")).count());
	}
}
