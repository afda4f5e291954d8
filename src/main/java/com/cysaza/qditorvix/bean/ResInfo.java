/*
 * Serializable record of one downloadable resource with public mutable fields; the constants are
 * distinct codes 1 to 8 for resource kinds and listing scopes, and type is a plain int.
 */
package com.cysaza.qditorvix.bean;

import java.io.Serializable;

public class ResInfo implements Serializable{
	public static final int ANIM = 1;
	public static final int BORDER = 2;
	public static final int STICKER = 3;
	public static final int WORD = 4;
	public static final int ALL = 5;
	public static final int ITEM = 6;
	public static final int CATEGORY = 7;
	public static final int ALL_CATEGORY = 8;
	public long id;
	public String name;
	public String fileSize;
	public String resThumb;
	public String downloadUrl;
	public float downloadProgress;
	public int totalPageNum;
	public int type;
	public ResInfo() {
	}
}
