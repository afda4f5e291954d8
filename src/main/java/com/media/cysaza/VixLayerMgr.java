/*
 * Composites an editor overlay from text, scribble and sticker bitmaps into mTSK, then stacks
 * mTSK, an animation still, a frame picture and, for unpaid users, a watermark into mAll, which is
 * drawn to the screen or used for export. createLayers must run before any composition, because
 * every compositing path draws into mAll or mTSK. Each synchronized do* method updates one layer's
 * cache, then rebuilds mTSK and mAll. Caches live in mLayer when mMemMode is true and otherwise go
 * to PNG files in StorageUtil.TEMP_PATH. The layer descriptions, anime path and frame path are
 * saved to and restored from project JSON.
 */
package com.media.cysaza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.cysaza.qditorvix.util.BitmapUtil;
import com.cysaza.qditorvix.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public do*, compAllRefreshPlay and draw2screen methods synchronize on this instance, so
 * compositing and screen drawing do not interleave between threads.
 */
public class VixLayerMgr {
	
	// TSK is named as not include anime and frame layers 
	// non-anime-frame layers: text, scribble and sticker
	
	// all is named as include anime and frame layers 
	// comp step:
	// if TSK, anime and frame layers are exist,  will comp them 
	
	
	// all and TSK are in memory cache
	private Bitmap mAll;	// result layer 
	private Bitmap mTSK;	// text scribble sticker layer
	private Bitmap mWatermark;	//  watermark
	
	// size
	private int  mWidth = 0;
	private int  mHeight = 0;
	private Bitmap.Config  mConfig;
	private float mRate = 1.0f;
	private Rect  mRect;
	
	/**
	 * Supplies the watermark path, the playback position used to pick anime stills, the paid flag
	 * and the export filter calls.
	 */
	private Project mProject;
	
	// child layer, one to one.
	private final static int NLAYER = 5;
	/**
	 * These indices address mLayer; only TEXT, SCRIBBLE and STICKER have cache file names.
	 */
	final static private int TEXT = 0;
	final static private int SCRIBBLE = 1;
	final static private int STICKER = 2;
	final static private int ANIME = 3;
	final static private int FRAME = 4;
	private Bitmap[] mLayer = new Bitmap[NLAYER];  // store cache
	/**
	 * A layer counts as present only when its description list is non-empty, whatever its bitmap
	 * holds.
	 */
	public ArrayList<VixTextInfo> mTextInfo = new ArrayList<VixTextInfo>();
	public ArrayList<VixScribbleInfo> mScribbleInfo = new ArrayList<VixScribbleInfo>();
	public ArrayList<VixCardInfo>  mCardInfo = new ArrayList<VixCardInfo>();
	String mAnimeFilter;
	/**
	 * Filled by listing every file in the anime still's folder; the listing order is the playback
	 * order of the stills.
	 */
	File[]  mAnimeFile= null;
	String mFrameFilter;	// only cache one frame.
	
	/**
	 * Starts false and nothing in this class changes it, so text, scribble and sticker caches go
	 * through files. The frame layer is kept in mLayer in both modes.
	 */
	private boolean mMemMode = false;
	
	VixLayerMgr(Project project){
		mProject = project;
	}
	public synchronized boolean isValid(){
		// True only after createLayers has built both composition bitmaps.
		return mAll!=null && mTSK!=null && mLayer != null;
	}
	public boolean isTextEmpty(){
		return mTextInfo.isEmpty();
	}
	/**
	 * In file mode the cache file's presence is not checked; drawLayerCache skips a layer whose
	 * bitmap cannot be loaded.
	 */
	public boolean isTextValid(){
		if(mMemMode){
			return !isTextEmpty() && mLayer[TEXT]!=null;
		}else{
			return ! isTextEmpty();
		}
	}
	public boolean isScribbleEmpty() {
		return mScribbleInfo.isEmpty();
	}
	public boolean isScribbleValid(){
		if(mMemMode){
			return !isScribbleEmpty() && mLayer[SCRIBBLE]!=null;
		}else{
			return ! isScribbleEmpty();
		}
	}
	public boolean isStickerEmpty()	{
		return mCardInfo.isEmpty();
	}
	public boolean isStickerValid(){
		if(mMemMode){
			return !isStickerEmpty() && mLayer[STICKER] !=null;
		}else{
			return ! isStickerEmpty();
		}
	}
	private boolean isTSKEmpty(){
		return isTextEmpty() && isScribbleEmpty() && isStickerEmpty();
	}
	private boolean isTSKValid(){
		return !isTSKEmpty() && mTSK!=null;
	}

