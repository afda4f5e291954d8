package com.cysaza.qditorvix.util;

/**
 * Geometry of touch gestures.
 */
public class MathUtil {

	/**
	 * Angle in degrees of the point (x, y) seen from the pivot, in screen coordinates (y down):
	 * 0 to the right, 90 below, clockwise positive as View.setRotation turns.
	 */
	public static float getDegree(int x, int y, int pivotX, int pivotY) {
		return (float) Math.toDegrees(Math.atan2(y - pivotY, x - pivotX));
	}
}
