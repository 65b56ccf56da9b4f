/*
 * Holds one shared Handler in a static field. getHandler returns null until setHandler is called,
 * and isSupported always reports true.
 */
package com.lantavel;

import android.os.Handler;

public class HandlerHolder {

	private static Handler handler;

	public static Boolean isSupported() {
		return true;
	}

	public static void setHandler(final Handler handler) {
		HandlerHolder.handler = handler;
	}

	public static Handler getHandler() {
		return handler;
	}
}
