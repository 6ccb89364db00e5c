/*
 * Opens a remote-desktop session on a worker thread and then turns input calls into protocol
 * messages. run connects a TCP socket, either to localhost on the shared SSH port or to the
 * configured host and port, builds a Transport and a Protocol from the item's settings, performs
 * the handshake, and hands the session to the protocol's normal handling. Every failure in run is
 * logged and reported through rfbSessionStopped as a text message. The pointer, key and clipboard
 * methods use workingProtocol, which stays null until run creates it and becomes null again after
 * stop. The cursor position and held button mask are kept here and sent with each pointer event.
 */
package com.ralrolor.common.backend.connection;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.ClipboardManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralrolor.common.R;
import com.ralrolor.common.backend.ClipboardControllerImpl;
import com.ralrolor.common.backend.storage.ConnectionItemSettings;
import com.ralrolor.core.SettingsChangedEvent;
import com.ralrolor.exceptions.AuthenticationFailedException;
import com.ralrolor.exceptions.ClosedConnectionException;
import com.ralrolor.exceptions.CouldNotConnectException;
import com.ralrolor.exceptions.FatalException;
import com.ralrolor.exceptions.TransportException;
import com.ralrolor.exceptions.UnsupportedProtocolVersionException;
import com.ralrolor.exceptions.UnsupportedSecurityTypeException;
import com.ralrolor.rfb.IRepaintController;
import com.ralrolor.rfb.IRequestString;
import com.ralrolor.rfb.IRfbSessionListener;
import com.ralrolor.rfb.client.KeyEventMessage;
import com.ralrolor.rfb.client.PointerEventMessage;
import com.ralrolor.rfb.encoding.EncodingType;
import com.ralrolor.rfb.protocol.Protocol;
import com.ralrolor.rfb.protocol.ProtocolSettings;
import com.ralrolor.transport.BaudrateMeter;
import com.ralrolor.transport.Transport;

import java.io.IOException;
import java.net.Socket;
import java.util.Locale;

import static com.ralrolor.common.utils.DataDelegate.currentImageQuality;
import static com.ralrolor.common.utils.DataDelegate.host;
import static com.ralrolor.common.utils.DataDelegate.password;
import static com.ralrolor.common.utils.DataDelegate.sshPort;
import static com.ralrolor.common.utils.Utils.generateExceptionString;

/**
 * Connection to target device
 */
public class Connection implements Runnable {

	public static final int DEFAULT_SSH_PORT = 22;
	public static final int DEFAULT_PORT_NUMBER = 5900;
	public static final String DEFAULT_HOST_NAME = "";
	public static final int LOW_QUALITY = 6;
	public static final int MEDIUM_QUALITY = 16;
	public static final int HIGH_QUALITY = 24;
	public static final int AUTO_QUALITY = 882;
	/**
	 * Button and wheel constants are single bits of the RFB pointer button mask and can be OR-ed
	 * together, for example BUTTON_LEFT | BUTTON_RIGHT is 5.
	 */
	public static final byte BUTTON_RIGHT = 4;
	public static final byte BUTTON_MIDDLE = 2;
	public static final byte BUTTON_LEFT = 1;
	public static final byte WHEEL_DOWN = 16;
	public static final byte WHEEL_UP = 8;
	private static final byte BUTTON_RELEASED = 0;

	private final IRepaintController repaintController;
	private final IRfbSessionListener rfbSessionListener;
    private final ConnectionItemSettings connectionItemSettings;
	private final IRequestString passwordRetriever;
	private final IRequestString connectionIdRetriever;

	private ProtocolSettings settings;

	private Protocol workingProtocol;
	private ClipboardControllerImpl clipboardController;
	private Socket workingSocket;
	private ClipboardManager clipboardManager;
	private Resources resources;
	/**
	 * Cursor position
	 */
	private short x, y;
	/**
	 * Sent with every cursor move, so a button set by holdMouseButton stays pressed while the
	 * cursor moves until releaseHeldButtons resets it to 0.
	 */
	private byte heldButtonMask = BUTTON_RELEASED;
	private Context context;

	public Connection(ConnectionItemSettings connectionItemSettings, IRequestString passwordRetriever,
					  IRequestString connectionIdRetriever, IRepaintController repaintController,
					  IRfbSessionListener rfbSessionListener, final ClipboardManager clipboardManager,
					  final Context context) {
		this.connectionItemSettings = connectionItemSettings;
		this.passwordRetriever = passwordRetriever;
		this.connectionIdRetriever = connectionIdRetriever;
		this.repaintController = repaintController;
		this.rfbSessionListener = rfbSessionListener;
		this.resources = context.getResources();
		this.context = context;
		this.clipboardManager = clipboardManager;
	}

	public void updateSettings(SettingsChangedEvent settings) {

	}

