/*
 * Sets up the whole app process: it loads the native MLT libraries, copies the bundled asset
 * folders into internal storage when needed, starts MLT, and creates the shared Project. It also
 * keeps camera, video-size, per-project sound-range and locale settings in a private
 * SharedPreferences file named after the package. A background thread gathers .ttf paths from
 * external storage and hands them to a Handler, which merges them into fonts.txt. A locale-change
 * broadcast ends the process. In onCreate, mltInit runs before the Project is built, and spBanban
 * is assigned before setScreenDensity writes to it.
 */
package com.cysaza.qditorvix.application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;

import com.media.cysaza.Project;
import com.cysaza.qditorvix.util.StorageUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;
import org.mltframework.Factory;
import org.mltframework.Profile;
import org.mltframework.Repository;
import org.mltframework.mlt;

public class BanbanApp extends Application {
	private Repository mRepository = null;
	private Project mProject;
	
	/*
	 * test if need upgrade assets for new version app
	 */
	private int mVersionCode;
	/**
	 * Starts as true, but testUpgrade overwrites it before any copyAssets call reads it.
	 */
	public boolean mUpgrade = true;
	// set when an asset fails to copy; the version is then not written
	private boolean mCopyFailed;

	private boolean isUserPaied;
	
    static {
        // The libraries load once, when the class loads, so they are present before Factory.init
        // and the mlt calls in mltInit. A load failure is only printed here, not rethrown.
        try {
            System.loadLibrary( "mlt" ); 
            System.loadLibrary( "mlt++" );
            System.loadLibrary( "mlt_wrap" ); 
            System.loadLibrary( "mltsdl" );
        } catch( Throwable t) {
            t.printStackTrace();        
        } 
    } 
	//SharePreference keys
    private final String SCREENDENSITY =  "SCREEN_DENSITY";  
    private final String PHOTOFLASH =  "PHOTO_FLASH_MODE"; 
    private final String VIDEOFLASH =  "VIDEO_FLASH_MODE"; 
    private final String CAMERAROTATE =  "CAMERA_ROTATE";
    private final String VIDEOWIDTH =  "VIDEO_WIDTH";
    /**
     * Saved heights live under this exact string, so changing it would orphan values that are
     * already stored.
     */
    private final String VIDEOHEIGHT =  "VIDOE_HEIGHT";
    private final String SOUNDSTART =  "SOUND_START";
    private final String SOUNDEND =  "SOUND_END";
    private final String LOCALE   = "LOCALE";
    
    public Locale currentLocale;
    
	private SharedPreferences spBanban;
	
	public List<String> fontType;
	public boolean hasNoFonts = false;
	
	public boolean isShareEnabled;
	public boolean isSaveClicked;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		registerReceiver(mLocaleChangedReceiver,
				new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
		// The repository is created and MLT_DATA is set before the Project is constructed.
		mRepository = mltInit();
		mProject = new Project(this);

		spBanban=getSharedPreferences(getPackageName(),MODE_PRIVATE);
		
		currentLocale=getResources().getConfiguration().locale;
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		setScreenDensity(dm.density);
		
		// Converts the density scale to dots per inch, so a density of 2.0 gives 320.
		Project.mScreenDensity =   160f*dm.density;
		
		AppLogHandler appLogHandler = AppLogHandler.getInstance();
		appLogHandler.init(getApplicationContext());
		
		//add user font files to fontType
		fontType=new ArrayList<String>();
		// The search thread walks all of external storage and posts message 1 only after
		// searchFonts returns, so the Handler sees the complete list.
		new Thread(){
			public void run() {
				File root = Environment.getExternalStorageDirectory();
				searchFonts(root);
				mHander.sendEmptyMessage(1);
				super.run();
			}
		}.start();
		
	}

	@Override
	public void onTerminate() {
	    // The receiver field is assigned when the object is constructed, so this check passes
	    // whenever registration took place in onCreate.
	    if( mLocaleChangedReceiver != null ) {
	        unregisterReceiver(mLocaleChangedReceiver);
	    }
	    super.onTerminate();
	}
	
	public void setUserPaid(boolean paid){
		isUserPaied=paid;
	}
	
	public boolean getUserPaid(){
		return isUserPaied;
	}
	
