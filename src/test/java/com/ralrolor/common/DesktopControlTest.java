package com.ralrolor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.ralrolor.common.backend.connection.ImageQuality;
import com.ralrolor.common.backend.storage.ConnectionItemSettings;
import com.ralrolor.common.ui.views.CursorView;
import com.ralrolor.common.utils.DataDelegate;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The cursor tool, scroller, pin, hide/show mouse tool, fit to screen and view-only, each
 * checked at the VNC server. The screen is 320x470; an 800x600 desktop starts at scale 320/600.
 */
public class DesktopControlTest extends AppTest {

	/** Button presses (+N) and releases (-N) with the pointer position, as xev sees them on the root window. */
	static final class Buttons implements AutoCloseable {
		private final StringBuffer seen = new StringBuffer();
		private final Process xev;

		Buttons(VncServer server) throws Exception {
			xev = server.xStart("xev", "-root", "-event", "button");
			new Thread(() -> {
				try (BufferedReader lines = new BufferedReader(new InputStreamReader(xev.getInputStream()))) {
					String line;
					String kind = null;
					String at = "";
					while ((line = lines.readLine()) != null) {
						if (line.startsWith("Button")) {
							kind = line.startsWith("ButtonPress") ? "+" : "-";
						} else if (line.contains("root:(")) {
							at = line.replaceAll(".*root:\\((\\d+,\\d+)\\).*", "$1");
						} else if (kind != null && line.contains("button ")) {
							seen.append(kind).append(line.replaceAll(".*button (\\d+).*", "$1")).append('@').append(at).append(' ');
							kind = null;
						}
					}
				} catch (IOException ended) {
					// xev was stopped
				}
			}).start();
			Thread.sleep(300);
		}

		/** What arrived until the expected text was among it (at most 3 s); cleared for the next look. */
		String take(String expected) {
			Host.until(() -> seen.toString().contains(expected), 3000);
			String events = seen.toString().trim();
			seen.setLength(0);
			return events;
		}

		@Override
		public void close() {
			xev.destroy();
		}
	}

	/** The server's pointer position, "x,y". */
	static String pointer(VncServer server) throws Exception {
		Process xdotool = server.xStart("xdotool", "getmouselocation");
		return new String(xdotool.getInputStream().readAllBytes()).replaceAll("x:(\\d+) y:(\\d+)[\\s\\S]*", "$1,$2");
	}

	/** Seeds a row for the server, taps it in the launcher's list and waits for the remote screen. */
	static DesktopActivity connect(VncServer server, int mode) {
		save(new ConnectionItemSettings("127.0.0.1", server.port, ImageQuality.HIGH_QUALITY, mode, "desk",
				null, null, 0, null, false));
		return reconnect();
	}

	/** Taps the first row of the launcher's list and waits for the remote screen. */
	static DesktopActivity reconnect() {
		DataDelegate.desktopIsShown = false;
		openFirstRow();
		return awaitDesktop();
	}

	/** Fingers on the view, one per x,y pair. */
	static void touch(View view, int action, float... xy) {
		view.dispatchTouchEvent(event(action, MotionEvent.TOOL_TYPE_FINGER, 0, xy));
	}

