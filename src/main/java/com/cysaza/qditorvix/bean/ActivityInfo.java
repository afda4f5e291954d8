/*
 * Serializable item holding an image URL and the link opened when it is tapped.
 */
package com.cysaza.qditorvix.bean;

import java.io.Serializable;

/**
 * 活动资源 列表项
 *
 */
public class ActivityInfo  implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * 图片URL
	 */
	public String img_url;
	/**
	 * 点击图片跳转链接
	 */
	public String interface_url;
	

}