	/**
	 * Main connection thread
	 */
	@Override
	public void run() {
		Transport transport;
		System.gc(); // force GC to clean up memory before connection

		try {
			String serverName;
			int port;
			// With SSH the socket goes to the local end of the tunnel on sshPort instead of
			// straight to the host.
			if (connectionItemSettings.isUseSsh()) {
				serverName = "localhost";
				port = sshPort;
			} else {
				serverName = host;
				port = connectionItemSettings.getPort();
			}

			this.workingSocket = connectToHost(serverName, port);
			this.workingSocket.setTcpNoDelay(true);

			if (this.workingSocket == null) {
				rfbSessionListener.rfbSessionStopped("Socket is null!");
				throw new ClosedConnectionException(new Throwable("Could not create Socket!"));
			}

			transport = new Transport(workingSocket);

			BaudrateMeter baudrateMeter = new BaudrateMeter();
			transport.setBaudrateMeter(baudrateMeter);

			settings = ProtocolSettings.getDefaultSettings();
			if (connectionItemSettings != null) {
				// Also published to the shared currentImageQuality so other code can read the
				// level this session started with.
				currentImageQuality = connectionItemSettings.getImageQuality();
				settings.setColorDepth(connectionItemSettings.getImageQuality().getColorDepth());
				// JPEG is switched on or off by the sign: LOW_QUALITY (6) when the quality level
				// allows JPEG, and -6 when it does not.
				settings.setJpegQuality(
						connectionItemSettings.getImageQuality().isAllowJpeg()? LOW_QUALITY : -LOW_QUALITY);
				settings.setAllowCopyRect(connectionItemSettings.isCopyRect());
				settings.setAllowClipboardTransfer(false);
				int encodingId = connectionItemSettings.getEncoder();
				EncodingType encodingType;
				// An encoder id that EncodingType does not know falls back to TIGHT and logs both
				// ids, so the connection still starts.
				try {
					encodingType = EncodingType.byId(encodingId);
				} catch (IllegalArgumentException e) {
					Log.e("RemoteRipple.Encoding", "was id="+encodingId+"; will id=" + EncodingType.TIGHT);
					encodingType = EncodingType.TIGHT;
				}
				settings.setPreferredEncoding(encodingType) ;
			}

			workingProtocol = new Protocol(transport, passwordRetriever, settings);
			workingProtocol.setConnectionIdRetriever(connectionIdRetriever);
			workingProtocol.setBaudrateMeter(baudrateMeter);

			// Must finish before the clipboard controller is built and before the framebuffer size
			// is read below.
			workingProtocol.handshake();

			String languageCode = Locale.getDefault().getLanguage();

			clipboardController = new ClipboardControllerImpl(workingProtocol, clipboardManager, languageCode);
			clipboardController.setEnabled(false);

			// From here on, later changes to these settings are passed on to the running protocol.
			settings.addListener(workingProtocol);
			final Protocol p = workingProtocol;

			if (p == null) {
				throw new ClosedConnectionException(new Throwable(resources.getString(R.string.connection_closed_exception)));
			}

			// Compares the framebuffer pixel count with 80% of the maximum heap; for a 256 MB
			// heap, 268435456 / 10 * 8 = 214748360, so a larger framebuffer stops the session with
			// the out-of-memory message.
			long needBytes = Runtime.getRuntime().maxMemory() / 10 * 8;
			if (p.getFbWidth() * p.getFbHeight() > needBytes) {
				throw new ClosedConnectionException(new Throwable(resources.getString(R.string.out_of_memory)));
			}

			p.startNormalHandling(this.rfbSessionListener, repaintController, clipboardController);
		} catch (UnsupportedProtocolVersionException e) {
			Log.e("RemoteRipple.Connection", "UnsupportedProtocolVersionException");
			rfbSessionListener.rfbSessionStopped(generateExceptionString(e, resources));
		} catch (UnsupportedSecurityTypeException e) {
			Log.e("RemoteRipple.Connection", "UnsupportedSecurityTypeException");
			rfbSessionListener.rfbSessionStopped(generateExceptionString(e, resources));
		} catch (AuthenticationFailedException e) {
			Log.e("RemoteRipple.Connection", "AuthenticationFailedException");
			// Clears the shared password held in DataDelegate after an authentication failure.
			password = null;
			rfbSessionListener.rfbSessionStopped(generateExceptionString(e, resources));
		} catch (IllegalArgumentException e) {
			Log.e("RemoteRipple.Connection", "IllegalArgumentException");
			rfbSessionListener.rfbSessionStopped(generateExceptionString(e, resources));
		} catch (ClosedConnectionException e) {
			Log.e("RemoteRipple.Connection", "ClosedConnectionException: " + e.getMessage());
			rfbSessionListener.rfbSessionStopped(generateExceptionString(e, resources));
		} catch (CouldNotConnectException e) {
			Log.e("RemoteRipple.Connection", "CouldNotConnectException");
			rfbSessionListener.rfbSessionStopped(generateExceptionString(e, resources));
		} catch (TransportException e) {
			Log.e("RemoteRipple.Connection", "TransportException");
			rfbSessionListener.rfbSessionStopped(generateExceptionString(e, resources));
		} catch (IOException e) {
			Log.e("RemoteRipple.Connection", "IOException");
			rfbSessionListener.rfbSessionStopped(generateExceptionString(e, resources));
		} catch (FatalException e) {
			Log.e("RemoteRipple.Connection", "FatalException");
			rfbSessionListener.rfbSessionStopped(generateExceptionString(e, resources));
		} catch (Throwable t) {
			Log.e("RemoteRipple.Connection", "Throwable");
			rfbSessionListener.rfbSessionStopped(generateExceptionString(t, resources));
		}
	}

