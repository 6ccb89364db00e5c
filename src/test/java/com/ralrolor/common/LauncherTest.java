/*
 * Each test seeds connection rows with save, launches the launcher with a MAIN intent through Host
 * and reads its list adapter's rows directly. A first launch with no rows shows the empty image; a
 * second launch after two saves lists both. A shadowed disconnected network turns a row click into
 * the retry dialog, and restoring the network lets its positive button reach DesktopActivity. The
 * tests that connect run a VncServer in try-with-resources so the server stops when the test ends.
 */
package com.ralrolor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ralrolor.common.ui.dialogs.NoConnectionDialog;
import com.ralrolor.common.utils.DataDelegate;

import org.junit.Test;

import androidx.fragment.app.DialogFragment;

/**
 * The launcher's list and the parts the app joins around it: no network asks to retry,
 * the last opened connection comes first and shows the thumbnail its session saved.
 */
public class LauncherTest extends AppTest {

	/**
	 * The generic findViewById infers TextView here, so callers can read a row's text without a
	 * cast.
	 */
	static TextView text(View row, int id) {
		return row.findViewById(id);
	}

	@Test
	public void listShowsSavedConnectionsOrTheEmptyImage() {
		// With nothing saved, the empty image must be visible and the toolbar must carry a
		// navigation icon.
		Activity login = Host.launch(new Intent(Intent.ACTION_MAIN));
		assertEquals(View.VISIBLE, login.findViewById(R.id.empty_connection_list_image).getVisibility());
		assertNotNull(((Toolbar) login.findViewById(R.id.toolbar)).getNavigationIcon());
		// Closed before seeding, so the two rows saved next are read by a new launch.
		Host.close();

		save("office", "10.1.2.3", 5901);
		save("home", "pc.local", 5902);
		login = Host.launch(new Intent(Intent.ACTION_MAIN));
		ListView list = login.findViewById(R.id.hosts_list);
		assertEquals(View.GONE, login.findViewById(R.id.empty_connection_list_image).getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		StringBuilder shown = new StringBuilder();
		// Row order is not asserted here, so each row's name and description are joined with '|'
		// and searched as one string; e.g. "office|" matches only a name followed by the
		// separator.
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			shown.append(text(row, R.id.item_name).getText()).append('|')
					.append(text(row, R.id.item_description).getText()).append('|');
			assertNotNull(((ImageView) row.findViewById(R.id.item_screenshot)).getDrawable());
		}
		assertTrue(shown.toString(), shown.toString().contains("office|") && shown.toString().contains("home|"));
		assertTrue(shown.toString(), shown.toString().contains("10.1.2.3") && shown.toString().contains("5902"));
	}

	/** The first run takes over the free version's backup once storage may be read, not while the prompt is open. */
	@Test
	public void firstRunWaitsForTheStoragePermission() {
		LoginActivity login = Host.launch(new Intent(Intent.ACTION_MAIN));
		SharedPreferences settings = login.getSharedPreferences("PREFERENCES_STORAGE", Context.MODE_PRIVATE);
		// Right after launch, with no storage permission, the flag is still unset.
		assertFalse(settings.getBoolean("ran-once-flag", false));
		shadowOf(login.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// the prompt closes and the list resumes, here after a Help round trip
		ExportImportTest.drawer(login, R.id.show_help_button);
		// Finishing the Help activity brings the list back to the front, and the pause lets it
		// resume before the flag is read.
		Host.top().finish();
		Host.run(100);
		assertTrue(settings.getBoolean("ran-once-flag", false));
	}

	@Test
	public void noNetworkAsksToRetryAndRetryConnects() throws Exception {
		try (VncServer server = VncServer.start("retry", null)) {
			retry(server.port);
		}
	}

	/**
	 * The row points at the test server on loopback, so once the network is marked connected again
	 * the retry has a real server to reach.
	 */
	private void retry(int port) {
		save("far", "127.0.0.1", port);
		Activity login = Host.launch(new Intent(Intent.ACTION_MAIN));
		ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		ListView list = login.findViewById(R.id.hosts_list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Host.run(100);
		DialogFragment dialog = (DialogFragment) ((androidx.fragment.app.FragmentActivity) login)
				.getSupportFragmentManager().findFragmentByTag("No connection dialog");
		assertTrue(dialog instanceof NoConnectionDialog);
		// The list is still on top, so the click with no network opened no desktop.
		assertTrue(Host.top() == login);

		// The network comes back before the positive button is pressed, so the retry can connect.
		shadowOf(network).setConnectionStatus(NetworkInfo.State.CONNECTED);
		((android.app.AlertDialog) dialog.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.until(() -> Host.top() instanceof DesktopActivity, 2000));
	}

	@Test
	public void lastOpenedComesFirstWithItsThumbnail() throws Exception {
		try (VncServer server = VncServer.start("thumbs", null)) {
			server.x("xsetroot", "-solid", "red");
			save("first", "127.0.0.1", 1);
			save("remote", "127.0.0.1", server.port);
			Activity login = Host.launch(new Intent(Intent.ACTION_MAIN));
			ListView list = login.findViewById(R.id.hosts_list);
			// Index 0 or 1, whichever row is named "remote"; before any session the order is not
			// relied on.
			int remote = text(list.getAdapter().getView(0, null, list), R.id.item_name).getText().equals("remote") ? 0 : 1;
			list.performItemClick(list.getAdapter().getView(remote, null, list), remote, remote);
			assertTrue(Host.until(() -> DataDelegate.desktopIsShown, 10000));
			// A short pause while the desktop is shown, before Back ends the session.
			Host.run(300);
			Host.top().onBackPressed();
			assertTrue(Host.until(() -> Host.top() == login, 5000));

			View first = list.getAdapter().getView(0, null, list);
			assertEquals("remote", text(first, R.id.item_name).getText().toString());
			Bitmap thumbnail = ((BitmapDrawable) ((ImageView) first.findViewById(R.id.item_screenshot)).getDrawable()).getBitmap();
			assertEquals(100, thumbnail.getHeight());
			// ORing with 0xff000000 forces the alpha byte to opaque, so only RGB is compared with
			// Color.RED; the sample is the middle column at row 50 of the 100-pixel-high
			// thumbnail.
			assertEquals(Color.RED, thumbnail.getPixel(thumbnail.getWidth() / 2, 50) | 0xff000000);
		}
	}
}
