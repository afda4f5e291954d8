/*
 * Wraps DBHelper with single reads and writes of resource ids, names and file paths. Each query or
 * insert method gets a database from the helper, runs one query or one insert inside a
 * transaction, and closes the database before returning. Errors are logged and swallowed: reads
 * then return an empty string or false, and a failed insert is rolled back. The gif, animation and
 * other-resource inserts first look up the id and return early when a row exists, so the integer
 * primary key is not inserted twice.
 */
package com.cysaza.qditorvix.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.cysaza.qditorvix.bean.ResInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class DBService{
	
	/**
	 * Owns the open helper; every method asks it for a database and closes that database itself.
	 */
	private DBHelper mDbHelper;
	
	public DBService(Context context) {
		mDbHelper = new DBHelper(context);
	}
	
	/**
	 * get res name by id
	 * @param lan cn, tw, en, ko, ja
	 */
	public String getResNameById(long id, String lan){
		// Returns "" when no row matches or the query throws. A matching row whose column is null
		// yields null instead.
		String name = "";
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			// lan is used directly as the column name, so it must be one of the NameTranslate
			// column names. For example, lan "en" with id 7 selects the en column from
			// name_translate where id = 7.
			cursor = db.query(ResData.NameTranslate.TABLE_NAME,
					new String[]{lan},
					ResData.NameTranslate.RES_ID + "=?",
					new String[] { String.valueOf(id) }, null, null,
					null);
			if (cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
		} catch (Exception e) {
			Log.i("db", "e", e);
		} finally {
			// The value has already been copied into name, so closing the database before the
			// cursor loses nothing.
			db.close();
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return name;
	}
	
	public void insertResName(long id, String result) {
		SQLiteDatabase db = null;
		JSONObject jObj;
		int resCode;
		try {
			// result must be JSON with an integer field "result"; only 0 leads to a write, and any
			// other code stores nothing.
			jObj = new JSONObject(result);
			resCode = jObj.getInt("result");
			if(resCode == 0) {
				// A missing language key makes getString throw inside the transaction, so nothing
				// is committed for that id.
				db = mDbHelper.getWritableDatabase();
				db.beginTransaction();
				try {
					ContentValues cv = new ContentValues();
					cv.put(ResData.NameTranslate.RES_ID, id);
					cv.put(ResData.NameTranslate.CN, jObj.getString("cn"));
					cv.put(ResData.NameTranslate.TW, jObj.getString("tw"));
					cv.put(ResData.NameTranslate.EN, jObj.getString("en"));
					cv.put(ResData.NameTranslate.KO, jObj.getString("ko"));
					cv.put(ResData.NameTranslate.JA, jObj.getString("ja"));
					
					// insert reports a failure such as a duplicate id through its return value
					// rather than an exception. The transaction then still commits, and the
					// existing row stays as it was.
					db.insert(ResData.NameTranslate.TABLE_NAME, null, cv);
					
					db.setTransactionSuccessful();
				} catch (Exception e) {
					Log.i("db", "e", e);
				} finally{
					db.endTransaction();
					db.close();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void insertGifPath(ResInfo resInfo, String decompressPath) {
		        
        String path;
        // A non-empty stored path means the gif is already recorded; returning here avoids a
        // primary-key clash.
        path = getGifPathById(resInfo.id);
        if (!TextUtils.isEmpty(path)) {
			return;
		}
        
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// The three values are bound to the ? placeholders, so the name and path reach SQLite
			// as data, not as SQL text.
			db.execSQL("insert into " + ResData.GifData.TABLE_NAME
					+ "(" + ResData.GifData.GIF_ID
					+ "," + ResData.GifData.GIF_NAME
					+ "," + ResData.GifData.GIF_PATH
					+ ")" + " values (?,?,?)",	new Object[]{
							resInfo.id,resInfo.name,decompressPath});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.i("db", "e", e);
		} finally {
			db.endTransaction();
			db.close();
		}
    }

    /**
     * There is no lookup first here. If the id already exists, execSQL throws, the exception is
     * logged and the transaction rolls back without setTransactionSuccessful.
     */
    public void insertPicturePath(ResInfo resInfo, String decompressPath) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("insert into " + ResData.PictureData.TABLE_NAME
                            + "(" + ResData.PictureData.PICTURE_ID
                            + "," + ResData.PictureData.PICTURE_NAME
                            + "," + ResData.PictureData.PICTURE_PATH
                            + ")" + " values (?,?,?)",	new Object[]{
                            resInfo.id,resInfo.name,decompressPath});
					    db.setTransactionSuccessful();
		} catch (Exception e) {
            Log.i("db", "e", e);
        } finally {
            db.endTransaction();
            db.close();
        }
    }
	
	/**
	 * Returns "" when no row matches or the query fails; insertGifPath relies on that empty value
	 * to decide whether to insert.
	 */
	public String getGifPathById(long id) {
		String gifPath = "";
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(ResData.GifData.TABLE_NAME,
					new String[]{ResData.GifData.GIF_PATH},
					ResData.GifData.GIF_ID + "=?",
					new String[] { String.valueOf(id) }, null, null,
					null);
			if (cursor.moveToFirst()) {
				gifPath = cursor.getString(0);
			}
		} catch (Exception e) {
			Log.i("db", "e", e);
		} finally {
			db.close();
			if (cursor != null) {
				cursor.close();
			}
		}
		return gifPath;
	}

    /**
     * Same pattern as getGifPathById, but against the picture table; "" means no row or a failed
     * query.
     */
    public String getPicturePathById(long id) {
        String picturePath = "";
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(ResData.PictureData.TABLE_NAME,
                    new String[]{ResData.PictureData.PICTURE_PATH},
                    ResData.PictureData.PICTURE_ID + "=?",
                    new String[] { String.valueOf(id) }, null, null,
                    null);
            if (cursor.moveToFirst()) {
                picturePath = cursor.getString(0);
            }
        } catch (Exception e) {
            Log.i("db", "e", e);
        } finally {
            db.close();
            if (cursor != null) {
                cursor.close();
            }
        }
        return picturePath;
    }
	
	/**
	 * Checks for the id first, so a repeated id is skipped instead of failing on the primary key.
	 */
	public void insertAnimeId(ResInfo resInfo) {
		
		boolean isExist = isAnimeExistById(resInfo.id);
		if (isExist) {
			return;
		}
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("insert into " + ResData.AnimData.TABLE_NAME
					+ "(" + ResData.AnimData.ANIM_ID
					+ "," + ResData.AnimData.ANIM_NAME
					+ ")" + " values (?,?)",	new Object[]{
							resInfo.id,resInfo.name});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.i("db", "e", e);
		} finally {
			db.endTransaction();
			db.close();
		}
    }
	
	/**
	 * Writes to the OtherResData table, the same table isPictureExistById checks, so the existence
	 * check and the insert agree.
	 */
	public void insertPictureId(ResInfo resInfo) {
		
		boolean isExist = isPictureExistById(resInfo.id);
		if (isExist) {
			return;
		}
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("insert into " + ResData.OtherResData.TABLE_NAME
					+ "(" + ResData.OtherResData.RES_ID
					+ "," + ResData.OtherResData.RES_NAME
					+ ")" + " values (?,?)",	new Object[]{
							resInfo.id,resInfo.name});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.i("db", "e", e);
		} finally {
			db.endTransaction();
			db.close();
		}
    }
	
	/**
	 * Any row count above zero means true; the primary key keeps that count at one at most. A
	 * failed query is logged and reads as false.
	 */
	public boolean isPictureExistById(long id) {
		Cursor cursor = null;
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		boolean isExisted = false;
		try {
			cursor = db.query(ResData.OtherResData.TABLE_NAME,
					new String[]{ResData.OtherResData.RES_ID},
					ResData.OtherResData.RES_ID + "=?",
					new String[] { String.valueOf(id) }, null, null,
					null);
			if (cursor.getCount() != 0) {
				isExisted = true;
			}
		} catch (Exception e) {
			Log.i("db", "e", e);
		} finally {
			db.close();
			if (cursor != null) {
				cursor.close();
			}
		}
		return isExisted;
	}
	
	public boolean isAnimeExistById(long id) {
		Cursor cursor = null;
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		boolean isExisted = false;
		try {
			cursor = db.query(ResData.AnimData.TABLE_NAME,
					new String[]{ResData.AnimData.ANIM_ID},
					ResData.AnimData.ANIM_ID + "=?",
					new String[] { String.valueOf(id) }, null, null,
					null);
			if (cursor.getCount() != 0) {
				isExisted = true;
			}
		} catch (Exception e) {
			Log.i("db", "e", e);
		} finally {
			db.close();
			if (cursor != null) {
				cursor.close();
			}
		}
		return isExisted;
	}
	
	/**
	 * Closes any database the helper still holds open; the methods above already close the
	 * databases they opened.
	 */
	public void close() {
		if(mDbHelper != null){
			mDbHelper.close();
		}
	}

}