    private boolean isAnimeEmpty()
	{
		// An anime needs both a chosen still path and a listing of its folder.
		return mAnimeFilter==null || mAnimeFile==null;
	}
	private boolean isAnimeValid(){
		if(mMemMode){
			return !isAnimeEmpty() && mLayer[ANIME]!=null;
		}else{
			return !isAnimeEmpty();
		}
	}
    private boolean isFrameEmpty(){
		return mFrameFilter==null;
	}
	private boolean isFrameValid(){
		// This needs the bitmap in both modes because makeFrameCache keeps the frame in mLayer
		// even when mMemMode is false.
		return !isFrameEmpty() && mLayer[FRAME]!=null;
	}
	
	private static String FileCacheName(int idLayer){
		// ANIME and FRAME get an empty name here because they are never cached as files.
		String fname = "";
		switch(idLayer){
		case TEXT: fname = "vix_text.png"; break;
		case SCRIBBLE: fname = "vix_scribble.png"; break;
		case STICKER: fname = "vix_sticker.png"; break;
		}
		return fname;
	}
	
	public void createLayers(int width, int height, Bitmap.Config config){
		// Non-positive sizes are ignored and the previous bitmaps stay in place.
		if( width>0 && height>0 ){
			mWidth = width;
			mHeight = height;
			mConfig = config;
			mAll = Bitmap.createBitmap(mWidth, mHeight, mConfig);
			mTSK = Bitmap.createBitmap(mWidth, mHeight, mConfig);
			// only for free use.
			mWatermark = BitmapUtil.getBitmapFromFile(mProject.getWatermarkPath());
			
			// init screen rate
			mRate = (float)mAll.getDensity() /Project.mScreenDensity ;
			
			// mRect spans the whole layer; scaled draws stretch into it whenever mRate is not 1.
			mRect = new Rect(0, 0, mWidth, mHeight);
		}
	}
	
	@Override
	public void finalize(){
		// Clears every layer's description and cache before recycling the two composition bitmaps.
		for(int id = 0; id<mLayer.length; id++){
			freeLayer(id);
		}
		
		if(mAll!=null){
			mAll.recycle();
			mAll = null;
		}
		if(mTSK!=null){
			mTSK.recycle();
			mTSK = null;
		}
		
		mScribbleInfo.clear();
	}
	
	private void freeLayer(int idLayer){
		freeLayerInfo(idLayer);
		freeLayerCache(idLayer);
	}
	
	private void freeLayerInfo(int idLayer){
		switch(idLayer){
    		case TEXT:
    			mTextInfo.clear();
    			break;
    		case SCRIBBLE:
    			mScribbleInfo.clear();
    			break;
    		case STICKER:
    			mCardInfo.clear();
    			break;
    		case ANIME:
    			// Nulling mAnimeFilter makes isAnimeEmpty true, which drops the anime from the
    			// next composition.
    			if (mAnimeFile != null) {
    				for (int i = 0; i < mAnimeFile.length; i++)
    					mAnimeFile[i] = null;
    				mAnimeFile = null;
				}
    			mAnimeFilter = null;
    			break;
    		case FRAME:
    			mFrameFilter = null;
    			break;
		}
	}
	
	
	private void freeLayerCache(int idLayer){
		// In memory mode the bitmap is recycled. In file mode only the scribble PNG is deleted,
		// and the text and sticker files stay on disk.
		if(mMemMode){
			if(mLayer[idLayer]!=null){
		    	mLayer[idLayer].recycle();
		    	mLayer[idLayer] = null;
		   }
		}else{
			switch (idLayer) {
			case SCRIBBLE:
				String fname = FileCacheName(idLayer);
				File file = new File(StorageUtil.TEMP_PATH, fname);
				if (file.exists())
					file.delete();
				break;
			}
		}
		
	}
	
