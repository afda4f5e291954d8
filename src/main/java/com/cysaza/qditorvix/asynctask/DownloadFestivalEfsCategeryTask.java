/*
 * Downloads one archive of festival effects, looks up the names of its resource ids and unpacks it
 * into a temp folder under the zip download path. Back on the UI thread, it then installs the
 * unpacked effects. The ids come from a flat array, or, when the type is ALL, from a map of id
 * lists keyed by resource type. On success the button is disabled, and each unpacked .efs file
 * whose id is not yet stored is copied to its type's folder and parsed by the activity. Names and
 * ids then go into DBService, and the download folder is emptied. On failure only the button is
 * reset.
 */
package com.cysaza.qditorvix.asynctask;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Button;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.activity.FestivalActivity;
import com.cysaza.qditorvix.api.ResAPI;
import com.cysaza.qditorvix.bean.ResInfo;
import com.cysaza.qditorvix.sqlite.DBService;
import com.cysaza.qditorvix.util.StorageUtil;
import com.cysaza.qditorvix.util.ZipUtil;
import com.cysaza.qditorvixww.ui.FestivalAllProgressButton;
import com.cysaza.qditorvixww.ui.FestivalCategoryProgressButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DownloadFestivalEfsCategeryTask extends AsyncTask<Void, Float, HashMap<Integer, String>> {
	private FestivalActivity mFestivalAct;
	private Button mProgressBtn;
	private String mUrl;
	private int[] mIds;
	private HashMap<Integer, String> resNames;
	/**
	 * Stays 0 unless doInBackground catches an exception; onPostExecute branches on this value.
	 */
	private int errCode;
	private int mType;
	private HashMap<Integer,ArrayList<Integer>> mAllIds;
	public DownloadFestivalEfsCategeryTask(FestivalActivity refAct, String url, int[] ids, Button progressBtn,int type,HashMap<Integer,ArrayList<Integer>> allIds) {
		mFestivalAct = refAct;
		mUrl = url;
		mProgressBtn = progressBtn;
		mType = type;
		// Only one of the two id sources is set, so later code must choose the same one by mType.
		if (mType == ResInfo.ALL) mAllIds = allIds;
		else mIds = ids;
	}

	@Override
	protected void onProgressUpdate(Float... values) {
		
		// Progress is drawn only by these two button subclasses; a plain Button shows none.
		if(mProgressBtn instanceof FestivalAllProgressButton) {
			((FestivalAllProgressButton)mProgressBtn).setProgress((int) (values[0] * 100));
		} else if(mProgressBtn instanceof FestivalCategoryProgressButton) {
			((FestivalCategoryProgressButton)mProgressBtn).setProgress((int) (values[0] * 100));
		}
        
		super.onProgressUpdate(values);
	}

	@Override
	protected HashMap<Integer, String> doInBackground(Void... params) {
		resNames = new HashMap<Integer, String>();
		try {
			if(mUrl.startsWith("www")){
				mUrl = "http://" + mUrl;
			}
			File temp = new File(StorageUtil.DOWNLOAD_ZIP_PATH);
			if(!temp.exists()){
				temp.mkdirs();
			}
			// The local name is the URL's last path segment, so a URL ending in /pack.zip is saved
			// as pack.zip in the zip folder.
			String fileName = mUrl.substring(mUrl.lastIndexOf("/")+1);
			
			File file = new File(temp.getAbsolutePath() + "/" + fileName);
			
			URL downloadUrl = new URL(mUrl);
			HttpURLConnection conn = (HttpURLConnection) downloadUrl.openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestMethod("POST");
			
			InputStream inputStream = conn.getInputStream();
			int connectLength = conn.getContentLength();
			int len = -1;
			byte[] buffer = new byte[1024];
			int appendLength = 0;
			OutputStream fos = new FileOutputStream(file);
			while ((len = inputStream.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				appendLength += len;
				// This is the fraction of the reported length: 3072 of 4096 bytes gives 0.75, and
				// the button shows 75.
				publishProgress((float)appendLength / (float)connectLength);
			}
			inputStream.close();
			fos.close();
			
			if (mType == ResInfo.ALL) {
				Iterator<Map.Entry<Integer, ArrayList<Integer>>> i = mAllIds.entrySet().iterator();
				while (i.hasNext()) {
					Map.Entry<Integer, ArrayList<Integer>> entry = i.next();
					Integer key = entry.getKey();
					// This is the same list as entry.getValue(), so every id of every type gets
					// its name looked up.
					ArrayList<Integer> ids = mAllIds.get(key);
					for (int resId : ids) {
						String resName = ResAPI.getResNameById(resId);
						resNames.put(resId, resName);
					}
				}
			} else {
				for(int resId : mIds){
					String resName = ResAPI.getResNameById(resId);
					resNames.put(resId, resName);
				} 
			}
			// The archive is unpacked only after all names are fetched; an exception earlier skips
			// unpacking and sets errCode.
			ZipUtil.upZipFile(file, temp.getAbsolutePath()+"/temp");

		} catch (MalformedURLException e) {
			e.printStackTrace();
			errCode = 1 ;
		} catch (ProtocolException e) {
			e.printStackTrace();
			errCode = 2;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			errCode = 3;
		}catch (SocketException e) {
			errCode = 5;
		}
		catch (IOException e) {
			e.printStackTrace();
			errCode = 4;
		}
		
		return resNames;
	}
	
	@Override
	protected void onPostExecute(HashMap<Integer, String> result) {
		// This try covers only the install step. A malformed id in a file name or a failed copy
		// stops the rest of it, including the database writes and the cleanup.
		try {
		super.onPostExecute(result);
		Log.i("efs","onPost "  + result);
		if(errCode == 0){
			// The button is disabled first, before the install step, which may still throw.
			mProgressBtn.setBackgroundResource(R.drawable.festival_download_disable);
			mProgressBtn.setText(R.string.has_download);
	        mProgressBtn.setEnabled(false);
	        
	        // mType is passed to the activity's unEnabledAdapter before any file is installed.
	        mFestivalAct.unEnabledAdapter(mType);
			
			DBService service = new DBService(mFestivalAct);
			File topPath = new File(StorageUtil.DOWNLOAD_ZIP_PATH+"/temp");
			
			// Each unpacked file is checked against four name prefixes, and the prefix picks the
			// folder, the ResInfo type and the existence check used.
			File[] childFiles = topPath.listFiles();
			for(File child: childFiles) {
				String childStr = child.getName();
				if(child.isFile() && childStr.endsWith(".efs")) {
					// The Princess prefix maps to the border folder and the BORDER type, and is
					// checked against the picture ids.
					if(childStr.startsWith("Princess")) {
						// The id is the text between the last dash and the last dot, so
						// Princess-12.efs gives 12.
						String idStr = childStr.substring(childStr.lastIndexOf("-")+1, childStr.lastIndexOf("."));
						int id = Integer.valueOf(idStr);
						// A file whose id is already stored as a picture is neither copied nor
						// parsed again.
						if(!service.isPictureExistById(id)) {
							File borderFile = new File(StorageUtil.DOWNLOAD_BORDER + File.separator + idStr);
							if (!borderFile.getParentFile().exists()) 
								borderFile.getParentFile().mkdirs();
							if (!borderFile.exists()) 
								borderFile.createNewFile();              
							// Copies the unpacked file byte for byte into the border folder under
							// its id, replacing any earlier content.
							InputStream inStream = new FileInputStream(child);
							FileOutputStream fs = new FileOutputStream(borderFile.getAbsolutePath());
							byte[] buffer = new byte[1444];
							int byteread = 0; //read byte count
							while ((byteread = inStream.read(buffer)) != -1) {
								fs.write(buffer, 0, byteread);
							}
							inStream.close();      
							fs.close();
							
							ResInfo resInfo = new ResInfo();
							resInfo.type = ResInfo.BORDER;
							resInfo.id = id;
							resInfo.name = "";
								
							// The activity parses the copied file from the folder given here.
							mFestivalAct.parseEfsFile(resInfo, StorageUtil.DOWNLOAD_BORDER);
						}
					}

					// Animation files go to the anime folder as ANIM, and they are the only files
					// checked against the anime ids.
					if(childStr.startsWith("Animation")) {
						String idStr = childStr.substring(childStr.lastIndexOf("-")+1, childStr.lastIndexOf("."));
						int id = Integer.valueOf(idStr);
						if(!service.isAnimeExistById(id)) {
							File animFile = new File(StorageUtil.DOWNLOAD_ANIME + File.separator + idStr);
							
							if (!animFile.getParentFile().exists()) 
								animFile.getParentFile().mkdirs();
							if (!animFile.exists()) 
								animFile.createNewFile();
							Log.i("file", "animFile " + animFile.getAbsolutePath());
							InputStream inStream = new FileInputStream(child);
							FileOutputStream fs = new FileOutputStream(animFile.getAbsolutePath());
							byte[] buffer = new byte[1444];
							int byteread = 0; 
							while ((byteread = inStream.read(buffer)) != -1) {
								fs.write(buffer, 0, byteread);
							}
							inStream.close();
							fs.close();
							
							ResInfo resInfo = new ResInfo();
							resInfo.type = ResInfo.ANIM;
							resInfo.id = id;
							resInfo.name = "";
                            
                            mFestivalAct.parseEfsFile(resInfo, StorageUtil.DOWNLOAD_ANIME);
						}
					}

					// Paster files go to the card folder with the STICKER type.
					if(childStr.startsWith("Paster")) {
						String idStr = childStr.substring(childStr.lastIndexOf("-")+1, childStr.lastIndexOf("."));
						int id = Integer.valueOf(idStr);
						if(!service.isPictureExistById(id)) {
							File stickerFile = new File(StorageUtil.DOWNLOAD_CARD + File.separator + idStr);
							if (!stickerFile.getParentFile().exists()) 
								stickerFile.getParentFile().mkdirs();
							if (!stickerFile.exists()) 
								stickerFile.createNewFile();                 
							InputStream inStream = new FileInputStream(child);
							FileOutputStream fs = new FileOutputStream(stickerFile.getAbsolutePath());
							byte[] buffer = new byte[1444];
							int byteread = 0; 
							while ((byteread = inStream.read(buffer)) != -1) {
								fs.write(buffer, 0, byteread);
							}
							inStream.close();
							fs.close();
							
							ResInfo resInfo = new ResInfo();
							resInfo.type = ResInfo.STICKER;
							resInfo.id = id;
							resInfo.name = "";
								
							mFestivalAct.parseEfsFile(resInfo, StorageUtil.DOWNLOAD_CARD);
						}
					}

					// Label files go to the talk folder with the WORD type.
					if(childStr.startsWith("Label")) {
						String idStr = childStr.substring(childStr.lastIndexOf("-")+1, childStr.lastIndexOf("."));
						int id = Integer.valueOf(idStr);
						if(!service.isPictureExistById(id)) {
							File wordFile = new File(StorageUtil.DOWNLOAD_TALK + File.separator + idStr);
							if (!wordFile.getParentFile().exists()) 
								wordFile.getParentFile().mkdirs();
							if (!wordFile.exists()) 
								wordFile.createNewFile();
							InputStream inStream = new FileInputStream(child);
							FileOutputStream fs = new FileOutputStream(wordFile.getAbsolutePath());
							byte[] buffer = new byte[1444];
							int byteread = 0; 
							while ((byteread = inStream.read(buffer)) != -1) {
								fs.write(buffer, 0, byteread);
							}
							inStream.close();
							fs.close();
							
							ResInfo resInfo = new ResInfo();
							resInfo.type = ResInfo.WORD;
							resInfo.id = id;
							resInfo.name = "";
								
							mFestivalAct.parseEfsFile(resInfo, StorageUtil.DOWNLOAD_TALK);
						}
					}
				}
			}
			
			
	        // Every fetched name is stored. For a single-category download, each id is also added
	        // to the anime table when the type is ANIM, or to the picture table otherwise, unless
	        // it is already present.
	        Iterator<Map.Entry<Integer,String>> iter = result.entrySet().iterator();
	        while(iter.hasNext()) {
	        	Map.Entry<Integer,String> entry = iter.next();
	        	Integer key = entry.getKey();
	        	String val = entry.getValue();
	            service.insertResName(key, val);
	        	
	            //向已经下载列表插入记录
	            if(mType != ResInfo.ALL) {
	            	ResInfo resInfo = new ResInfo();
	            	resInfo.id = key;
	            	resInfo.name = "";
	            	
	            	//插入动画
		            if (mType == ResInfo.ANIM) {
		            	if (!service.isAnimeExistById(key)) {
		            		service.insertAnimeId(resInfo);
						}
					} else { //插入其余图片类素材
						if (!service.isPictureExistById(key)) {
							service.insertPictureId(resInfo);
						}
					}
	            }
	            
	        }
	        
	        //将所有下载的资源加入到本地资源
	        if(mType == ResInfo.ALL) {
	        	//加入动画
	        	for(int id:mAllIds.get(ResInfo.ANIM)) {
	        		// For ALL, the map must hold lists under ANIM, BORDER, STICKER and WORD. Each
	        		// id not yet stored is inserted with its type: anime ids go into the anime
	        		// table and the rest into the picture table.
	        		if(!service.isAnimeExistById(id)) {
	        			ResInfo resInfo = new ResInfo();
	                	resInfo.type = ResInfo.ANIM;
	                	resInfo.id = id;
	                	resInfo.name = "";
		        		service.insertAnimeId(resInfo);
	        		}
	        	}
	        	//加入相框
	        	for(int id:mAllIds.get(ResInfo.BORDER)) {
	        		if(!service.isPictureExistById(id)) {
	        			ResInfo resInfo = new ResInfo();
	                	resInfo.type = ResInfo.BORDER;
	                	resInfo.id = id;
	                	resInfo.name = "";
		        		service.insertPictureId(resInfo);
	        		}
	        	}
	        	//加入贴纸
	        	for(int id:mAllIds.get(ResInfo.STICKER)) {
	        		if(!service.isPictureExistById(id)) {
	        			ResInfo resInfo = new ResInfo();
	                	resInfo.type = ResInfo.STICKER;
	                	resInfo.id = id;
	                	resInfo.name = "";
		        		service.insertPictureId(resInfo);
	        		}
	        	}
	        	//加入字幕
	        	for(int id:mAllIds.get(ResInfo.WORD)) {
	        		if(!service.isPictureExistById(id)) {
	        			ResInfo resInfo = new ResInfo();
	                	resInfo.type = ResInfo.WORD;
	                	resInfo.id = id;
	                	resInfo.name = "";
		        		service.insertPictureId(resInfo);
	        		}
	        	}
	        }
	        
	        // The service is closed before the file cleanup, which does not use the database.
	        service.close();
	        
	        // Deletes everything under the zip folder, including the archive and the temp folder.
	        // Each subfolder is emptied one level first, because File.delete does not remove a
	        // folder that still has content.
	        File[] files = (new File(StorageUtil.DOWNLOAD_ZIP_PATH)).listFiles();
	        //delete temp files
	        for(File f: files) {
	        	if(f.isDirectory()) {
	        		File[] filechildren = f.listFiles();
	        		for(File file: filechildren) {
	        			file.delete();
	        		}
	        	}
	        	f.delete();
	        }
		}
		else {
			// On failure, the button gets back the progress, background and label of its own
			// subclass, so a category button and a download-all button each show their own text.
			if(mProgressBtn instanceof FestivalCategoryProgressButton) {
				((FestivalCategoryProgressButton)mProgressBtn).setProgress(0);
				mProgressBtn.setBackgroundResource(R.drawable.festival_categery_download_btn);
		        mProgressBtn.setText(R.string.festival_download_category);
		       
		        mProgressBtn.setEnabled(true);
		        mProgressBtn.invalidate();    
			} else if(mProgressBtn instanceof FestivalAllProgressButton) {
				
				((FestivalAllProgressButton)mProgressBtn).setProgress(0);
				mProgressBtn.setBackgroundResource(R.drawable.festival_downloadall_btn);
		        mProgressBtn.setText(R.string.festival_download_all);
		        
		        mProgressBtn.setEnabled(true);
		        mProgressBtn.invalidate();
			}
		}
		} catch(NumberFormatException e) {
			e.printStackTrace();
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
}