	/** A motion event of one pointer per x,y pair, of the given tool. */
	static MotionEvent event(int action, int toolType, int buttonState, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = toolType;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, count, properties, coords, 0, buttonState, 1, 1, 0, 0, 0, 0);
	}

	/** Two fingers on the view, 200 px apart across its middle, pinched to 20 px apart. */
	static void pinchIn(View view) {
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(view, MotionEvent.ACTION_DOWN, x - 100, y);
		touch(view, MotionEvent.ACTION_POINTER_DOWN | second, x - 100, y, x + 100, y);
		touch(view, MotionEvent.ACTION_MOVE, x - 10, y, x + 10, y);
		touch(view, MotionEvent.ACTION_POINTER_UP | second, x - 10, y, x + 10, y);
		touch(view, MotionEvent.ACTION_UP, x - 10, y);
	}

	/** Runs the main looper's tasks one by one, at most the given number; whether it is then idle. */
	static boolean idleWithin(int tasks) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int task = 0; task < tasks && !looper.isIdle(); task++) {
			looper.runOneTask();
		}
		return looper.isIdle();
	}

	static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		Host.run(100);
	}

	static void drag(View view, float fromX, float fromY, float toX, float toY) {
		touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
		touch(view, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2);
		touch(view, MotionEvent.ACTION_MOVE, toX, toY);
		touch(view, MotionEvent.ACTION_UP, toX, toY);
		Host.run(300);
	}

	/** Taps the tool's circle (120x120, below its row of mouse buttons 28 px high). */
	static void tapTool(DesktopActivity desktop) {
		CursorView tool = desktop.findViewById(R.id.cursor_view);
		tap(desktop.findViewById(R.id.desktop_layout), tool.getX() + 60, tool.getY() + 88);
	}

	/** Taps a button of the tool's bottom row (view-only, keyboard, menu; 40x28 each) with the tool's buttons shown. */
	static void tapToolRow(DesktopActivity desktop, int index) {
		CursorView tool = desktop.findViewById(R.id.cursor_view);
		tap(desktop.findViewById(R.id.desktop_layout), tool.getX() + 20 + 40 * index, tool.getY() + 162);
	}

	/** Opens the main menu (with the tool's Menu button, its buttons shown, or the floating one when the tool is hidden) and taps an item. */
	static void menu(DesktopActivity desktop, int item) {
		View root = desktop.findViewById(R.id.desktop_layout);
		if (((CursorView) desktop.findViewById(R.id.cursor_view)).isMouseToolVisible()) {
			tapToolRow(desktop, 2);
		} else {
			tap(root, root.getWidth() - 24, 24);
		}
		assertEquals(View.VISIBLE, desktop.findViewById(R.id.main_menu).getVisibility());
		desktop.findViewById(item).performClick();
		Host.run(200);
	}

	/** Dragging the tool moves the remote pointer; its three buttons click there; the scroller turns the wheel. */
	@Test
	public void cursorToolAndScroller() throws Exception {
		try (VncServer server = VncServer.start("tool", null); Buttons buttons = new Buttons(server)) {
			DesktopActivity desktop = connect(server, 0);
			View root = desktop.findViewById(R.id.desktop_layout);
			CursorView tool = desktop.findViewById(R.id.cursor_view);
			tapTool(desktop);
			assertEquals(View.VISIBLE, desktop.findViewById(R.id.scroller_layout).getVisibility());
			drag(root, 60, 88, 160, 148);
			assertEquals("100.0,60.0", tool.getX() + "," + tool.getY());
			assertEquals("187,112", pointer(server));
			tap(root, tool.getX() + 20, tool.getY() + 14);
			tap(root, tool.getX() + 60, tool.getY() + 14);
			tap(root, tool.getX() + 100, tool.getY() + 14);
			assertEquals("+1@187,112 -1@187,112 +2@187,112 -2@187,112 +3@187,112 -3@187,112", buttons.take("-3@"));

			tap(desktop.findViewById(R.id.top_scroll_btn), 2, 2);
			tap(desktop.findViewById(R.id.bottom_scroll_btn), 2, 2);
			drag(desktop.findViewById(R.id.big_scroll), 5, 5, 5, 35);
			assertEquals("+4@187,112 -4@187,112 +5@187,112 -5@187,112 +5@187,112 -5@187,112", buttons.take("-5@187,112 +5"));

			// while the up button is held, the wheel turns without keeping the main thread busy
			View up = desktop.findViewById(R.id.top_scroll_btn);
			touch(up, MotionEvent.ACTION_DOWN, 2, 2);
			boolean free = idleWithin(20);
			touch(up, MotionEvent.ACTION_UP, 2, 2);
			assertTrue("main thread free", free);
		}
	}

	/**
	 * Pin makes a drag on the screen a held left button; hiding the tool swaps it for the menu
	 * button; fit shows the whole width; a pinch down to the smallest zoom settles there.
	 */
	@Test
	public void pinHideAndFitToScreen() throws Exception {
		try (VncServer server = VncServer.start("pin", null); Buttons buttons = new Buttons(server)) {
			DesktopActivity desktop = connect(server, 0);
			View root = desktop.findViewById(R.id.desktop_layout);
			Button pin = desktop.findViewById(R.id.pin_screen_button);
			tapTool(desktop);
			menu(desktop, R.id.pin_screen_button);
			assertEquals("Unpin screen", pin.getText().toString());
			drag(root, 150, 210, 230, 290);
			assertEquals("+1@281,393 -1@431,543", buttons.take("-1@"));
			tapTool(desktop);
			menu(desktop, R.id.pin_screen_button);
			assertEquals("Pin screen", pin.getText().toString());
			drag(root, 140, 380, 60, 300);
			assertEquals("", buttons.take(""));

			Button hide = desktop.findViewById(R.id.hide_mouse_tool_button);
			tapTool(desktop);
			menu(desktop, R.id.hide_mouse_tool_button);
			assertEquals("Show mouse tool", hide.getText().toString());
			assertEquals(View.GONE, desktop.findViewById(R.id.scroller_layout).getVisibility());
			CursorView tool = desktop.findViewById(R.id.cursor_view);
			tap(tool, tool.getX() + 20, tool.getY() + 14);
			assertEquals("", buttons.take(""));
			menu(desktop, R.id.hide_mouse_tool_button);
			assertEquals("Hide mouse tool", hide.getText().toString());

			menu(desktop, R.id.fit_to_screen_button);
			drag(root, tool.getX() + 60, tool.getY() + 88, 161, 149);
			assertEquals("252,152", pointer(server));

			View canvas = desktop.findViewById(R.id.desktop_canvas);
			pinchIn(canvas);
			boolean settled = idleWithin(200);
			touch(canvas, MotionEvent.ACTION_DOWN, 200, 300); // a new touch halts any settling, so the app can close
			assertTrue("the zoom settles", settled);
		}
	}

	/** A view-only session sends nothing: taps, long presses, the tool, a pinned screen and a mouse leave the server's pointer alone. */
	@Test
	public void viewOnlySendsNoInput() throws Exception {
		try (VncServer server = VncServer.start("view", null); Buttons buttons = new Buttons(server)) {
			server.x("xdotool", "mousemove", "5", "7");
			DesktopActivity desktop = connect(server, 2);
			View root = desktop.findViewById(R.id.desktop_layout);
			CursorView tool = desktop.findViewById(R.id.cursor_view);
			tapTool(desktop);
			drag(root, 60, 88, 160, 148);
			tap(root, tool.getX() + 20, tool.getY() + 14);
			tap(root, tool.getX() + 100, tool.getY() + 14);
			assertEquals(View.GONE, desktop.findViewById(R.id.scroller_layout).getVisibility());
			tap(root, 200, 300);
			touch(root, MotionEvent.ACTION_DOWN, 200, 300);
			Host.run(1200);
			touch(root, MotionEvent.ACTION_MOVE, 220, 320);
			touch(root, MotionEvent.ACTION_UP, 220, 320);
			tapTool(desktop);
			menu(desktop, R.id.pin_screen_button);
			drag(root, 160, 200, 240, 280);
			View canvas = desktop.findViewById(R.id.desktop_canvas);
			int mouse = MotionEvent.TOOL_TYPE_MOUSE;
			canvas.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, mouse, 0, 250, 400));
			canvas.onGenericMotionEvent(event(MotionEvent.ACTION_HOVER_MOVE, mouse, 0, 260, 410));
			canvas.onGenericMotionEvent(event(MotionEvent.ACTION_HOVER_EXIT, mouse, MotionEvent.BUTTON_PRIMARY, 260, 410));
			Host.run(500);
			assertEquals("", buttons.take(""));
			assertEquals("5,7", pointer(server));
		}
	}
}
