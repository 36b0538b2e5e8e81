/*
 * Static pixel helpers: dp to px from the system display density, and width-limited scaling that
 * keeps the aspect ratio.
 */
package com.quaralix.linkshop.common;

import android.content.res.Resources;

/**
 * Screen size arithmetic that needs no Context.
 */
public class GlobalUtil {

	/**
	 * dp to px with the screen density, rounded to the nearest px.
	 */
	public static int dipToPixel(int dip) {
		float density = Resources.getSystem().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dp at density
		// 2.75 gives 27.5 + 0.5 = 28.
		return (int) (dip * density + 0.5f);
	}

	/**
	 * Scales width x height down to maxWidth wide, keeping the ratio: (maxWidth, height *
	 * maxWidth / width).
	 */
	public static Tuple.Tuple2<Integer, Integer> calc(int width, int height, int maxWidth) {
		// The division is done in double before the cast. For example, 800x600 scaled to 480 gives
		// 600 / 800 * 480 = 360. A width of 0 yields Infinity, which the cast turns into
		// Integer.MAX_VALUE.
		return Tuple.tuple(maxWidth, (int) (Double.valueOf(height) / Double.valueOf(width) * maxWidth));
	}
}
