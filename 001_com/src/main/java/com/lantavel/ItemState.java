/*
 * Plain holder that pairs a screen rectangle with a BitmapCanvasView and its text.
 */
package com.lantavel;

import android.graphics.Rect;

public class ItemState {
	public Rect rect = null; // 坐标位置
	public BitmapCanvasView view = null;
	public String text = null;
}
