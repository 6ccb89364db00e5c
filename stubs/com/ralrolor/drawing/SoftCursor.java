/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.drawing;

/**
 * The remote cursor drawn by the client: its position, hot spot, size and picture.
 */
public abstract class SoftCursor {
	public int x, y, hotX, hotY, width, height;

	public SoftCursor(int hotX, int hotY, int width, int height) {
		this.hotX = hotX;
		this.hotY = hotY;
		this.width = width;
		this.height = height;
	}

	public void updatePosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** Takes a new shape as ARGB pixels (transparent where the cursor mask is clear). */
	public void setNewCursorShape(int[] cursorPixels, int hotX, int hotY, int width, int height) {
		this.hotX = hotX;
		this.hotY = hotY;
		this.width = width;
		this.height = height;
		createNewCursorImage(cursorPixels, hotX, hotY, width, height);
	}

	protected abstract void createNewCursorImage(int[] cursorPixels, int hotX, int hotY, int width, int height);
}
