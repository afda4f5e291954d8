/*
 * Serializable festival entry with an image URL, a link and a list of ActivityInfo items; the
 * constructor gives each new instance an empty, non-null list.
 */
package com.cysaza.qditorvix.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 节日资源列表项
 * 
 *
 */
public class FestivalInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * 图片URL
	 */
	public String img_url;
	/**
	 * 点击图片跳转链接
	 */
	public String festival_interface;
	/**
	 * 活动数据列表
	 */
	public ArrayList<ActivityInfo> activityInfo;
	
	public FestivalInfo() {
		activityInfo = new ArrayList<ActivityInfo>();
	}
	
	
}
