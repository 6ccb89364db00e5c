package com.ralrolor.common.ui.views;

import android.graphics.Bitmap;

/**
 * One tile of a large framebuffer and where it stands in it.
 */
class BitmapContainer {

	private final Bitmap bitmap;
	private final int left;
	private final int top;

	BitmapContainer(Bitmap bitmap, int left, int top) {
		this.bitmap = bitmap;
		this.left = left;
		this.top = top;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}
}