	//  set the pointer.
	private void setLayerCache(Bitmap layer, int idLayer){
		// Memory mode stores the caller's bitmap itself, so the caller must not recycle it
		// afterwards; openLayerImages recycles only in file mode.
		if(mMemMode){
			mLayer[idLayer] = layer;
		}else{
			String fname = FileCacheName(idLayer);
			BitmapUtil.saveBitmapToSdcard(layer, 100, StorageUtil.TEMP_PATH, fname);
		}
	}
	// copy a layer
	private void copyLayerCache(Bitmap layer, int idLayer){
		if(mMemMode){
			// Bitmap.createBitmap(layer) makes an independent copy, so the caller keeps ownership
			// of its own bitmap.
			mLayer[idLayer] =  Bitmap.createBitmap(layer);
		}else{
			String fname = FileCacheName(idLayer);
			BitmapUtil.saveBitmapToSdcard(layer, 100, StorageUtil.TEMP_PATH, fname);
		}
	}
	
	public synchronized void doSaveTextCache(Bitmap text){
		// The old cache is freed before the new one is stored. The live bitmap is then passed on
		// so compOffTSK draws it directly instead of reading it back from the cache.
		freeLayerCache(TEXT);
		if(text!=null){
			copyLayerCache(text, TEXT);
		}
		compTSKChanged(text, null, null);
	}
	
	public synchronized void doSaveScribbleCache(Bitmap scribble){
		freeLayerCache(SCRIBBLE);
		makeScribbleCache(scribble);
		compTSKChanged(null, scribble, null);
	}
	
	/**
	 * Unsynchronized; a null bitmap leaves the scribble cache as it is.
	 */
	public void makeScribbleCache(Bitmap scribble){
		if(scribble!=null){
			copyLayerCache(scribble, SCRIBBLE);
		}
	}
	
	public synchronized void doSaveStickerCache(Bitmap sticker){
		freeLayerCache(STICKER);
		if(sticker!=null){
			copyLayerCache(sticker, STICKER);
		}
		compTSKChanged(null, null, sticker);
	}
	
	// folder holding the anime still
	private static String getAnimeFolder(String anime_still){
		// Keeps the part before the last separator, e.g. "/a/b/s.png" gives "/a/b". Without any
		// separator, lastIndexOf returns -1 and substring throws.
		String dir = anime_still.substring(0, anime_still.lastIndexOf(File.separator)); 
		return dir;
	}
	/**
	 * The path names one still; every file in its folder becomes a frame of the animation.
	 */
	public synchronized void doSaveAnimeLayer(String anime){
		freeLayerCache(ANIME);
		mAnimeFilter = anime;
		makeAnimeCache();
		compAlltsk();			
	}
	public void makeAnimeCache(){
		if(mAnimeFilter!=null){	
			String dir =  getAnimeFolder(mAnimeFilter);
			mAnimeFile = new File(dir).listFiles();
		}
		// Memory mode pre-renders the still for the current position into mLayer[ANIME]. File mode
		// instead decodes a still on every compAlltsk.
		if(mMemMode ){			// when the anime is valid
			if(mAnimeFile!=null){
				mLayer[ANIME] = Bitmap.createBitmap(mWidth, mHeight, mConfig);
				compOffAnime(mProject.getCurrentPos());
			}
		}
	}
	
	public synchronized void doSaveFrameLayer(String frame){
		freeLayerCache(FRAME);
		mFrameFilter = frame;
		makeFrameCache();
		compAlltsk();			
	}
	public void makeFrameCache(){
		// image can store in memory all the time.	
		if(mFrameFilter!=null){
			Bitmap frame =  Bitmap.createBitmap(mWidth, mHeight, mConfig);
			Canvas canvas = new Canvas(frame);
			// draw the frame filter all
			Bitmap bmpFrame = BitmapUtil.getBitmapFromFile(mFrameFilter);
			if(bmpFrame!=null){
				canvas.drawBitmap(bmpFrame, null, mRect, null);
				bmpFrame.recycle();
			}
			// remember: even mem mode, still use the cache.
			mLayer[FRAME] = frame;
		}
	}

	
	public synchronized void doClearTextLayer(){
		freeLayer(TEXT);
		compTSKChanged();
	}
	public synchronized void doClearScribbleLayer(){
		// Unlike the text and sticker clears, this frees only the cache and keeps the
		// mScribbleInfo entries.
		freeLayerCache(SCRIBBLE);
		compTSKChanged();
	}
	public synchronized void doClearStickerLayer(){
		freeLayer(STICKER);
		compTSKChanged();
	}

