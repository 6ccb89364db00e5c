/*
 * Each test starts an Xvnc server on loopback, seeds one connection row through connect, which
 * taps the first row of the launcher's list, then polls with Host.until for the desktop bitmap, a
 * dialog, the cursor view or the output of an X client run on the server's display. Two tests put
 * a plain ServerSocket between the app and the server that greets with "RFB 000.000", the repeater
 * case, and then either relays bytes both ways or just reads until closed. The static helpers tie
 * these together: dialog finds a showing fragment dialog by tag, and screen, pixel and near sample
 * the desktop bitmap.
 */
package com.ralrolor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.ralrolor.common.backend.connection.ImageQuality;
import com.ralrolor.common.backend.storage.ConnectionItemSettings;
import com.ralrolor.common.ui.views.CursorView;
import com.ralrolor.common.utils.DataDelegate;
import com.ralrolor.rfb.encoding.EncodingType;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Sessions with Debian's Xvnc on loopback, started from the launcher's list. */
public class SessionTest extends AppTest {

	/**
	 * The row's name is empty, so the server's desktop name is expected to replace it.
	 */
	@Test
	public void noPasswordShowsTheScreenAndTakesTheDesktopName() throws Exception {
		try (VncServer server = VncServer.start("remote desk", null)) {
			server.x("xsetroot", "-solid", "red");
			String id = connect(server.port, "", null, EncodingType.TIGHT, ImageQuality.HIGH_QUALITY);
			// Both sampled points must read opaque red within 8 per channel.
			assertTrue(Host.until(() -> near(pixel(10, 10), Color.RED, 8) && near(pixel(790, 590), Color.RED, 8), 10000));
			assertEquals("remote desk", row(id).getName());
		}
	}

	@Test
	public void missingPasswordIsAskedAndSaved() throws Exception {
		try (VncServer server = VncServer.start("remote desk", "secret")) {
			server.x("xsetroot", "-solid", "blue");
			// The server needs "secret" while the row has no password, so the password dialog must
			// appear.
			String id = connect(server.port, "office", null, EncodingType.TIGHT, ImageQuality.HIGH_QUALITY);
			AlertDialog dialog = dialog("Password dialog");
			((EditText) dialog.findViewById(R.id.password_text)).setText("secret");
			((Switch) dialog.findViewById(R.id.password_save_checkbox)).setChecked(true);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(Host.until(() -> near(pixel(10, 10), Color.BLUE, 8), 10000));
			assertEquals("secret", row(id).getPassword());
			// A non-empty row name is kept rather than taken from the server.
			assertEquals("office", row(id).getName());
		}
	}

	/** Back in the password dialog ends the session as its Cancel does: the list shows again. */
	@Test
	public void backInThePasswordDialogEndsTheSession() throws Exception {
		try (VncServer server = VncServer.start("remote desk", "secret")) {
			connect(server.port, "office", null, EncodingType.TIGHT, ImageQuality.HIGH_QUALITY);
			// Back on the dialog itself; the launcher must be on top again within 5 s.
			dialog("Password dialog").onBackPressed();
			assertTrue(Host.until(() -> Host.top() instanceof LoginActivity, 5000));
		}
	}

