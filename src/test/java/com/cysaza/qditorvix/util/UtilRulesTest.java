/*
 * Checks the rules of several static helpers under Robolectric: time formatting, key-value .info
 * files and JSON project documents under StorageUtil.PROJECT_PATH, zip extraction, camera preview
 * size choice and screen angles. Each test uses file names made unique by nanoTime, or a temporary
 * folder, so runs share no state.
 */
package com.cysaza.qditorvix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void timesAreShownAsMinutesAndSeconds() {
		assertEquals("00:00", TransformTimeUtil.transformSecond2Minute(0, false));
		assertEquals("01:15", TransformTimeUtil.transformSecond2Minute(75, false));
		// Minutes are not wrapped into hours: 3725 s is 62 min 5 s.
		assertEquals("62:05", TransformTimeUtil.transformSecond2Minute(3725, false));
		// With the flag set, the input is read as milliseconds and cut to whole seconds: 61999 ms
		// gives 61 s, shown as 01:01.
		assertEquals("01:01", TransformTimeUtil.transformSecond2Minute(61999, true));
		// durations stored in .info files are decimal seconds with a trailing space
		assertEquals("00:13", TransformTimeUtil.transformSecond2Str("12.6 "));
		// Empty or unparsable text gives 00:00 instead of an exception.
		assertEquals("00:00", TransformTimeUtil.transformSecond2Str(""));
		assertEquals("00:00", TransformTimeUtil.transformSecond2Str("n/a"));
	}

	@Test
	public void infoFileKeepsKeysAndAnswersEmptyWhenMissing() {
		String info = "roundtrip" + System.nanoTime() + ".info";
		// Before the file exists, a read gives an empty string, not null.
		assertEquals("", FileUtil.read(info, "video_path"));

		FileUtil.put(info, "project_name", "trip");
		FileUtil.put(info, "video_path", "/out/trip.mp4");
		// Putting an existing key replaces its value rather than adding a second entry.
		FileUtil.put(info, "project_name", "trip2");
		assertEquals("trip2", FileUtil.read(info, "project_name"));
		assertEquals("/out/trip.mp4", FileUtil.read(info, "video_path"));
		// A key that was never written also reads as an empty string.
		assertEquals("", FileUtil.read(info, "youtube_video_id"));

		// ShareActivity passes the full path and splits the list on ";"
		String fullPath = StorageUtil.PROJECT_PATH + File.separator + info;
		// The first append to a new key stores the value alone, and later appends add ";" and the
		// next value, so 1 then 3 reads as 1;3.
		FileUtil.append(fullPath, "youtubeShared", "1");
		FileUtil.append(fullPath, "youtubeShared", "3");
		assertEquals("1;3", FileUtil.read(info, "youtubeShared"));
		// Appending must keep the keys already in the file.
		assertEquals("/out/trip.mp4", FileUtil.read(info, "video_path"));
	}

	@Test
	public void projectDocumentGivesFileListAndPaths() throws Exception {
		String name = "doc" + System.nanoTime();
		JSONObject doc = new JSONObject();
		doc.put("urlist", new JSONArray(Arrays.asList("/a/1.mp4", "/a/2.png")));
		doc.put("recording", "/a/voice.3gp");
		doc.put("text", new JSONArray());
		// The project document is a JSON file named by the project name alone, with no extension,
		// directly in PROJECT_PATH.
		File dir = new File(StorageUtil.PROJECT_PATH);
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		out.write(doc.toString().getBytes("UTF-8"));
		out.close();

		// A key holding an array of strings gives them as a list in order.
		assertEquals(Arrays.asList("/a/1.mp4", "/a/2.png"), FileUtil.getFilesFromProject(name, "urlist"));
		assertEquals("/a/voice.3gp", FileUtil.getFilePathFromProject(name, "recording"));
		// An array value, even an empty one, or a missing key gives an empty path rather than
		// null.
		assertEquals("", FileUtil.getFilePathFromProject(name, "text"));
		assertEquals("", FileUtil.getFilePathFromProject(name, "drawn"));
		// A project file that does not exist gives an empty list rather than an exception.
		assertTrue(FileUtil.getFilesFromProject(name + "-missing", "urlist").isEmpty());
	}

	@Test
	public void zipEntriesLandDirectlyInTheFolder() throws Exception {
		File zip = tmp.newFile("festival.zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		// A directory entry and a nested file show that paths inside the zip are dropped, so only
		// bare file names reach the target folder.
		zos.putNextEntry(new ZipEntry("pack/"));
		zos.putNextEntry(new ZipEntry("pack/Princess-12.efs"));
		zos.write("border".getBytes("UTF-8"));
		zos.putNextEntry(new ZipEntry("Animation-7.efs"));
		zos.write("anime".getBytes("UTF-8"));
		zos.close();

		File folder = new File(tmp.getRoot(), "temp");
		// The temp folder does not exist yet, so upZipFile has to create it.
		ZipUtil.upZipFile(zip, folder.getAbsolutePath());

		List<String> names = Arrays.asList(folder.list());
		// Exactly two names: the pack/ directory entry creates no folder of its own.
		assertEquals(2, names.size());
		assertTrue(names.containsAll(Arrays.asList("Princess-12.efs", "Animation-7.efs")));
		// "border" is 6 bytes, so the entry's content is copied whole.
		assertEquals(6, new File(folder, "Princess-12.efs").length());
	}

	@Test
	public void previewSizeFollowsRatioThenSize() {
		// Shadow.newInstanceOf gives a Camera without opening any hardware; it is needed only to
		// build the inner Size objects.
		Camera camera = Shadow.newInstanceOf(Camera.class);
		List<Camera.Size> sizes = Arrays.asList(camera.new Size(640, 480), camera.new Size(1024, 768),
				camera.new Size(1280, 720), camera.new Size(1920, 1080));
		// 16:9, surface in portrait: the short side decides
		assertSize(1920, 1080, PhoneUtil.getOptimalPreviewSize(sizes, 1080, 1920, 16.0 / 9));
		// Of the two 4:3 sizes, 1024x768 has the height nearest the short side 720 (48 away,
		// against 240 for 640x480).
		assertSize(1024, 768, PhoneUtil.getOptimalPreviewSize(sizes, 720, 960, 4.0 / 3));
		// no size of that ratio: the nearest size, never null
		assertSize(1280, 720, PhoneUtil.getOptimalPreviewSize(sizes, 720, 1440, 2.0));
	}

	private static void assertSize(int w, int h, Camera.Size size) {
		assertEquals(w + "x" + h, size.width + "x" + size.height);
	}

	@Test
	public void degreesTurnClockwiseOnScreen() {
		// The last two arguments are the centre (10, 50). A point to its right gives 0, below
		// gives 90 because screen y grows downward, left gives 180 and above gives -90 rather than
		// 270.
		assertEquals(0f, MathUtil.getDegree(110, 50, 10, 50), 1e-4f);
		assertEquals(90f, MathUtil.getDegree(10, 150, 10, 50), 1e-4f);
		assertEquals(180f, MathUtil.getDegree(-90, 50, 10, 50), 1e-4f);
		assertEquals(-90f, MathUtil.getDegree(10, -50, 10, 50), 1e-4f);
		// (20, 60) lies 10 to the right of the centre and 10 below it, so the angle is 45.
		assertEquals(45f, MathUtil.getDegree(20, 60, 10, 50), 1e-4f);
	}
}
