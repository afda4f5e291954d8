/*
 * Opens and versions the SQLite database file resource.db through the platform's SQLiteOpenHelper.
 * The helper calls onCreate on first open and onUpgrade when the stored version is below
 * DATABASE_VERSION. onCreate builds five tables whose names come from ResData: gif, picture,
 * animation and other-resource tables keyed by an integer id, plus a per-language name table.
 * onUpgrade only adds the name table, so an older database gains it and keeps its existing rows.
 */
package com.cysaza.qditorvix.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper{
	
	/**
	 * Raising this number makes the helper run onUpgrade on databases already on the device. For
	 * example, a file created at version 1 goes through onUpgrade once when opened with version 2.
	 */
	private final static int DATABASE_VERSION = 2;

	private final static String DATABASE_NAME = "resource.db";
	
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// Each statement uses "if not exists", so running it against a database that already has
		// the table does nothing instead of failing. In SQLite, "integer primary key" makes id the
		// rowid, so inserting the same id twice fails.
		String createGifTableSql = "create table if not exists "
				+ ResData.GifData.TABLE_NAME + "(" + ResData.GifData.GIF_ID
				+ " integer  primary key," + ResData.GifData.GIF_NAME + " text,"
				+ ResData.GifData.GIF_PATH + " text);";
		db.execSQL(createGifTableSql);
		
		String createPictureTableSql = "create table if not exists "
				+ ResData.PictureData.TABLE_NAME + "(" + ResData.PictureData.PICTURE_ID
				+ " integer  primary key," + ResData.PictureData.PICTURE_NAME + " text,"
				+ ResData.PictureData.PICTURE_PATH + " text);";
		db.execSQL(createPictureTableSql);
		
		String createAnimTableSql = "create table if not exists "
				+ ResData.AnimData.TABLE_NAME + "(" + ResData.AnimData.ANIM_ID
				+ " integer  primary key," + ResData.AnimData.ANIM_NAME + " text);";
		db.execSQL(createAnimTableSql);
		
		String createOtherResTableSql = "create table if not exists "
				+ ResData.OtherResData.TABLE_NAME + "(" + ResData.OtherResData.RES_ID
				+ " integer  primary key," + ResData.OtherResData.RES_NAME + " text);";
		db.execSQL(createOtherResTableSql);
		
		// The column list follows the language constants in ResData.NameTranslate.
		// DBService.insertResName fills only cn, tw, en, ko and ja, so the other columns stay
		// null.
		String createNameTableSql = "create table if not exists "
				+ ResData.NameTranslate.TABLE_NAME + "(" + ResData.NameTranslate.RES_ID
				+ " integer primary key," 
				+ ResData.NameTranslate.CN + " text," 
				+ ResData.NameTranslate.DE + " text,"
				+ ResData.NameTranslate.TW + " text,"
				+ ResData.NameTranslate.EN + " text,"
				+ ResData.NameTranslate.ES + " text,"
				+ ResData.NameTranslate.FR + " text,"
				+ ResData.NameTranslate.JA + " text,"
				+ ResData.NameTranslate.KO + " text,"
				+ ResData.NameTranslate.PT + " text,"
				+ ResData.NameTranslate.RU + " text);";
		db.execSQL(createNameTableSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		int oldVer = oldVersion;
		int newVer = newVersion;
		
		// Every upgrade, whatever the old version, only creates the name table if it is absent.
		// This statement repeats the one in onCreate, so any schema change has to be made in both
		// places.
		if(newVer > oldVer){
			String createNameTableSql = "create table if not exists "
					+ ResData.NameTranslate.TABLE_NAME + "(" + ResData.NameTranslate.RES_ID
					+ " integer primary key," 
					+ ResData.NameTranslate.CN + " text," 
					+ ResData.NameTranslate.DE + " text,"
					+ ResData.NameTranslate.TW + " text,"
					+ ResData.NameTranslate.EN + " text,"
					+ ResData.NameTranslate.ES + " text,"
					+ ResData.NameTranslate.FR + " text,"
					+ ResData.NameTranslate.JA + " text,"
					+ ResData.NameTranslate.KO + " text,"
					+ ResData.NameTranslate.PT + " text,"
					+ ResData.NameTranslate.RU + " text);";
			db.execSQL(createNameTableSql);
		}
		
	}

}
