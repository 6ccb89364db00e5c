/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.drawing;

import com.ralrolor.rfb.encoding.PixelFormat;

/**
 * Turns little-endian pixels of a pixel format into opaque ARGB colours.
 */
public class ColorDecoder {
	public final int bytesPerPixel;
	/** ZRLE CPIXEL: 3 bytes for 32 bpp with depth 24 or less. */
	public final int bytesPerCPixel;
	/** Tight TPIXEL: 3 bytes (R, G, B) for 32 bpp with 8 bits a colour. */
	public final int bytesPerPixelTight;
	public final int redMax, greenMax, blueMax, redShift, greenShift, blueShift;

	public ColorDecoder(PixelFormat pf) {
		bytesPerPixel = pf.bitsPerPixel / 8;
		bytesPerCPixel = pf.bitsPerPixel == 32 && pf.depth <= 24 ? 3 : bytesPerPixel;
		bytesPerPixelTight = pf.bitsPerPixel == 32 && pf.depth == 24
				&& pf.redMax == 255 && pf.greenMax == 255 && pf.blueMax == 255 ? 3 : bytesPerPixel;
		redMax = pf.redMax;
		greenMax = pf.greenMax;
		blueMax = pf.blueMax;
		redShift = pf.redShift;
		greenShift = pf.greenShift;
		blueShift = pf.blueShift;
	}

	/** The pixel value of length bytes at offset. */
	public int getPixel(byte[] b, int offset, int length) {
		int v = 0;
		for (int i = length - 1; i >= 0; i--) {
			v = v << 8 | b[offset + i] & 0xff;
		}
		return v;
	}

	public int getColor(byte[] b, int offset, int length) {
		int v = getPixel(b, offset, length);
		return 0xff000000 | ((v >> redShift & redMax) * 255 / redMax) << 16
				| ((v >> greenShift & greenMax) * 255 / greenMax) << 8 | (v >> blueShift & blueMax) * 255 / blueMax;
	}

	public int getTightColor(byte[] b, int offset) {
		if (bytesPerPixelTight == 3) {
			return 0xff000000 | (b[offset] & 0xff) << 16 | (b[offset + 1] & 0xff) << 8 | b[offset + 2] & 0xff;
		}
		return getColor(b, offset, bytesPerPixel);
	}
}
