/*
 * Exercises the editor's overlay tools, namely animation, frame border, stickers, speech bubbles
 * with text and fonts, and freehand drawing with colours, eraser and undo, together with effect
 * packs arriving as downloads. It reuses EditorTest's static helpers for opening, touching and
 * saving. Results come from the editor's public fields, the layer manager's lists, projects saved
 * and reopened through My Work, and the export file, which is read as text and searched for
 * overlay slot properties. Packs are written byte by byte and announced with the download_finish
 * broadcast. One test runs with an application subclass that places a font on external storage
 * before the app starts.
 */
package com.cysaza.qditorvix.editeffect;

import static com.cysaza.qditorvix.editeffect.EditorTest.click;
import static com.cysaza.qditorvix.editeffect.EditorTest.clickChild;
import static com.cysaza.qditorvix.editeffect.EditorTest.idle;
import static com.cysaza.qditorvix.editeffect.EditorTest.layer;
import static com.cysaza.qditorvix.editeffect.EditorTest.openFiles;
import static com.cysaza.qditorvix.editeffect.EditorTest.openProject;
import static com.cysaza.qditorvix.editeffect.EditorTest.png;
import static com.cysaza.qditorvix.editeffect.EditorTest.saveAs;
import static com.cysaza.qditorvix.editeffect.EditorTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cysaza.qditorvix.AppStart;
import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.ShadowAssetList;
import com.cysaza.qditorvix.activity.EffectListActivity;
import com.cysaza.qditorvix.application.BanbanApp;
import com.cysaza.qditorvix.bean.ResInfo;
import com.cysaza.qditorvix.efsparse.Define;
import com.cysaza.qditorvix.sqlite.DBService;
import com.cysaza.qditorvix.util.CommonData;
import com.cysaza.qditorvix.util.StorageUtil;
import com.media.cysaza.VixCardInfo;
import com.media.cysaza.VixScribbleInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowAssetList.class)
public class EditorToolsTest {

	/** the phone holds a font one folder below the storage root when the app starts */
	public static class FontPhoneApp extends BanbanApp {
		@Override
		public void onCreate() {
			// Copies the bundled font before super.onCreate, so whatever the app does at start can
			// already find it; the font test then waits for fonts.txt to name it.
			try {
				File dir = new File(Environment.getExternalStorageDirectory(), "Fonts");
				dir.mkdirs();
				InputStream in = getAssets().open("font/times.ttf");
				Files.copy(in, new File(dir, "times.ttf").toPath());
				in.close();
			} catch (Exception e) {
				// Any copy failure is rethrown so the application fails to start instead of the
				// test running without the font.
				throw new RuntimeException(e);
			}
			super.onCreate();
		}
	}

	@Before
	public void setUp() throws Exception {
		AppStart.host();
	}

	private static FiveEditActivity editor() throws Exception {
		// Two solid pictures, red then blue, 6 s in all.
		return openFiles(png("a.png", Color.RED), png("b.png", Color.BLUE)).get();
	}

	/** the MLT graph the export writes, after the layers have been handed over as SaveActivity does */
	private static String export(FiveEditActivity a) throws Exception {
		a.mProject.getLayerMgr().onBeforeExport();
		File out = File.createTempFile("out", ".mp4");
		// The loop then waits up to 200 rounds of 20 ms, about four seconds, for the save to stop
		// before the layers are taken back and the output is read.
		a.mProject.startSave(out.getPath(), 1, 0);
		for (int i = 0; i < 200 && !a.mProject.is_stopped(); i++)
			Thread.sleep(20);
		a.mProject.getLayerMgr().onExitExport();
		return new String(Files.readAllBytes(out.toPath()), "UTF-8");
	}

	private static String overlay(int slot, String resource) {
		// The two property lines are matched together, with the graph's line break and six-space
		// indent, so a match ties that resource to that slot.
		return "<property name=\"slot\">" + slot + "</property>\n      <property name=\"resource\">" + resource + "</property>";
	}

