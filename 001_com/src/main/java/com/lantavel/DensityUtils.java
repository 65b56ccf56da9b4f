/*
 * Converts between px, dp and sp using the display density and the scaled density. Each one is
 * cached in a static field on first use, with -1 meaning not yet read. The getters read a cache
 * value that is set but never fill it. Once a value is cached, later Context or setting changes
 * are not picked up.
 */
package com.lantavel;

import android.content.Context;

public class DensityUtils {

	static float scaledDensityCache = -1;
	static float densityCache = -1;

	public static float getDensity(Context context) {
		return densityCache <= 0 ? context.getResources().getDisplayMetrics().density
				: densityCache;
	}

	public static int pxToDp(Context context, float pxValue) {
		if (densityCache <= 0) {
			densityCache = context.getResources().getDisplayMetrics().density;
		}
		// Rounds to the nearest integer. For example, 55 px at density 2.75 gives 20 + 0.5, which
		// truncates to 20.
		return (int) (pxValue / densityCache + 0.5f);
	}

	public static float getScaledDensity(Context context) {
		return scaledDensityCache <= 0 ? context.getResources()
				.getDisplayMetrics().scaledDensity : scaledDensityCache;
	}

	public static int dpToPx(Context context, float dpValue) {
		if (densityCache <= 0) {
			densityCache = context.getResources().getDisplayMetrics().density;
		}
		// For example, 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
		return (int) (dpValue * densityCache + 0.5f);
	}

	public static int pxToSp(Context context, float pxValue) {
		if (scaledDensityCache <= 0) {
			scaledDensityCache = context.getResources().getDisplayMetrics().scaledDensity;
		}
		return (int) (pxValue / scaledDensityCache + 0.5f);
	}

	public static int spToPx(Context context, float spValue) {
		if (scaledDensityCache <= 0) {
			scaledDensityCache = context.getResources().getDisplayMetrics().scaledDensity;
		}
		return (int) (spValue * scaledDensityCache + 0.5f);
	}
}
