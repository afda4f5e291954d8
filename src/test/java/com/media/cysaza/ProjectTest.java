package com.media.cysaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.cysaza.qditorvix.application.BanbanApp;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final double EPS = 0.001;

	private File png(String name, int color) throws IOException {
		File f = tmp.newFile(name);
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		OutputStream out = new FileOutputStream(f);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	// an MP4 with only ftyp and moov/mvhd (version 0): timescale 1000, the given milliseconds
	private File mp4(String name, int millis) throws IOException {
		File f = tmp.newFile(name);
		DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
		out.writeInt(20);
		out.writeBytes("ftypisom");
		out.writeInt(0);
		out.writeBytes("isom");
		out.writeInt(8 + 108);
		out.writeBytes("moov");
		out.writeInt(108);
		out.writeBytes("mvhd");
		out.writeInt(0);			// version, flags
		out.writeInt(0);			// creation time
		out.writeInt(0);			// modification time
		out.writeInt(1000);		// timescale
		out.writeInt(millis);		// duration
		out.write(new byte[80]);	// rate, volume, matrix, next track id...
		out.close();
		return f;
	}

	private Project open(Project.InputFile... files) throws InterruptedException {
		final Project project = new Project(RuntimeEnvironment.getApplication());
		final CountDownLatch done = new CountDownLatch(1);
		final boolean[] ok = new boolean[1];
		project.openFilesAsync(files, true, new Project.IOpenResult() {
			public void openProjectSuccess() {}
			public void openProjectFailure(int errCode) {}
			public void openFileSuccess() { ok[0] = true; done.countDown(); }
			public void openFileFailure() { done.countDown(); }
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertTrue(ok[0]);
		return project;
	}

	@Test
	public void cutCropAndUndoChangeTheDuration() throws Exception {
		// a picture lasts 3 s, the video its own 6 s
		Project p = open(new Project.InputFile(png("a.png", Color.RED).getPath(), "none"),
				new Project.InputFile(mp4("b.mp4", 6000).getPath(), "none"));
		assertEquals(9, p.duration(), EPS);
		p.remove(1, 4);
		assertEquals(6, p.duration(), EPS);
		p.cutOut(1, 5);
		assertEquals(4, p.duration(), EPS);
		assertTrue(p.undoCut());
		assertEquals(6, p.duration(), EPS);
		assertTrue(p.undoCut());
		assertEquals(9, p.duration(), EPS);
		assertFalse(p.undoCut());
	}

	@Test
	public void savedProjectOpensWithTheSameTimeline() throws Exception {
		File video = mp4("b.mp4", 6000);
		Project p = open(new Project.InputFile(png("a.png", Color.RED).getPath(), "none"),
				new Project.InputFile(video.getPath(), "clock"));
		p.remove(2, 4);		// picture [0,2) then video [1,6)
		File dir = tmp.newFolder("projects");
		Bitmap thumb = p.getThumbnail(0, 40, 30);
		p.saveProject(dir.getPath(), "trip", thumb);
		assertTrue(new File(dir, "trip.png").length() > 0);
		assertEquals("trip", new JSONObject(read(new File(dir, "trip.info"))).getString("project_name"));
		assertEquals(video.getPath(), new JSONObject(read(new File(dir, "trip"))).getJSONArray("urlist").getString(1));

		Project q = new Project(RuntimeEnvironment.getApplication());
		assertEquals(0, q.openProject(dir.getPath(), "trip"));
		assertEquals("trip", q.mName);
		assertEquals(p.duration(), q.duration(), EPS);
		assertEquals(7, q.duration(), EPS);
		// second 1 is the red picture, second 3 the video (no frame on this host: black)
		assertEquals(Color.RED, q.getThumbnail(1, 40, 30).getPixel(20, 15));
		assertEquals(Color.BLACK, q.getThumbnail(3, 40, 30).getPixel(20, 15));
		q.remove(0, 2);
		assertEquals(5, q.duration(), EPS);

		assertEquals(-1, q.openProject(dir.getPath(), "none"));
		Files.write(new File(dir, "bad").toPath(), "{urlist".getBytes(StandardCharsets.UTF_8));
		assertEquals(-3, q.openProject(dir.getPath(), "bad"));
		assertTrue(video.delete());
		assertEquals(-2, q.openProject(dir.getPath(), "trip"));
	}

	@Test
	public void exportWritesItsFileAndEnds() throws Exception {
		Project p = open(new Project.InputFile(png("a.png", Color.BLUE).getPath(), "none"),
				new Project.InputFile(mp4("b.mp4", 2500).getPath(), "none"));
		File out = new File(tmp.getRoot(), "out.mp4");
		p.startSave(out.getPath(), 1, 1);
		for (int i = 0; i < 100 && !p.is_stopped(); i++)
			Thread.sleep(50);
		assertTrue(p.is_stopped());
		assertEquals(p.duration(), p.getCurrentPosNonIndex(), EPS);
		String doc = read(out);
		assertTrue(doc.contains("<mlt>"));
		assertTrue(doc.contains("width=\"852\" height=\"480\""));
		assertTrue(doc.contains("<entry producer=\"clip1\" in=\"0\" out=\"62\"/>"));
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
