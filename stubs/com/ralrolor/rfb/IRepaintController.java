/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.rfb;

import com.ralrolor.core.IChangeSettingsListener;
import com.ralrolor.drawing.Renderer;
import com.ralrolor.rfb.encoding.PixelFormat;
import com.ralrolor.rfb.encoding.decoder.FramebufferUpdateRectangle;
import com.ralrolor.transport.Transport;

public interface IRepaintController extends IChangeSettingsListener {
	/** Called from the session thread at the start and after a DesktopSize change. */
	Renderer createRenderer(Transport transport, int width, int height, PixelFormat pixelFormat);

	void repaintBitmap(FramebufferUpdateRectangle rect);

	void repaintBitmap(int x, int y, int width, int height);

	void repaintCursor();

	void updateCursorPosition(short x, short y);

	/** Called from the session thread when a new pixel format is in use. */
	void setPixelFormat(PixelFormat pixelFormat);
}
