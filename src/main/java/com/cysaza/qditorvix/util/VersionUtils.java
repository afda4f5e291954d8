/*
 * Each check compares the running SDK level with one platform release and is true on that release
 * and every later one.
 */
package com.cysaza.qditorvix.util;

import android.os.Build;

/**
 * Checks of the device's Android version.
 */
public class VersionUtils {

	public static boolean hasGingerbreadMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasIceCreamSandwich() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
}
