package com.lantavel;

import java.util.Random;
import java.util.Vector;

public class StringPool {

	public static Vector pool = null;

	public static void clearPool() {
		if (pool != null) {
			pool.clear();
		}
	}

	/**
	 * @param	src	Support Chinese String.
	 */
	public static boolean fillPool(String[] src) {
		boolean res = true;

		// Null or empty input leaves the pool untouched and returns false; null entries are
		// skipped.
		if (src == null || src.length <= 0) {
			res = false;
		} else {
			if (pool == null)
				pool = new Vector();

			pool.clear();
			for (int i = 0, length = src.length; i < length; i++) {
				if (src[i] != null)
					pool.add(src[i]);
			}
		}
		return res;
	}

	/**
	 * @notice Must use with fillPool() together. and clearPool() before the using end.
	 */
	public static String pickRandom() {
		String s = null;
		if (pool != null && pool.size() > 0) {
			Random rand = new Random();
			// The picked entry is removed, so each string comes back at most once per fill; null
			// once exhausted.
			int pos = rand.nextInt(pool.size());
			s = (String) pool.get(pos);
			pool.remove(pos);
		}
		return s;
	}

}
