/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.rfb.protocol;

import com.ralrolor.core.IChangeSettingsListener;
import com.ralrolor.core.SettingsChangedEvent;
import com.ralrolor.drawing.Renderer;
import com.ralrolor.exceptions.AuthenticationFailedException;
import com.ralrolor.exceptions.CommonException;
import com.ralrolor.exceptions.FatalException;
import com.ralrolor.exceptions.TransportException;
import com.ralrolor.exceptions.UnsupportedProtocolVersionException;
import com.ralrolor.exceptions.UnsupportedSecurityTypeException;
import com.ralrolor.rfb.ClipboardController;
import com.ralrolor.rfb.IRepaintController;
import com.ralrolor.rfb.IRequestString;
import com.ralrolor.rfb.IRfbSessionListener;
import com.ralrolor.rfb.client.ClientMessageType;
import com.ralrolor.rfb.client.ClientToServerMessage;
import com.ralrolor.rfb.encoding.EncodingType;
import com.ralrolor.rfb.encoding.PixelFormat;
import com.ralrolor.rfb.encoding.decoder.FramebufferUpdateRectangle;
import com.ralrolor.rfb.encoding.decoder.HextileDecoder;
import com.ralrolor.rfb.encoding.decoder.TightDecoder;
import com.ralrolor.rfb.encoding.decoder.ZRLEDecoder;
import com.ralrolor.transport.BaudrateMeter;
import com.ralrolor.transport.Transport;

import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * An RFB 3.3/3.7/3.8 client session. After handshake(), startNormalHandling() runs the receive
 * loop on the calling thread; client messages are written in order by a sender thread.
 * A new pixel format or a full refresh is asked for by the loop only when no update can be on
 * its way in the old format: after an update, or while the server has been silent.
 */
public class Protocol implements IChangeSettingsListener {
	private static final int SECURITY_NONE = 1, SECURITY_VNC_AUTH = 2;

