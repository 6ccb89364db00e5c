package com.ralrolor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.ralrolor.common.backend.connection.ImageQuality;
import com.ralrolor.common.backend.storage.ConnectionItemSettings;
import com.ralrolor.common.utils.DataDelegate;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Settings and Reload from the desktop's main menu, and auto quality, seen in the
 * desktop bitmap: the server's colour #406080 comes back as itself at 16/24 bits and as
 * #5555AA at 6 bits (2 bits a channel).
 */
public class SessionQualityTest extends AppTest {

	private static final int[] TRUE = {0x40, 0x60, 0x80}, LOW = {0x55, 0x55, 0xAA};

	private static Bitmap screen(DesktopActivity desktop) {
		return ((BitmapDrawable) ((ImageView) desktop.findViewById(R.id.desktop_canvas)).getDrawable()).getBitmap();
	}

	/** The middle of the remote screen shows the colour (allowing for the bitmap's 5-6-5 bits). */
	private static boolean shows(Bitmap screen, int[] rgb) {
		int pixel = screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2);
		return Math.abs(Color.red(pixel) - rgb[0]) < 10 && Math.abs(Color.green(pixel) - rgb[1]) < 10
				&& Math.abs(Color.blue(pixel) - rgb[2]) < 10;
	}

	/** Settings: low quality and Hextile saved to the row and applied to the live session; Reload redraws a damaged screen. */
	@Test
	public void settingsApplyToTheSessionAndReloadRedraws() throws Exception {
		try (VncServer server = VncServer.start("settings", null)) {
			server.x("xsetroot", "-solid", "#406080");
			DesktopActivity desktop = RemoteInputTest.connect(server.port, ImageQuality.HIGH_QUALITY);
			Bitmap screen = screen(desktop);
			assertTrue(Host.until(() -> shows(screen, TRUE), 3000));

			desktop.findViewById(R.id.settings_button).performClick();
			Host.run(200);
			AlertDialog dialog = (AlertDialog) ((DialogFragment) desktop.getSupportFragmentManager()
					.findFragmentByTag("Settings dialog")).getDialog();
			Spinner quality = dialog.findViewById(R.id.bit_per_pixel_spinner);
			assertEquals(3, quality.getSelectedItemPosition());
			quality.setSelection(1);
			((Spinner) dialog.findViewById(R.id.choose_encoding_spinner)).setSelection(1);
			Host.run(100);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.run(100);
			ConnectionItemSettings row = row(DataDelegate.currentConnectionID);
			assertEquals(ImageQuality.LOW_QUALITY, row.getImageQuality());
			assertEquals(5, row.getEncoder());
			assertTrue("drawn at 6 bits", Host.until(() -> shows(screen, LOW), 3000));

			screen.eraseColor(Color.BLACK);
			Host.run(500);
			assertTrue(shows(screen, new int[3]));
			desktop.findViewById(R.id.reload_button).performClick();
			assertTrue("redrawn", Host.until(() -> shows(screen, LOW), 3000));
		}
	}

	/** A relay to the server that passes the server's bytes on at about 6 kbit/s while slow is set. */
	private static final class SlowProxy implements AutoCloseable {
		final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		volatile boolean slow = true;

		SlowProxy(int port) throws Exception {
			new Thread(() -> {
				try (Socket client = socket.accept(); Socket server = new Socket("127.0.0.1", port)) {
					client.setTcpNoDelay(true);
					new Thread(() -> relay(client, server, false)).start();
					relay(server, client, true);
				} catch (Exception ended) {
					// closed
				}
			}).start();
		}

		private void relay(Socket from, Socket to, boolean throttled) {
			byte[] buffer = new byte[65536];
			try {
				InputStream in = from.getInputStream();
				OutputStream out = to.getOutputStream();
				for (int n; (n = in.read(buffer)) > 0; ) {
					int step = throttled && slow ? 8 : n;
					for (int i = 0; i < n; i += step) {
						out.write(buffer, i, Math.min(step, n - i));
						if (step < n || throttled && slow) {
							Thread.sleep(10);
						}
					}
				}
			} catch (Exception ended) {
				// one side closed
			}
		}

		@Override
		public void close() throws Exception {
			socket.close();
		}
	}

	/** Changes the server's screen (two colours that look the same at 6 and 16 bits) until the view shows the colour. */
	private static boolean changeUntil(VncServer server, Bitmap screen, int[] rgb) throws Exception {
		long end = System.currentTimeMillis() + 25000;
		for (int i = 0; System.currentTimeMillis() < end; i++) {
			server.x("xsetroot", "-solid", i % 2 == 0 ? "#406084" : "#406080");
			if (Host.until(() -> shows(screen, rgb), 400)) {
				return true;
			}
		}
		return false;
	}

	/** Auto quality: a slow link makes the session pick low quality; once fast again it picks medium. */
	@Test
	public void autoQualityFollowsTheMeasuredSpeed() throws Exception {
		try (VncServer server = VncServer.start("auto", null); SlowProxy proxy = new SlowProxy(server.port)) {
			server.x("xsetroot", "-solid", "#406080");
			DesktopActivity desktop = RemoteInputTest.connect(proxy.socket.getLocalPort(), ImageQuality.AUTO_QUALITY);
			Bitmap screen = screen(desktop);
			assertTrue(Host.until(() -> shows(screen, TRUE), 3000));
			assertTrue("low picked", changeUntil(server, screen, LOW));

			proxy.slow = false;
			File noise = File.createTempFile("noise", ".png");
			noise.deleteOnExit();
			server.x("convert", "-size", "800x600", "xc:gray", "+noise", "Random", noise.getPath());
			server.x("display", "-window", "root", noise.getPath());
			Host.run(1000);
			assertTrue("medium picked", changeUntil(server, screen, TRUE));
		}
	}
}
