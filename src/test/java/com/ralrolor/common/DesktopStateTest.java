/*
 * Runs three Robolectric tests against a VncServer that each test starts and closes with
 * try-with-resources, using Host to step the main looper until a condition holds. The view-state
 * test sets the tool position, zoom, pin, view-only and tool visibility, leaves with Back and
 * reconnects. It then turns clicks into remote coordinates to check what came back. The other two
 * tests check that the same activity survives a rotation and that the Screenshot and About menu
 * items work.
 */
package com.ralrolor.common;

import static com.ralrolor.common.DesktopControlTest.connect;
import static com.ralrolor.common.DesktopControlTest.drag;
import static com.ralrolor.common.DesktopControlTest.menu;
import static com.ralrolor.common.DesktopControlTest.reconnect;
import static com.ralrolor.common.DesktopControlTest.tap;
import static com.ralrolor.common.DesktopControlTest.tapTool;
import static com.ralrolor.common.DesktopControlTest.tapToolRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ralrolor.common.DesktopControlTest.Buttons;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.IntSupplier;

/**
 * Back saves the view state, and the next connect to the same resolution restores it; also
 * Screenshot and About. Native graphics, so the window draws the remote screen a screenshot takes.
 */
public class DesktopStateTest extends AppTest {

	/**
	 * Fails unless, within 5 s of looper steps, Back has put LoginActivity on top; later steps
	 * read the host list from that activity.
	 */
	private static void back(DesktopActivity desktop) {
		desktop.onBackPressed();
		assertTrue(Host.until(() -> Host.top() instanceof LoginActivity, 5000));
	}

	/**
	 * Tool moved to (101,61), fit (scale 0.4), pinned, view-only, tool hidden; Back. The next
	 * session has them all: a click of the tool lands at (101,61)/0.4. After the server changes
	 * to 640x480, the saved zoom is not used (scale 320/480) but pin still is.
	 */
	@Test
	public void backSavesViewStateAndSameResolutionRestoresIt() throws Exception {
		try (VncServer server = VncServer.start("state", null); Buttons buttons = new Buttons(server)) {
			// Counts live threads whose stack includes InvalidateThread.run; comparing with the
			// count taken before connect checks that this session's threads ended, whatever other
			// tests left running.
			IntSupplier redrawLoops = () -> (int) Thread.getAllStackTraces().values().stream()
					.filter(stack -> Arrays.toString(stack).contains("InvalidateThread.run")).count();
			int before = redrawLoops.getAsInt();
			DesktopActivity desktop = connect(server, 0);
			View root = desktop.findViewById(R.id.desktop_layout);
			tapTool(desktop);
			// The drag moves the tool by (161-60, 149-88) = (101, 61).
			drag(root, 60, 88, 161, 149);
			menu(desktop, R.id.fit_to_screen_button);
			menu(desktop, R.id.pin_screen_button);
			tapToolRow(desktop, 0);
			menu(desktop, R.id.hide_mouse_tool_button);
			back(desktop);
			assertTrue("the session's redraw loops end", Host.until(() -> redrawLoops.getAsInt() <= before, 3000));
			ListView list = Host.top().findViewById(R.id.hosts_list);
			// Builds row 0's view through the adapter; the ", View only)" suffix shows the
			// view-only toggle was stored with the connection.
			String description = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_description)).getText().toString();
			assertTrue(description, description.endsWith(", View only)"));
			buttons.take("");