	public synchronized void doClearAll(){
		// Erases mAll and mTSK directly, so createLayers must have run first.
		mAll.eraseColor(Color.TRANSPARENT);
		mTSK.eraseColor(Color.TRANSPARENT);
		for(int id =0; id <mLayer.length; id++){
			freeLayer(id);
		}
	}

	public void compAllChanged(){
		compTSKChanged();
	}
	
	private void compTSKChanged(Bitmap text, Bitmap scribble, Bitmap sticker){
		compOffTSK(text, scribble, sticker);
		compAlltsk();
	}
	private void compTSKChanged(){
		// Passing no bitmaps makes each layer load from its cache.
		compOffTSK();
		compAlltsk();
	}
	
	/**
	 * Memory mode returns the shared mLayer bitmap. File mode decodes a fresh bitmap that the
	 * caller must recycle.
	 */
	private Bitmap getLayerCache(int idLayer){
		Bitmap layer = null;
		if(mMemMode){
			layer = mLayer[idLayer];
		}else{			
			String fname = FileCacheName(idLayer);
			layer = BitmapUtil.getBitmapFromFile(StorageUtil.TEMP_PATH, fname);
		}
		return layer;
	}
	
	// draws the given layer, or the cached one when none is given
	private void drawLayerCache(Canvas canvas, Bitmap layer, int idLayer){
		// Set only for bitmaps decoded from a file here; caller-supplied bitmaps and memory caches
		// are never recycled by this method.
		boolean free = false;
		if(layer == null){
			layer = getLayerCache(idLayer);
			if(!mMemMode)
				free  = true;
		}
		if(layer!=null){
			if(mRate ==1){
				canvas.drawBitmap(layer, 0, 0, null);
			}else{
				canvas.drawBitmap(layer, null, mRect, null);
			}
			
			if(free){
				layer.recycle();
			}
		}
	}
	
	private void compOffTSK(Bitmap text, Bitmap scribble, Bitmap sticker){
		// Drawn in the order text, scribble, sticker, so stickers end up on top.
		mTSK.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(mTSK);
		if(isTextValid())
			drawLayerCache(canvas, text, TEXT);
		if(isScribbleValid())
			drawLayerCache(canvas, scribble, SCRIBBLE);
		if(isStickerValid())
			drawLayerCache(canvas, sticker, STICKER);
	}
	
	private void compOffTSK(){
		compOffTSK(null, null, null);
	}
	private void compOffAnime( double tmsec){
		Canvas canvas = new Canvas(mLayer[ANIME]);
		compOffAnime(canvas, mWidth, mHeight, tmsec);
	}
	
	/**
	 * The still index is round(rate × tmsec) modulo the file count. For example, tmsec 1.3 gives
	 * (int)(6.5 + 0.5) = 7, and with 4 files 7 % 4 = 3. An empty folder draws nothing.
	 */
	private void compOffAnime(Canvas canvas, int width, int height,double tmsec) {
		if (mAnimeFile.length != 0) {
			// stills per second, looped over the anime files
			int rate = 5;
			int idAnime = (int) (rate*tmsec + 0.5);
			idAnime %= mAnimeFile.length;
			
			Bitmap bmpAnime = BitmapUtil.getBitmapFromFile(mAnimeFile[idAnime]);
			if (bmpAnime != null) {
				Rect dst = new Rect(0, 0, width, height);
				canvas.drawBitmap(bmpAnime, null, dst, null);
				bmpAnime.recycle();
			}
		}
	}

    // draw watermark on canvas
	private void compOffWatermark(Canvas canvas){
		// mWatermark is stretched into a box at 87–99% of the width and 91–98% of the height. For
		// 1000×500 that is l=870, r=990, t=455, b=490.
		int w = mWatermark.getWidth();
		int h = mWatermark.getHeight();
		Rect src = new Rect(0, 0, w , h );
		//  right bottom position .
		int t = (int) (mHeight*0.91);
		int b = (int) (mHeight*0.98);
		int l = (int) (mWidth*0.87);
		int r = (int) (mWidth*0.99);
		
		Rect dst = new Rect(l, t, r, b);
		canvas.drawBitmap(mWatermark, src, dst, null);
	}
	
