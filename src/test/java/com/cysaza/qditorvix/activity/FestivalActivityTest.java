/*
 * Tests the festival screen that opens from the home screen's festival image, and its download
 * buttons for one item, one category and everything. Before each test, openFromHome deletes the
 * parent folders of the anime pack paths and starts StandIn on stubs/serverdata. It then taps the
 * home image and builds the festival from the intent that tap started. The parallel arrays NAMES,
 * EFS, IDS and STRIPS are indexed by category k from 0 to 3. installed uses them to check both the
 * unpacked thumb on disk and the pack's label in the editor's strip.
 */
package com.cysaza.qditorvix.activity;

import static com.cysaza.qditorvix.activity.EffectStoreTest.editor;
import static com.cysaza.qditorvix.activity.EffectStoreTest.labels;
import static com.cysaza.qditorvix.activity.HomeOnlineTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cysaza.qditorvix.AppStart;
import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.ShadowAssetList;
import com.cysaza.qditorvix.editeffect.FiveEditActivity;
import com.cysaza.qditorvix.sqlite.DBService;
import com.cysaza.qditorvix.util.StorageUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowAssetList.class) // a phone's asset listing, for the editor's bundled effects
public class FestivalActivityTest {
	/**
	 * Indexed by category k: for example k = 1 is the Gold frame pack, with id 201, unpacked under
	 * EFS_BORDER and listed in the border_linear strip.
	 */
	private static final String[] NAMES = { "Balloons", "Gold frame", "Heart", "Hello bubble" };
	private static final String[] EFS = { StorageUtil.EFS_ANIME, StorageUtil.EFS_BORDER, StorageUtil.EFS_CARD,
			StorageUtil.EFS_TALK };
	private static final int[] IDS = { 101, 201, 301, 401 };
	private static final int[] STRIPS = { R.id.anime_linear, R.id.border_linear, R.id.card_linear, R.id.talk_linear };

	private FestivalActivity festival;
	private ViewGroup container;

	@Before
	public void openFromHome() throws Exception {
		AppStart.host();
		// The whole parent of each path is removed, not only the named folder. reverseOrder puts
		// deeper paths before their parents, so each directory is already empty when its delete
		// runs. A parent that does not exist makes walk throw NoSuchFileException, which is
		// ignored so a first run also starts clean.
		for (String dir : new String[] { StorageUtil.EFS_ANIME, StorageUtil.DOWNLOAD_ANIME }) // packs of earlier tests
			try (Stream<Path> files = Files.walk(new File(dir).getParentFile().toPath())) {
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			} catch (NoSuchFileException e) {
			}
		StandIn.start(new File("stubs/serverdata"));
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The tap is made only once the image has a listener; a click before that would record no
		// started activity for the next line to read.
		waitFor(() -> home.ivFestival.hasOnClickListeners());
		home.ivFestival.performClick();
		// Building the festival from the intent the home screen started gives it the same extras a
		// real tap would.
		festival = Robolectric.buildActivity(FestivalActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		container = (ViewGroup) festival.findViewById(R.id.festival_container);
		// Eight rows means a header and an item row for each of the four categories, which fill in
		// asynchronously.
		waitFor(() -> container.getChildCount() == 8);
	}

	@After
	public void tearDown() {
		StandIn.stop();
	}

	/** The category header (even rows) or the item row (odd rows) of category k (0 to 3). */
	private Button button(int row) {
		// Row 2k is category k's header and row 2k+1 its single item. For example, row 3 is the
		// Gold frame item and uses festival_item_download.
		int id = row % 2 == 0 ? R.id.festival_category_download : R.id.festival_item_download;
		return (Button) container.getChildAt(row).findViewById(id);
	}

	private boolean downloaded(Button b) {
		// A finished download is a disabled button showing the has_download text; a disabled
		// button with any other text does not count.
		return !b.isEnabled() && b.getText().toString().equals(festival.getString(R.string.has_download));
	}

	/** Pack k installed for the editor, and shown in its strip with its name. */
	private void installed(int... kinds) throws Exception {
		// Each pack's thumb file is awaited before the editor is built once for all kinds, so the
		// editor finds every pack when it lists its strips.
		for (int k : kinds)
			waitFor(() -> new File(EFS[k], IDS[k] + "/thumb").isFile());
		FiveEditActivity editor = editor();
		for (int k : kinds)
			assertTrue(labels(editor, STRIPS[k]).contains(NAMES[k]));
	}

	@Test
	public void showsTheFourCategoriesAndDownloadsOneItem() throws Exception {
		String[] categories = festival.getResources().getStringArray(R.array.festival_categories);
		for (int k = 0; k < 4; k++) {
			// Headers follow the order of the festival_categories array, and item rows carry the
			// pack names in NAMES.
			assertEquals(categories[k], ((TextView) container.getChildAt(2 * k).findViewById(R.id.festival_category_name)).getText().toString());
			assertEquals(NAMES[k], ((TextView) container.getChildAt(2 * k + 1).findViewById(R.id.festival_item_name)).getText().toString());
		}
		Button item = button(1);
		item.performClick();
		waitFor(() -> downloaded(item));
		// One item download leaves a non-empty file named by its id in DOWNLOAD_ANIME and stores
		// its English name in the database. Other categories, such as row 3, stay not downloaded.
		assertTrue(new File(StorageUtil.DOWNLOAD_ANIME, "101").length() > 0);
		assertEquals("Balloons", new DBService(festival).getResNameById(101, "en"));
		assertFalse(downloaded(button(3)));
		installed(0);
	}

	@Test
	public void downloadsOneCategory() throws Exception {
		Button category = button(2);
		category.performClick();
		waitFor(() -> downloaded(category));
		// A category download also marks its item row, while row 1 of another category stays as it
		// was.
		assertTrue(downloaded(button(3))); // its item
		assertFalse(downloaded(button(1)));
		assertTrue(new DBService(festival).isPictureExistById(201));
		installed(1);
	}

	@Test
	public void downloadsEverything() throws Exception {
		Button all = (Button) festival.findViewById(R.id.festival_download_all);
		all.performClick();
		// The all button ends disabled as well; after that every item row must show downloaded and
		// all four packs must reach the editor.
		waitFor(() -> downloaded(all));
		for (int k = 0; k < 4; k++)
			assertTrue(downloaded(button(2 * k + 1)));
		assertTrue(new DBService(festival).isAnimeExistById(101));
		installed(0, 1, 2, 3);
	}
}