			desktop = reconnect();
			root = desktop.findViewById(R.id.desktop_layout);
			assertEquals("Unpin screen", ((Button) desktop.findViewById(R.id.pin_screen_button)).getText().toString());
			assertEquals("Show mouse tool", ((Button) desktop.findViewById(R.id.hide_mouse_tool_button)).getText().toString());
			tap(root, 261, 21);
			// With the tool hidden and view-only restored, a tap sends no button events to the
			// server.
			assertEquals("", buttons.take(""));
			menu(desktop, R.id.hide_mouse_tool_button);
			tapTool(desktop);
			tapToolRow(desktop, 0);
			// Taps inside the tool, 20 and 14 pixels past its corner; the click lands at the
			// tool's (101, 61), and at scale 0.4 that is remote (101/0.4, 61/0.4) = (252.5,
			// 152.5), cut to (252, 152).
			tap(root, 101 + 20, 61 + 14);
			assertEquals("+1@252,152 -1@252,152", buttons.take("-1@"));
			// A plain tap at (261, 21) maps the same way: 261/0.4 = 652.5 and 21/0.4 = 52.5 give
			// (652, 52).
			tap(root, 261, 21);
			assertEquals("+1@652,52 -1@652,52", buttons.take("-1@"));
			back(desktop);

			// Changes the remote resolution, so the next session's resolution no longer matches
			// the saved one.
			server.x("xrandr", "-s", "640x480");
			root = reconnect().findViewById(R.id.desktop_layout);
			// Scale is now 320/480, so (21, 261) becomes (21*1.5, 261*1.5) = (31.5, 391.5), cut to
			// (31, 391).
			tap(root, 21, 261);
			assertEquals("+1@31,391 -1@31,391", buttons.take("-1@"));
		}
	}

	/** Turning the phone keeps the activity and its session, which draws the remote screen in the 470x320 window. */
	@Test
	public void rotationKeepsTheSession() throws Exception {
		try (VncServer server = VncServer.start("turn", null)) {
			DesktopActivity desktop = connect(server, 0);
			Host.rotate("land");
			// The same instance after the configuration change means the activity was not
			// recreated.
			assertSame(desktop, Host.top());
			// The background turns blue only after the turn, so a blue pixel proves frames drawn
			// after rotating.
			server.x("xsetroot", "-solid", "blue");
			View root = desktop.findViewById(R.id.desktop_layout);
			Bitmap window = Bitmap.createBitmap(470, 320, Bitmap.Config.ARGB_8888);
			// Redraws the view each loop until it has the landscape size and the pixel is within 8
			// of blue.
			assertTrue(Host.until(() -> {
				root.draw(new Canvas(window));
				return root.getWidth() == 470 && root.getHeight() == 320 && SessionTest.near(window.getPixel(200, 200), Color.BLUE, 8);
			}, 10000));
		}
	}

	/** Screenshot writes the remote screen as a PNG into Pictures; About shows the app's name. */
	@Test
	public void screenshotAndAbout() throws Exception {
		try (VncServer server = VncServer.start("shot", null)) {
			server.x("xsetroot", "-solid", "red");
			DesktopActivity desktop = connect(server, 0);
			ShadowContentResolver media = shadowOf(desktop.getContentResolver());
			// The shadow resolver gives the next insert id 1, so the screenshot's URI ends in /1
			// and its bytes go into png.
			media.setNextDatabaseIdForInserts(0);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			media.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), png);
			tapTool(desktop);
			menu(desktop, R.id.screenshot_button);
			// The dialog shown while saving must be visible before the looper runs on.
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			File shots = Files.createTempDirectory("shots").toFile();
			Host.screenshots(shots);
			Host.run(200);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			ContentValues values = media.getInsertStatements().get(0).getContentValues();
			assertEquals("Pictures", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
			assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
			assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("screenshot\\d+\\.png"));
			Bitmap shot = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
			// The image is 800 pixels wide, as wide as the remote screen and not the window.
			assertEquals(800, shot.getWidth());
			// OR-ing in 0xff000000 forces full alpha, so only the RGB of the centre pixel is
			// compared.
			assertEquals(Color.RED, shot.getPixel(400, 300) | 0xff000000);

			menu(desktop, R.id.about_button);
			DialogFragment about = (DialogFragment) desktop.getSupportFragmentManager().findFragmentByTag("About dialog");
			assertEquals("RR Viewer PRO", ((TextView) about.getDialog().findViewById(R.id.title)).getText().toString());
		}
	}
}
