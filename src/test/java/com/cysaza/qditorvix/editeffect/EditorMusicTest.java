/*
 * Tests the editor's music tab and provides helpers other editor tests reuse. openEditor writes
 * the pictures, starts FiveEditActivity and waits for its background threads; project() fetches
 * the Project held by BanbanApp; field() reads engine fields that have no getters. A test opens
 * the music tab, then either picks from the bundled list, goes through FolderSelectActivity with
 * pick(), or toggles original sound and the volume bars. It then checks the Project's private
 * mFilters map and mVolume array. musicList() must follow any step that starts a search, because
 * the list is filled by an AsyncTask.
 */
package com.cysaza.qditorvix.editeffect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;

import com.cysaza.qditorvix.AppStart;
import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.ShadowAssetList;
import com.cysaza.qditorvix.activity.FolderSelectActivity;
import com.cysaza.qditorvix.application.BanbanApp;
import com.cysaza.qditorvix.util.StorageUtil;
import com.media.cysaza.Project;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowAssetList.class)
public class EditorMusicTest {

	/** The editor on `count` pictures (3 s each) written as PNGs, opened and with its strips filled. */
	public static FiveEditActivity openEditor(int count) throws Exception {
		AppStart.host();
		ArrayList<Project.InputFile> files = new ArrayList<Project.InputFile>();
		// Each picture is a 64×48 ARGB_8888 bitmap with a fill that differs per index. It is saved
		// as a quality-100 PNG under StorageUtil.DCIM_PATH and added as an InputFile with "none".
		for (int i = 0; i < count; i++) {
			File f = new File(StorageUtil.DCIM_PATH, "p" + i + ".png");
			f.getParentFile().mkdirs();
			Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(0xFF2080C0 + i * 0x3000);
			FileOutputStream out = new FileOutputStream(f);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			files.add(new Project.InputFile(f.getAbsolutePath(), "none"));
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FiveEditActivity.class)
				.putExtra("fileList", files).putExtra("transition", true);
		FiveEditActivity editor = Robolectric.buildActivity(FiveEditActivity.class, intent).setup()
				.windowFocusChanged(true).get();
		// Waits for the project's thread first and downloadThread second, each for at most 20 s,
		// then runs what they posted on the main looper.
		joinThreads(Project.class); // the project's opening thread, to its callback
		editor.downloadThread.join(20000);
		ShadowLooper.idleMainLooper();
		return editor;
	}

