/*
 * Starts one Xvnc with a red root window and one sshd on loopback for the whole class, then each
 * test saves a connection row that reaches the VNC port through the SSH server, opens it from the
 * list and answers whatever dialog appears. Host-key handling is checked three ways: no saved
 * fingerprint, a saved one that matches, and a saved one that no longer matches after newHostKey.
 * A session counts as working once a pixel sampled from the desktop canvas is red. The servers are
 * shared, so one test's key change is seen by later tests, which read ssh.fingerprint() at call
 * time instead of caching it.
 */
package com.ralrolor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrolor.common.backend.connection.ImageQuality;
import com.ralrolor.common.backend.ssh.SSHTunnelService;
import com.ralrolor.common.backend.storage.ConnectionItemSettings;
import com.ralrolor.common.backend.storage.ConnectionsDBAdapter;
import com.ralrolor.common.ui.dialogs.FingerPrintDialog;
import com.ralrolor.common.ui.dialogs.SSHPasswordDialog;
import com.ralrolor.common.ui.views.DesktopImageView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** VNC through an SSH tunnel to Debian's sshd, all on loopback. */
public class SshTunnelTest extends AppTest {

	private static VncServer vnc;
	private static SshServer ssh;

	@BeforeClass
	public static void startServers() throws Exception {
		vnc = VncServer.start("tunnelled", null);
		// The solid red root is what remoteScreenIsRed looks for, so it proves the picture came
		// from this Xvnc through the tunnel.
		vnc.x("xsetroot", "-solid", "red");
		ssh = SshServer.start();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		ssh.close();
		vnc.close();
	}

	@Test
	public void newKeyIsAskedThenSavedAndTheScreenShows() throws Exception {
		// With no fingerprint saved, the key must be presented as new and the accept button has to
		// be pressed before anything is drawn.
		String id = connect(SshServer.PASSWORD, null);
		FingerPrintDialog dialog = waitFor(FingerPrintDialog.class);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fingerprintNewText), text(dialog, R.id.fingerprint_changed_or_new_text));
		assertEquals(ssh.fingerprint(), text(dialog, R.id.fingerprint_text));
		dialog.findViewById(R.id.accept).performClick();
		assertTrue(Host.until(SshTunnelTest::remoteScreenIsRed, 20000));
		// Accepting stores exactly the fingerprint that the dialog showed, which is the server's
		// current one.
		assertEquals(ssh.fingerprint(), db().getFingerprint(id));
	}

	@Test
	public void savedKeyAsksNothingAndAMissingPasswordIsAsked() throws Exception {
		// The row holds the current fingerprint, so no key dialog should appear, and a null SSH
		// password makes the app ask for one.
		connect(null, ssh.fingerprint());
		SSHPasswordDialog dialog = waitFor(SSHPasswordDialog.class);
		((EditText) dialog.findViewById(R.id.password_text)).setText(SshServer.PASSWORD);
		dialog.findViewById(R.id.password_submit).performClick();
		assertTrue(Host.until(SshTunnelTest::remoteScreenIsRed, 20000));
	}

	@Test
	public void changedKeyIsShownAsChangedAndDenyEndsTheAttempt() throws Exception {
		// Read before regenerating, so the saved value is the old key and the server then presents
		// a different one.
		String saved = ssh.fingerprint();
		ssh.newHostKey();
		String id = connect(SshServer.PASSWORD, saved);
		FingerPrintDialog dialog = waitFor(FingerPrintDialog.class);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fingerprintChangedText), text(dialog, R.id.fingerprint_changed_or_new_text));
		assertEquals(ssh.fingerprint(), text(dialog, R.id.fingerprint_text));
		dialog.findViewById(R.id.deny).performClick();
		assertTrue(Host.until(() -> Host.top() instanceof LoginActivity, 20000));
		// Denying leaves the stored fingerprint at the old value.
		assertEquals(saved, db().getFingerprint(id));
	}

	@Test
	public void wrongPasswordFailsBackToTheListWithTheSshError() throws Exception {
		// Saving the current fingerprint keeps the key dialog out of the way, so the failure can
		// only come from the password.
		connect("wrong-pw", ssh.fingerprint());
		assertTrue(Host.until(() -> Host.top() instanceof LoginActivity && ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("SSH authentication error!", shadowOf(error).getMessage().toString());
	}

	/** Android restarts a killed service that returned START_STICKY, with a null intent: the tunnel has nothing to start from then. */
	@Test
	public void aKilledTunnelIsNotRestartedWithoutItsExtras() {
		SSHTunnelService tunnel = Robolectric.setupService(SSHTunnelService.class);
		// Nothing listens on port 1, so the tunnel fails and stops itself.
		int restart = tunnel.onStartCommand(new Intent().putExtra("ssh_host", "127.0.0.1").putExtra("ssh_port", 1), 0, 1);
		assertTrue(Host.until(() -> shadowOf(tunnel).isStoppedBySelf(), 5000)); // nothing listens on port 1
		// Only when the service asked to be restarted is the system's null-intent restart
		// replayed; the test then passes only if that call does not throw.
		if (restart != Service.START_NOT_STICKY) {
			Robolectric.setupService(SSHTunnelService.class).onStartCommand(null, 0, 1);
		}
	}

	/** Saves an SSH row for the Xvnc behind the tunnel and taps it in the list. */
	private static String connect(String sshPassword, String fingerprint) {
		ConnectionsDBAdapter db = db();
		String id = db.saveConnection(new ConnectionItemSettings("127.0.0.1", vnc.port, ImageQuality.AUTO_QUALITY, 0, "tunnel",
				null, SshServer.USER, "127.0.0.1", ssh.port, sshPassword, null, true));
		// Stored before the row is opened, so the host-key check sees it.
		db.saveFingerprint(id, fingerprint);
		db.close();
		openFirstRow();
		assertTrue(Host.until(() -> Host.top() instanceof DesktopActivity, 5000));
		return id;
	}

	private static <T extends android.app.Activity> T waitFor(Class<T> type) {
		assertTrue(Host.until(() -> Host.top(type) != null, 20000));
		return Host.top(type);
	}

	private static boolean remoteScreenIsRed() {
		// Asserted inside the polled check, so a key dialog still on top fails the test at once
		// instead of waiting out the timeout.
		assertNull(Host.top(FingerPrintDialog.class));
		DesktopActivity desktop = Host.top(DesktopActivity.class);
		DesktopImageView view = desktop == null ? null : desktop.findViewById(R.id.desktop_canvas);
		if (view == null || !(view.getDrawable() instanceof BitmapDrawable)) {
			return false;
		}
		int pixel = ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(10, 10);
		// The thresholds allow some colour loss: 255,0,0 passes, while 180,0,0 or 255,60,0 does
		// not.
		return Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50;
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
