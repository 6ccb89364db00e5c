/*
 * Holds the remote framebuffer as one Android Bitmap and paints decoded update rectangles into it.
 * init, run by the constructor, sizes the bitmap and sets up the colour decoder from the pixel
 * format. Each drawing method then checks the rectangle with checkBounds, builds an int array of
 * colours and writes it with setPixels. getBitmapList cuts the bitmap into tiles, and recycle
 * frees it through the same API-level choice used to allocate it.
 */
package com.ralrolor.common.ui.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.ralrolor.common.backend.bitmap.BitmapCreator;
import com.ralrolor.common.ui.SoftCursorImpl;
import com.ralrolor.drawing.Renderer;
import com.ralrolor.rfb.encoding.PixelFormat;
import com.ralrolor.rfb.encoding.decoder.FramebufferUpdateRectangle;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Bitmap pixels renderer.
 */
class RendererImpl extends Renderer {

	private Bitmap bitmap;

	public RendererImpl(CursorView cursorView,
						int framebufferWidth, int framebufferHeight,
						PixelFormat pixelFormat) {
		super();
		init(framebufferWidth, framebufferHeight, pixelFormat);
        // getCursor casts this field back, so it has to stay a SoftCursorImpl.
        cursor = new SoftCursorImpl(cursorView);
	}

	@Override
	public void drawJpegImage(byte[] buffer, int offset, int length, FramebufferUpdateRectangle rect) {
		checkBounds(rect.x, rect.y, rect.width, rect.height);
		int[] pixels = new int[rect.width * rect.height];
		Bitmap jpegPortion = BitmapFactory.decodeByteArray(buffer, offset, length);
		// Only the top-left rect.width by rect.height pixels of the decoded JPEG are copied.
		jpegPortion.getPixels(pixels, 0, rect.width, 0, 0, rect.width, rect.height);
		bitmap.setPixels(pixels, 0, rect.width, rect.x, rect.y, rect.width, rect.height);
	}

