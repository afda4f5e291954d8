package com.cysaza.qditorvix.efsparse;

import android.content.Context;
import android.util.Log;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.util.StorageUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Installs a downloaded effect pack (.efs, saved as {@code <saveDir>/<id>} without extension)
 * into the folders the editor strips scan.
 *
 * <pre>
 * Pack layout. Integers are 32-bit little-endian; char[n] is UTF-8 and wchar[n] UTF-16LE
 * (2n bytes), both zero-padded to the full field size.
 *
 *   offset  size        encrypted  field
 *   0       4           no         magic, ASCII "EFS1"
 *   4       4           no         int32 N, number of entries (2..1001)
 *   8       72          yes        EffectInfo:
 *                                    +0  int32     dwEffMainType   Define.EFFMAINTYPE_IMAGE (1)
 *                                    +4  int32     dwEffSubType    1 anime, 2 border, 3 sticker, 4 talk
 *                                                                  (the ResInfo.type of the pack)
 *                                    +8  char[64]  szClipTitle     title of the effect
 *   80      N * 260     yes        N KesInfo records, one per entry:
 *                                    +0   char[64]  szKesFileName   name of the entry in the pack
 *                                    +64  wchar[64] wszEffName      name of the effect
 *                                    +192 char[64]  szTempClipImage name of the thumbnail entry
 *                                                                   (the same in every record)
 *                                    +256 uint32    dwFileSize      size of the entry's data
 *   80+N*260 sum of sizes yes      the entries' data, one after the other in record order
 *
 * Encrypted means: the block was passed on its own through Define.EncryptBuf(block, block.length)
 * (so the key starts again at 0xFF for each block). The blocks are: the EffectInfo, each KesInfo
 * record and each entry's data. Define.DecryptBuf undoes it.
 *
 * The entry whose szKesFileName equals szTempClipImage (of the first record) is the thumbnail
 * (any image format). Every other entry is a PNG: exactly one in a border, sticker or talk pack,
 * one per frame in play order (1..1000) in an anime pack.
 * </pre>
 *
 * Output: {@code <EFS dir>/<id>/thumb} (the thumbnail) and {@code <EFS dir>/<id>/image/} holding
 * {@code <id>.png}, or {@code <id>_000.png, <id>_001.png ...} for an anime. The returned name is
 * the pack folder's name {@code <id>}.
 */
public class EfsParser {
	private static final String TAG = "EfsParser";
	private static final byte[] MAGIC = { 'E', 'F', 'S', '1' };
	private static final int EFFECT_INFO_SIZE = 72;
	private static final int KES_INFO_SIZE = 260;
	private static final int NAME_SIZE = 64;
	private static final int MAX_ENTRIES = 1001;
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Charset UTF16LE = Charset.forName("UTF-16LE");

	// state of the current call (the statics of Define are not used: parses may run at once)
	private String mEfsPath;
	private String mEedPath;
	private int mType;
	private EffectInfo mEffectInfo;
	private ArrayList<KesInfo> mKesInfos;

	/** ctx: the screen that installs the pack (the parser needs nothing from it). */
	public EfsParser(Context ctx) {
	}

	/**
	 * Unpacks the pack efsFile of the strip typeId (R.id.EFFECT_ANIME, FRAME_BORDER, FRAME_CARD or
	 * FRAME_TALK) as pack resId. Returns the installed pack's name, null on failure.
	 */
	public String efsParser(String efsFile, int typeId, long resId, String resName) {
		mEfsPath = efsFile;
		String root;
		if (typeId == R.id.EFFECT_ANIME) {
			mType = 1;
			root = StorageUtil.EFS_ANIME;
		} else if (typeId == R.id.FRAME_BORDER) {
			mType = 2;
			root = StorageUtil.EFS_BORDER;
		} else if (typeId == R.id.FRAME_CARD) {
			mType = 3;
			root = StorageUtil.EFS_CARD;
		} else if (typeId == R.id.FRAME_TALK) {
			mType = 4;
			root = StorageUtil.EFS_TALK;
		} else {
			return null;
		}
		File packDir = new File(root, String.valueOf(resId));
		mEedPath = packDir.getAbsolutePath();
		byte[][] data;
		try {
			data = readPack();
		} catch (IOException e) {
			data = null;
		}
		if (data == null) {
			Log.w(TAG, "bad pack " + mEfsPath);
			return null;
		}
		try {
			deleteDir(packDir);
			File imageDir = new File(packDir, "image");
			if (!imageDir.mkdirs())
				throw new IOException("cannot create " + imageDir);
			String thumbName = mKesInfos.get(0).szTempClipImage;
			int frame = 0;
			for (int i = 0; i < data.length; i++) {
				File out;
				if (mKesInfos.get(i).szKesFileName.equals(thumbName))
					out = new File(packDir, "thumb");
				else if (mType == 1)
					out = new File(imageDir, String.format(Locale.US, "%d_%03d.png", resId, frame++));
				else
					out = new File(imageDir, resId + ".png");
				FileOutputStream fos = new FileOutputStream(out);
				try {
					fos.write(data[i]);
				} finally {
					fos.close();
				}
			}
			Log.i(TAG, "installed " + resName + " (" + mEffectInfo.szClipTitle + ") in " + mEedPath);
			return packDir.getName();
		} catch (IOException e) {
			Log.e(TAG, "install " + mEedPath, e);
			deleteDir(packDir);
			return null;
		}
	}

