package com.cysaza.qditorvix.util;

import android.hardware.Camera;

import java.util.List;

/**
 * Choice of camera sizes.
 */
public class PhoneUtil {
	private static final double ASPECT_TOLERANCE = 0.05;

	/**
	 * The size whose short side is nearest to that of w x h, among the sizes whose ratio (long side
	 * / short side) is within a tolerance of ratio, or among all sizes when none is. Null only
	 * when sizes is empty.
	 */
	public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h, double ratio) {
		int target = Math.min(w, h);
		Camera.Size best = null;
		double bestDiff = Double.MAX_VALUE;
		for (Camera.Size size : sizes) {
			double sizeRatio = (double) Math.max(size.width, size.height) / Math.min(size.width, size.height);
			int diff = Math.abs(Math.min(size.width, size.height) - target);
			if (Math.abs(sizeRatio - ratio) <= ASPECT_TOLERANCE && diff < bestDiff) {
				best = size;
				bestDiff = diff;
			}
		}
		if (best == null) {
			for (Camera.Size size : sizes) {
				int diff = Math.abs(Math.min(size.width, size.height) - target);
				if (diff < bestDiff) {
					best = size;
					bestDiff = diff;
				}
			}
		}
		return best;
	}
}