	@Override
	protected void init(int framebufferWidth, int framebufferHeight,
						PixelFormat pixelFormat) {
		width = framebufferWidth;
		height = framebufferHeight;
		initColorDecoder(pixelFormat);
		Log.d("RemoteRipple. BITMAP CANVAS", "Create bitmap (" + width + ", " + height + ").");
		// From Honeycomb on, the bitmap is created directly in RGB_565; earlier versions go
		// through BitmapCreator, and recycle uses the matching release path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			bitmap = Bitmap.createBitmap(framebufferWidth, framebufferHeight, Bitmap.Config.RGB_565);
		} else {
			bitmap = BitmapCreator.alloc(framebufferWidth, framebufferHeight);
		}
		Log.d("RemoteRipple. BITMAP CANVAS", "Bitmap (" + width + ", " + height + ") is created.");
	}

	@Override
	public void drawBytes(byte[] bytes, int destX, int destY, int width, int height) {
		checkBounds(destX, destY, width, height);
		int len = width * height;
		int[] pixels = new int[len];
		// i counts output pixels, while j walks the source bytes in steps of the decoder's bytes
		// per pixel.
		for (int i = 0, j = 0; i < len; ++i) {
			pixels[i] = getPixelColor(bytes, j);
			j += colorDecoder.bytesPerPixel;
		}
		bitmap.setPixels(pixels, 0, width, destX, destY, width, height);
	}

	@Override
	public synchronized int drawCompactBytes(byte[] bytes, int offset, int destX, int destY, int width, int height) {
		checkBounds(destX, destY, width, height);
		int len = width * height;
		int[] pixels = new int[len];
		for (int i = 0, j = offset; i < len; ++i) {
			pixels[i] = getCompactPixelColor(bytes, j);
			j += colorDecoder.bytesPerCPixel;
		}
		bitmap.setPixels(pixels, 0, width, destX, destY, width, height);
		// Returns the number of bytes read so the caller can advance its offset; for example, 4 by
		// 2 pixels at 3 bytes each gives 24.
		return width * height * colorDecoder.bytesPerCPixel;
	}

	@Override
	public synchronized void drawColoredBitmap(int[] colorData, int rx, int ry, int width, int height) {
		checkBounds(rx, ry, width, height);
		int len = width * height;
		// The first width * height colours are copied into a fresh array before they are written.
		int[] colorDataCopy = new int[len];
		for (int i = 0, j = 0; i < len; ++i, ++j) {
			colorDataCopy[i] = colorData[j];
		}
		bitmap.setPixels(colorDataCopy, 0, width, rx, ry, width, height);
	}

	@Override
	public synchronized int drawTightBytes(byte[] data, int offset, int rx, int ry, int width, int height) {
		checkBounds(rx, ry, width, height);
		int len = width * height;
		int[] pixels = new int[len];
		for (int i = 0, j = offset; i < len; ++i) {
			pixels[i] = colorDecoder.getTightColor(data, j);
			j += colorDecoder.bytesPerPixelTight;
		}
		bitmap.setPixels(pixels, 0, width, rx, ry, width, height);
		// As in drawCompactBytes, returns the bytes read, here at the tight pixel size.
		return width * height * colorDecoder.bytesPerPixelTight;
	}

	@Override
	public synchronized void drawUncaliberedRGBLine(byte[] buf, int destX, int destY, int width) {
		checkBounds(destX, destY, width, 1);
		int[] colors = new int[width];
		for (int x = 0, i = 3; x < width; ++x) {
			// Each channel is masked with its maximum and rescaled to 0-255; with a red maximum of
			// 31, a value of 31 becomes 31 * 255 / 31 = 255.
			colors[x] = ((buf[i++] & colorDecoder.redMax) * 255 / colorDecoder.redMax & 0xff) << 16 |
					((buf[i++] & colorDecoder.greenMax) * 255 / colorDecoder.greenMax & 0xff) << 8 |
					((buf[i++] & colorDecoder.blueMax) * 255 / colorDecoder.blueMax & 0xff);
		}
		bitmap.setPixels(colors, 0, width, destX, destY, width, 1);
	}

	@Override
	public synchronized void drawBytesWithPalette(byte[] buffer,
												  FramebufferUpdateRectangle rect,
												  int[] palette, int paletteSize) {
		checkBounds(rect.x, rect.y, rect.width, rect.height);
		int[] pixels = new int[rect.width * rect.height];
		int i, j;
		// A two-colour palette packs one pixel per bit, most significant bit first, and each row
		// starts on a whole byte.
		if (paletteSize == 2) {
			// Example: a width of 10 gives 2 bytes per row, so one full byte yields 8 pixels and
			// the loop below reads bits 7 and 6 of the second byte; when the width is a multiple
			// of 8, that loop runs zero times.
			int bytesWidth = (rect.width + 7) / 8;
			for (j = i = 0; j < rect.height; ++j) {
				int k;
				for (k = 0; k < rect.width / 8; ++k) {
					int x = buffer[j * bytesWidth + k];
					for (int b = 7; b >= 0; b--) {
						pixels[i++] = palette[x >> b & 1];
					}
				}
				for (int b = 7; b >= 8 - rect.width % 8; b--) {
					pixels[i++] = palette[(buffer[j * bytesWidth + k] >> b & 1)];
				}
			}
		} else {
			// Otherwise each byte is an unsigned index into the palette.
			for (i = 0; i < rect.width * rect.height; ++i) {
				pixels[i] = palette[buffer[i] & 0xff];
			}
		}
		bitmap.setPixels(pixels, 0, rect.width, rect.x, rect.y, rect.width, rect.height);
	}

	@Override
	public synchronized void copyRect(int srcX, int srcY, FramebufferUpdateRectangle rect) {
		checkBounds(rect.x, rect.y, rect.width, rect.height);
		checkBounds(srcX, srcY, rect.width, rect.height);
		int[] pixels = new int[rect.width * rect.height];
		// The whole source is read into a buffer before anything is written, so overlapping source
		// and destination areas still copy correctly.
		bitmap.getPixels(pixels, 0, rect.width, srcX, srcY, rect.width, rect.height);
		bitmap.setPixels(pixels, 0, rect.width, rect.x, rect.y, rect.width, rect.height);
	}

	@Override
	public void fillRect(int pixel, FramebufferUpdateRectangle rect) {
		fillRect(pixel, rect.x, rect.y, rect.width, rect.height);
	}

	@Override
	public synchronized void fillRect(int color, int rx, int ry, int width, int height) {
		checkBounds(rx, ry, width, height);
		int[] colors = new int[width * height];
		Arrays.fill(colors, color);
		bitmap.setPixels(colors, 0, width, rx, ry, width, height);
	}

	private void checkBounds(int x, int y, int w, int h) {
		if (x < 0 || y < 0 || w < 0 || h < 0
				|| w > bitmap.getWidth() - x || h > bitmap.getHeight() - y) {
			throw new IllegalArgumentException("Rectangle (" + x + ", " + y + ", " + w + ", " + h
					+ ") is out of framebuffer bounds");
		}
	}

    public SoftCursorImpl getCursor() {
        return (SoftCursorImpl)cursor;
    }
    
    /**
     * Splits the framebuffer into tiles no larger than 2048 pixels a side, each built with its x
     * and y offset; the set keeps no order. Example: a width of 3000 gives 3000 / 2048 + 1 = 2
     * columns of (3000 + 1) / 2 = 1500 pixels, and a width of 2048 gives 2 columns of 1024.
     */
    public HashSet<BitmapContainer> getBitmapList() {
    	final int MAX_BUFFER_SIZE = 2048;
    	
    	HashSet<BitmapContainer> bitmaps = new HashSet<BitmapContainer>();
    	
    	int horizontalBlocks = bitmap.getWidth() / MAX_BUFFER_SIZE + 1;
    	int verticalBlocks = bitmap.getHeight() / MAX_BUFFER_SIZE + 1;
    	// The block size is rounded up so the tiles reach the right and bottom edges; the last
    	// tile of a row or column is cut to what is left.
    	int blockWidth = (bitmap.getWidth() + horizontalBlocks - 1) / horizontalBlocks;
    	int blockHeight = (bitmap.getHeight() + verticalBlocks - 1) / verticalBlocks;
    	
    	for (int verticalBlock = 0; verticalBlock < verticalBlocks; verticalBlock++) {
    		for (int horizontalBlock = 0; horizontalBlock < horizontalBlocks; horizontalBlock++) {
    			int x = horizontalBlock * blockWidth;
    			int y = verticalBlock * blockHeight;
    			bitmaps.add(new BitmapContainer(
    					Bitmap.createBitmap(bitmap, x, y, Math.min(blockWidth, bitmap.getWidth() - x),
    							Math.min(blockHeight, bitmap.getHeight() - y)), x, y));
    		}  		
    	}
    	
    	return bitmaps;
    }
    
    public Bitmap getBitmap() {
    	return bitmap;
    }

	/**
	 * Does nothing if no bitmap was created; otherwise it is released by the same API-level branch
	 * that init used to allocate it.
	 */
	public void recycle() {
		Log.d("RemoteRipple. BITMAP CANVAS", "Recycle bitmap.");
		if (bitmap != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				bitmap.recycle();
			} else {
				BitmapCreator.free(bitmap);
			}
		}
	}
}
