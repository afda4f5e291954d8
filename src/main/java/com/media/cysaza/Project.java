/*
 * The shared model is the clips plus the segments cut from them. Edits replace the segment list
 * and push the old one on an undo stack; the preview reads it through locate to draw frames;
 * export turns it into MLT XML. Most public methods lock the instance, because opening files,
 * opening projects and finishing an export run on their own threads and write the same fields.
 * Segments refer to clips by index, so clips are only replaced as a whole, together with a new
 * timeline. While playing, the position is computed from the clock rather than stored.
 */
package com.media.cysaza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.application.BanbanApp;
import com.cysaza.qditorvix.util.CommonData;
import com.cysaza.qditorvix.util.StorageUtil;
import com.cysaza.qditorvix.util.TransformTimeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mltframework.Consumer;
import org.mltframework.Producer;
import org.mltframework.Profile;

/**
 * The editor's engine. It holds the timeline (the input files in order, cut into segments), the
 * filter slots, the voice-over and the sound settings. Playback is a clock on the main looper;
 * export hands the timeline as an MLT graph to a file consumer on a worker thread. Positions and
 * durations are seconds.
 */
public class Project {
	public static float mScreenDensity = DisplayMetrics.DENSITY_DEFAULT;
	public static Bitmap.Config PxFormat = Bitmap.Config.ARGB_8888;

	private static final double PICTURE_SECONDS = 3;	// a still stays this long
	private static final double TRANSITION_SECONDS = 1;	// luma mix at each join
	private static final int TICK_MS = 100;
	/**
	 * Key of the background-music entry in mFilters. buildGraph makes it an audio track instead of
	 * a picture filter.
	 */
	private static final int MUSIC = 6;
	/**
	 * While SAVING, play is refused until the export ends or stop is called.
	 */
	private static final int STOPPED = 0, PAUSED = 1, PLAYING = 2, SAVING = 3;

	public BanbanApp mApp;
	public String mName;
	public String mId;
	/**
	 * Set only by saveProject.
	 */
	public boolean mNewSaved;

	public static class InputFile implements Serializable {
		private static final long serialVersionUID = 1L;
		public String url;
		public String transpose;
		public int cropLeft, cropRight, cropTop, cropBottom;

		public InputFile(String url, String transpose) {
			this.url = url;
			this.transpose = transpose;
		}
	}

	public interface IOpenResult {
		void openProjectSuccess();
		void openProjectFailure(int errCode);
		void openFileSuccess();
		void openFileFailure();
	}

	// one input file; length is its own length in seconds
	private static class Clip {
		InputFile file;
		boolean picture;
		double length;
	}

	// the part [in, out) of a clip, in the clip's seconds
	private static class Segment {
		final int clip;
		final double in, out;

		Segment(int clip, double in, double out) {
			this.clip = clip;
			this.in = in;
			this.out = out;
		}
	}

	private final Profile mProfile = new Profile(640, 480, 25);
	private final VixLayerMgr mLayerMgr;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ArrayList<Clip> mClips = new ArrayList<Clip>();
	private ArrayList<Segment> mTimeline = new ArrayList<Segment>();
	/**
	 * Each edit pushes the whole previous segment list, and undoCut pops it. Segments have only
	 * final fields, so lists can share them.
	 */
	private final ArrayList<ArrayList<Segment>> mUndo = new ArrayList<ArrayList<Segment>>();
	private boolean mTransition;
	private String mRecording;
	private double mRecStart, mRecEnd;
	private String mFx;
	private Integer mFxSLId;	// the effect's FXSL number while the export filters are set up
	/**
	 * A TreeMap keeps slots ordered, so export writes the picture filters in slot order.
	 */
	private final TreeMap<Integer, String> mFilters = new TreeMap<Integer, String>();
	private boolean mWatermark;
	private boolean mMute;
	private final double[] mVolume = { 1, 1 };	// 0 original sound, 1 music

