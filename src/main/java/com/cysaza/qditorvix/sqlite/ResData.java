/*
 * Holds the table and column names shared by DBHelper's schema and DBService's queries, one nested
 * class per table, so both build SQL from the same strings. ResData itself cannot be instantiated;
 * only its constants are used.
 */
package com.cysaza.qditorvix.sqlite;

import android.provider.BaseColumns;

public class ResData {
	
	private ResData () {}
	
	public static final class GifData implements BaseColumns {
		
		public static final String TABLE_NAME = "gif_resource";
		
		/**
		 * Every table keys on a column named id. BaseColumns also supplies _ID ("_id"), but the
		 * tables DBHelper creates have no such column.
		 */
		public static final String GIF_ID = "id";

		public static final String GIF_NAME = "name";
		
		/**
		 * Holds the decompress path string passed to DBService.insertGifPath, not the gif data
		 * itself.
		 */
		public static final String GIF_PATH = "gif";

	}
	
	public static final class PictureData implements BaseColumns {
		
		public static final String TABLE_NAME = "picture_resource";
		
		public static final String PICTURE_ID = "id";

		public static final String PICTURE_NAME = "name";
		
		/**
		 * Stores the path string given to DBService.insertPicturePath.
		 */
		public static final String PICTURE_PATH = "picture";

	}
	public static final class AnimData implements BaseColumns {
		
		public static final String TABLE_NAME = "anim_resource";
		
		public static final String ANIM_ID = "id";

		public static final String ANIM_NAME = "name";

	}
	public static final class OtherResData implements BaseColumns {
		
		public static final String TABLE_NAME = "other_resources";
		
		public static final String RES_ID = "id";

		public static final String RES_NAME = "name";

	}

	public static final class NameTranslate implements BaseColumns {
		
		public static final String TABLE_NAME = "name_translate";
		
		/**
		 * Each language constant below is both a column name and a lan value accepted by
		 * DBService.getResNameById.
		 */
		public static final String RES_ID = "id";
		/**
		 * 中文
		 */
		public static final String CN = "cn";
		/**
		 * 德语
		 */
		public static final String DE = "de";
		/**
		 * 繁体
		 */
		public static final String TW = "tw";
		/**
		 * 英文
		 */
		public static final String EN = "en";
		/**
		 * 西班牙
		 */
		public static final String ES = "es";
		/**
		 * 法文
		 */
		public static final String FR = "fr";
		/**
		 * 日文
		 */
		public static final String JA = "ja";
		/**
		 * 韩文
		 */
		public static final String KO = "ko";
		/**
		 * 葡萄牙
		 */
		public static final String PT = "pt";
		/**
		 * 俄文
		 */
		public static final String RU =  "ru";

	}

}