	private void compAlltsk(){
		// The stacking order is TSK, anime, frame, then watermark, each drawn over the one before.
		mAll.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(mAll);
		if(isTSKValid()){
			canvas.drawBitmap(mTSK, 0, 0, null);
		}
		if(mMemMode){
			if(isAnimeValid()){
				canvas.drawBitmap(mLayer[ANIME], 0, 0, null);
			}
		}else{
			if(!isAnimeEmpty()){
				// File mode decodes the still for the current position on every composition.
				compOffAnime(canvas, mWidth, mHeight, mProject.getCurrentPos());
			}
		}
		if(isFrameValid()){
			canvas.drawBitmap(mLayer[FRAME], 0, 0, null);
		}
		if(!mProject.mApp.getUserPaid())
			compOffWatermark(canvas);
	}
	
	// use in mem mode, just refresh for the anime play. 
	public synchronized void compAllRefreshPlay(){
		// if mem mode. reload anime at the same frame.
		if(mMemMode && isAnimeValid()){
			mLayer[ANIME].eraseColor(Color.TRANSPARENT);
			compOffAnime(mProject.getCurrentPos());
		}
		compAlltsk();
	}
	
	public synchronized void draw2screen(Canvas canvas){
		// At rate 1 mAll is drawn unscaled at the origin; otherwise it is stretched to mRect.
		if(mRate==1){
			canvas.drawBitmap(mAll, 0, 0, null);
		}else{
			canvas.drawBitmap(mAll, null, mRect, null);
		}
	}
	
	// export a single frame.
	public void drawAllLayer(Canvas canvas, double pos, int width, int height){
		// With no anime, the finished mAll is scaled into dst, including the watermark if one was
		// drawn. With an anime, TSK, the still at pos and the frame are composed into dst, and no
		// watermark is drawn.
		Rect dst = new Rect(0, 0, width, height);
		if(isAnimeEmpty()){
			canvas.drawBitmap(mAll, mRect, dst, null);
		}else{
			if(isTSKValid())
				canvas.drawBitmap(mTSK, mRect, dst, null);
			compOffAnime(canvas, width, height, pos);	
			if(isFrameValid()) {
				canvas.drawBitmap(mLayer[FRAME], mRect, dst, null);
			}
		}
	}
	
	
	public void onBeforeExport(){
		// Filter slots 1, 2 and 3 carry TSK, anime and frame; empty layers have their slot undone.
		// If isValid is false, only BeginFxSL runs.
		mProject.BeginFxSL();						// start this
		if(isValid()){           					// valida layer all
			if(isTSKValid()){
				// The TSK snapshot is named after the project id, e.g. id 7 gives "tsk_7.pns".
				String tsk_png = "tsk_" + mProject.mId + ".pns";
				BitmapUtil.saveBitmapToSdcard(mTSK, 
						StorageUtil.TEMP_PATH, tsk_png);
				mProject.addFilter(1, null, StorageUtil.TEMP_PATH+File.separator+tsk_png);	// tsk filter
			}else {
				mProject.undo(1);
			}
			if(isAnimeEmpty()){
				mProject.undo(2);
			}else{
				mProject.addFilter(2, null, mAnimeFilter);	// anime filter
			}
			if(isFrameEmpty()){
				mProject.undo(3);
			}else{
				mProject.addFilter(3, null, mFrameFilter);	// frame filter
			}
			if(!mProject.mApp.getUserPaid())
				mProject.addWatermark();
		}
	}
	
	public void onExitExport(){
		// Undoes all three slots whether or not onBeforeExport filled them.
		mProject.EndFxSL();		// end filter sequence
		// remove tsk layer.
		// note:   we need to remove filters
		mProject.undo(1);	// undo tsk_ 
		mProject.undo(2);	// undo animation
		mProject.undo(3);	// undo frame
		// remove watermark 
		if(!mProject.mApp.getUserPaid())
			mProject.removeWatermark();
	}
	
