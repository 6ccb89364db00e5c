package com.ralrolor.common;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Spinner;

import com.ralrolor.common.backend.connection.ImageQuality;
import com.ralrolor.common.utils.DataDelegate;
import com.ralrolor.rfb.encoding.EncodingType;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Each encoding at each picture quality, chosen through the app, draws the server's screen
 * with its colours. One session; the Settings dialog switches, then the screen changes.
 */
public class EncodingTest extends AppTest {

	private static final String[] COLOURS = {"magenta", "cyan", "yellow", "red", "lime", "blue"};

	@Test
	public void everyEncodingAndQualityDrawsTheScreen() throws Exception {
		File folder = Files.createTempDirectory("screens").toFile();
		EncodingType[] encodings = {EncodingType.TIGHT, EncodingType.HEXTILE, EncodingType.ZRLE, EncodingType.RAW_ENCODING};
		ImageQuality[] qualities = {ImageQuality.LOW_QUALITY, ImageQuality.MEDIUM_QUALITY, ImageQuality.HIGH_QUALITY};
		try (VncServer server = VncServer.start("encodings", null)) {
			File log = new File(System.getProperty("java.io.tmpdir"), "xvnc-" + server.display + ".log");
			SessionTest.connect(server.port, "encodings", null, encodings[0], qualities[0]);
			assertTrue(Host.until(() -> DataDelegate.desktopIsShown, 10000));
			// after a pointer move Xvnc no longer draws its cursor into the screen
			SessionTest.tap(Host.top(DesktopActivity.class).findViewById(R.id.desktop_layout), 5, 5);
			for (int step = 0; step < 12; step++) {
				ImageQuality quality = qualities[step % 3];
				File screen = new File(folder, step + ".png");
				Process convert = picture(step, screen);
				if (step > 0) {
					choose(step / 3, step % 3 + 1);
					// every step changes the pixel format; the encodings follow it in the same batch
					int formats = step;
					assertTrue(Host.until(() -> count(log, "Client pixel format") > formats, 5000));
				}
				assertTrue(convert.waitFor() == 0);
				server.x("display", "-window", "root", screen.getPath());
				Bitmap expected = BitmapFactory.decodeFile(screen.getPath());
				screen.delete();
				String[] result = {""};
				Host.until(() -> (result[0] = compare(expected, quality)).isEmpty(), 5000);
				assertTrue(encodings[step / 3] + " " + quality.name() + ": " + result[0], result[0].isEmpty());
			}
			Host.top(DesktopActivity.class).onBackPressed();
			// Xvnc's statistics for the session: the picture took Tight's JPEG, palette and 2-colour paths
			assertTrue(Host.until(() -> count(log, "ComparingUpdateTracker: (") > 1, 5000));
			String stats = new String(Files.readAllBytes(log.toPath()));
			String tight = stats.replaceAll("(?s).*   Tight:\n(.*?)\n EncodeManager:   \\S.*", "$1");
			assertTrue(stats, stats.contains("Tight (JPEG):") && tight.contains("Bitmap") && tight.contains("Indexed")
					&& stats.contains("Hextile:") && stats.contains("ZRLE:") && stats.contains("Raw:"));
		}
	}

	/**
	 * Makes the step's screen: a solid background, a gradient (full colour; JPEG at high), a checkerboard and 8 bands
	 * (palettes), black lines on the background (2 colours); turned round on odd steps.
	 */
	private static Process picture(int step, File file) throws java.io.IOException {
		return new ProcessBuilder("convert", "-size", "800x600", "xc:" + COLOURS[step % COLOURS.length],
				"(", "-size", "320x120", "xc:", "-sparse-color", "Bilinear", "0,0 red 319,0 lime 0,119 blue 319,119 yellow", ")",
				"-geometry", "+0+0", "-composite", "(", "-size", "160x120", "pattern:checkerboard", ")", "-geometry", "+0+120",
				"-composite", "(", "-size", "160x120", "gradient:red-blue", "+dither", "-colors", "8", ")", "-geometry", "+160+120",
				"-composite", "(", "-size", "128x96", "pattern:hs_diagcross", "-transparent", "white", ")", "-geometry", "+480+360",
				"-composite", "-rotate", step % 2 * 180 + "", "-depth", "8", file.getPath()).start();
	}

	/** Opens Settings from the desktop menu and saves the encoding and quality at those spinner positions. */
	private static void choose(int encoding, int quality) {
		Host.top(DesktopActivity.class).findViewById(R.id.settings_button).performClick();
		AlertDialog dialog = SessionTest.dialog("Settings dialog");
		((Spinner) dialog.findViewById(R.id.choose_encoding_spinner)).setSelection(encoding);
		((Spinner) dialog.findViewById(R.id.bit_per_pixel_spinner)).setSelection(quality);
		Host.run(50);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Empty when the screen shows the picture within the tolerance of the depth and JPEG, else what differs. */
	private static String compare(Bitmap expected, ImageQuality quality) {
		Bitmap screen = SessionTest.screen();
		if (screen == null || screen.isRecycled()) {
			return "no screen";
		}
		int tolerance = quality == ImageQuality.LOW_QUALITY ? 52 : quality.isAllowJpeg() ? 32 : 16;
		Set<Integer> colours = new HashSet<>();
		for (int y = 2; y < 600; y += 6) {
			for (int x = 2; x < 800; x += 6) {
				int a = expected.getPixel(x, y), b = screen.getPixel(x, y);
				colours.add(b);
				if (!SessionTest.near(b, a, tolerance)) {
					return String.format("(%d,%d) is %08x, not %08x", x, y, b, a);
				}
			}
		}
		// 2 bits a colour give at most 64 colours; the gradient has many more
		return quality == ImageQuality.LOW_QUALITY == colours.size() <= 64 ? "" : colours.size() + " colours";
	}

	private static int count(File log, String text) {
		try {
			return new String(Files.readAllBytes(log.toPath())).split(java.util.regex.Pattern.quote(text), -1).length - 1;
		} catch (java.io.IOException e) {
			return 0;
		}
	}
}