	public ProtocolSettings getSettings() {
		return settings;
	}

	public String getRemoteDesktopName() {
		// Returns an empty string before the protocol exists or after stop.
		return workingProtocol != null ? workingProtocol.getRemoteDesktopName() : "";
	}

	public void updateClipboard() {
		// Sends only when the controller has been created, a clipboard manager was given, and the
		// clipboard holds text.
		if (clipboardController != null && clipboardManager != null && clipboardManager.getText() != null) {
			clipboardController.sendClipboardToServer(clipboardManager.getText());
		}
	}

	/**
	 * Clamps the requested position to the framebuffer, sends a pointer event, and returns how far
	 * the request went outside it; the point stays (0, 0) when inside or when there is no
	 * protocol. With width 1920, changedX 2000 gives x 1919 and cursorPos.x -80; changedX -30
	 * gives x 0 and cursorPos.x 30.
	 */
	public Point updateCoordinates(short changedX, short changedY) {
		Point cursorPos = new Point();
		if (workingProtocol != null) {
			x = changedX;
			y = changedY;
			if (changedX >= workingProtocol.getFbWidth()) {
				cursorPos.x = workingProtocol.getFbWidth() - changedX;
				x = (short) (workingProtocol.getFbWidth() - 1);
			} else if (changedX < 0) {
				cursorPos.x = -changedX;
				x = 0;
			}

			if (changedY >= workingProtocol.getFbHeight()) {
				cursorPos.y = workingProtocol.getFbHeight() - changedY;
				y = (short) (workingProtocol.getFbHeight() - 1);
			} else if (changedY < 0) {
				cursorPos.y = -changedY;
				y = 0;
			}
			moveCursor();
		}
		return cursorPos;
	}

	/**
	 * Replaces the held mask rather than adding to it, then sends a pointer event at the current
	 * position.
	 */
	public void holdMouseButton(byte buttonMask) {
		heldButtonMask = buttonMask;
		moveCursor();
	}

	public void releaseHeldButtons() {
		heldButtonMask = BUTTON_RELEASED;
		moveCursor();
	}

	/**
	 * Sends a press and a release at the current position without changing the held mask; requires
	 * the protocol to exist.
	 */
	public void click(byte buttonMask) {
		workingProtocol.sendMessage(new PointerEventMessage(buttonMask, x, y));
		workingProtocol.sendMessage(new PointerEventMessage(BUTTON_RELEASED, x, y));
	}

	/**
	 * Cleans up the protocol session first, then closes the socket if it is connected and sends
	 * the local "ssh-is-lost" broadcast after the close attempt.
	 */
	public void stop() {
		if (workingProtocol != null) {
			workingProtocol.cleanUpSession();
			workingProtocol = null;
		}

		if (workingSocket != null && workingSocket.isConnected()) {
			try {
				workingSocket.close();
			} catch (IOException e) {
				Log.e("RemoteRipple.Connection", "Tried to close socket: " + e.fillInStackTrace());
			}
			Log.d("Remote Ripple. Socket", "Closed right now!");
			Intent intentLostSSH = new Intent("ssh-is-lost");
			LocalBroadcastManager.getInstance(context).sendBroadcast(intentLostSSH);
		}
	}

	/**
	 * Sends a key press immediately followed by its release; does nothing when there is no
	 * protocol.
	 */
	public void sendKeyPressed(int key) {
		if (workingProtocol != null) {
			workingProtocol.sendMessage(new KeyEventMessage(key, true));
			workingProtocol.sendMessage(new KeyEventMessage(key, false));
		}
	}

	/**
	 * Sends one key event, down or up; unlike sendKeyPressed it needs the protocol to exist.
	 */
	public void sendKey(int key, boolean down) {
		workingProtocol.sendMessage(new KeyEventMessage(key, down));
	}

	public void sendRefresh() {
		workingProtocol.sendRefreshMessage();
	}

	public int kBPS() {
		// Returns -1 when there is no protocol.
		return workingProtocol == null ? -1: workingProtocol.kBPS();
	}

	public ConnectionItemSettings getConnectionItemSettings() {
		return connectionItemSettings;
	}

	private void moveCursor() {
		if (workingProtocol != null) {
			workingProtocol.sendMessage(new PointerEventMessage(heldButtonMask, x, y));
		}
	}

	/**
	 * Turns any IOException from opening the socket into CouldNotConnectException so run reports
	 * it as a connection failure.
	 */
	private Socket connectToHost(String host, int port) throws CouldNotConnectException {
		try {
			return new Socket(host, port);
		} catch (IOException e) {
			Log.e("RemoteRipple.Connection", "Could not create a socket!");
			throw new CouldNotConnectException(e);
		}
	}
}
