package com.ralrolor.common;

import static com.ralrolor.common.DesktopControlTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ImageView;

import com.ralrolor.common.backend.connection.ImageQuality;
import com.ralrolor.common.backend.keyboard.KeyboardEmulator;
import com.ralrolor.common.backend.storage.ConnectionItemSettings;

import org.junit.After;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** Keyboard and touch gestures: what the user does reaches the X server, seen by xev. */
public class RemoteInputTest extends AppTest {

	private final StringBuffer seen = new StringBuffer();
	private Process xev;

	@After
	public void close() {
		if (xev != null) {
			xev.destroy();
		}
	}

	/** Seeds a row (Tight) for the port, taps it in the launcher's list and waits for the remote screen. */
	static DesktopActivity connect(int port, ImageQuality quality) {
		ConnectionItemSettings row = new ConnectionItemSettings("127.0.0.1", port, quality, 0, "desk",
				null, null, 0, null, false);
		row.setEncoder(7);
		save(row);
		openFirstRow();
		return awaitDesktop();
	}

	/** Runs xev on the root window; each event is logged as "KeyPress a", "ButtonPress 1@x,y" or "Motion 0x100@x,y". */
	private void watch(VncServer server) throws Exception {
		xev = server.xStart("xev", "-root", "-event", "keyboard", "-event", "mouse");
		Process process = xev;
		new Thread(() -> {
			try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line, kind = null, at = "";
				while ((line = lines.readLine()) != null) {
					if (line.matches("^(Key|Button)(Press|Release) event.*|^MotionNotify.*")) {
						kind = line.startsWith("Motion") ? "Motion" : line.substring(0, line.indexOf(' '));
					} else if (kind != null && line.contains("root:(")) {
						at = line.replaceAll(".*root:\\((\\d+,\\d+)\\).*", "$1");
					} else if (kind != null && line.contains("state ")) {
						String what = line.contains("keysym") ? line.replaceAll(".*keysym 0x\\w+, (\\w+)\\).*", "$1")
								: line.contains("button ") ? line.replaceAll(".*button (\\d+).*", "$1") + "@" + at
								: line.replaceAll(".*state (0x\\w+).*", "$1") + "@" + at;
						seen.append(kind).append(' ').append(what).append('\n');
						kind = null;
					}
				}
			} catch (java.io.IOException ended) {
				// xev stopped
			}
		}).start();
		Thread.sleep(300);
	}

	/** Waits until the log holds the text, then returns the log and clears it. */
	private String events(String expected) {
		Host.until(() -> seen.toString().contains(expected), 5000);
		String events = seen.toString();
		seen.setLength(0);
		return events;
	}

	private static String presses(String events) {
		StringBuilder keys = new StringBuilder();
		for (String line : events.split("\n")) {
			if (line.startsWith("KeyPress ")) {
				keys.append(line.substring(9)).append(' ');
			}
		}
		return keys.toString().trim();
	}

	private static void key(InputConnection ime, int code) {
		ime.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		ime.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		Host.run(50);
	}

	/** A composed word, text, Enter and Backspace from the soft keyboard, Ctrl held + a letter and Esc from the special panel, F1 and Home from the extended one; hardware Tab, F2 and Enter, each sent once. */
	@Test
	public void keyboardReachesTheServer() throws Exception {
		try (VncServer server = VncServer.start("keys", null)) {
			watch(server);
			DesktopActivity desktop = connect(server.port, ImageQuality.HIGH_QUALITY);
			KeyboardEmulator keyboard = desktop.findViewById(R.id.fake_edit_text);
			keyboard.requestFocus();
			InputConnection ime = keyboard.onCreateInputConnection(new EditorInfo());
			ime.setComposingText("h", 1);
			ime.setComposingText("hi", 1);
			ime.finishComposingText();
			ime.commitText(".", 1);
			key(ime, KeyEvent.KEYCODE_ENTER);
			key(ime, KeyEvent.KEYCODE_DEL);
			// a word the keyboard rewrites is sent again after as many backspaces as it had letters
			assertEquals("h BackSpace h i period Return BackSpace", presses(events("KeyRelease Return\nKeyPress BackSpace\nKeyRelease BackSpace")));

			desktop.findViewById(R.id.ctrl_button).performClick();
			ime.commitText("c", 1);
			desktop.findViewById(R.id.ctrl_button).performClick();
			desktop.findViewById(R.id.esc_button).performClick();
			desktop.findViewById(R.id.open_extended_functional_panel).performClick();
			desktop.findViewById(R.id.f1_button).performClick();
			desktop.findViewById(R.id.home_button).performClick();
			String events = events("KeyRelease Home");
			assertEquals("Control_L c Escape F1 Home", presses(events));
			assertTrue(events, events.indexOf("KeyRelease c") < events.indexOf("KeyRelease Control_L"));

			for (int code : new int[] {KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_F2, KeyEvent.KEYCODE_ENTER}) {
				desktop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				desktop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			}
			events = events("KeyRelease Return");
			assertEquals(events, "Tab F2 Return", presses(events));
		}
	}

	/** A view-only session sends no hardware key: neither an arrow nor a Shift that would stay held. */
	@Test
	public void viewOnlySendsNoKeys() throws Exception {
		try (VncServer server = VncServer.start("viewkeys", null)) {
			watch(server);
			DesktopActivity desktop = DesktopControlTest.connect(server, 2);
			desktop.findViewById(R.id.fake_edit_text).requestFocus();
			desktop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
			desktop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
			desktop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
			Host.run(500);
			assertEquals("", presses(events("")));
		}
	}

	/** The remote point under a device point of the desktop view. */
	private static String remote(ImageView view, float x, float y) {
		Matrix inverse = new Matrix();
		view.getImageMatrix().invert(inverse);
		float[] point = {x, y};
		inverse.mapPoints(point);
		return (int) point[0] + "," + (int) point[1];
	}

	/** Tap = left click there, two-finger tap = right click, long press + drag = left button held while moving. */
	@Test
	public void touchGesturesReachTheServer() throws Exception {
		try (VncServer server = VncServer.start("touch", null)) {
			watch(server);
			DesktopActivity desktop = connect(server.port, ImageQuality.HIGH_QUALITY);
			View root = desktop.findViewById(R.id.desktop_layout);
			ImageView screen = desktop.findViewById(R.id.desktop_canvas);
			touch(root, MotionEvent.ACTION_DOWN, 200, 200);
			touch(root, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 200, 200, 260, 240);
			touch(root, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 200, 200, 260, 240);
			touch(root, MotionEvent.ACTION_UP, 200, 200);
			String events = events("ButtonRelease 3@");
			assertTrue(events, events.contains("ButtonPress 3@") && !events.contains("ButtonPress 1@"));

			touch(root, MotionEvent.ACTION_DOWN, 150, 100);
			Host.run(1000);
			touch(root, MotionEvent.ACTION_MOVE, 150, 100);
			String from = remote(screen, 150, 100);
			touch(root, MotionEvent.ACTION_MOVE, 180, 140);
			touch(root, MotionEvent.ACTION_MOVE, 200, 160);
			String to = remote(screen, 200, 160);
			touch(root, MotionEvent.ACTION_UP, 200, 160);
			events = events("ButtonRelease 1@");
			assertTrue(events, events.contains("ButtonPress 1@" + from));
			assertTrue(events, events.contains("Motion 0x100@" + to + "\nButtonRelease 1@" + to));

			touch(root, MotionEvent.ACTION_DOWN, 250, 300);
			touch(root, MotionEvent.ACTION_UP, 250, 300);
			String at = remote(screen, 250, 300);
			events = events("ButtonRelease 1@");
			assertTrue(events, events.contains("ButtonPress 1@" + at + "\nButtonRelease 1@" + at));
		}
	}
}
