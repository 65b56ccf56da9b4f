/*
 * Converts between pixels and dp or sp, rounding half up. The conversion methods cache the screen
 * density and the scaled density in static fields on first use, and -1 marks a value not yet
 * cached. The two getters read the display metrics when nothing is cached but do not fill the
 * cache. Once cached, a value is reused for every later call.
 */
package com.hy.key.ui;

import android.content.Context;

public class DisplayUtil {
	static float scaledDensityValue = -1;
	static float densityValue = -1;

	public static float getDensity(Context context) {
		return densityValue <= 0 ? context.getResources().getDisplayMetrics().density
				: densityValue;
	}

	public static int pxToDp(Context context, float px) {
		if (densityValue <= 0) {
			densityValue = context.getResources().getDisplayMetrics().density;
		}
		// Adding 0.5 before the int cast rounds non-negative input to the nearest integer. For
		// example, 47 px at density 3.0 gives 15.67 + 0.5, which becomes 16.
		return (int) (px / densityValue + 0.5f);
	}

	public static float getScaledDensity(Context context) {
		return scaledDensityValue <= 0 ? context.getResources()
				.getDisplayMetrics().scaledDensity : scaledDensityValue;
	}

	public static int dpToPxRounded(Context context, float dp) {
		if (densityValue <= 0) {
			densityValue = context.getResources().getDisplayMetrics().density;
		}
		// For example, 15dp at density 1.5 gives 22.5 + 0.5, which becomes 23 px.
		return (int) (densityValue * dp + 0.5f);
	}

	public static int pxToSp(Context context, float px) {
		if (scaledDensityValue <= 0) {
			scaledDensityValue = context.getResources().getDisplayMetrics().scaledDensity;
		}
		return (int) (px / scaledDensityValue + 0.5f);
	}

	public static int spToPx(Context context, float sp) {
		if (scaledDensityValue <= 0) {
			scaledDensityValue = context.getResources().getDisplayMetrics().scaledDensity;
		}
		return (int) (sp * scaledDensityValue + 0.5f);
	}
}
