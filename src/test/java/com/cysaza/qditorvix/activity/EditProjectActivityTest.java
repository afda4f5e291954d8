/*
 * Tests EditProjectActivity, the cut and crop screen opened by the editor's "cut" button on a
 * project of 3-second pictures. The editor, the intent it started and the edit screen are held in
 * fields that open() sets, so every helper depends on open() running first. Tests move the two
 * thumbs of the range bar with touch events, confirm a cut or crop through the dialog, and then
 * wait for the thumbnail threads. After that they check the project's duration, the time labels
 * and the toasts, including through undo and redo, and finally pass the screen's result back to
 * the editor.
 */
package com.cysaza.qditorvix.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.ShadowAssetList;
import com.cysaza.qditorvix.editeffect.FiveEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static com.cysaza.qditorvix.editeffect.EditorMusicTest.joinThreads;
import static com.cysaza.qditorvix.editeffect.EditorMusicTest.openEditor;
import static com.cysaza.qditorvix.editeffect.EditorMusicTest.project;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowAssetList.class)
public class EditProjectActivityTest {
	private FiveEditActivity editor;
	private Intent started;
	private EditProjectActivity edit;

	// the editor on `pictures` PNGs (3 s each), then its "cut" button: the cut and crop screen
	private void open(int pictures) throws Exception {
		editor = openEditor(pictures);
		editor.findViewById(R.id.cut).performClick();
		// The intent is kept so the result can later be delivered to the editor as the answer to
		// this request.
		started = shadowOf(editor).getNextStartedActivity();
		assertEquals(EditProjectActivity.class.getName(), started.getComponent().getClassName());
		edit = Robolectric.buildActivity(EditProjectActivity.class, started).setup().get();
		thumbnails();
	}

	// waits for the thumbnail threads to end, then shows their six thumbnails and resets the labels
	// a second later; no thread is left to post to the next test's looper
	private ViewGroup thumbnails() throws Exception {
		// Joining first makes sure everything the threads post is on the looper. The second of
		// looper time then shows the thumbnails and runs the delayed label reset, and the progress
		// dialog must be closed by then.
		joinThreads(EditProjectActivity.class);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(edit.pPicDialog.isShowing());
		return (ViewGroup) edit.findViewById(R.id.linear_pic_container);
	}

	private String text(int id) {
		return ((TextView) edit.findViewById(id)).getText().toString();
	}