	@Test
	public void animationFollowsPlaybackAndGoesToExportAsOverlay2() throws Exception {
		FiveEditActivity a = editor();
		File petals = new File(StorageUtil.ANIME_ROOT_PATH, "Petals");
		// The Petals folder holds three files.
		assertEquals(3, petals.list().length);
		click(a, R.id.effect_anime);
		assertEquals(View.VISIBLE, a.findViewById(R.id.anime_bottom).getVisibility());
		ViewGroup strip = (ViewGroup) a.findViewById(R.id.anime_group);
		// The strip holds one more child than there are animation names; child 0 opens the store,
		// child 1 removes the animation and child 2 is the first animation.
		assertEquals(a.getResources().getStringArray(R.array.anime_names).length + 1, strip.getChildCount());
		clickChild(a, R.id.anime_group, 2);
		// five stills a second: the picture in the middle changes while it plays
		click(a, R.id.ib_start_preview);
		HashSet<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < 4; i++) {
			// Four samples 200 ms apart must show exactly two distinct centre colours.
			idle(200);
			seen.add(layer(a).getPixel(a.NEW_WIDTH / 2, a.NEW_HEIGHT / 2));
		}
		assertEquals(2, seen.size());
		// Playback is paused before export.
		click(a, R.id.surfaceview);
		assertTrue(export(a).contains(overlay(2, petals.getPath() + "/petal_%03d.png?begin=0")));
		clickChild(a, R.id.anime_group, 1);
		// Choosing none removes the slot 2 overlay from the graph.
		assertFalse(export(a).contains("<property name=\"slot\">2</property>"));
	}

	@Test
	public void frameLiesOverTheVideoAndGoesToExportAsOverlay3() throws Exception {
		FiveEditActivity a = editor();
		click(a, R.id.biankuang);
		click(a, R.id.frame_border);
		assertEquals(View.VISIBLE, a.findViewById(R.id.border_bottom).getVisibility());
		assertEquals(a.getResources().getStringArray(R.array.frame_names).length + 1,
				((ViewGroup) a.findViewById(R.id.border_group)).getChildCount());
		clickChild(a, R.id.border_group, 2);
		// the bundled frame's edge is opaque
		assertEquals(255, Color.alpha(layer(a).getPixel(1, 1)));
		assertTrue(export(a).contains(overlay(3, StorageUtil.FRAME_ROOT_PATH + "/Illustration.png")));
		clickChild(a, R.id.border_group, 1);
		// With none chosen the layer's edge is transparent and slot 3 disappears from the graph.
		assertEquals(0, Color.alpha(layer(a).getPixel(1, 1)));
		assertFalse(export(a).contains("<property name=\"slot\">3</property>"));
	}

	/** drags a box by its picture by 30, 20 */
	private static void drag(View box) {
		touch(box, MotionEvent.ACTION_DOWN, 60, 40);
		touch(box, MotionEvent.ACTION_MOVE, 75, 50);
		touch(box, MotionEvent.ACTION_UP, 90, 60);
	}

	/** pulls a box's handle a quarter turn round the box's centre, from 40 px to 60 px away */
	private static void turn(View handle, float px, float py) {
		// Starting 40 px right of the pivot and ending 60 px below it turns the box by 90° and
		// stretches it by 60 / 40 = 1.5, so a width of 100 becomes 150.
		touch(handle, MotionEvent.ACTION_DOWN, px + 40, py);
		touch(handle, MotionEvent.ACTION_MOVE, px, py + 60);
		touch(handle, MotionEvent.ACTION_UP, px, py + 60);
	}

	@Test
	public void stickerMovesTurnsScalesAndIsKept() throws Exception {
		FiveEditActivity a = editor();
		click(a, R.id.biankuang);
		click(a, R.id.frame_card);
		assertEquals(View.VISIBLE, a.findViewById(R.id.card_bottom).getVisibility());
		// Child 0 opens the store, so child 1 is the first bundled sticker, Pin.
		clickChild(a, R.id.card_group, 1);
		ViewGroup frame = (ViewGroup) a.findViewById(R.id.card_frame);
		assertEquals(1, frame.getChildCount());
		CardImageManager card = a.mCurCardCtrl;
		assertEquals(StorageUtil.PICTURE_ROOT_PATH + "/Pin.png", card.mBgImage);
		// Advances the clock 50 ms so work posted after adding the sticker runs before it is
		// touched.
		idle(50);
		// drag the picture by 30, 20
		int left = card.mRelativeLeft, top = card.mRelativeTop;
		drag(card.moveRelative);
		assertEquals(left + 30, card.mRelativeLeft);
		assertEquals(top + 20, card.mRelativeTop);
		idle(50);
		// the handle, pulled away from the centre, turns and enlarges it
		int width = card.mNewWidth;
		turn(card.rotateImg, card.mPivotX, card.mPivotY);
		assertEquals(90, card.mRotation, 1);
		// Width × 3 / 2 follows the 40 px to 60 px pull of turn, within 2 px.
		assertEquals(width * 3 / 2, card.mNewWidth, 2);
		// a second pick with the sticker selected changes its picture
		clickChild(a, R.id.card_group, 2);
		assertEquals(1, frame.getChildCount());
		assertEquals(StorageUtil.PICTURE_ROOT_PATH + "/Sunglasses.png", card.mBgImage);
		// a tap on the video deselects; the next pick adds a second sticker, which is deleted
		click(a, R.id.surfaceview);
		// Deselecting hides the delete button, so the next pick adds a sticker instead of changing
		// this one.
		assertEquals(View.INVISIBLE, card.delete.getVisibility());
		clickChild(a, R.id.card_group, 3);
		assertEquals(2, frame.getChildCount());
		// performClick returns true only when a click listener is set.
		assertTrue(a.mCurCardCtrl.delete.performClick());
		assertEquals(1, frame.getChildCount());
		// leaving the tab keeps it in the sticker layer, saving keeps it in the project
		click(a, R.id.fx);
		// Only the remaining sticker reaches the layer, with the size it had on screen, and its
		// picture is rendered to vix_sticker.png.
		assertEquals(1, a.mProject.getLayerMgr().mCardInfo.size());
		VixCardInfo info = a.mProject.getLayerMgr().mCardInfo.get(0);
		assertEquals(card.mNewWidth, info.mNewWidth);
		assertTrue(new File(StorageUtil.TEMP_PATH, "vix_sticker.png").exists());
		saveAs(a, "stickers");
		FiveEditActivity b = openProject("stickers").get();
		assertEquals(1, b.mCardCtrls.size());
		CardImageManager back = b.mCardCtrls.get(0);
		assertEquals(card.mBgImage, back.mBgImage);
		// Reopening rebuilds one controller per saved sticker, with picture, position and angle as
		// saved.
		assertEquals(card.mRelativeLeft, back.mRelativeLeft);
		assertEquals(card.mRotation, back.mRotation, 0.01);
	}

	@Test
	@Config(application = FontPhoneApp.class)
	public void speechBubbleTextAndFont() throws Exception {
		File list = new File(StorageUtil.DCIM_BANBAN_PATH, "fonts.txt");
		// Waits up to 200 rounds of 20 ms for the app to write fonts.txt naming the copied font.
		for (int i = 0; i < 200 && !(list.exists() && new String(Files.readAllBytes(list.toPath())).contains("times.ttf")); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		FiveEditActivity a = editor();
		click(a, R.id.wenzi);
		click(a, R.id.wenzi_border);
		assertEquals(View.VISIBLE, a.findViewById(R.id.talk_bottom).getVisibility());
		// Child 2 of the bubble strip is Red Bubble.
		clickChild(a, R.id.talk_group, 2);
		WenziManager box = a.mCurTextCtrl;
		ViewGroup frame = (ViewGroup) a.findViewById(R.id.wenzi_frame);
		assertEquals(1, frame.getChildCount());
		assertEquals(a.getString(R.string.please_input), box.rotate.getHint().toString());
		assertEquals(StorageUtil.TALK_ROOT_PATH + "/Red Bubble.png", box.mBgImage);
		idle(50);
		// a tap on the selected box opens the text dialog; an empty text is refused
		assertTrue(box.isSelected());
		touch(box.moveRelative, MotionEvent.ACTION_DOWN, 50, 50);
		touch(box.moveRelative, MotionEvent.ACTION_UP, 50, 50);
		Dialog d = ShadowDialog.getLatestDialog();
		EditText edit = (EditText) d.findViewById(R.id.edittext);
		edit.setText("");
		d.findViewById(R.id.input_ok).performClick();
		// An empty text gives the no_input toast and keeps the dialog open; a non-empty one closes
		// it and becomes the box's text.
		assertEquals(a.getString(R.string.no_input), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		edit.setText("Hello");
		d.findViewById(R.id.input_ok).performClick();
		assertFalse(d.isShowing());
		assertEquals("Hello", box.getText());
		// it moves, and its handle turns it
		int left = box.mRelativeLeft;
		drag(box.moveRelative);
		assertEquals(left + 30, box.mRelativeLeft);
		turn(box.rotateImg, box.mPivotX, box.mPivotY);
		assertEquals(90, box.mRotation, 1);
		// font from the list built from fonts.txt (the font lies one folder deep)
		click(a, R.id.wenzi_font);
		ListView fonts = (ListView) a.findViewById(R.id.font_list);
		assertEquals(View.VISIBLE, fonts.getVisibility());
		// Exactly one entry, the font copied by FontPhoneApp.
		assertEquals(1, fonts.getAdapter().getCount());
		shadowOf(fonts).performItemClick(0);
		String font = new File(Environment.getExternalStorageDirectory(), "Fonts/times.ttf").getPath();
		// Choosing it stores the font's full path in the box and hides the font selection layout.
		assertEquals(font, box.mFont);
		assertEquals(View.GONE, a.findViewById(R.id.font_select_layout).getVisibility());
		// a second box is deleted
		click(a, R.id.surfaceview);
		clickChild(a, R.id.talk_group, 1);
		assertEquals(2, frame.getChildCount());
		a.mCurTextCtrl.delete.performClick();
		assertEquals(1, frame.getChildCount());
		// kept in the text layer and in a saved project
		click(a, R.id.fx);
		// Only the box that was not deleted reaches the text layer.
		assertEquals(1, a.mProject.getLayerMgr().mTextInfo.size());
		saveAs(a, "words");
		FiveEditActivity b = openProject("words").get();
		assertEquals(1, b.mTextCtrls.size());
		WenziManager back = b.mTextCtrls.get(0);
		assertEquals("Hello", back.getText());
		// Text, font path and bubble picture all come back on reopening.
		assertEquals(font, back.mFont);
		assertEquals(box.mBgImage, back.mBgImage);
	}

	@Test
	public void withNoFontTheListSaysSo() throws Exception {
		BanbanApp app = (BanbanApp) RuntimeEnvironment.getApplication();
		// Under the default application no font is copied, so this waits up to four seconds for
		// the app to report that it has none.
		for (int i = 0; i < 200 && !app.hasNoFonts; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		FiveEditActivity a = editor();
		click(a, R.id.wenzi);
		click(a, R.id.wenzi_font);
		assertEquals(View.VISIBLE, a.findViewById(R.id.no_font_relative).getVisibility());
		assertEquals(a.getString(R.string.no_font), ((TextView) a.findViewById(R.id.font_note_text)).getText().toString());
	}

	private static void stroke(FiveEditActivity a, float x1, float y1, float x2, float y2) {
		// One straight stroke in view-local coordinates from the first point to the second.
		View draw = a.findViewById(R.id.drawview);
		touch(draw, MotionEvent.ACTION_DOWN, x1, y1);
		touch(draw, MotionEvent.ACTION_MOVE, x2, y2);
		touch(draw, MotionEvent.ACTION_UP, x2, y2);
	}

	@Test
	public void drawingWithSizeOpacityColourEraserAndUndo() throws Exception {
		FiveEditActivity a = editor();
		click(a, R.id.shouhui);
		click(a, R.id.paint_style);
		((SeekBar) a.findViewById(R.id.paintsize_seekbar)).setProgress(5);
		((SeekBar) a.findViewById(R.id.paintalpha_seekbar)).setProgress(50);
		assertEquals("50%", ((TextView) a.findViewById(R.id.paintalpha_num)).getText().toString());
		stroke(a, 20, 20, 120, 90);
		click(a, R.id.shouhui);
		click(a, R.id.paint_color);
		clickChild(a, R.id.color_middle_group, 1);
		click(a, R.id.color_select_close);
		stroke(a, 20, 120, 200, 120);
		click(a, R.id.paint_eraser);
		assertEquals(View.VISIBLE, a.findViewById(R.id.eraser_size).getVisibility());
		((SeekBar) a.findViewById(R.id.erasersize_seekbar)).setProgress(3);
		// Eraser size 3 gives a 30 px circle, and the eraser stroke is stored with size 30.
		assertEquals(30, a.findViewById(R.id.eraser_circle).getLayoutParams().width);
		View draw = a.findViewById(R.id.drawview);
		touch(draw, MotionEvent.ACTION_DOWN, 60, 60);
		// The circle shows only while the finger is down.
		assertEquals(View.VISIBLE, a.findViewById(R.id.eraser_circle).getVisibility());
		touch(draw, MotionEvent.ACTION_MOVE, 90, 60);
		touch(draw, MotionEvent.ACTION_UP, 90, 60);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.eraser_circle).getVisibility());

		java.util.List<VixScribbleInfo> strokes = a.mProject.getLayerMgr().mScribbleInfo;
		assertEquals(3, strokes.size());
		// Size 5 is stored as 15, and the first stroke keeps the starting colour because no colour
		// was picked before it.
		assertEquals(15, strokes.get(0).mSize);
		assertEquals(127, strokes.get(0).mAlpha);
		assertEquals(Color.parseColor("#037CBF"), strokes.get(0).mColor);
		assertEquals(Color.parseColor(CommonData.middle_colors[1]), strokes.get(1).mColor);
		assertTrue(strokes.get(2).mErase);
		assertEquals(30, strokes.get(2).mSize);
		// Undo drops the latest stroke, the eraser stroke, leaving the two coloured ones.
		click(a, R.id.top_previous);
		assertEquals(2, strokes.size());
		// kept in the scribble layer and in a saved project
		click(a, R.id.fx);
		assertTrue(new File(StorageUtil.TEMP_PATH, "vix_scribble.png").exists());
		saveAs(a, "drawing");
		FiveEditActivity b = openProject("drawing").get();
		assertEquals(2, b.mProject.getLayerMgr().mScribbleInfo.size());
		assertEquals(Color.parseColor(CommonData.middle_colors[1]), b.mProject.getLayerMgr().mScribbleInfo.get(1).mColor);
		// (100, 120) lies on the second stroke, drawn from (20, 120) to (200, 120), so after
		// reopening the scribble layer's pixel there is not transparent.
		assertNotEquals(0, Color.alpha(b.mScribbleLayer.getLayerBitmap().getPixel(100, 120)));
	}

	@Test
	public void coloursFromTheRowsAndTheFreePicker() throws Exception {
		FiveEditActivity a = editor();
		DrawView draw = (DrawView) a.findViewById(R.id.drawview);
		click(a, R.id.shouhui);
		click(a, R.id.paint_color);
		clickChild(a, R.id.color_top_group, 2);
		assertEquals(Color.parseColor(CommonData.top_colors[2]), draw.paint_color);
		clickChild(a, R.id.color_bottom_group, 0);
		assertEquals(Color.parseColor(CommonData.bottom_colors[0]), draw.paint_color);
		// Picking in the bottom row unchecks the top row, so the rows act as one choice.
		assertFalse(((android.widget.RadioButton) ((ViewGroup) a.findViewById(R.id.color_top_group)).getChildAt(2)).isChecked());
		ViewGroup bottom = (ViewGroup) a.findViewById(R.id.color_bottom_group);
		// The last child of the bottom row opens the free picker in place of the palette.
		clickChild(a, R.id.color_bottom_group, bottom.getChildCount() - 1);
		assertEquals(View.VISIBLE, a.findViewById(R.id.color_choose).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.color_select).getVisibility());
		idle(100);
		View picker = a.findViewById(R.id.colorpicker);
		// A touch one third across the picker's top edge is expected to give full green and no
		// red.
		touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() / 3f, 1);
		int picked = draw.paint_color;
		assertEquals(0, Color.red(picked));
		assertEquals(255, Color.green(picked));
		click(a, R.id.color_choose_close);
		assertEquals(View.VISIBLE, a.findViewById(R.id.paint_bottom).getVisibility());
		// the same palette colours the text
		click(a, R.id.wenzi);
		click(a, R.id.wenzi_border);
		clickChild(a, R.id.talk_group, 1);
		click(a, R.id.wenzi_color);
		clickChild(a, R.id.color_middle_group, 3);
		assertEquals(Color.parseColor(CommonData.middle_colors[3]), a.mCurTextCtrl.mColor);
		clickChild(a, R.id.color_bottom_group, bottom.getChildCount() - 1);
		idle(100);
		touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() * 2 / 3f, 1);
		// Two thirds across is expected to give full blue, this time for the selected text box.
		assertEquals(255, Color.blue(a.mCurTextCtrl.mColor));
	}

	/** a pack in the layout documented at the top of EfsParser: a thumbnail, then the pictures */
	private static void pack(File file, int subType, int... colors) throws Exception {
		// The file holds "EFS1", a little-endian count, the encoded 72-byte info block (main type,
		// then subtype), one encoded 260-byte entry per picture, then the encoded pictures in the
		// same order.
		ByteBuffer info = ByteBuffer.allocate(72).order(ByteOrder.LITTLE_ENDIAN);
		info.putInt(Define.EFFMAINTYPE_IMAGE).putInt(subType);
		ByteArrayOutputStream kes = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
		for (int i = 0; i < colors.length; i++) {
			Bitmap bmp = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(colors[i]);
			ByteArrayOutputStream picture = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, picture);
			ByteBuffer k = ByteBuffer.allocate(260).order(ByteOrder.LITTLE_ENDIAN);
			// Each entry has its name at byte 0, the first named thumb.jpg and the others
			// imgN.png, a second name at byte 192 and the plain PNG length at byte 256.
			k.put((i == 0 ? "thumb.jpg" : "img" + i + ".png").getBytes("UTF-8")).position(192);
			k.put("thumb.jpg".getBytes("UTF-8")).position(256);
			k.putInt(picture.size());
			kes.write(enc(k.array()));
			data.write(enc(picture.toByteArray()));
		}
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		out.write("EFS1".getBytes("UTF-8"));
		out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(colors.length).array());
		out.write(enc(info.array()));
		out.write(kes.toByteArray());
		out.write(data.toByteArray());
		out.close();
	}

	private static byte[] enc(byte[] b) {
		// Encodes the array in place and returns the same array, so each block keeps its length
		// and can be written straight out.
		Define.EncryptBuf(b, b.length);
		return b;
	}

	@Test
	public void downloadedPacksJoinTheStrips() throws Exception {
		String[] installed = { StorageUtil.EFS_ANIME, StorageUtil.EFS_BORDER, StorageUtil.EFS_CARD, StorageUtil.EFS_TALK };
		// The packs and the stray plain files are placed before the editor opens, so the strips it
		// builds pass over them.
		for (String dir : installed) { // a stray plain file beside the packs is passed over
			new File(dir).mkdirs();
			new File(dir, "notes.txt").createNewFile();
		}
		FiveEditActivity a = editor();
		int[] groups = { R.id.anime_group, R.id.border_group, R.id.card_group, R.id.talk_group };
		int[] labels = { R.id.anime_linear, R.id.border_linear, R.id.card_linear, R.id.talk_linear };
		int[] at = { 2, 2, 1, 2 };
		String[] folders = { StorageUtil.DOWNLOAD_ANIME, StorageUtil.DOWNLOAD_BORDER, StorageUtil.DOWNLOAD_CARD, StorageUtil.DOWNLOAD_TALK };
		int[] toasts = { R.string.add_anime_success, R.string.add_border_success, R.string.add_card_success, R.string.add_talk_success };
		DBService db = new DBService(a);
		for (int n = 0; n < 8; n++) {
			// n = 3, for example, gives t = 1 and id 501, a border pack of type 2.
			int t = n / 2; // first pack 50, unnamed in the database, then 500 + t, whose id holds "50"
			ResInfo res = new ResInfo();
			res.type = t + 1;
			res.id = n % 2 == 0 ? 50 : 500 + t;
			res.name = "Pack " + res.id;
			// Each pack is one grey thumbnail and one green picture, saved in the download folder
			// under the pack's id.
			pack(new File(folders[t], String.valueOf(res.id)), res.type, Color.GRAY, Color.GREEN);
			if (res.id != 50)
				db.insertResName(res.id, "{\"result\":0,\"cn\":\"c\",\"tw\":\"t\",\"en\":\"Local " + t + "\",\"ko\":\"k\",\"ja\":\"j\"}");
			int before = ((ViewGroup) a.findViewById(groups[t])).getChildCount();
			ShadowToast.reset();
			a.sendBroadcast(new Intent("download_finish").putExtra("savePath", folders[t]).putExtra("resInfo", res));
			// Waits up to 200 rounds of 20 ms for the install to toast.
			for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(a.getString(toasts[t]), ShadowToast.getTextOfLatestToast());
			assertEquals(before + 1, ((ViewGroup) a.findViewById(groups[t])).getChildCount());
			// The newest pack takes the first pack position after the fixed buttons, position 2
			// or, for stickers, 1.
			assertEquals(res.name, ((TextView) ((ViewGroup) a.findViewById(labels[t])).getChildAt(at[t])).getText().toString());
		}
		// each new button holds its own pack's pictures
		clickChild(a, R.id.anime_group, 2);
		clickChild(a, R.id.border_group, 2);
		String graph = export(a);
		// Pack 500 was installed under its id with numbered pictures, so the animation overlay
		// uses a numbered pattern; the single-picture border pack 501 gives one PNG.
		assertTrue(graph.contains(overlay(2, installed[0] + "/500/image/500_%03d.png?begin=0")));
		assertTrue(graph.contains(overlay(3, installed[1] + "/501/image/501.png")));
		clickChild(a, R.id.card_group, 1);
		assertEquals(installed[2] + "/502/image/502.png", a.mCurCardCtrl.mBgImage);
		clickChild(a, R.id.talk_group, 2);
		assertEquals(installed[3] + "/503/image/503.png", a.mCurTextCtrl.mBgImage);

		// the next editor lists them under their names from the database
		FiveEditActivity b = editor();
		// A new editor reads the installed packs from disk and takes the names stored in the
		// database.
		for (int t = 0; t < 4; t++)
			assertEquals("Local " + t, ((TextView) ((ViewGroup) b.findViewById(labels[t])).getChildAt(at[t])).getText().toString());
		// "more" opens the store for that kind, or says there is no network
		clickChild(b, R.id.card_group, 0);
		Intent store = shadowOf(b).getNextStartedActivity();
		assertEquals(EffectListActivity.class.getName(), store.getComponent().getClassName());
		assertEquals(3, store.getIntExtra("type", 0));
		// Child 0 of the sticker strip opens the store with type 3, the sticker type, and flag 2.
		assertEquals(2, store.getIntExtra("flag", 0));
		ConnectivityManager cm = (ConnectivityManager) b.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the store is not opened and a toast says so.
		shadowOf(cm).setActiveNetworkInfo(null);
		clickChild(b, R.id.anime_group, 0);
		assertNull(shadowOf(b).getNextStartedActivity());
		assertEquals(b.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
	}
}
