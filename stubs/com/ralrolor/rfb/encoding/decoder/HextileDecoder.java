/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.rfb.encoding.decoder;

import com.ralrolor.drawing.Renderer;
import com.ralrolor.exceptions.TransportException;
import com.ralrolor.transport.Transport;

import java.util.Arrays;

/**
 * Hextile (RFC 6143 7.7.4): 16x16 tiles, raw or a background with subrectangles.
 */
public class HextileDecoder {
	public void decode(Transport transport, Renderer renderer, FramebufferUpdateRectangle rect) throws TransportException {
		int bpp = renderer.getColorDecoder().bytesPerPixel;
		int background = 0, foreground = 0;
		for (int ty = rect.y; ty < rect.y + rect.height; ty += 16) {
			int th = Math.min(16, rect.y + rect.height - ty);
			for (int tx = rect.x; tx < rect.x + rect.width; tx += 16) {
				int tw = Math.min(16, rect.x + rect.width - tx);
				int subencoding = transport.readUInt8();
				if ((subencoding & 1) != 0) {
					renderer.drawBytes(transport.readBytes(tw * th * bpp), tx, ty, tw, th);
					continue;
				}
				if ((subencoding & 2) != 0) {
					background = renderer.getPixelColor(transport.readBytes(bpp), 0);
				}
				if ((subencoding & 4) != 0) {
					foreground = renderer.getPixelColor(transport.readBytes(bpp), 0);
				}
				if ((subencoding & 8) == 0) {
					renderer.fillRect(background, tx, ty, tw, th);
					continue;
				}
				int[] tile = new int[tw * th];
				Arrays.fill(tile, background);
				for (int n = transport.readUInt8(); n > 0; n--) {
					int color = (subencoding & 16) != 0 ? renderer.getPixelColor(transport.readBytes(bpp), 0) : foreground;
					int xy = transport.readUInt8(), wh = transport.readUInt8();
					int sx = xy >> 4, sw = Math.min((wh >> 4) + 1, tw - sx);
					for (int y = xy & 15; y <= Math.min((xy & 15) + (wh & 15), th - 1); y++) {
						Arrays.fill(tile, y * tw + sx, y * tw + sx + sw, color);
					}
				}
				renderer.drawColoredBitmap(tile, tx, ty, tw, th);
			}
		}
	}
}
