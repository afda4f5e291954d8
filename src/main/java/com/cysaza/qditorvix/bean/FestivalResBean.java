/*
 * Groups festival resources by kind (sticker, word, border, animation), each with a ResInfo list,
 * an id array and a zip URL, plus a URL and an id map for all kinds. Only allIds is allocated up
 * front; every other field starts null.
 */
package com.cysaza.qditorvix.bean;

import java.util.ArrayList;
import java.util.HashMap;

public class FestivalResBean {
	public ArrayList<ResInfo> stickerList; //元素
	public ArrayList<ResInfo> wordList;//字体 
	public ArrayList<ResInfo> borderList;//边框 
	public ArrayList<ResInfo> animList;//动画
	public int[] stickerIds;
	public int[] wordIds;
	public int[] borderIds;
	public int[] animIds;
	public HashMap<Integer, ArrayList<Integer>> allIds;//所有zip包id
	public String stickerZipUrl;//元素
	public String wordZipUrl;//字体
	public String borderZipUrl;//边框 
	public String animZipUrl;//动画
	public String allZipUrl;//全部
	public FestivalResBean() {
		allIds = new HashMap<Integer, ArrayList<Integer>>();
	}
}
