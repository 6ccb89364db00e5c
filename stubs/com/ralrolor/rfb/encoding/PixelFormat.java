/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.rfb.encoding;

/**
 * A little-endian true-colour pixel format (RFC 6143 7.4).
 */
public class PixelFormat {
	public final int bitsPerPixel, depth, redMax, greenMax, blueMax, redShift, greenShift, blueShift;

	private PixelFormat(int bitsPerPixel, int depth, int redMax, int greenMax, int blueMax,
						int redShift, int greenShift, int blueShift) {
		this.bitsPerPixel = bitsPerPixel;
		this.depth = depth;
		this.redMax = redMax;
		this.greenMax = greenMax;
		this.blueMax = blueMax;
		this.redShift = redShift;
		this.greenShift = greenShift;
		this.blueShift = blueShift;
	}

	/** 6: 8 bpp with 2 bits a colour; 16: 16 bpp 5-6-5; anything else: 32 bpp with 8 bits a colour. */
	public static PixelFormat create(int colorDepth) {
		switch (colorDepth) {
			case 6:
				return new PixelFormat(8, 6, 3, 3, 3, 4, 2, 0);
			case 16:
				return new PixelFormat(16, 16, 31, 63, 31, 11, 5, 0);
			default:
				return new PixelFormat(32, 24, 255, 255, 255, 16, 8, 0);
		}
	}
}