	/**
	 * Walks the tree depth-first. Directories whose listFiles returns null are skipped. The ".ttf"
	 * match is case-sensitive, so "A.TTF" is not collected.
	 */
	private void searchFonts(File file) {
		if (file != null) {
	        File[] files = file.listFiles();
	        if (files != null) {
	            for (File f : files) {
		            if (f.isFile()) {
		                if (f.getName().endsWith(".ttf")) {
		                    fontType.add(f.getAbsolutePath());
			            }
		            }
	                if (f.isDirectory()) {
	                	searchFonts(f);
	                }
	            }
	        }
		}
    }
	Handler mHander = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				// With no fonts found, the flag is set and fonts.txt is neither created nor
				// touched.
				if(fontType.size() == 0){
					hasNoFonts = true;
				}else{
					BufferedReader br = null;
					BufferedWriter bw = null;
					try{
					StringBuffer contents = new StringBuffer();
					StringBuffer fonts = new StringBuffer();
					String temp = null;
					
					File dir = new File(StorageUtil.DCIM_BANBAN_PATH);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					File file = new File(StorageUtil.DCIM_BANBAN_PATH,"fonts.txt");
					if(!file.exists())
						file.createNewFile();
					
					FileReader fr = new FileReader(file);
					 br = new BufferedReader(fr);
					// Lines are joined without separators; entries are told apart by the ",;"
					// suffix, so the duplicate check is a substring search over the whole file.
					while((temp = br.readLine())!=null){
						contents.append(temp);
					}
					// append only the fonts not yet listed in fonts.txt
					for(String ft : fontType){
						// A path counts as already listed if it appears anywhere in the file text,
						// including inside a longer path.
						if(!contents.toString().contains(ft)){
							fonts.append(ft+",;");
						}
					}
					
					// The file is opened in append mode, so only the new entries are added. For
					// example, if "/s/A.ttf" is already listed and "/s/B.ttf" is new, this writes
					// "/s/B.ttf,;".
					bw= new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file,true),"UTF-8"));
					bw.write(fonts.toString());
					}catch(Exception e){
						
					}finally{
						try{
						if(br != null)
							br.close();
						if(bw != null)
							bw.close();
						}catch(Exception e){
							
						}
					}
					

				}
				break;

			default:
				break;
			}
		}
		
	};

    /**
     * Delegates to the shared Project, so this is only valid after onCreate has created it.
     */
    public Profile getmProfile() {
		return mProject.profile();
    }
	public Project getmProject() {
		return mProject;
	}
	
	// get version code and decide whether upgrade or load assets 
	void testUpgrade() {
		// A failed version lookup leaves versionCode at 1, and a missing .assets file reads as 0,
		// so a first run always counts as an upgrade. For example, stored 12 and installed 13
		// gives mUpgrade true; stored 13 and installed 13 gives false.
		int mCurrentVersionCode = getAppVersionCode();
		mVersionCode = mCurrentVersionCode;
		int oldassertsVersion = readAssetsVersion();
		if (mCurrentVersionCode > oldassertsVersion) {
			mUpgrade = true;
		} else {
			mUpgrade = false;
		}
	}

	int getAppVersionCode() {
		int versionCode = 1;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionCode;
	}

	/**
	 * Reads the whole file as a UTF-8 decimal string. A missing file, an empty file or non-numeric
	 * text all end in the catch and return 0.
	 */
	int readAssetsVersion() {
		int assetsVersion = 0;
		try {
			String fileName = getFilesDir().getPath() + "/.assets";
			FileInputStream fin = new FileInputStream(fileName);
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			String res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
			assetsVersion = Integer.valueOf(res);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return assetsVersion;
	}

	/**
	 * Replaces the file's contents with the decimal version string. Errors are only printed, so
	 * the next launch still sees the old version and copies again.
	 */
	void writeAssetsVersion(String version) {
		String fileName = getFilesDir().getPath() + "/.assets";
		FileOutputStream fout;
		try {
			fout = new FileOutputStream(fileName);
			byte[] bytes = version.getBytes();
			fout.write(bytes);
			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private Repository mltInit() {
		testUpgrade();
		String path = getFilesDir().getPath();
		copyAssets("core",      path + "/core");
		copyAssets("profiles",  path + "/profiles");
		copyAssets("filter-effects",  path + "/filter-effects");

		// The native library directory is taken as the "lib" sibling of the app's files directory.
		String mltLibPath = getFilesDir().getParent().concat("/lib");

		Repository r = Factory.init(mltLibPath);
		mlt.mlt_log_set_level(0);
		mlt.mlt_environment_set("MLT_DATA", path);

		// The version is written only after every asset was copied and init ran, so a process
		// killed mid-copy or a failed copy leaves the old version and the next launch copies again.
		if (mUpgrade && !mCopyFailed) {
			writeAssetsVersion(String.valueOf(mVersionCode));
		}
		return r;
	}

	/**
	 * Copies only the entries that list returns for assertsPath into dir. If the listing fails, it
	 * returns without setting mCopyFailed. When dir already exists and no upgrade is due, the
	 * existing files are kept.
	 */
	private void copyAssets(String assertsPath, String dir) {
		String[] files;
		try {
			files = getResources().getAssets().list(assertsPath);
		} catch (IOException e1) {
			return;
		}
		File file = new File(dir);
		// 需要复制assets目录
		// 如果不存在dir 或者测试需要升级，都需要复制assets
		if (!file.exists() || mUpgrade) {
			file.mkdirs();
			for (int i = 0; i < files.length; i++) {
				InputStream in = null;
				OutputStream out = null;
				try {
					String fileName = files[i];
					File assetFile = new File(file, fileName);
					// Any old copy is removed first, so each file is fully rewritten from the
					// bundled asset.
					if (assetFile.exists())assetFile.delete();
					// An empty assertsPath opens names from the root of the assets.
					if (assertsPath.length() != 0)
						in = getAssets().open(assertsPath + "/" + fileName);
					else 
						in = getAssets().open(fileName);
					out = new FileOutputStream(assetFile);
					byte[] buf = new byte[1024]; 
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// Marks the failure so mltInit leaves the stored version unchanged and the
					// next launch retries the copy.
					mCopyFailed = true;
				} catch (IOException e) {
					e.printStackTrace();
					mCopyFailed = true;
				} finally {
					try {
						if (in != null) in.close();
						if (out != null) out.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
	
	private void setScreenDensity(float density){
		SharedPreferences.Editor ed=spBanban.edit();
		ed.putFloat(SCREENDENSITY, density);
		ed.commit();
	}

	public float getScreenDensity(){
		
		// Returns -1 if nothing was ever saved; onCreate saves the density on every launch.
		float density =spBanban.getFloat(SCREENDENSITY, -1);

		return density;
	}

	public void setPhotoFlashMode(boolean isphotoFlashMode) {
		SharedPreferences.Editor ed=spBanban.edit();
		ed.putBoolean(PHOTOFLASH,isphotoFlashMode);
		ed.commit();
	}
	
	public boolean getPhotoFlashMode(){
		return spBanban.getBoolean(PHOTOFLASH, false);
	}

	public void setVideoFlashMode(boolean isvideoFlashMode) {
		SharedPreferences.Editor ed=spBanban.edit();
		ed.putBoolean(VIDEOFLASH,isvideoFlashMode);
		ed.commit();
	}

	public boolean getVideoFlashMode(){
		return spBanban.getBoolean(VIDEOFLASH, false);
	}
	
	public void setCameraRotate(int rotate) {
		SharedPreferences.Editor ed=spBanban.edit();
		ed.putInt(CAMERAROTATE,rotate);
		ed.commit();
	}
	
	public int getCameraRotate(){
		return spBanban.getInt(CAMERAROTATE, -1);
	}

	public void setVideoSize(int videoWidth,int videoHeight){
		SharedPreferences.Editor ed=spBanban.edit();
		ed.putInt(VIDEOWIDTH,videoWidth);
		ed.putInt(VIDEOHEIGHT,videoHeight);
		ed.commit();
	}

	public int[] getVideoSize(){
		// Returns width then height, with 0 for either value that was never saved.
		int[] videoSize = new int[]{spBanban.getInt(VIDEOWIDTH,0), spBanban.getInt(VIDEOHEIGHT,0) };
		return videoSize;
	}

	public void setSoundStartPoint(String projectName,double startpoint) {
		SharedPreferences.Editor ed=spBanban.edit();
		// The key is the project name plus a suffix, so each project keeps its own point. The
		// double is stored as text, so 1.5 becomes "1.5" and is parsed back. A project with no
		// saved point yields -1.0.
		ed.putString(projectName+SOUNDSTART,startpoint+"");
		ed.commit();
	}
	
	public double getSoundStartPoint(String projectName){
		String strStartPoint = spBanban.getString(projectName+SOUNDSTART, "-1");
		double startPoint=Double.parseDouble(strStartPoint);
		return startPoint;
	}

	public void setSoundEndPoint(String projcetName,double endpoint) {
		SharedPreferences.Editor ed=spBanban.edit();
		ed.putString(projcetName+SOUNDEND,endpoint+"");
		ed.commit();	
	}

	public double getSoundEndPoint(String projectName){
		String strEndpoint = spBanban.getString(projectName+SOUNDEND, "-1");
		double endPoint=Double.parseDouble(strEndpoint);
		return endPoint;
	}

	public void setLastLanguage(Locale locale){
		SharedPreferences.Editor ed = spBanban.edit();
		// Only the country code is stored, not the language, so isTheSameLanguage must be given a
		// country string to match.
		ed.putString(LOCALE, locale.getCountry());
		ed.commit();
	}
	
	public boolean isTheSameLanguage(String currentlanguage){
		// Returns the empty string if nothing was saved, so the comparison fails unless the caller
		// also passes "".
		String lastlanguage = spBanban.getString(LOCALE, "");
		Log.i("language","lastlanguage "+lastlanguage+" currentLanguage "+currentlanguage);
		return currentlanguage.equals(lastlanguage);
	}
	
	private BroadcastReceiver mLocaleChangedReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            // A locale change ends the whole process instead of applying the new locale in
	            // place.
	            if( intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED) )
	            {
	               killApp(); //kill the app if the locale has changed
	    			Log.d("", "receive mLocaleChangedReceiver");
	            }
	        }
	};
	
	public synchronized void killApp(){
		// Kills the current process outright, so nothing after this call in the caller runs.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

}