	// drags the range bar from fraction `from` to fraction `to` of its track
	private void drag(double from, double to) {
		View bar = ((ViewGroup) edit.findViewById(R.id.edit_seekbar)).getChildAt(0);
		// half is 8 dp, the thumb's inset at each end, so the track is the bar width minus 16 dp.
		// For example, at density 1 and a width of 316, fraction 0.4 is x = 8 + 0.4 * 300 = 128.
		float half = 8 * edit.getResources().getDisplayMetrics().density, w = bar.getWidth() - 2 * half;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) (half + from * w), 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, (float) (half + to * w), 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, (float) (half + to * w), 10, 0));
	}

	// the button, then the confirm dialog's OK
	private void confirm(int button) {
		edit.findViewById(button).performClick();
		// The dialog must be showing, and OK must close it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btn_ok).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void showsThumbnailsAndPlaysWithThePlayhead() throws Exception {
		open(2);
		ViewGroup strip = thumbnails();
		assertNotNull(((ImageView) strip.getChildAt(5)).getDrawable());
		// Two pictures make 6 s, and the bar opens at 40 to 60 %, which is 2.4 s to 3.6 s. The
		// labels show whole seconds cut off, so 00:02 and 00:03.
		assertEquals("00:00 / 00:06", text(R.id.play_total_time));
		assertEquals("00:02", text(R.id.start_time));
		assertEquals("00:03", text(R.id.end_time));

		edit.findViewById(R.id.video_show).performClick();
		assertFalse(project(edit).is_paused());
		ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
		// After 2.5 s of play the playhead shows 00:02.
		assertEquals("00:02 / 00:06", text(R.id.play_total_time));
		ShadowLooper.idleMainLooper(5500, TimeUnit.MILLISECONDS); // the end, and the reset a second later
		assertTrue(project(edit).is_paused());
		assertEquals("00:00 / 00:06", text(R.id.play_total_time));
		assertEquals(View.VISIBLE, edit.findViewById(R.id.start_preview).getVisibility());
	}

	@Test
	public void cutTheChosenRangeUndoRedoAndDone() throws Exception {
		open(2);
		// The start thumb moves first, to 0.2, and then the end thumb to 0.8. This marks 1.2 s to
		// 4.8 s, and cutting those 3.6 s leaves 6 - 3.6 = 2.4 s.
		drag(0.4, 0.2);
		drag(0.6, 0.8);
		assertEquals("00:01", text(R.id.start_time));
		assertEquals("00:04", text(R.id.end_time));
		confirm(R.id.btn_cut);
		assertEquals(edit.getString(R.string.cut_file_toast), ShadowToast.getTextOfLatestToast());
		assertEquals(2.4, project(edit).duration(), 0.01);
		joinThreads(EditProjectActivity.class); // the new thumbnails are made: the shown ones still draw
		View strip = edit.findViewById(R.id.linear_pic_container);
		strip.draw(new Canvas(Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888)));
		thumbnails();
		assertEquals("00:00 / 00:02", text(R.id.play_total_time));

		edit.findViewById(R.id.riv_redo).performClick();
		// No undo has happened yet, so redo is refused.
		assertEquals(edit.getString(R.string.cantredo), ShadowToast.getTextOfLatestToast());
		edit.findViewById(R.id.riv_undo).performClick();
		assertEquals(6, project(edit).duration(), 0.01);
		edit.findViewById(R.id.riv_redo).performClick();
		assertEquals(2.4, project(edit).duration(), 0.01);
		thumbnails();
		confirm(R.id.btn_cut); // the bar is back at 40 to 60: 20 % of the 2.4 s goes
		assertEquals(1.92, project(edit).duration(), 0.01);
		thumbnails();

		edit.findViewById(R.id.riv_certain).performClick();
		// Done returns RESULT_OK with hasEdit set. Delivering that to the editor makes it show the
		// new length, 1.92 s, as 00:01.
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra("hasEdit", false));
		shadowOf(editor).receiveResult(started, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		assertEquals("00:00 / 00:01", ((TextView) editor.findViewById(R.id.play_total_time)).getText().toString());
	}

	// cut 10 to 30 %, then crop 50 to 90 % of what is left, each from the reset bar (40 to 60)
	private void cut() throws Exception {
		// The start thumb moves before the end thumb so the two never cross. Cutting 10 to 30 % of
		// 6 s leaves 4.8 s.
		drag(0.4, 0.1);
		drag(0.6, 0.3);
		confirm(R.id.btn_cut);
		thumbnails();
	}

	private void crop() throws Exception {
		// The end thumb moves first here, for the same reason. Keeping 50 to 90 % leaves 40 %: 2.4
		// s of 6 s, or 1.92 s of 4.8 s.
		drag(0.6, 0.9);
		drag(0.4, 0.5);
		confirm(R.id.btn_crop);
		thumbnails();
	}

	/**
	 * Clicks an undo or redo button, waits for the thumbnails and checks the duration it leads to.
	 */
	private void click(int id, double duration) throws Exception {
		edit.findViewById(id).performClick();
		thumbnails();
		assertEquals(duration, project(edit).duration(), 0.01);
	}

	@Test
	public void redoReappliesTheUndoneEditsLastUndoneFirstUntilANewEdit() throws Exception {
		open(2);
		cut();
		click(R.id.riv_undo, 6);
		crop(); // a new edit: the undone cut is not redone
		click(R.id.riv_redo, 2.4);
		assertEquals(edit.getString(R.string.cantredo), ShadowToast.getTextOfLatestToast());
		click(R.id.riv_undo, 6);

		cut();
		crop();
		assertEquals(1.92, project(edit).duration(), 0.01);
		click(R.id.riv_undo, 4.8);
		click(R.id.riv_undo, 6);
		click(R.id.riv_redo, 4.8); // the cut
		click(R.id.riv_redo, 1.92); // then the crop
	}

	@Test
	public void refusesBadRangesCropsThenRefusesShortAndVoiceOverProjects() throws Exception {
		open(2);
		// Both thumbs at the ends select the whole project, which crop refuses.
		drag(0.4, 0);
		drag(0.6, 1);
		confirm(R.id.btn_crop); // the whole project
		assertEquals(edit.getString(R.string.select_uncorrect_toast), ShadowToast.getTextOfLatestToast());
		// Dragging from the far end to 0 puts both thumbs on the same spot, an empty range.
		drag(1, 0);
		assertEquals(text(R.id.start_time), text(R.id.end_time));
		// Cleared so the next check cannot pass on the earlier toast with the same text.
		ShadowToast.reset();
		confirm(R.id.line_cut); // nothing
		assertEquals(edit.getString(R.string.select_uncorrect_toast), ShadowToast.getTextOfLatestToast());
		assertEquals(6, project(edit).duration(), 0.01);
		drag(0, 0.2); // both ends at 0: the end thumb follows

		confirm(R.id.line_crop); // keeps the first 1.2 s
		assertEquals(edit.getString(R.string.screenshot), ShadowToast.getTextOfLatestToast());
		assertEquals(1.2, project(edit).duration(), 0.01);
		thumbnails();
		edit.findViewById(R.id.btn_cut).performClick();
		// Once 1.2 s is left, a cut is refused as too short, and a second undo with nothing left
		// to undo is refused too.
		assertEquals(edit.getString(R.string.video_short_to_cut), ShadowToast.getTextOfLatestToast());
		click(R.id.riv_undo, 6);
		edit.findViewById(R.id.riv_undo).performClick();
		assertEquals(edit.getString(R.string.no_operation_video_toast), ShadowToast.getTextOfLatestToast());

		// With a voice recording added, cut is refused with a toast and no confirm dialog is
		// opened.
		project(edit).addRecording("voice.m4a", 0, 2);
		Dialog last = ShadowDialog.getLatestDialog();
		edit.findViewById(R.id.btn_cut).performClick();
		assertEquals(edit.getString(R.string.cantcut), ShadowToast.getTextOfLatestToast());
		assertSame(last, ShadowDialog.getLatestDialog());
	}
}