	private final Transport transport;
	private final IRequestString passwordRetriever;
	private final ProtocolSettings settings;
	private IRequestString connectionIdRetriever;
	private BaudrateMeter baudrateMeter;
	private int fbWidth, fbHeight;
	private String remoteDesktopName;
	private boolean mac;
	private PixelFormat pixelFormat;
	private Renderer renderer;
	private IRepaintController repaintController;
	private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "RFB sender");
		thread.setDaemon(true);
		return thread;
	});
	private volatile boolean stopped;
	private final AtomicBoolean settingsChanged = new AtomicBoolean(), refreshRequested = new AtomicBoolean();
	private final HextileDecoder hextileDecoder = new HextileDecoder();
	private final ZRLEDecoder zrleDecoder = new ZRLEDecoder();
	private final TightDecoder tightDecoder = new TightDecoder();

	public Protocol(Transport transport, IRequestString passwordRetriever, ProtocolSettings settings) {
		this.transport = transport;
		this.passwordRetriever = passwordRetriever;
		this.settings = settings;
	}

	public void setConnectionIdRetriever(IRequestString connectionIdRetriever) {
		this.connectionIdRetriever = connectionIdRetriever;
	}

	public void setBaudrateMeter(BaudrateMeter baudrateMeter) {
		this.baudrateMeter = baudrateMeter;
	}

	/**
	 * Version, security (None or VNC Authentication), ClientInit (shared) and ServerInit.
	 */
	public void handshake() throws CommonException {
		String version = new String(transport.readBytes(12), StandardCharsets.ISO_8859_1);
		if (version.equals("RFB 000.000\n")) {
			// A repeater: it wants the connection ID, then the server's greeting follows.
			byte[] id = ("ID:" + connectionIdRetriever.getResult()).getBytes(StandardCharsets.ISO_8859_1);
			transport.write(Arrays.copyOf(id, 250)).flush();
			version = new String(transport.readBytes(12), StandardCharsets.ISO_8859_1);
		}
		if (!version.matches("RFB 003\\.(003|007|008|889)\n")) {
			throw new UnsupportedProtocolVersionException(new ProtocolException("Server version: " + version.trim()));
		}
		mac = version.startsWith("889", 8);
		int minor = mac ? 8 : Integer.parseInt(version.substring(8, 11));
		transport.write(String.format("RFB 003.%03d\n", minor).getBytes(StandardCharsets.ISO_8859_1)).flush();

		int type;
		if (minor == 3) {
			type = transport.readInt32();
			if (type == 0) {
				throw new FatalException(readString());
			}
		} else {
			byte[] types = transport.readBytes(transport.readUInt8());
			if (types.length == 0) {
				throw new FatalException(readString());
			}
			type = 0;
			for (byte t : types) {
				if (t == SECURITY_NONE || t == SECURITY_VNC_AUTH && type == 0) {
					type = t;
				}
			}
			if (type != 0) {
				transport.writeByte(type).flush();
			}
		}
		if (type == SECURITY_VNC_AUTH) {
			authenticate();
		} else if (type != SECURITY_NONE) {
			throw new UnsupportedSecurityTypeException(new ProtocolException("No common security type"));
		}
		if ((type == SECURITY_VNC_AUTH || minor == 8) && transport.readInt32() != 0) {
			String reason = minor == 8 ? readString() : "";
			throw new AuthenticationFailedException(reason.isEmpty() ? "Authentication failed" : reason);
		}

		transport.writeByte(1).flush();
		fbWidth = transport.readUInt16();
		fbHeight = transport.readUInt16();
		transport.skip(16);
		remoteDesktopName = new String(transport.readBytes(transport.readInt32()), StandardCharsets.UTF_8);
	}

	/** DES of the challenge, keyed by the password's first 8 bytes with each byte's bits reversed. */
	private void authenticate() throws CommonException {
		byte[] challenge = transport.readBytes(16);
		String password = passwordRetriever.getResult();
		byte[] bytes = (password == null ? "" : password).getBytes(StandardCharsets.ISO_8859_1);
		byte[] key = new byte[8];
		for (int i = 0; i < Math.min(8, bytes.length); i++) {
			key[i] = (byte) (Integer.reverse(bytes[i]) >>> 24);
		}
		try {
			Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			transport.write(des.doFinal(challenge)).flush();
		} catch (GeneralSecurityException e) {
			throw new FatalException(e);
		}
	}

	private String readString() throws TransportException {
		return new String(transport.readBytes(transport.readInt32()), StandardCharsets.UTF_8);
	}

	public int getFbWidth() {
		return fbWidth;
	}

	public int getFbHeight() {
		return fbHeight;
	}

	public String getRemoteDesktopName() {
		return remoteDesktopName;
	}

	/** The server greeted with version 3.889 (macOS screen sharing). */
	public boolean isMac() {
		return mac;
	}

	/**
	 * Runs until the session ends: by itself (the listener is told why) or by cleanUpSession()
	 * (nothing is told).
	 */
	public void startNormalHandling(IRfbSessionListener sessionListener, IRepaintController repaintController,
									ClipboardController clipboardController) {
		this.repaintController = repaintController;
		try {
			pixelFormat = PixelFormat.create(settings.getColorDepth());
			renderer = repaintController.createRenderer(transport, fbWidth, fbHeight, pixelFormat);
			sendPixelFormatAndEncodings();
			requestUpdate(false);
			while (!stopped) {
				if (!transport.waitForData(200)) {
					requestPending(false);
					continue;
				}
				int type = transport.readUInt8();
				if (type == 0) {
					readFramebufferUpdate();
					requestPending(true);
				} else if (type == 1) {
					// SetColourMapEntries: not used with true colour
					transport.skip(3);
					transport.skip(transport.readUInt16() * 6);
				} else if (type == 3) {
					// ServerCutText
					transport.skip(3);
					clipboardController.updateSystemClipboard(transport.readBytes(transport.readInt32()));
				} else if (type != 2) { // 2: Bell
					throw new FatalException("Unknown server message type " + type);
				}
			}
		} catch (Throwable e) {
			if (!stopped) {
				sessionListener.rfbSessionStopped(e instanceof CommonException ? e.getMessage() : e.toString());
			}
		} finally {
			sender.shutdownNow();
		}
	}

	private void readFramebufferUpdate() throws CommonException {
		if (baudrateMeter != null) {
			baudrateMeter.startMeasuringCycle();
		}
		transport.skip(1);
		for (int n = transport.readUInt16(); n > 0; n--) {
			FramebufferUpdateRectangle rect = new FramebufferUpdateRectangle(transport.readUInt16(),
					transport.readUInt16(), transport.readUInt16(), transport.readUInt16());
			int id = transport.readInt32();
			EncodingType encoding;
			try {
				encoding = EncodingType.byId(id);
			} catch (IllegalArgumentException e) {
				throw new FatalException("Unsupported encoding " + id + " from the server");
			}
			switch (encoding) {
				case RAW_ENCODING:
					renderer.drawBytes(transport.readBytes(rect.width * rect.height * pixelFormat.bitsPerPixel / 8),
							rect.x, rect.y, rect.width, rect.height);
					break;
				case COPY_RECT:
					renderer.copyRect(transport.readUInt16(), transport.readUInt16(), rect);
					break;
				case HEXTILE:
					hextileDecoder.decode(transport, renderer, rect);
					break;
				case TIGHT:
					tightDecoder.decode(transport, renderer, rect);
					break;
				case ZRLE:
					zrleDecoder.decode(transport, renderer, rect);
					break;
				case RICH_CURSOR:
					readCursorShape(rect);
					repaintController.repaintCursor();
					continue;
				case DESKTOP_SIZE:
					fbWidth = rect.width;
					fbHeight = rect.height;
					renderer = repaintController.createRenderer(transport, fbWidth, fbHeight, pixelFormat);
					refreshRequested.set(true);
					continue;
			}
			repaintController.repaintBitmap(rect);
		}
		if (baudrateMeter != null) {
			baudrateMeter.stopMeasuringCycle();
		}
	}

	/** Pixels, then a bit mask with rows padded to bytes; the rectangle's x and y are the hot spot. */
	private void readCursorShape(FramebufferUpdateRectangle rect) throws TransportException {
		int bpp = pixelFormat.bitsPerPixel / 8, w = rect.width, maskRow = (w + 7) / 8;
		byte[] pixels = transport.readBytes(w * rect.height * bpp);
		byte[] mask = transport.readBytes(maskRow * rect.height);
		int[] colors = new int[w * rect.height];
		for (int i = 0; i < colors.length; i++) {
			int x = i % w, y = i / w;
			if ((mask[y * maskRow + x / 8] >> 7 - x % 8 & 1) != 0) {
				colors[i] = renderer.getPixelColor(pixels, i * bpp);
			}
		}
		renderer.getCursor().setNewCursorShape(colors, rect.x, rect.y, w, rect.height);
	}

	/**
	 * Sends what the settings or a refresh ask for; after an update, otherwise the next
	 * incremental request.
	 */
	private void requestPending(boolean afterUpdate) {
		boolean full = refreshRequested.getAndSet(false);
		if (settingsChanged.getAndSet(false)) {
			pixelFormat = PixelFormat.create(settings.getColorDepth());
			sendPixelFormatAndEncodings();
			repaintController.setPixelFormat(pixelFormat);
			full = true;
		}
		if (full || afterUpdate) {
			requestUpdate(!full);
		}
	}

	private void sendPixelFormatAndEncodings() {
		final PixelFormat pf = pixelFormat;
		sendMessage(t -> t.writeByte(ClientMessageType.SET_PIXEL_FORMAT.id).zero(3)
				.writeByte(pf.bitsPerPixel).writeByte(pf.depth).writeByte(0).writeByte(1)
				.writeInt16(pf.redMax).writeInt16(pf.greenMax).writeInt16(pf.blueMax)
				.writeByte(pf.redShift).writeByte(pf.greenShift).writeByte(pf.blueShift).zero(3).flush());

		final List<Integer> encodings = new ArrayList<>();
		EncodingType preferred = settings.getPreferredEncoding();
		encodings.add(preferred.getId());
		// Raw alone, else a server may still choose a compressing encoding it is offered.
		for (EncodingType type : new EncodingType[]{EncodingType.TIGHT, EncodingType.ZRLE,
				EncodingType.HEXTILE, EncodingType.RAW_ENCODING}) {
			if (type != preferred && preferred != EncodingType.RAW_ENCODING) {
				encodings.add(type.getId());
			}
		}
		if (settings.isAllowCopyRect()) {
			encodings.add(EncodingType.COPY_RECT.getId());
		}
		if (settings.getJpegQuality() >= 0) {
			encodings.add(EncodingType.JPEG_QUALITY_LEVEL_0 + settings.getJpegQuality());
		}
		encodings.add(EncodingType.RICH_CURSOR.getId());
		encodings.add(EncodingType.DESKTOP_SIZE.getId());
		sendMessage(t -> {
			t.writeByte(ClientMessageType.SET_ENCODINGS.id).zero(1).writeInt16(encodings.size());
			for (int id : encodings) {
				t.writeInt32(id);
			}
			t.flush();
		});
	}

	private void requestUpdate(boolean incremental) {
		final int w = fbWidth, h = fbHeight;
		sendMessage(t -> t.writeByte(ClientMessageType.FRAMEBUFFER_UPDATE_REQUEST.id).writeByte(incremental ? 1 : 0)
				.writeInt16(0).writeInt16(0).writeInt16(w).writeInt16(h).flush());
	}

	/** Queues the message; it is written on the sender thread, messages in the order given. */
	public void sendMessage(ClientToServerMessage message) {
		try {
			sender.execute(() -> {
				try {
					message.send(transport);
				} catch (TransportException e) {
					// The receive loop sees the broken connection and ends the session.
				}
			});
		} catch (RejectedExecutionException e) {
			// The session is over.
		}
	}

	/** Asks for a full update (sent by the receive loop, see the class comment). */
	public void sendRefreshMessage() {
		refreshRequested.set(true);
	}

	@Override
	public void settingsChanged(SettingsChangedEvent event) {
		settingsChanged.set(true);
	}

	public int kBPS() {
		return baudrateMeter == null ? -1 : baudrateMeter.kBPS();
	}

	/** Stops the session; the session listener is not told. */
	public void cleanUpSession() {
		stopped = true;
		sender.shutdownNow();
	}
}
