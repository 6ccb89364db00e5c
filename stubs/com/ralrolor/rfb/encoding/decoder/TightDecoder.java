/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.rfb.encoding.decoder;

import com.ralrolor.drawing.ColorDecoder;
import com.ralrolor.drawing.Renderer;
import com.ralrolor.exceptions.CommonException;
import com.ralrolor.exceptions.FatalException;
import com.ralrolor.transport.Transport;

import java.util.zip.Inflater;

/**
 * Tight: fill, JPEG, and basic compression with the copy, palette and gradient filters over four
 * zlib streams kept across rectangles.
 */
public class TightDecoder {
	private final Inflater[] streams = {new Inflater(), new Inflater(), new Inflater(), new Inflater()};

	public void decode(Transport transport, Renderer renderer, FramebufferUpdateRectangle rect) throws CommonException {
		ColorDecoder decoder = renderer.getColorDecoder();
		int tpp = decoder.bytesPerPixelTight;
		int control = transport.readUInt8();
		for (int i = 0; i < 4; i++) {
			if ((control >> i & 1) != 0) {
				streams[i].reset();
			}
		}
		int type = control >> 4;
		if (type == 8) {
			renderer.fillRect(decoder.getTightColor(transport.readBytes(tpp), 0), rect);
			return;
		}
		if (type == 9) {
			byte[] jpeg = transport.readBytes(readCompactLength(transport));
			renderer.drawJpegImage(jpeg, 0, jpeg.length, rect);
			return;
		}
		if (type > 9) {
			throw new FatalException("Tight: bad compression control " + control);
		}
		int filter = (type & 4) != 0 ? transport.readUInt8() : 0;
		Inflater stream = streams[type & 3];
		int w = rect.width, h = rect.height;
		if (filter == 0) {
			renderer.drawTightBytes(readData(transport, stream, w * h * tpp), 0, rect.x, rect.y, w, h);
		} else if (filter == 1) {
			int colors = transport.readUInt8() + 1;
			byte[] bytes = transport.readBytes(colors * tpp);
			int[] palette = new int[colors];
			for (int i = 0; i < colors; i++) {
				palette[i] = decoder.getTightColor(bytes, i * tpp);
			}
			byte[] data = readData(transport, stream, colors == 2 ? (w + 7) / 8 * h : w * h);
			renderer.drawBytesWithPalette(data, rect, palette, colors);
		} else if (filter == 2) {
			drawGradient(readData(transport, stream, w * h * tpp), renderer, rect);
		} else {
			throw new FatalException("Tight: unknown filter " + filter);
		}
	}

	/**
	 * Each component is its value plus the prediction left + above - above-left (clamped to
	 * 0..max), modulo max + 1. Rows hold one zero pixel before the first.
	 */
	private void drawGradient(byte[] data, Renderer renderer, FramebufferUpdateRectangle rect) {
		ColorDecoder d = renderer.getColorDecoder();
		int tpp = d.bytesPerPixelTight, w = rect.width;
		int[] max = {d.redMax, d.greenMax, d.blueMax};
		int[] shift = {d.redShift, d.greenShift, d.blueShift};
		byte[] above = new byte[(w + 1) * 3], row = new byte[(w + 1) * 3];
		for (int y = 0, p = 0; y < rect.height; y++) {
			for (int x = 0; x < w; x++, p += tpp) {
				int pixel = tpp == 3 ? 0 : d.getPixel(data, p, tpp);
				for (int c = 0; c < 3; c++) {
					int value = tpp == 3 ? data[p + c] : pixel >> shift[c];
					int i = (x + 1) * 3 + c;
					int predicted = (row[i - 3] & 0xff) + (above[i] & 0xff) - (above[i - 3] & 0xff);
					predicted = Math.max(0, Math.min(max[c], predicted));
					row[i] = (byte) (value + predicted & max[c]);
				}
			}
			renderer.drawUncaliberedRGBLine(row, rect.x, rect.y + y, w);
			byte[] t = above;
			above = row;
			row = t;
		}
	}

	/** Data under 12 bytes comes as is, longer data zlib-compressed after its compact length. */
	private byte[] readData(Transport transport, Inflater stream, int length) throws CommonException {
		if (length < 12) {
			return transport.readBytes(length);
		}
		byte[] data = ZRLEDecoder.inflate(stream, transport.readBytes(readCompactLength(transport)));
		if (data.length < length) {
			throw new FatalException("Tight: " + data.length + " bytes inflated, " + length + " expected");
		}
		return data;
	}

	private static int readCompactLength(Transport transport) throws CommonException {
		int b = transport.readUInt8(), length = b & 0x7f;
		if ((b & 0x80) != 0) {
			b = transport.readUInt8();
			length |= (b & 0x7f) << 7;
			if ((b & 0x80) != 0) {
				length |= transport.readUInt8() << 14;
			}
		}
		return length;
	}
}
