/*
 * Exercises two screens reached from the editor and from settings: voice-over recording in
 * SoundActivity and folder browsing in FolderSelectActivity. The first test opens the editor
 * through EditorMusicTest.openEditor, seeks, records for two seconds of main-looper time, and
 * checks both the span stored on BanbanApp and the mark the editor draws over its thumbnail strip.
 * The second test builds the picker from an intent with no extras and walks into and back out of
 * folders before choosing. ShadowAssetList is installed as a shadow for both tests.
 */
package com.cysaza.qditorvix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.ShadowAssetList;
import com.cysaza.qditorvix.application.BanbanApp;
import com.cysaza.qditorvix.editeffect.FiveEditActivity;
import com.media.cysaza.Project;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static com.cysaza.qditorvix.editeffect.EditorMusicTest.openEditor;
import static com.cysaza.qditorvix.editeffect.EditorMusicTest.project;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowAssetList.class)
public class SoundAndFolderTest {

	@Test
	public void voiceOverIsRecordedOverTheProjectAndMarkedOnTheStrip() throws Exception {
		// Two pictures of 3 s each make a 6 s project. That is where the 06 in the time label and
		// the 25 % = 1.5 s seek come from.
		FiveEditActivity editor = openEditor(2);
		Project project = project(editor);
		BanbanApp app = (BanbanApp) editor.getApplication();
		// the user drags the progress bar to 25 % (1.5 s of 6 s), then taps the voice-over button
		editor.onProgressChanged((SeekBar) editor.findViewById(R.id.sound_seekbar), 25, true);
		editor.findViewById(R.id.luzhi).performClick();
		Intent started = shadowOf(editor).getNextStartedActivity();
		assertEquals(SoundActivity.class.getName(), started.getComponent().getClassName());

		SoundActivity sound = Robolectric.buildActivity(SoundActivity.class, started).setup().get();
		Button record = (Button) sound.findViewById(R.id.sound_record);
		record.performClick();
		assertEquals(sound.getString(R.string.sound_stop), record.getText().toString());
		// While recording, the project plays rather than staying paused.
		assertFalse(project.is_paused());
		// Two seconds of looper time starting at 1.5 s bring the clock to 3.5 s, which the label
		// shows in whole seconds as 00:03.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("00:03 / 00:06", ((TextView) sound.findViewById(R.id.sound_time)).getText().toString());
		record.performClick();

		assertTrue(sound.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(sound).getResultCode());
		assertTrue(project.hasRecordings());
		// The stored span runs from 1.5 s to 3.5 s, with a 0.05 s tolerance.
		assertEquals(1.5, app.getSoundStartPoint(project.mName), 0.05);
		assertEquals(3.5, app.getSoundEndPoint(project.mName), 0.05);

		// back in the editor the span is marked over the thumbnail strip
		shadowOf(editor).receiveResult(started, Activity.RESULT_OK, null);
		int strip = editor.findViewById(R.id.linear_pic_container).getWidth();
		assertTrue(strip > 0);
		FrameLayout.LayoutParams mark = (FrameLayout.LayoutParams) editor.findViewById(R.id.tv_foreground).getLayoutParams();
		// The strip width is spread over 6 s. A 600 px strip gives a left margin of 150 (1.5 s)
		// and a width of 200 (2 s), and the delta of 1 absorbs int truncation.
		assertEquals((int) (strip / 6.0 * 1.5), mark.leftMargin, 1);
		assertEquals((int) (strip / 6.0 * 2), mark.width, 1);
	}

	@Test
	public void folderPickerGoesInAndUpAndReturnsTheFolder() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		// Movies gets one subfolder and one mp3, so folder mode must list the folder but not the
		// file.
		new File(root, "Movies/Trips").mkdirs();
		new FileOutputStream(new File(root, "Movies/tune.mp3")).close();
		// as Settings and the export dialogs start it: no extras
		Activity picker = Robolectric.buildActivity(FolderSelectActivity.class,
				new Intent().setClassName("com.cysaza.qditorvix", FolderSelectActivity.class.getName())).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.folder_list);
		click(list, "Movies");
		// Inside a folder, entry 0 is the backtofront item that goes up one level.
		assertEquals(picker.getString(R.string.backtofront), list.getItemAtPosition(0));
		assertEquals(2, list.getCount()); // up, Trips: no music files in folder mode
		click(list, "Trips");
		// Going into Trips and back up returns to Movies, which is the path that choose reports in
		// the "file" extra.
		click(list, picker.getString(R.string.backtofront));
		picker.findViewById(R.id.folder_choose).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(2, shadowOf(picker).getResultCode());
		assertEquals(new File(root, "Movies").getAbsolutePath(),
				shadowOf(picker).getResultIntent().getExtras().getString("file"));
	}

	/**
	 * Taps the first entry whose text equals name and stops, because the tap can refill the list.
	 * Fails the test if nothing matches.
	 */
	private static void click(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(list.getItemAtPosition(i))) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		fail(name + " not listed");
	}
}
