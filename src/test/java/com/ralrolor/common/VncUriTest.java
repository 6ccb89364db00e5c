package com.ralrolor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.DialogFragment;

import com.ralrolor.common.backend.storage.ConnectionItemSettings;
import com.ralrolor.common.utils.DataDelegate;

import org.junit.Test;

import java.util.List;

/** The launcher started with a vnc:// URI. */
public class VncUriTest extends AppTest {

	/** The URI's connection (name, host, port, VNC password) is saved and connected. */
	@Test
	public void uriIsSavedAndConnected() throws Exception {
		// The server's password matches the URI's VncPassword, so the session can only start if
		// that parameter reaches the connection.
		try (VncServer server = VncServer.start("uri-desk", "secret")) {
			// %20 in ConnectionName decodes to a space, giving the name "From link" checked below.
			launch("vnc://127.0.0.1:" + server.port + "?ConnectionName=From%20link&VncPassword=secret");
			assertTrue("session started", Host.until(() -> DataDelegate.desktopIsShown, 30000));
			List<ConnectionItemSettings> rows = rows();
			assertEquals(1, rows.size());
			assertEquals("From link", rows.get(0).getName());
			assertEquals("127.0.0.1", rows.get(0).getHost());
			assertEquals(server.port, rows.get(0).getPort());
		}
	}

	/** With SaveConnection=false the row is gone once the session ends with Back, also after an earlier session. */
	@Test
	public void unsavedUriIsRemovedAfterTheSession() throws Exception {
		try (VncServer server = VncServer.start("uri-desk", null)) {
			launch("vnc://127.0.0.1:" + server.port);
			assertTrue("saved session started", Host.until(() -> DataDelegate.desktopIsShown, 30000));
			Host.top(DesktopActivity.class).onBackPressed();
			assertTrue("saved session ended", Host.until(() -> Host.top(DesktopActivity.class) == null, 30000));
			// The first, saved row stays; this URI adds a second row that exists only while its
			// session runs, so the count goes from 2 to 1.
			LoginActivity list = launch("vnc://127.0.0.1:" + server.port + "?SaveConnection=false");
			assertTrue("session started", Host.until(() -> DataDelegate.desktopIsShown, 30000));
			assertEquals(2, rows().size());
			Host.top(DesktopActivity.class).onBackPressed();
			assertTrue("session ended", Host.until(() -> Host.top(DesktopActivity.class) == null, 30000));
			assertEquals(1, rows().size());
			// Ending the unsaved session also finishes the list activity the URI opened.
			assertTrue(list.isFinishing());
		}
	}

	/** A non-numeric SshPort shows the parse error, once, and neither saves nor connects. */
	@Test
	public void badSshPortShowsTheParseError() {
		// Nothing listens on port 5999, so the test depends on the URI being rejected before any
		// connection attempt.
		LoginActivity list = launch("vnc://127.0.0.1:5999?SshUsername=me&SshPort=twenty-two");
		DialogFragment error = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("About dialog");
		AlertDialog dialog = (AlertDialog) error.getDialog();
		assertEquals(list.getString(R.string.error), shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("SSH Port"));
		// Exactly one fragment with that tag shows the error was not shown twice.
		assertEquals(1, list.getSupportFragmentManager().getFragments().stream().filter(shown -> "About dialog".equals(shown.getTag())).count());
		assertTrue(rows().isEmpty());
		assertNull(Host.top(DesktopActivity.class));
	}

	private static LoginActivity launch(String uri) {
		return Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}
}