	/** The phone's clipboard text goes to the server's clipboard on connect, Latin-1 for English. */
	@Test
	public void phoneClipboardReachesTheServer() throws Exception {
		try (VncServer server = VncServer.start("clip", null)) {
			((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
					.setPrimaryClip(ClipData.newPlainText("", "Grüße from the phone"));
			connect(server.port, "clip", null, EncodingType.TIGHT, ImageQuality.HIGH_QUALITY);
			assertTrue(Host.until(() -> DataDelegate.desktopIsShown, 10000));
			// A one-element array, because the lambda cannot assign a local; it keeps the last
			// read so the assert shows what the server held. The text's ü and ß exist in Latin-1,
			// while xclip's output is decoded as UTF-8.
			String[] seen = {""};
			Host.until(() -> (seen[0] = out(server, "xclip", "-o", "-selection", "clipboard")).equals("Grüße from the phone"), 5000);
			assertEquals("Grüße from the phone", seen[0]);
		}
	}

	/** A repeater greeting with version 000.000 gets the ID typed in the dialog, then the session goes on. */
	@Test
	public void connectionIdGoesToTheRepeater() throws Exception {
		// StringBuffer, because the relay thread writes it and the test thread reads it.
		StringBuffer block = new StringBuffer();
		try (VncServer server = VncServer.start("behind", null);
				ServerSocket repeater = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.x("xsetroot", "-solid", "green");
			new Thread(() -> {
				try (Socket viewer = repeater.accept(); Socket target = new Socket("127.0.0.1", server.port)) {
					viewer.getOutputStream().write("RFB 000.000\n".getBytes(StandardCharsets.ISO_8859_1));
					// readNBytes blocks until all 250 bytes arrive: "ID:1234" is 7 characters and
					// 243 NULs pad it, as checked below. The relays then carry the rest,
					// server-to-app on a new thread and app-to-server on this one.
					block.append(new String(viewer.getInputStream().readNBytes(250), StandardCharsets.ISO_8859_1));
					new Thread(() -> relay(target, viewer)).start();
					relay(viewer, target);
				} catch (IOException ended) {
					// the test is over
				}
			}).start();
			connect(repeater.getLocalPort(), "", null, EncodingType.TIGHT, ImageQuality.HIGH_QUALITY);
			AlertDialog dialog = dialog("Dispatcher connection ID dialog");
			((EditText) dialog.findViewById(R.id.connection_id_text)).setText("1234");
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(Host.until(() -> near(pixel(10, 10), Color.GREEN, 8), 10000));
			assertEquals("ID:1234" + "\0".repeat(243), block.toString());
		}
	}

	/** Cancel in the ID dialog closes the connection; the list shows no error, now or when it shows again after Help. */
	@Test
	public void cancellingTheConnectionIdClosesTheConnection() throws Exception {
		try (ServerSocket repeater = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// readAllBytes returns only at end of stream, so this thread ends only once the app
			// closes its socket, which is what the cancel is expected to cause.
			Thread closed = new Thread(() -> {
				try (Socket viewer = repeater.accept()) {
					viewer.getOutputStream().write("RFB 000.000\n".getBytes(StandardCharsets.ISO_8859_1));
					viewer.getInputStream().readAllBytes();
				} catch (IOException ended) {
					// the test is over
				}
			});
			closed.start();
			connect(repeater.getLocalPort(), "", null, EncodingType.TIGHT, ImageQuality.HIGH_QUALITY);
			dialog("Dispatcher connection ID dialog").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			assertTrue("connection closed", Host.until(() -> !closed.isAlive(), 5000));
			Host.run(1500);
			// After the pause, the list must show no "About dialog", and still none once it
			// resumes after a Help round trip.
			LoginActivity list = Host.top(LoginActivity.class);
			assertNull(list.getSupportFragmentManager().findFragmentByTag("About dialog"));
			ExportImportTest.drawer(list, R.id.show_help_button);
			Host.top().finish();
			Host.run(100);
			assertNull(list.getSupportFragmentManager().findFragmentByTag("About dialog"));
		}
	}

	/** Xvnc sends its cursor shape once the pointer moved; the cursor view then holds it. */
	@Test
	public void remoteCursorShapeReachesTheCursorView() throws Exception {
		try (VncServer server = VncServer.start("cursor", null)) {
			server.x("xsetroot", "-cursor_name", "left_ptr");
			connect(server.port, "cursor", null, EncodingType.TIGHT, ImageQuality.HIGH_QUALITY);
			assertTrue(Host.until(() -> DataDelegate.desktopIsShown, 10000));
			DesktopActivity desktop = Host.top(DesktopActivity.class);
			CursorView cursorView = desktop.findViewById(R.id.cursor_view);
			// The tap moves the remote pointer, which is when Xvnc sends the cursor shape.
			tap(desktop.findViewById(R.id.desktop_layout), 100, 100);
			assertTrue(Host.until(() -> cursorPixels(cursorView) != null && cursorPixels(cursorView).length > 0, 5000));
			// the arrow: black on a white outline, clear around it
			int black = 0, white = 0, clear = 0;
			for (int pixel : cursorPixels(cursorView)) {
				black += pixel == Color.BLACK ? 1 : 0;
				white += pixel == Color.WHITE ? 1 : 0;
				clear += Color.alpha(pixel) == 0 ? 1 : 0;
			}
			// Each of black, white and fully transparent pixels must number more than 10.
			assertTrue(black + " black, " + white + " white, " + clear + " clear", black > 10 && white > 10 && clear > 10);
		}
	}

	/** At a density other than 200 dpi the scaled cursor's hotspot, the centre of a cross, still lands on the tapped point. */
	@Test
	@Config(qualifiers = "xxhdpi")
	public void remoteCursorHotspotLandsOnThePointer() throws Exception {
		try (VncServer server = VncServer.start("cross", null)) {
			server.x("xsetroot", "-cursor_name", "crosshair");
			connect(server.port, "cross", null, EncodingType.TIGHT, ImageQuality.HIGH_QUALITY);
			CursorView cursorView = awaitDesktop().findViewById(R.id.cursor_view);
			// The cursor view is drawn into a bitmap of its own, and opaque pixels are looked for
			// around the tapped point (600, 800).
			tap(Host.top().findViewById(R.id.desktop_layout), 600, 800);
			assertTrue(Host.until(() -> cursorPixels(cursorView) != null, 5000));
			Bitmap drawn = Bitmap.createBitmap(960, 1410, Bitmap.Config.ARGB_8888);
			cursorView.draw(new Canvas(drawn));
			// the cross seen along a row and a column just left of and above the tool drawn from the point on
			float[] sums = new float[4];
			// Scans x 560 to 639 along row 795 and y 760 to 839 along column 595. The opaque
			// positions' mean gives the cross's centre; e.g. opaque x 598 to 602 sum to 3000 over
			// 5, giving 600, within 3 of the tap.
			for (int i = 0; i < 80; i++) {
				sums[0] += Color.alpha(drawn.getPixel(560 + i, 795)) > 0 ? 560 + i : 0;
				sums[1] += Color.alpha(drawn.getPixel(560 + i, 795)) > 0 ? 1 : 0;
				sums[2] += Color.alpha(drawn.getPixel(595, 760 + i)) > 0 ? 760 + i : 0;
				sums[3] += Color.alpha(drawn.getPixel(595, 760 + i)) > 0 ? 1 : 0;
			}
			assertEquals(600, sums[0] / sums[1], 3);
			assertEquals(800, sums[2] / sums[3], 3);
		}
	}

	/** Seeds a row and taps it in the launcher's list; returns the row's id. */
	static String connect(int port, String name, String password, EncodingType encoding, ImageQuality quality) {
		// The password and encoding are set after construction; the new row is expected to be the
		// first in the list that openFirstRow taps.
		ConnectionItemSettings settings = new ConnectionItemSettings("127.0.0.1", port, quality, 0, name, null, null, 0, null, false);
		settings.setPassword(password);
		settings.setEncoder(encoding.getId());
		String id = save(settings);
		openFirstRow();
		return id;
	}

	/** The dialog of the fragment with the tag on the top activity, once it shows. */
	static AlertDialog dialog(String tag) {
		// A one-element array lets the lambda hand the found fragment back; the wait succeeds only
		// once its dialog exists and is showing, up to 10 s.
		DialogFragment[] fragment = {null};
		assertTrue(tag, Host.until(() -> Host.top() instanceof FragmentActivity
				&& (fragment[0] = (DialogFragment) ((FragmentActivity) Host.top()).getSupportFragmentManager().findFragmentByTag(tag)) != null
				&& fragment[0].getDialog() != null && fragment[0].getDialog().isShowing(), 10000));
		return (AlertDialog) fragment[0].getDialog();
	}

	/** The remote screen as the desktop view draws it. */
	static Bitmap screen() {
		DesktopActivity desktop = Host.top(DesktopActivity.class);
		// Null when no DesktopActivity is on top or its drawable is not a bitmap yet.
		ImageView view = desktop == null ? null : desktop.findViewById(R.id.desktop_canvas);
		return view != null && view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	static int pixel(int x, int y) {
		Bitmap screen = screen();
		// A missing or recycled bitmap reads as 0, whose alpha is 0, so near fails and polling
		// goes on.
		return screen == null || screen.isRecycled() ? 0 : screen.getPixel(x, y);
	}

	static boolean near(int color, int expected, int tolerance) {
		// Needs full opacity and each channel within the tolerance; e.g. 0xFFF80404 against red
		// with 8 passes, since the differences are 7, 4 and 4.
		return Color.alpha(color) == 255 && Math.abs(Color.red(color) - Color.red(expected)) <= tolerance
				&& Math.abs(Color.green(color) - Color.green(expected)) <= tolerance
				&& Math.abs(Color.blue(color) - Color.blue(expected)) <= tolerance;
	}

	static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down and up share one down time, the up 50 ms later, and the pause after lets the app
		// handle them.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		Host.run(100);
	}

	/** What an X client prints on the server's display. */
	static String out(VncServer server, String... command) {
		try {
			// readAllBytes waits for the client to end its output; an IOException comes back as
			// text, so a poll just compares unequal.
			return new String(server.xStart(command).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return e.toString();
		}
	}

	private static int[] cursorPixels(CursorView view) {
		try {
			// The cursor's pixel array is read from a private field by reflection; a missing field
			// fails the test.
			java.lang.reflect.Field pixels = CursorView.class.getDeclaredField("pixels");
			pixels.setAccessible(true);
			return (int[]) pixels.get(view);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void relay(Socket from, Socket to) {
		// Both sockets are closed when this direction ends, which also stops the relay running the
		// other way.
		try (Socket in = from; Socket out = to) {
			in.getInputStream().transferTo(out.getOutputStream());
		} catch (IOException ended) {
			// one side closed
		}
	}
}
