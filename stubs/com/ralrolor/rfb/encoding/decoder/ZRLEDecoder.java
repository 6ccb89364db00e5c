/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.rfb.encoding.decoder;

import com.ralrolor.drawing.Renderer;
import com.ralrolor.exceptions.CommonException;
import com.ralrolor.exceptions.FatalException;
import com.ralrolor.exceptions.TransportException;
import com.ralrolor.transport.Transport;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * ZRLE (RFC 6143 7.7.6): 64x64 tiles in one zlib stream kept for the whole session.
 */
public class ZRLEDecoder {
	private final Inflater inflater = new Inflater();

	public void decode(Transport transport, Renderer renderer, FramebufferUpdateRectangle rect) throws CommonException {
		byte[] data = inflate(inflater, transport.readBytes(transport.readInt32()));
		ByteBuffer in = ByteBuffer.wrap(data);
		int cpp = renderer.getColorDecoder().bytesPerCPixel;
		int[] palette = new int[128];
		for (int ty = rect.y; ty < rect.y + rect.height; ty += 64) {
			int th = Math.min(64, rect.y + rect.height - ty);
			for (int tx = rect.x; tx < rect.x + rect.width; tx += 64) {
				int tw = Math.min(64, rect.x + rect.width - tx);
				int subencoding = in.get() & 0xff;
				if (subencoding == 0) {
					in.position(in.position() + renderer.drawCompactBytes(data, in.position(), tx, ty, tw, th));
					continue;
				}
				if (subencoding == 1) {
					renderer.fillRect(renderer.getCompactPixelColor(data, in.position()), tx, ty, tw, th);
					in.position(in.position() + cpp);
					continue;
				}
				if (subencoding > 16 && subencoding < 128 || subencoding == 129) {
					throw new FatalException("ZRLE: bad subencoding " + subencoding);
				}
				for (int i = 0; i < (subencoding & 127); i++) {
					palette[i] = renderer.getCompactPixelColor(data, in.position());
					in.position(in.position() + cpp);
				}
				int[] tile = new int[tw * th];
				if (subencoding <= 16) {
					int bits = subencoding <= 2 ? 1 : subencoding <= 4 ? 2 : 4;
					for (int y = 0, i = 0; y < th; y++) {
						for (int x = 0, b = 0, left = 0; x < tw; x++) {
							if (left == 0) {
								b = in.get() & 0xff;
								left = 8;
							}
							left -= bits;
							tile[i++] = palette[b >> left & (1 << bits) - 1];
						}
					}
				} else {
					for (int i = 0; i < tile.length; ) {
						int color, run = 1;
						if (subencoding == 128) {
							color = renderer.getCompactPixelColor(data, in.position());
							in.position(in.position() + cpp);
							run = readRunLength(in);
						} else {
							int index = in.get() & 0xff;
							color = palette[index & 127];
							if (index >= 128) {
								run = readRunLength(in);
							}
						}
						Arrays.fill(tile, i, i + run, color);
						i += run;
					}
				}
				renderer.drawColoredBitmap(tile, tx, ty, tw, th);
			}
		}
	}

	private static int readRunLength(ByteBuffer in) {
		int run = 1, b;
		do {
			b = in.get() & 0xff;
			run += b;
		} while (b == 255);
		return run;
	}

	/** Inflates one rectangle's zlib data, all of it, keeping the stream's state. */
	static byte[] inflate(Inflater inflater, byte[] input) throws TransportException {
		inflater.setInput(input);
		ByteArrayOutputStream out = new ByteArrayOutputStream(input.length * 4);
		byte[] buffer = new byte[16384];
		try {
			int n;
			do {
				n = inflater.inflate(buffer);
				out.write(buffer, 0, n);
			} while (n > 0 || !inflater.needsInput() && !inflater.finished() && !inflater.needsDictionary());
		} catch (DataFormatException e) {
			throw new TransportException(e);
		}
		return out.toByteArray();
	}
}