	private SFConsumer mConsumer;
	private int mState = STOPPED;
	private double mPos;		// position while not playing
	private double mPlayFrom;	// position when the clock started
	private long mPlayClock;	// uptime when the clock started
	private Consumer mSaver;
	/**
	 * Frame rate of the export profile, used to turn the saver's frame position into seconds.
	 */
	private int mSaveFps;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			tick();
		}
	};

	public Project(Context app) {
		mApp = (BanbanApp) app;
		// A millisecond stamp, renewed whenever a new timeline is set.
		mId = String.valueOf(System.currentTimeMillis());
		mLayerMgr = new VixLayerMgr(this);
	}

	public Profile profile() {
		return mProfile;
	}

	public VixLayerMgr getLayerMgr() {
		return mLayerMgr;
	}

	/************************** timeline **************************/

	public synchronized double duration() {
		// Sums the segment lengths, not the clips' own lengths. For example, segments [0,3) and
		// [5,6) give 4.
		double d = 0;
		for (Segment s : mTimeline)
			d += s.out - s.in;
		return d;
	}

	public boolean hasRecordings() {
		return mRecording != null;
	}

	/**
	 * Only one voice-over is kept; a new one replaces the previous.
	 */
	public synchronized void addRecording(String path, double start, double end) {
		mRecording = path;
		mRecStart = start;
		mRecEnd = end;
	}

	// cut: delete [start, end)
	public synchronized void remove(double start, double end) {
		// For example, on a 10 s timeline, remove(2, 5) keeps [0,2) and [5,10), 7 s in all.
		ArrayList<Segment> rest = slice(0, start);
		rest.addAll(slice(end, duration()));
		edit(rest);
	}

	// crop: keep only [start, end)
	public synchronized void cutOut(double start, double end) {
		edit(slice(start, end));
	}

	public synchronized boolean undoCut() {
		if (mUndo.isEmpty())
			return false;
		// Restores the previous list. The position is kept if it still fits; otherwise it moves to
		// the end.
		mTimeline = mUndo.remove(mUndo.size() - 1);
		seek_time((float) Math.min(getCurrentPos(), duration()));
		return true;
	}

	private void edit(ArrayList<Segment> timeline) {
		// The old list is pushed without copying. slice always builds new lists, so the pushed
		// list stays as it was.
		mUndo.add(mTimeline);
		mTimeline = timeline;
		// Re-seeking makes the preview redraw at a position inside the new timeline.
		seek_time((float) Math.min(getCurrentPos(), duration()));
	}

	// the segments that fall in [from, to) of the timeline
	private ArrayList<Segment> slice(double from, double to) {
		ArrayList<Segment> part = new ArrayList<Segment>();
		double t = 0;
		for (Segment s : mTimeline) {
			double len = s.out - s.in;
			// Overlaps the query with this segment in timeline seconds, then maps the result back
			// to clip seconds from s.in. For example, clip 0 [4,10) at timeline 0 sliced with
			// [2,5) gives clip 0 [6,9).
			double a = Math.max(from, t), b = Math.min(to, t + len);
			// Pieces of a millisecond or less are dropped, so cuts at segment edges leave no
			// slivers.
			if (b - a > 0.001)
				part.add(new Segment(s.clip, s.in + a - t, s.in + b - t));
			t += len;
		}
		return part;
	}

	// the clip and the clip's second at a timeline second, or null
	private synchronized Object[] locate(double sec) {
		double t = 0;
		for (Segment s : mTimeline) {
			double len = s.out - s.in;
			// A second at or past the end falls into the last segment and is clamped to its out
			// point. An empty timeline returns null.
			if (sec < t + len || s == mTimeline.get(mTimeline.size() - 1))
				return new Object[] { mClips.get(s.clip), Math.min(s.in + sec - t, s.out) };
			t += len;
		}
		return null;
	}

	// reads what a file is and how long it lasts; null when it is neither a picture nor a video
	private Clip readClip(InputFile file) {
		// A path that is not an existing regular file is rejected before MLT is asked.
		if (file == null || file.url == null || !new File(file.url).isFile())
			return null;
		Clip clip = new Clip();
		clip.file = file;
		Producer producer = new Producer(mProfile, file.url);
		// Anything the producer opens is taken as video. Its length in frames is converted with
		// the preview profile's 25 fps.
		if (producer.is_valid()) {
			clip.length = (double) producer.get_length() / mProfile.fps();
			return clip;
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		decode(file.url, o);
		// The file is probed as a bitmap only when MLT fails; bounds that cannot be read mean the
		// file is neither kind.
		if (o.outWidth <= 0 || o.outHeight <= 0)
			return null;
		clip.picture = true;
		clip.length = PICTURE_SECONDS;
		return clip;
	}

	public void openFilesAsync(final InputFile[] files, final boolean transition, final IOpenResult cb) {
		new Thread() {
			@Override
			public void run() {
				ArrayList<Clip> clips = new ArrayList<Clip>();
				// Callbacks run on this worker thread. One unreadable file fails the whole open
				// before anything in the project changes.
				for (InputFile f : files) {
					Clip c = readClip(f);
					if (c == null) {
						cb.openFileFailure();
						return;
					}
					clips.add(c);
				}
				ArrayList<Segment> timeline = new ArrayList<Segment>();
				// Each clip starts as one whole segment, in the order given.
				for (int i = 0; i < clips.size(); i++)
					timeline.add(new Segment(i, 0, clips.get(i).length));
				synchronized (Project.this) {
					setTimeline(clips, timeline, transition);
					mRecording = null;
					mFx = null;
					mFilters.clear();
					mMute = false;
					mVolume[0] = mVolume[1] = 1;
				}
				cb.openFileSuccess();
			}
		}.start();
	}

	private void setTimeline(ArrayList<Clip> clips, ArrayList<Segment> timeline, boolean transition) {
		// Pauses first so the clock does not run against the new timeline. The undo history
		// belongs to the old clips and is dropped.
		pause();
		mClips = clips;
		mTimeline = timeline;
		mTransition = transition;
		mUndo.clear();
		mId = String.valueOf(System.currentTimeMillis());
		mPos = 0;
	}

	public void openProjectAsync(final String dir, final String name, final IOpenResult cb) {
		new Thread() {
			@Override
			public void run() {
				// Both callbacks run on this worker thread.
				int code = openProject(dir, name);
				if (code == 0)
					cb.openProjectSuccess();
				else
					cb.openProjectFailure(code);
			}
		}.start();
	}

	/**
	 * Loads dir/name. 0 = opened; -1 the document cannot be read, -2 a media file of it is
	 * missing, -3 its data is damaged.
	 */
	public int openProject(String dir, String name) {
		JSONObject doc;
		try {
			// An unreadable file gives -1; text that is not a JSON object gives -3.
			doc = new JSONObject(readText(new File(dir, name)));
		} catch (IOException e) {
			return -1;
		} catch (JSONException e) {
			return -3;
		}
		ArrayList<Clip> clips = new ArrayList<Clip>();
		ArrayList<Segment> timeline = new ArrayList<Segment>();
		try {
			JSONArray urls = doc.getJSONArray("urlist");
			JSONArray transposes = doc.getJSONArray("transpose");
			JSONArray crops = doc.getJSONArray("crop");
			// The three per-clip arrays are read with the same index. If one is shorter, the read
			// throws and the method returns -3.
			for (int i = 0; i < urls.length(); i++) {
				InputFile f = new InputFile(urls.getString(i), transposes.getString(i));
				JSONArray crop = crops.getJSONArray(i);
				f.cropLeft = crop.getInt(0);
				f.cropRight = crop.getInt(1);
				f.cropTop = crop.getInt(2);
				f.cropBottom = crop.getInt(3);
				// Every referenced media file must still be readable; the first that is not stops
				// the load with -2.
				Clip c = readClip(f);
				if (c == null)
					return -2;
				clips.add(c);
			}
			JSONArray segs = doc.getJSONArray("timeline");
			for (int i = 0; i < segs.length(); i++) {
				JSONArray s = segs.getJSONArray(i);
				timeline.add(new Segment(s.getInt(0), s.getDouble(1), s.getDouble(2)));
			}
			// Layers are read from the same document before the timeline and settings are swapped
			// in under the lock.
			mLayerMgr.openProject(doc);
			synchronized (this) {
				setTimeline(clips, timeline, doc.getBoolean("transition"));
				// isNull is also true for a missing key. That matters because put with a null
				// value drops the key, which is what saveProject does when there is no recording
				// or effect.
				mRecording = doc.isNull("recording") ? null : doc.getString("recording");
				if (mRecording != null) {
					JSONArray span = doc.getJSONArray("recording_span");
					mRecStart = span.getDouble(0);
					mRecEnd = span.getDouble(1);
				}
				mFx = doc.isNull("fx") ? null : doc.getString("fx");
				mFilters.clear();
				// Only the music slot is stored in the document, so the other filter slots come
				// back empty.
				if (!doc.isNull("music"))
					mFilters.put(MUSIC, doc.getString("music"));
				JSONArray volume = doc.getJSONArray("volume");
				mVolume[0] = volume.getDouble(0);
				mVolume[1] = volume.getDouble(1);
				mMute = doc.getBoolean("mute");
				mName = name;
			}
		} catch (JSONException e) {
			return -3;
		}
		// Layer images are loaded last, outside the lock, and only after the document has parsed.
		mLayerMgr.openLayerImages(dir, name);
		return 0;
	}

	/**
	 * Writes the document dir/name, the thumbnail dir/name.png, the layer images and
	 * dir/name.info. thumb stays with the caller.
	 */
	public void saveProject(String dir, String name, Bitmap thumb) throws IOException {
		new File(dir).mkdirs();
		JSONObject doc = new JSONObject();
		try {
			// Taken under the lock so a concurrent open cannot mix two projects in one document.
			synchronized (this) {
				JSONArray urls = new JSONArray(), transposes = new JSONArray(), crops = new JSONArray();
				for (Clip c : mClips) {
					urls.put(c.file.url);
					transposes.put(c.file.transpose);
					crops.put(new JSONArray().put(c.file.cropLeft).put(c.file.cropRight)
							.put(c.file.cropTop).put(c.file.cropBottom));
				}
				doc.put("urlist", urls);
				doc.put("transpose", transposes);
				doc.put("crop", crops);
				JSONArray segs = new JSONArray();
				// Stored as [clip index, in, out] triples, which openProject reads back in the
				// same order.
				for (Segment s : mTimeline)
					segs.put(new JSONArray().put(s.clip).put(s.in).put(s.out));
				doc.put("timeline", segs);
				doc.put("transition", mTransition);
				doc.put("recording", mRecording);
				if (mRecording != null)
					doc.put("recording_span", new JSONArray().put(mRecStart).put(mRecEnd));
				doc.put("fx", mFx);
				doc.put("music", mFilters.get(MUSIC));
				doc.put("volume", new JSONArray().put(mVolume[0]).put(mVolume[1]));
				doc.put("mute", mMute);
			}
			// the drawn (scribble) layer as a picture beside the document
			File scribble = new File(StorageUtil.TEMP_PATH, "vix_scribble.png");
			// The scribble comes from a fixed temporary file and is copied beside the document
			// only when the layer manager reports it valid.
			Bitmap drawn = mLayerMgr.isScribbleValid() ? decode(scribble.getPath(), null) : null;
			if (drawn != null) {
				File drawnFile = new File(dir, name + "_drawn.png");
				writePng(drawn, drawnFile);
				drawn.recycle();
				doc.put("drawn", drawnFile.getAbsolutePath());
			}
			mLayerMgr.saveProject(doc);
		} catch (JSONException e) {
			throw new IOException(e.toString());
		}
		// Writes the document, the thumbnail and the layer images in that order; an exception
		// skips the later writes but keeps the earlier ones.
		writeText(new File(dir, name), doc.toString());
		writePng(thumb, new File(dir, name + ".png"));
		mLayerMgr.saveLayerImages(dir, name);

		File infoFile = new File(dir, name + ".info");
		JSONObject info;
		try {
			// An existing .info is updated, keeping its other keys; one that fails to parse is
			// started over.
			info = infoFile.exists() ? new JSONObject(readText(infoFile)) : new JSONObject();
		} catch (JSONException e) {
			info = new JSONObject();
		}
		try {
			info.put("project_name", name);
			info.put("create_time", TransformTimeUtil.transformDate2String());
			// The duration is stored as the text of a double, for example "12.5".
			info.put("duration", String.valueOf(duration()));
		} catch (JSONException e) {
			throw new IOException(e.toString());
		}
		writeText(infoFile, info.toString());
		mName = name;
		mNewSaved = true;
	}

	private static String readText(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			// The buffer is sized from the file length. Reading stops early at end of stream, and
			// only the bytes read are decoded.
			byte[] buf = new byte[(int) file.length()];
			int n = 0;
			while (n < buf.length) {
				int r = in.read(buf, n, buf.length - n);
				if (r < 0)
					break;
				n += r;
			}
			return new String(buf, 0, n, "UTF-8");
		} finally {
			in.close();
		}
	}

	private static void writeText(File file, String text) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	private static void writePng(Bitmap bmp, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			// PNG is lossless, so the quality argument has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	/************************** thumbnails **************************/

	/** The picture at sec, fitted into w x h with the layers over it. Never null. */
	public Bitmap getThumbnail(double sec, int w, int h) {
		// Sizes under 1 are raised to 1, so createBitmap never gets zero.
		w = Math.max(w, 1);
		h = Math.max(h, 1);
		Bitmap thumb = Bitmap.createBitmap(w, h, PxFormat);
		Canvas canvas = new Canvas(thumb);
		// Black shows wherever the frame does not fill the box, and everywhere when sec lies on no
		// segment.
		canvas.drawColor(Color.BLACK);
		Object[] at = locate(sec);
		if (at != null) {
			Clip clip = (Clip) at[0];
			// A one-element out-parameter. decodePicture sets it to the reduction it used, while a
			// video frame keeps 1.
			float[] scale = { 1 };
			Bitmap frame = clip.picture ? decodePicture(clip.file.url, w, h, scale)
					: videoFrame(clip.file.url, (Double) at[1]);
			if (frame != null) {
				drawFrame(canvas, frame, clip.file, scale[0], w, h);
				// The frame is recycled here, and the caller owns the returned thumbnail.
				frame.recycle();
			}
		}
		if (mLayerMgr.isValid())
			mLayerMgr.drawAllLayer(canvas, sec, w, h);
		return thumb;
	}

	// decodes at the smallest power-of-two reduction still covering w x h; scale[0] = decoded/source
	private static Bitmap decodePicture(String path, int w, int h, float[] scale) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		decode(path, o);
		int srcWidth = o.outWidth;
		int sample = 1;
		// For example, a 4000x3000 picture for 320x240 gets 8, decoded as 500x375 with scale
		// 0.125, and drawFrame scales the crop insets by the same factor.
		while (o.outWidth / (sample * 2) >= w && o.outHeight / (sample * 2) >= h)
			sample *= 2;
		o.inJustDecodeBounds = false;
		o.inSampleSize = sample;
		Bitmap bmp = decode(path, o);
		// A srcWidth of 0 means the bounds could not be read, and scale then stays as passed in.
		if (bmp != null && srcWidth > 0)
			scale[0] = (float) bmp.getWidth() / srcWidth;
		return bmp;
	}

	// decodes the picture with decodeStream from a stream that is closed here
	private static Bitmap decode(String path, BitmapFactory.Options o) {
		try {
			InputStream in = new FileInputStream(path);
			try {
				return BitmapFactory.decodeStream(in, null, o);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	private static Bitmap videoFrame(String path, double sec) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(path);
			// Seconds become microseconds. OPTION_CLOSEST_SYNC returns the nearest key frame, so
			// the picture can differ from the exact second.
			return mmr.getFrameAtTime((long) (sec * 1000000), MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				mmr.release();
			} catch (IOException e) {
			}
		}
	}

	// crops the insets, turns by the transpose and fits the result centred into w x h
	private static void drawFrame(Canvas canvas, Bitmap frame, InputFile file, float scale, int w, int h) {
		// Crop insets are in source pixels, scaled to the decoded frame. Insets that leave nothing
		// fall back to the whole frame.
		Rect src = new Rect((int) (file.cropLeft * scale), (int) (file.cropTop * scale),
				frame.getWidth() - (int) (file.cropRight * scale), frame.getHeight() - (int) (file.cropBottom * scale));
		if (src.width() <= 0 || src.height() <= 0)
			src.set(0, 0, frame.getWidth(), frame.getHeight());
		// Transpose names map to clockwise turns. Any other value, including "none" and null,
		// means no turn.
		int degrees = "clock".equals(file.transpose) ? 90 : "flip".equals(file.transpose) ? 180
				: "cclock".equals(file.transpose) ? 270 : 0;
		boolean turned = degrees % 180 != 0;
		// For 90 and 270 degrees, the source's width is fitted to the box height. For example, a
		// 640x480 frame turned into a 480x640 box fits at 1.0.
		float fit = Math.min(w / (float) (turned ? src.height() : src.width()),
				h / (float) (turned ? src.width() : src.height()));
		float dw = src.width() * fit / 2, dh = src.height() * fit / 2;
		canvas.save();
		// Drawing into a rect centred on the origin, after moving to the box centre, makes the
		// rotation pivot on the middle.
		canvas.translate(w / 2f, h / 2f);
		canvas.rotate(degrees);
		canvas.drawBitmap(frame, src, new RectF(-dw, -dh, dw, dh), new Paint(Paint.FILTER_BITMAP_FLAG));
		canvas.restore();
	}

	/************************** playback **************************/

	public synchronized void startPreview(SFConsumer consumer) {
		mConsumer = consumer;
		// A preview on a stopped project starts paused at the stored position.
		consumer.openRender();
		if (mState == STOPPED)
			mState = PAUSED;
		consumer.requestRender();
	}

	public synchronized void play() {
		// Ignored during export, so the clock cannot run during a save.
		if (mState == PLAYING || mState == SAVING)
			return;
		// The clock restarts from the stored position, and getCurrentPos adds the elapsed uptime
		// to it.
		mPlayFrom = mPos;
		mPlayClock = SystemClock.uptimeMillis();
		mState = PLAYING;
		mHandler.removeCallbacks(mTick);
		// Removing before posting leaves only one tick pending.
		mHandler.postDelayed(mTick, TICK_MS);
	}

	public synchronized void pause() {
		if (mState == PLAYING) {
			// Freezes the clock-derived position into mPos before the state change stops the
			// clock.
			mPos = getCurrentPos();
			mState = PAUSED;
			mHandler.removeCallbacks(mTick);
		}
	}

	public synchronized void stop() {
		// Read before the state changes, while getCurrentPos still follows the clock.
		mPos = getCurrentPos();
		mHandler.removeCallbacks(mTick);
		// Stopping during export also stops the consumer. The worker's check then leaves the state
		// alone.
		if (mState == SAVING)
			mSaver.stop();
		mState = STOPPED;
	}

	public synchronized boolean is_paused() {
		// True in every state except PLAYING, including during export.
		return mState != PLAYING;
	}

	public synchronized boolean is_stopped() {
		return mState == STOPPED;
	}

	public synchronized double getCurrentPos() {
		if (mState == PLAYING)
			return Math.min(duration(), mPlayFrom + (SystemClock.uptimeMillis() - mPlayClock) / 1000.0);
		return mPos;
	}

	// pos is a frame number of the preview profile
	public void seek(int pos) {
		// For example, frame 50 at 25 fps is 2 s.
		seek_time((float) pos / mProfile.fps());
	}

	public synchronized void seek_time(float sec) {
		// Clamped into [0, duration]. The clock base is reset too, so a seek during playback
		// continues from the new point.
		mPos = Math.max(0, Math.min(sec, duration()));
		mPlayFrom = mPos;
		mPlayClock = SystemClock.uptimeMillis();
		if (mConsumer != null)
			mConsumer.requestRender();
	}

	private void tick() {
		SFConsumer consumer;
		boolean ended;
		// State is read and changed under the lock, but the consumer is called only after the lock
		// is released.
		synchronized (this) {
			if (mState != PLAYING)
				return;
			// At the end, playback pauses on the last second and no further tick is posted;
			// otherwise the next tick is scheduled.
			ended = getCurrentPos() >= duration();
			if (ended) {
				mPos = duration();
				mState = PAUSED;
			} else {
				mHandler.postDelayed(mTick, TICK_MS);
			}
			consumer = mConsumer;
		}
		if (consumer != null) {
			consumer.requestRender();
			// The end event carries the duration cut to whole seconds.
			if (ended)
				consumer.fireEvent(1, 0, (int) duration());
		}
	}

	/************************** filters and sound **************************/

	public void buildFxSL() {
		CommonData.buildFxSLID();
	}

	public synchronized void BeginFxSL() {
		// With no effect the number stays null, and buildGraph then writes the effect filter
		// without an fxsl_id property.
		mFxSLId = mFx == null ? null : CommonData.FXSL_ID.get(mFx);
	}

	public synchronized void EndFxSL() {
		mFxSLId = null;
	}

	// the single colour/effect filter; null = none
	public synchronized void doAddFxFilter(String service) {
		mFx = service;
	}

	/** slot 1 layer picture, 2 anime stills, 3 frame picture, 6 background music; service unused */
	public synchronized void addFilter(int slot, String service, String resource) {
		// One resource per slot, so adding to a used slot replaces it.
		mFilters.put(slot, resource);
	}

	public synchronized void undo(int slot) {
		mFilters.remove(slot);
	}

	public synchronized void addWatermark() {
		mWatermark = true;
	}

	public synchronized void removeWatermark() {
		mWatermark = false;
	}

	/** The watermark picture (a drawable) as a PNG in the app's files, copied on first use. */
	public String getWatermarkPath() {
		File file = new File(mApp.getFilesDir(), "watermark.png");
		if (!file.exists()) {
			try {
				writePng(BitmapFactory.decodeResource(mApp.getResources(), R.drawable.watermark), file);
			} catch (IOException e) {
				// A write failure is only logged, and the path is still returned.
				e.printStackTrace();
			}
		}
		return file.getAbsolutePath();
	}

	public synchronized void cancelAll() {
		mFx = null;
		mFilters.clear();
	}

	public void cleanEffects() {
		cancelAll();
		mLayerMgr.finalize();
	}

	public synchronized void close() {
		stop();
		// Effect, filters and sound settings are kept; only the clips, timeline, undo history and
		// voice-over are dropped.
		mClips = new ArrayList<Clip>();
		mTimeline = new ArrayList<Segment>();
		mUndo.clear();
		mRecording = null;
		mPos = 0;
	}

	public synchronized void setProtoMute(boolean mute) {
		mMute = mute;
	}

	public synchronized void setVolume(int channel, double volume) {
		// Channel 0 is the original sound and 1 the music; any other index throws.
		mVolume[channel] = volume;
	}

	/************************** export **************************/

	/**
	 * Renders the timeline to absFile on a worker. clearType 0 general, 1 standard, 2 high;
	 * aspect 0 = 4:3, 1 = 16:9. Progress: getCurrentPosNonIndex(); is_stopped() when done.
	 */
	public void startSave(String absFile, int clearType, int aspect) {
		pause();
		// 0 gives 360 lines, 1 gives 480, and any other value gives 720.
		int lines = clearType == 0 ? 360 : clearType == 1 ? 480 : 720;
		// The width is forced even. For example, 480 lines at 16:9 give 853, which is rounded down
		// to 852.
		int width = (aspect == 1 ? lines * 16 / 9 : lines * 4 / 3) & ~1;
		Profile profile = new Profile(width, lines, mProfile.fps());
		final Consumer saver = new Consumer(profile, absFile);
		saver.set("f", "mp4");
		saver.set("vcodec", "libx264");
		saver.set("acodec", "aac");
		saver.set("vb", clearType == 0 ? "1000k" : clearType == 1 ? "2000k" : "4000k");
		saver.set("aspect", aspect == 1 ? "16:9" : "4:3");
		final String graph;
		final int length;
		// The graph, length and state are taken under one lock. The graph is a finished string, so
		// edits made during export do not reach it.
		synchronized (this) {
			graph = buildGraph(profile.fps());
			// Frames are rounded up. For example, 10.02 s at 25 fps gives 251.
			length = (int) Math.ceil(duration() * profile.fps());
			mSaver = saver;
			mSaveFps = profile.fps();
			mState = SAVING;
		}
		new Thread() {
			@Override
			public void run() {
				saver.start(graph, length);
				synchronized (Project.this) {
					// Only the saver that is still current moves SAVING to STOPPED, so a stop or a
					// newer export in the meantime is not overwritten.
					if (mSaver == saver && mState == SAVING)
						mState = STOPPED;
				}
			}
		}.start();
	}

	/** Export position in seconds. */
	public synchronized double getCurrentPosNonIndex() {
		// Divides frames by the export fps and caps the result at the duration. For example, frame
		// 500 at 25 fps gives 20 s.
		return mSaver == null ? 0 : Math.min(duration(), (double) mSaver.position() / mSaveFps);
	}

	// the timeline as MLT XML: producers, the video playlist, music and voice tracks, filters
	private String buildGraph(int fps) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mClips.size(); i++) {
			Clip c = mClips.get(i);
			// One producer per clip over its whole length. Its id carries the clip's index, which
			// is the number segments store.
			sb.append("  <producer id=\"clip").append(i).append("\" in=\"0\" out=\"")
					.append(frames(c.length, fps) - 1).append("\">\n");
			property(sb, "resource", c.file.url);
			property(sb, "mlt_service", c.picture ? "qimage" : "avformat");
			// Transpose and crop filters sit on the producer, so they apply to every segment of
			// the clip.
			if (!"none".equals(c.file.transpose))
				filter(sb, "transpose", "transpose", c.file.transpose);
			if (c.file.cropLeft + c.file.cropRight + c.file.cropTop + c.file.cropBottom > 0)
				filter(sb, "crop", "left", "" + c.file.cropLeft, "right", "" + c.file.cropRight,
						"top", "" + c.file.cropTop, "bottom", "" + c.file.cropBottom);
			sb.append("  </producer>\n");
		}
		sb.append("  <playlist id=\"video\">\n");
		// Out frames are inclusive, hence the -1. For example, [2, 4) s at 25 fps gives in 50 and
		// out 99.
		for (Segment s : mTimeline)
			sb.append("    <entry producer=\"clip").append(s.clip).append("\" in=\"").append(frames(s.in, fps))
					.append("\" out=\"").append(frames(s.out, fps) - 1).append("\"/>\n");
		sb.append("  </playlist>\n");
		int length = (int) Math.ceil(duration() * fps);
		ArrayList<String> tracks = new ArrayList<String>();
		tracks.add("video");
		String music = mFilters.get(MUSIC);
		if (music != null) {
			sb.append("  <producer id=\"music\">\n");
			property(sb, "resource", music);
			// The music loops, and its entry is cut to the project length.
			property(sb, "eof", "loop");
			sb.append("  </producer>\n  <playlist id=\"music_track\">\n    <entry producer=\"music\" in=\"0\" out=\"")
					.append(length - 1).append("\"/>\n  </playlist>\n");
			tracks.add("music_track");
		}
		if (mRecording != null) {
			sb.append("  <producer id=\"recording\">\n");
			property(sb, "resource", mRecording);
			// A blank as long as mRecStart opens the voice track, so the recording starts at that
			// point of the timeline.
			sb.append("  </producer>\n  <playlist id=\"voice\">\n    <blank length=\"").append(frames(mRecStart, fps))
					.append("\"/>\n    <entry producer=\"recording\" in=\"0\" out=\"")
					.append(frames(mRecEnd - mRecStart, fps) - 1).append("\"/>\n  </playlist>\n");
			tracks.add("voice");
		}
		sb.append("  <tractor id=\"project\" in=\"0\" out=\"").append(length - 1).append("\">\n    <multitrack>\n");
		for (String track : tracks)
			sb.append("      <track producer=\"").append(track).append("\"/>\n");
		sb.append("    </multitrack>\n");
		if (mTransition) {
			double t = 0;
			// One luma transition per join, centred on it. For example, a join at 5 s at 25 fps
			// covers frames 113 to 137.
			for (int i = 0; i < mTimeline.size() - 1; i++) {
				t += mTimeline.get(i).out - mTimeline.get(i).in;
				sb.append("    <transition mlt_service=\"luma\" in=\"").append(frames(t - TRANSITION_SECONDS / 2, fps))
						.append("\" out=\"").append(frames(t + TRANSITION_SECONDS / 2, fps) - 1).append("\"/>\n");
			}
		}
		// Each extra audio track is mixed onto track 0.
		for (int i = 1; i < tracks.size(); i++)
			sb.append("    <transition mlt_service=\"mix\" a_track=\"0\" b_track=\"").append(i).append("\"/>\n");
		if (mFx != null) {
			if (mFxSLId != null)
				filter(sb, mFx, "fxsl_id", mFxSLId.toString());
			else
				filter(sb, mFx);
		}
		// Mute sets only the original sound's gain to 0; the music gain stays as set.
		filter(sb, "volume", "track", "0", "gain", mMute ? "0" : "" + mVolume[0]);
		if (music != null)
			filter(sb, "volume", "track", "" + tracks.indexOf("music_track"), "gain", "" + mVolume[1]);
		for (Map.Entry<Integer, String> f : mFilters.entrySet()) {
			// Music was added as a track above, so it is not written as a picture filter.
			if (f.getKey() == MUSIC)
				continue;
			// slot 1 layer picture, 2 anime still sequence (a %03d pattern), 3 frame picture
			filter(sb, "watermark", "slot", "" + f.getKey(), "resource", f.getValue());
		}
		if (mWatermark)
			filter(sb, "watermark", "resource", getWatermarkPath(), "composite.geometry", "87%/91%:12%x7%");
		sb.append("  </tractor>\n");
		return sb.toString();
	}

	private static int frames(double sec, int fps) {
		// Rounds to the nearest frame. For example, 0.5 s at 25 fps gives 13.
		return (int) Math.round(sec * fps);
	}

	private static void property(StringBuilder sb, String name, String value) {
		// Values go through htmlEncode, so paths containing & or quotes remain valid XML.
		sb.append("    <property name=\"").append(name).append("\">").append(TextUtils.htmlEncode(value))
				.append("</property>\n");
	}

	// a filter with name/value pairs
	private static void filter(StringBuilder sb, String service, String... props) {
		sb.append("    <filter mlt_service=\"").append(TextUtils.htmlEncode(service)).append("\">\n");
		// Props are read as name/value pairs, and a trailing odd name is ignored. Names are
		// written without escaping.
		for (int i = 0; i + 1 < props.length; i += 2)
			sb.append("      <property name=\"").append(props[i]).append("\">")
					.append(TextUtils.htmlEncode(props[i + 1])).append("</property>\n");
		sb.append("    </filter>\n");
	}
}
