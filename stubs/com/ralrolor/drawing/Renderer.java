/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.drawing;

import com.ralrolor.rfb.encoding.PixelFormat;
import com.ralrolor.rfb.encoding.decoder.FramebufferUpdateRectangle;

/**
 * The framebuffer the decoders paint into. Colours passed to the draw methods are ARGB ints;
 * byte buffers hold pixels of the current pixel format (see ColorDecoder).
 */
public abstract class Renderer {
	protected int width, height;
	protected SoftCursor cursor;
	protected ColorDecoder colorDecoder;

	protected abstract void init(int width, int height, PixelFormat pixelFormat);

	public void initColorDecoder(PixelFormat pixelFormat) {
		colorDecoder = new ColorDecoder(pixelFormat);
	}

	public ColorDecoder getColorDecoder() {
		return colorDecoder;
	}

	public int getPixelColor(byte[] buffer, int offset) {
		return colorDecoder.getColor(buffer, offset, colorDecoder.bytesPerPixel);
	}

	public int getCompactPixelColor(byte[] buffer, int offset) {
		return colorDecoder.getColor(buffer, offset, colorDecoder.bytesPerCPixel);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public SoftCursor getCursor() {
		return cursor;
	}

	public abstract void fillRect(int color, FramebufferUpdateRectangle rect);

	public abstract void fillRect(int color, int x, int y, int width, int height);

	/** width * height pixels of bytesPerPixel bytes. */
	public abstract void drawBytes(byte[] bytes, int x, int y, int width, int height);

	/** width * height ZRLE CPIXELs from offset; returns the bytes used. */
	public abstract int drawCompactBytes(byte[] bytes, int offset, int x, int y, int width, int height);

	public abstract void drawColoredBitmap(int[] colors, int x, int y, int width, int height);

	/** width * height Tight TPIXELs from offset; returns the bytes used. */
	public abstract int drawTightBytes(byte[] bytes, int offset, int x, int y, int width, int height);

	/** Palette indices: 1 bit a pixel (rows padded to bytes) for 2 colours, else 1 byte a pixel. */
	public abstract void drawBytesWithPalette(byte[] buffer, FramebufferUpdateRectangle rect, int[] palette, int paletteSize);

	/** One row of R, G, B bytes in 0..max each, starting at byte 3. */
	public abstract void drawUncaliberedRGBLine(byte[] buffer, int x, int y, int width);

	public abstract void drawJpegImage(byte[] buffer, int offset, int length, FramebufferUpdateRectangle rect);

	/** Copies the rectangle's size from (srcX, srcY) to the rectangle. */
	public abstract void copyRect(int srcX, int srcY, FramebufferUpdateRectangle rect);
}
