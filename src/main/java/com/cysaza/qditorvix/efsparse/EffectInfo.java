/*
 * Plain holder of an effect's main type, subtype and clip title.
 */
package com.cysaza.qditorvix.efsparse;

public class EffectInfo {
	public int dwEffMainType;
	public int dwEffSubType;
	public String szClipTitle;
}
