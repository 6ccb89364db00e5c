/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.rfb.encoding.decoder;

public class FramebufferUpdateRectangle {
	public final int x, y, width, height;

	public FramebufferUpdateRectangle(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
