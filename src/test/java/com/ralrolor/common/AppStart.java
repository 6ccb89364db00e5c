package com.ralrolor.common;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app under Robolectric, its host here (not part of the test run):
 * mvn -q test -Dtest=AppStart [-Duri=vnc://127.0.0.1:5951] [-Dseconds=10]
 * Launches the launcher activity (with the vnc:// URI as its data when given), does the host's
 * part for the given time and writes a PNG of each window shown to target/start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		String uri = System.getProperty("uri", "");
		Intent intent = uri.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		Host.launch(intent);
		Host.run(Long.getLong("seconds", 10) * 1000);
		File folder = new File("target/start");
		File[] old = folder.listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
		for (File file : Host.screenshots(folder)) {
			System.out.println("Window: " + file);
		}
		Host.close();
	}
}
