/*
 * Each test opens a connection through SessionTest.connect to a server that fails in one way, then
 * checks what the user is left with. The failures are a wrong stored password, a port with nothing
 * listening, a VncServer offering only TLSNone, and a hand-made socket that greets with a version
 * the client does not speak. error() holds the check shared by the last three: the list is on top,
 * its error dialog is the only one showing, and the message is returned for comparison with a
 * string resource.
 */
package com.ralrolor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import com.ralrolor.common.backend.connection.ImageQuality;
import com.ralrolor.common.utils.DataDelegate;
import com.ralrolor.rfb.encoding.EncodingType;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.stream.Collectors;

/** Connection errors come back to the list. */
public class ConnectionErrorTest extends AppTest {

	/** The stored wrong password is cleared and asked for again; the right one, not saved, connects. */
	@Test
	public void wrongPasswordIsClearedAndAskedAgain() throws Exception {
		try (VncServer server = VncServer.start("locked", "secret")) {
			// The row is saved with the password "wrong" while the server expects "secret", so the
			// password dialog has to appear.
			String id = SessionTest.connect(server.port, "locked", "wrong", EncodingType.TIGHT, ImageQuality.HIGH_QUALITY);
			AlertDialog dialog = SessionTest.dialog("Password dialog");
			// The stored wrong password is already gone before the retry.
			assertNull(row(id).getPassword());
			((EditText) dialog.findViewById(R.id.password_text)).setText("secret");
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(Host.until(() -> DataDelegate.desktopIsShown, 10000));
			// The right password connects but is still not written to the row.
			assertNull(row(id).getPassword());
		}
	}

	@Test
	public void refusedPortShowsCouldNotConnect() throws Exception {
		int port;
		// Binding port 0 takes a free loopback port. The socket closes at the end of this block,
		// so the later connect finds nothing listening and is refused.
		try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = unused.getLocalPort();
		}
		SessionTest.connect(port, "nobody", null, EncodingType.TIGHT, ImageQuality.HIGH_QUALITY);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.could_not_connect_exception) + "\nConnection refused",
				error());
	}

	/** Xvnc offering only VeNCrypt (TLSNone): no common security type. */
	@Test
	public void unsupportedSecurityTypeShowsItsMessage() throws Exception {
		try (VncServer server = VncServer.startOffering("TLSNone")) {
			SessionTest.connect(server.port, "tls", null, EncodingType.TIGHT, ImageQuality.HIGH_QUALITY);
			String message = error();
			assertTrue(message, message.startsWith(RuntimeEnvironment.getApplication().getString(R.string.unsupported_security_type_exception)));
		}
	}

	/** A server that greets with a version the client does not speak. */
	@Test
	public void unsupportedVersionShowsItsMessage() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Serves one client: it writes the version line, then blocks on a read so the socket
			// stays open until the client drops it. The IOException that follows is ignored.
			new Thread(() -> {
				try (Socket client = server.accept()) {
					client.getOutputStream().write("RFB 004.000\n".getBytes());
					client.getInputStream().read();
				} catch (IOException ignored) {
					// the client has gone
				}
			}).start();
			SessionTest.connect(server.getLocalPort(), "future", null, EncodingType.TIGHT, ImageQuality.HIGH_QUALITY);
			String message = error();
			assertTrue(message, message.startsWith(RuntimeEnvironment.getApplication().getString(R.string.unsupported_protocol_exception)));
		}
	}

	/** The error dialog's message, once the list shows it again with no other dialog left open. */
	private static String error() {
		AlertDialog dialog = SessionTest.dialog("About dialog");
		assertTrue(Host.top() instanceof LoginActivity);
		// Of every dialog shown during the test, only this one may still be showing, so any other
		// dialog from the attempt must have been closed by now.
		assertEquals(List.of(dialog), ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).collect(Collectors.toList()));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error), shadowOf(dialog).getTitle().toString());
		return shadowOf(dialog).getMessage().toString();
	}
}
