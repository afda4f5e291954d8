/*
 * Plain holder of a file name, effect name, temp image path and size.
 */
package com.cysaza.qditorvix.efsparse;

public class KesInfo {
	public String szKesFileName;
	public String wszEffName;
	public String szTempClipImage;
	public long dwFileSize;
}
