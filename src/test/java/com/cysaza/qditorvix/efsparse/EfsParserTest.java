/*
 * Builds small encrypted .efs packs on disk in the layout EfsParser reads, runs
 * EfsParser.efsParser on them under Robolectric and checks the folders it writes under the
 * StorageUtil roots. Each pack holds a thumbnail entry followed by the given images. The sub-type
 * chosen in pack has to match the resource id passed to the parser, and a truncated pack or a
 * mismatched type is expected to give null.
 */
package com.cysaza.qditorvix.efsparse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.util.StorageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EfsParserTest {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final byte[] THUMB = { 1, 2, 3 };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** a pack in the layout described at the top of EfsParser; entry 0 is the thumbnail */
	private File pack(int subType, byte[]... images) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("EFS1".getBytes(UTF8));
		// The entry count is a little-endian int: the images plus one for the thumbnail, so
		// pack(1, a, b) writes 3.
		out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(images.length + 1).array());
		// A 72-byte info block holds the main type, the sub-type and then the title bytes, with
		// the rest left zero; it is encrypted on its own, like every later block.
		ByteBuffer info = ByteBuffer.allocate(72).order(ByteOrder.LITTLE_ENDIAN);
		info.putInt(Define.EFFMAINTYPE_IMAGE).putInt(subType).put("Title".getBytes(UTF8));
		out.write(enc(info.array()));
		byte[][] data = new byte[images.length + 1][];
		data[0] = THUMB;
		System.arraycopy(images, 0, data, 1, images.length);
		for (int i = 0; i < data.length; i++) {
			// Each 260-byte entry header has a name at offset 0, a UTF-16LE label at 64, a
			// thumbnail name at 192 and the data length as a little-endian int at 256; the gaps
			// stay zero.
			ByteBuffer kes = ByteBuffer.allocate(260).order(ByteOrder.LITTLE_ENDIAN);
			kes.put((i == 0 ? "thumb.jpg" : "img" + i + ".png").getBytes(UTF8));
			kes.position(64);
			kes.put("Effect".getBytes(Charset.forName("UTF-16LE")));
			kes.position(192);
			kes.put("thumb.jpg".getBytes(UTF8));
			kes.position(256);
			kes.putInt(data[i].length);
			out.write(enc(kes.array()));
		}
		// The data blocks follow all the headers in the same order, thumbnail first. The clone
		// matters because enc scrambles its array in place, and THUMB and the png arrays are
		// compared against the parser's output later.
		for (byte[] d : data)
			out.write(enc(d.clone()));
		File f = tmp.newFile();
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(out.toByteArray());
		fos.close();
		return f;
	}

	/**
	 * Runs Define.EncryptBuf over the whole array and hands back the same array, now changed in
	 * place.
	 */
	private static byte[] enc(byte[] b) {
		Define.EncryptBuf(b, b.length);
		return b;
	}

	/**
	 * A 300-byte fake PNG is the 8-byte PNG signature followed by every remaining byte set to n,
	 * so png(1) and png(2) differ only in their content.
	 */
	private static byte[] png(int n) {
		byte[] b = new byte[300];
		System.arraycopy(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 }, 0, b, 0, 8);
		Arrays.fill(b, 8, b.length, (byte) n);
		return b;
	}

	private static byte[] read(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void animePackGivesNumberedFrames() throws Exception {
		File efs = pack(1, png(1), png(2));
		// Sub-type 1 with EFFECT_ANIME and number 77 must return the number as a string.
		String name = new EfsParser(RuntimeEnvironment.getApplication()).efsParser(efs.getPath(), R.id.EFFECT_ANIME, 77, "Anime");
		assertEquals("77", name);
		File dir = new File(StorageUtil.EFS_ANIME, "77");
		// The pack folder holds only the thumb file and the image folder.
		assertEquals(2, dir.list().length);
		assertArrayEquals(THUMB, read(new File(dir, "thumb")));
		// Frames are named number_index, with the index in three digits from 000, one per image in
		// pack order; the thumbnail entry is not a frame.
		assertArrayEquals(new String[] { "77_000.png", "77_001.png" }, sorted(new File(dir, "image").list()));
		assertArrayEquals(png(2), read(new File(dir, "image/77_001.png")));
	}

	@Test
	public void picturePacksGiveOnePng() throws Exception {
		// These ids and roots pair with sub-types 2, 3 and 4 by index, since pack is given i + 2.
		int[] ids = { R.id.FRAME_BORDER, R.id.FRAME_CARD, R.id.FRAME_TALK };
		String[] roots = { StorageUtil.EFS_BORDER, StorageUtil.EFS_CARD, StorageUtil.EFS_TALK };
		for (int i = 0; i < 3; i++) {
			File efs = pack(i + 2, png(i));
			assertEquals("5", new EfsParser(RuntimeEnvironment.getApplication()).efsParser(efs.getPath(), ids[i], 5, "Pic"));
			File dir = new File(roots[i], "5");
			assertArrayEquals(THUMB, read(new File(dir, "thumb")));
			// A picture pack writes one image, named after the number alone.
			assertArrayEquals(new String[] { "5.png" }, new File(dir, "image").list());
			assertArrayEquals(png(i), read(new File(dir, "image/5.png")));
		}
	}

	@Test
	public void damagedPackGivesNull() throws Exception {
		// Cutting the last 10 bytes shortens the final data block below its declared length.
		File efs = pack(1, png(1));
		byte[] all = read(efs);
		FileOutputStream fos = new FileOutputStream(efs);
		fos.write(all, 0, all.length - 10);
		fos.close();
		EfsParser parser = new EfsParser(RuntimeEnvironment.getApplication());
		assertNull(parser.efsParser(efs.getPath(), R.id.EFFECT_ANIME, 9, "Bad"));
		// Sub-type 2 belongs with FRAME_BORDER, so pairing it with FRAME_CARD must be refused.
		assertNull(parser.efsParser(pack(2, png(1)).getPath(), R.id.FRAME_CARD, 9, "Wrong type"));
		// The failed anime pack must leave no folder of its own behind.
		assertFalse(new File(StorageUtil.EFS_ANIME, "9").exists());
	}

	/**
	 * File.list has no fixed order, so the names are sorted in place before they are compared.
	 */
	private static String[] sorted(String[] a) {
		Arrays.sort(a);
		return a;
	}
}