	/**
	 * Reads and decrypts the pack into mEffectInfo/mKesInfos; returns the entries' data, or null
	 * when the pack does not follow the layout.
	 */
	private byte[][] readPack() throws IOException {
		File file = new File(mEfsPath);
		long left = file.length() - 8 - EFFECT_INFO_SIZE;
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			byte[] head = new byte[8];
			in.readFully(head);
			for (int i = 0; i < MAGIC.length; i++)
				if (head[i] != MAGIC[i])
					return null;
			int count = intAt(head, 4);
			if (count < 2 || count > MAX_ENTRIES || left < (long) count * KES_INFO_SIZE)
				return null;
			left -= (long) count * KES_INFO_SIZE;

			byte[] buf = new byte[EFFECT_INFO_SIZE];
			in.readFully(buf);
			Define.DecryptBuf(buf, buf.length);
			mEffectInfo = new EffectInfo();
			mEffectInfo.dwEffMainType = intAt(buf, 0);
			mEffectInfo.dwEffSubType = intAt(buf, 4);
			mEffectInfo.szClipTitle = string(buf, 8, NAME_SIZE, UTF8);
			if (mEffectInfo.dwEffMainType != Define.EFFMAINTYPE_IMAGE || mEffectInfo.dwEffSubType != mType)
				return null;

			mKesInfos = new ArrayList<KesInfo>();
			for (int i = 0; i < count; i++) {
				buf = new byte[KES_INFO_SIZE];
				in.readFully(buf);
				Define.DecryptBuf(buf, buf.length);
				KesInfo kes = new KesInfo();
				kes.szKesFileName = string(buf, 0, NAME_SIZE, UTF8);
				kes.wszEffName = string(buf, NAME_SIZE, 2 * NAME_SIZE, UTF16LE);
				kes.szTempClipImage = string(buf, 3 * NAME_SIZE, NAME_SIZE, UTF8);
				kes.dwFileSize = intAt(buf, 4 * NAME_SIZE) & 0xFFFFFFFFL;
				left -= kes.dwFileSize;
				if (left < 0)
					return null;
				mKesInfos.add(kes);
			}

			String thumbName = mKesInfos.get(0).szTempClipImage;
			int thumbs = 0;
			byte[][] data = new byte[count][];
			for (int i = 0; i < count; i++) {
				KesInfo kes = mKesInfos.get(i);
				data[i] = new byte[(int) kes.dwFileSize];
				in.readFully(data[i]);
				Define.DecryptBuf(data[i], data[i].length);
				if (kes.szKesFileName.equals(thumbName))
					thumbs++;
				else if (!isPng(data[i]))
					return null;
			}
			// one thumbnail; one picture, or up to 1000 anime frames
			if (thumbs != 1 || (mType != 1 && count != 2))
				return null;
			return data;
		} finally {
			in.close();
		}
	}

	private static int intAt(byte[] buf, int off) {
		return ByteBuffer.wrap(buf, off, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	/** zero-terminated string of a fixed-size field */
	private static String string(byte[] buf, int off, int size, Charset cs) {
		int step = cs == UTF16LE ? 2 : 1;
		int len = 0;
		while (len < size && (buf[off + len] != 0 || (step == 2 && buf[off + len + 1] != 0)))
			len += step;
		return new String(buf, off, len, cs);
	}

	private static boolean isPng(byte[] b) {
		return b.length > 8 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
	}

	private static void deleteDir(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteDir(c);
		f.delete();
	}
}