	/** Waits for the threads that owner's code started, so what they post runs in this test. */
	public static void joinThreads(Class<?> owner) throws InterruptedException {
		// Joins each live thread whose class is nested in owner, such as an anonymous Thread
		// subclass declared inside Project. A plain new Thread(runnable) has no enclosing class
		// and is skipped.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getEnclosingClass() == owner)
				t.join(20000);
		}
	}

	public static Project project(Activity a) {
		return ((BanbanApp) a.getApplication()).getmProject();
	}

	/** A private field of the engine, which has no getters for its sound settings. */
	public static Object field(Object o, String name) throws Exception {
		// getDeclaredField sees only fields declared on the object's exact class, not inherited
		// ones, and throws NoSuchFieldException for any other name.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static Object music(Project p) throws Exception {
		// The chosen music is the value stored under FiveEditActivity.MUSIC in the engine's
		// mFilters map, and null means no music.
		return ((Map<?, ?>) field(p, "mFilters")).get(FiveEditActivity.MUSIC);
	}

	// waits for SearchMusicTask, which fills the list or shows "no music"
	private static ListView musicList(FiveEditActivity editor) throws Exception {
		// Polls at most 250 times with a 20 ms real sleep each, about 5 s, running the looper so
		// the task's results get delivered. The list is returned even if the task never finished.
		for (int i = 0; i < 250 && editor.searchMusicTask.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return (ListView) editor.findViewById(R.id.music_list);
	}

	// "choose" on the music tab, then in the picker the entries `names`, then (still open) "choose"
	private static void pick(FiveEditActivity editor, String... names) {
		editor.findViewById(R.id.select_music_path).performClick();
		Intent started = shadowOf(editor).getNextStartedActivity();
		// The music tab starts the picker with isMusic set, which makes it list music files as
		// well as folders.
		assertTrue(started.getBooleanExtra("isMusic", false));
		Activity picker = Robolectric.buildActivity(FolderSelectActivity.class, started).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.folder_list);
		// Every entry matching each name is tapped in turn. Tapping a file finishes the picker by
		// itself, so choose is pressed only while the picker is still open.
		for (String name : names) {
			for (int i = 0; i < list.getCount(); i++) {
				if (name.equals(list.getItemAtPosition(i))) {
					list.performItemClick(null, i, i);
				}
			}
		}
		if (!picker.isFinishing()) {
			picker.findViewById(R.id.folder_choose).performClick();
		}
		// The picker's result code and intent reach the editor through the recorded start intent,
		// as the system would deliver them.
		shadowOf(editor).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	@Test
	public void bundledMusicIsPickedAndRemoved() throws Exception {
		FiveEditActivity editor = openEditor(2);
		editor.findViewById(R.id.yinyue).performClick();
		editor.findViewById(R.id.local_music).performClick();
		ListView list = musicList(editor);
		assertEquals(2, list.getCount());
		String first = (String) list.getItemAtPosition(0);
		assertTrue(first, first.startsWith(StorageUtil.MUSIC_ROOT_PATH + "/Silent Track "));

		// Tapping an entry stores its path as the project's music and hides the selection panel.
		// no_music then clears the entry back to null.
		list.performItemClick(null, 0, 0);
		assertEquals(first, music(project(editor)));
		assertEquals(View.GONE, editor.findViewById(R.id.music_select_layout).getVisibility());
		editor.findViewById(R.id.no_music).performClick();
		assertNull(music(project(editor)));
	}

	@Test
	public void chosenMusicFileIsUsedAndChosenFolderIsSearched() throws Exception {
		File root = Environment.getExternalStorageDirectory(); // where the picker starts
		// The song lies two levels down in Songs/live, so the folder search has to descend into
		// subfolders.
		File song = new File(root, "Songs/live/song.mp3");
		song.getParentFile().mkdirs();
		new FileOutputStream(song).close();
		new File(root, "Empty").mkdirs();
		FiveEditActivity editor = openEditor(1);
		editor.findViewById(R.id.yinyue).performClick();

		pick(editor, "Songs", "live", "song.mp3"); // a file: result 3, used at once
		assertEquals(song.getAbsolutePath(), music(project(editor)));

		pick(editor, "Songs"); // a folder: result 2, searched with its subfolders
		ListView list = musicList(editor);
		assertEquals(1, list.getCount());
		assertEquals(song.getAbsolutePath(), list.getItemAtPosition(0));

		// For a folder with no music, the no-music view shows and list, the same ListView found
		// earlier, is hidden.
		pick(editor, "Empty");
		musicList(editor);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.no_music_relative).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void originalSoundSwitchAndVolumeBars() throws Exception {
		FiveEditActivity editor = openEditor(1);
		Project project = project(editor);
		// The array is read once, so the later assertions show the engine writes into this same
		// array. Index 0 is the original sound and index 1 the background music.
		double[] volume = (double[]) field(project, "mVolume");
		editor.findViewById(R.id.yinyue).performClick();
		Button original = (Button) editor.findViewById(R.id.original_music);
		original.performClick();
		assertEquals(true, field(project, "mMute"));
		assertEquals(editor.getString(R.string.no_original_music), original.getText().toString());
		assertEquals(0, volume[0], 1e-9);
		original.performClick();
		assertEquals(false, field(project, "mMute"));
		assertEquals(editor.getString(R.string.original_music), original.getText().toString());
		assertEquals(1, volume[0], 1e-9);

		// Opens the volume bars.
		editor.findViewById(R.id.voice_set).performClick();
		((SeekBar) editor.findViewById(R.id.background_music_seek)).setProgress(5);
		// Progress 5 on the background bar must give 1 − log10(5) ≈ 0.301. Progress 0 on the
		// original-sound bar sets volume 0 and switches the button to no_original_music.
		assertEquals(1 - Math.log10(5), volume[1], 1e-9);
		((SeekBar) editor.findViewById(R.id.original_video_seek)).setProgress(0);
		assertEquals(0, volume[0], 1e-9);
		assertEquals(editor.getString(R.string.no_original_music), original.getText().toString());
	}
}