	/**
	 * Saved layer files are named name + suffix + ".png", e.g. "p1_text.png".
	 */
	private static String LAYER_TEXT = "_text";
	private static String LAYER_STICKER = "_sticker";
	private static String LAYER_CACHE_FRAME = ".png";
	
	/**
	 * Only the text and sticker layers are written; scribble has no saved image here.
	 */
	void saveLayerImages(String folder, String name){
		if(isTextValid()){
			Bitmap layer = getLayerCache(TEXT);
			if(layer!=null){
				BitmapUtil.saveBitmapToSdcard(layer, 100, folder,  
						name + LAYER_TEXT + LAYER_CACHE_FRAME);
				if(!mMemMode) 
					layer.recycle();
			}
		}
		if(isStickerValid()){
			Bitmap layer = getLayerCache(STICKER);
			if(layer!=null){
				BitmapUtil.saveBitmapToSdcard(layer, 100, folder,  
						name + LAYER_STICKER + LAYER_CACHE_FRAME);
				if(!mMemMode)
					layer.recycle();
			}
		}
	}
	void openLayerImages(String folder, String name){
		// Images load only for layers whose descriptions are non-empty, so openProject has to fill
		// the lists first.
		if(!isTextEmpty()) {
			Bitmap layer = BitmapUtil.getBitmapFromFile(folder,
					name + LAYER_TEXT	+ LAYER_CACHE_FRAME);
			if (layer != null) {
				setLayerCache(layer, TEXT);
				if(!mMemMode) 
					layer.recycle();
			}
		}
		if(!isStickerEmpty()) {
			Bitmap layer = BitmapUtil.getBitmapFromFile(folder,
					name + LAYER_STICKER	+ LAYER_CACHE_FRAME);
			if (layer != null) {
				setLayerCache(layer, STICKER);
				if(!mMemMode) 
					layer.recycle();
			}
		}
	}
	
	void saveProject(JSONObject doc) throws JSONException{
		JSONArray layer;
		JSONObject jobj;
		layer = new JSONArray();
		for(VixTextInfo item : mTextInfo){
			jobj = new JSONObject();
			item.saveProject(jobj);
			layer.put(jobj);
		}
		doc.put("text", layer);
		
		layer = new JSONArray();
		for(VixScribbleInfo item : mScribbleInfo){
			jobj = new JSONObject();
			item.saveProject(jobj);
			layer.put(jobj);
		}
		doc.put("scribble", layer);
		
		layer = new JSONArray();
		for(VixCardInfo item : mCardInfo){
			jobj = new JSONObject();
			item.saveProject(jobj);
			layer.put(jobj);
		}
		doc.put("card", layer);
		// org.json's put with a null value removes the key, so a missing anime or frame is stored
		// as an absent key.
		doc.put("anime", mAnimeFilter);
		doc.put("frame", mFrameFilter);
	}
	
	void openProject(JSONObject doc) throws JSONException{
		JSONArray layer;
		JSONObject jobj;
		mTextInfo.clear();
		// A missing "text", "scribble" or "card" array throws JSONException out of this method,
		// and the lists already cleared stay empty.
		layer = doc.getJSONArray("text");
		for(int idx =0; idx<layer.length(); idx++){
			jobj = layer.getJSONObject(idx);
			VixTextInfo item = new VixTextInfo();
			item.openProject(jobj);
			mTextInfo.add(item);
		}
		mScribbleInfo.clear();
		layer = doc.getJSONArray("scribble");
		for(int idx =0; idx<layer.length(); idx++){
			jobj = layer.getJSONObject(idx);
			VixScribbleInfo item = new VixScribbleInfo();
			item.openProject(jobj);
			mScribbleInfo.add(item);
		}
		mCardInfo.clear();
		layer = doc.getJSONArray("card");
		for(int idx =0; idx<layer.length(); idx++){
			jobj = layer.getJSONObject(idx);
			VixCardInfo item = new VixCardInfo();
			item.openProject(jobj);
			mCardInfo.add(item);
		}
		
		// anime and frame may be missing
		try{
			mAnimeFilter = doc.getString("anime");
		}catch (JSONException e) {
			mAnimeFilter = null;
			e.printStackTrace();
		}
		try{
			mFrameFilter = doc.getString("frame");
		}catch(JSONException e){
			mFrameFilter = null;
			e.printStackTrace();
		}
		
	}
}
