/*
 * Exercises export and import of saved connections through LoginActivity's row context menu and
 * its drawer. Whatever the app hands to other apps (shares, file pickers) is read back from
 * Host.outside, the list where Host records intents for classes outside the app. One exported .vnc
 * file, a zip of all rows and a zip built by hand are compared by content. Rows are checked after
 * a relaunch, so the imports must outlast the activity.
 */
package com.ralrolor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;
import com.ralrolor.common.backend.connection.ImageQuality;
import com.ralrolor.common.backend.storage.ConnectionItemSettings;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Export one connection as .vnc, export all as a zip, import that zip. */
public class ExportImportTest extends AppTest {

	/** Also a zip from elsewhere, whose .vnc file has no quality line: it imports with Auto quality. */
	@Test
	public void exportOneExportAllAndImportTheZip() throws Exception {
		save("office", "10.0.0.7", 5903);
		save("lab", "lab.example", 5900);
		LoginActivity list = Host.launch(new Intent(Intent.ACTION_MAIN));

		ConnectionListTest.contextMenu(list, ConnectionListTest.positionOf(list, "office"), list.getString(R.string.export));
		Uri vnc = shared();
		assertTrue(vnc.getPath(), vnc.getPath().endsWith(".vnc"));
		String text = new String(read(list, vnc), StandardCharsets.UTF_8);
		// The exported text starts with a [connection] section holding host and port, followed by
		// [options].
		assertTrue(text, text.startsWith("[connection]\nhost=10.0.0.7\nport=5903\n[options]\n"));

		drawer(list, R.id.export_all);
		Uri zip = shared();
		assertEquals("application/zip", Host.outside.get(Host.outside.size() - 1).getType());
		List<String> entries = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(list.getContentResolver().openInputStream(zip))) {
			// Reads each entry's whole body and ignores its name, so only contents are compared.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				entries.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		assertEquals(2, entries.size());
		// The single export's text equals one zip entry, so both paths write the same format.
		assertTrue(entries.contains(text));

		ConnectionListTest.contextMenu(list, 0, list.getString(R.string.remove_all));
		assertTrue(rows().isEmpty());
		drawer(list, R.id.import_all);
		Intent pick = Host.outside.get(Host.outside.size() - 1);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Hands the picker's result back as if the user had chosen the exported zip.
		shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(zip));
		Host.run(100);
		// A TreeSet compares the host:port pairs in any row order.
		assertEquals(new TreeSet<>(List.of("10.0.0.7:5903", "lab.example:5900")), hosts());
		Host.close();
		// Relaunching shows the imported rows were stored, not only held by the old activity.
		list = Host.launch(new Intent(Intent.ACTION_MAIN));
		assertEquals(2, ((ListView) list.findViewById(R.id.hosts_list)).getCount());

		File foreign = File.createTempFile("foreign", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(foreign))) {
			out.putNextEntry(new ZipEntry("other.vnc"));
			// This entry has no [options] section, so no quality is given for it.
			out.write("[connection]\nhost=other.example\nport=5901\n".getBytes(StandardCharsets.UTF_8));
		}
		drawer(list, R.id.import_all);
		shadowOf(list).receiveResult(Host.outside.get(Host.outside.size() - 1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(foreign)));
		Host.run(100);
		ConnectionItemSettings other = rows().stream().filter(row -> "other.example".equals(row.getHost())).findFirst().get();
		assertEquals(ImageQuality.AUTO_QUALITY, other.getImageQuality());
	}

	/** Taps the drawer item with the given id. */
	static void drawer(Activity list, int id) {
		NavigationView drawer = list.findViewById(R.id.navigation_view);
		// The menu action runs the drawer item's handler; the 100 ms of looper time lets any
		// activity it starts reach Host.
		drawer.getMenu().performIdentifierAction(id, 0);
		Host.run(100);
	}

	/** The content URI of the file last shared through the app's FileProvider. */
	private static Uri shared() {
		// The share is the last intent sent outside. Its URI must be a content URI from the app's
		// FileProvider, carrying the read-grant flag that lets the receiving app open it.
		Intent send = Host.outside.get(Host.outside.size() - 1);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		assertEquals("com.ralrolor.rrviewer.fileprovider", uri.getAuthority());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		return uri;
	}

	private static byte[] read(Activity activity, Uri uri) throws Exception {
		try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
			return in.readAllBytes();
		}
	}

	private static TreeSet<String> hosts() {
		TreeSet<String> hosts = new TreeSet<>();
		for (ConnectionItemSettings row : rows()) {
			hosts.add(row.getHost() + ":" + row.getPort());
		}
		return hosts;
	}
}
