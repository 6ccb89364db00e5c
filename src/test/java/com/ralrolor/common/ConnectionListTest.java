/*
 * The tests drive the launcher list and the connection form through their views, as a user would.
 * Rows are then checked through AppTest's database helpers. Host.run after each click gives the
 * app time to start the next activity or show a dialog before the test looks. The static helpers
 * rowView, positionOf, text, byId and contextMenu find rows by name or id, so no test relies on
 * list order. DatabaseUpgradeTest uses them as well.
 */
package com.ralrolor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrolor.common.backend.storage.ConnectionItemSettings;
import com.ralrolor.common.backend.storage.ConnectionsDBAdapter;
import com.ralrolor.common.utils.DataDelegate;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** New connection, edit, and remove or remove all on the connection list. */
public class ConnectionListTest extends AppTest {

	/** The host field's checks and suffixes, Save, and a row saved as host:N that connects to Xvnc on display N. */
	@Test
	public void newConnectionIsCheckedSavedAndConnects() throws Exception {
		try (VncServer server = VncServer.start("suffix-desk", null)) {
			Host.launch(new Intent(Intent.ACTION_MAIN)).findViewById(R.id.new_connection_button).performClick();
			Host.run(100);
			NewConnectionActivity form = Host.top(NewConnectionActivity.class);
			EditText host = form.findViewById(R.id.host_edit_text);
			EditText port = form.findViewById(R.id.port_edit_text);
			// A ":N" suffix on the host sets the port to 5900+N, so "pc:1" gives 5901. A "::N"
			// suffix takes N as the port itself, so the port reads 5907.
			host.setText("pc:1");
			assertEquals("5901", port.getText().toString());
			host.setText("fe80::1::5907");
			assertEquals("5907", port.getText().toString());

			// A host containing a quote is rejected on Save: the field is emptied and the
			// host_value_error toast is shown.
			host.setText("pc'1");
			form.findViewById(R.id.save_connection).performClick();
			assertEquals("", host.getText().toString());
			assertEquals(form.getString(R.string.host_value_error), ShadowToast.getTextOfLatestToast());

			host.setText("127.0.0.1:" + server.display);
			// A non-numeric port is rejected on Save and the field is reset to 5900.
			port.setText("59a1");
			form.findViewById(R.id.save_connection).performClick();
			assertEquals("5900", port.getText().toString());
			assertEquals(form.getString(R.string.port_value_error), ShadowToast.getTextOfLatestToast());
			// A port too long for an int is rejected the same way.
			port.setText("59010000000");
			form.findViewById(R.id.save_connection).performClick();
			assertEquals("5900", port.getText().toString());
			EditText sshPort = form.findViewById(R.id.ssh_port);
			// An SSH port too long for an int is rejected too. After these four failed saves, no
			// row may exist.
			sshPort.setText("22000000000");
			form.findViewById(R.id.save_connection).performClick();
			assertEquals("5900", sshPort.getText().toString());
			assertTrue(rows().isEmpty());

			// Typing the host again recomputes the port from its display suffix, replacing the
			// 5900 left by the rejected saves.
			host.setText("127.0.0.1:" + server.display);
			assertEquals(String.valueOf(server.port), port.getText().toString());
			form.findViewById(R.id.save_connection).performClick();
			Host.run(100);
			LoginActivity list = Host.top(LoginActivity.class);
			assertNotNull(list);
			ConnectionItemSettings row = rows().get(0);
			assertEquals("127.0.0.1:" + server.display, row.getHost());
			// The description is built as the host followed by " (port N)", and the list row shows
			// exactly this text.
			assertEquals("127.0.0.1:" + server.display + " (port " + server.port + ")", row.getDescription());
			assertEquals(row.getDescription(), text(rowView(list, 0), R.id.item_description));

			ListView hosts = list.findViewById(R.id.hosts_list);
			// The row was saved with no name typed. After the session starts, its stored name must
			// be the one the server was started with.
			hosts.performItemClick(rowView(list, 0), 0, 0);
			assertTrue("session started", Host.until(() -> DataDelegate.desktopIsShown, 30000));
			assertEquals("suffix-desk", rows().get(0).getName());
		}
	}

	/** The row's edit button fills the form from the row; Save updates that same row, view-only as its switch shows. */
	@Test
	public void editUpdatesTheSameRow() {
		String id = save("office", "10.0.0.7", 5903);
		String lab = save("lab", "10.0.0.8", 5900);
		ConnectionsDBAdapter db = db();
		// Mode 2 marks the lab row as view-only.
		db.saveMode(lab, 2);
		db.close();
		LoginActivity list = Host.launch(new Intent(Intent.ACTION_MAIN));
		// Lab's form is opened and left without saving before office is edited. This checks that
		// lab's mode does not carry over into office's form: office must still save with mode 0.
		rowView(list, positionOf(list, "lab")).findViewById(R.id.item_edit_button).performClick();
		Host.run(100);
		Host.top(NewConnectionActivity.class).onBackPressed();
		Host.run(100);
		int position = positionOf(list, "office");
		rowView(list, position).findViewById(R.id.item_edit_button).performClick();
		Host.run(100);
		NewConnectionActivity form = Host.top(NewConnectionActivity.class);
		assertEquals(form.getString(R.string.edit_connection_title), form.getTitle().toString());
		assertEquals("office", ((EditText) form.findViewById(R.id.name_edit_text)).getText().toString());
		assertEquals("10.0.0.7", ((EditText) form.findViewById(R.id.host_edit_text)).getText().toString());
		EditText port = form.findViewById(R.id.port_edit_text);
		assertEquals("5903", port.getText().toString());

		((EditText) form.findViewById(R.id.name_edit_text)).setText("office 2");
		port.setText("5904");
		form.findViewById(R.id.save_connection).performClick();
		Host.run(100);
		List<ConnectionItemSettings> rows = rows();
		// Still two rows, so Save updated the office row instead of adding a new one.
		assertEquals(2, rows.size());
		ConnectionItemSettings row = byId(rows, id);
		assertEquals("office 2", row.getName());
		assertEquals(5904, row.getPort());
		assertEquals(0, row.getMode());
		assertEquals("10.0.0.7 (port 5904)", row.getDescription());
		// The list activity is looked up again after the form closes, not reused from the start of
		// the test.
		list = Host.top(LoginActivity.class);
		assertEquals("office 2", text(rowView(list, positionOf(list, "office 2")), R.id.item_name));
	}

	/** The row's remove button asks with "host::port" and removes that row; the context menu's Remove all empties the list. */
	@Test
	public void removeAndRemoveAll() {
		save("office", "10.0.0.7", 5903);
		String keep = save("lab", "10.0.0.8", 5900);
		save("home", "10.0.0.9", 5900);
		LoginActivity list = Host.launch(new Intent(Intent.ACTION_MAIN));
		// Removes the office row. Lab is kept by id so the test can check that the right row
		// survived.
		rowView(list, positionOf(list, "office")).findViewById(R.id.item_delete_button).performClick();
		Host.run(100);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The confirmation shows the host and port joined by "::".
		assertEquals("10.0.0.7::5903", ((TextView) dialog.findViewById(R.id.remove_connection_details_text)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(100);
		assertEquals(2, rows().size());
		assertNotNull(byId(rows(), keep));
		// The ListView count must drop too, not only the database row count.
		assertEquals(2, ((ListView) list.findViewById(R.id.hosts_list)).getCount());

		contextMenu(list, 0, list.getString(R.string.remove_all));
		assertTrue(rows().isEmpty());
		assertEquals(0, ((ListView) list.findViewById(R.id.hosts_list)).getCount());
		// With no rows left, the empty-list image is shown.
		assertEquals(View.VISIBLE, list.findViewById(R.id.empty_connection_list_image).getVisibility());
	}

	/** Long-presses the list row and picks the context menu item with the given title. */
	static void contextMenu(LoginActivity list, int position, String title) {
		// The long press opens the context menu as the latest dialog, shown as an AlertDialog
		// list. Its items are matched by their title text.
		rowView(list, position).performLongClick();
		Host.run(100);
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView items = ((AlertDialog) menu).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(items.getItemAtPosition(i).toString())) {
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				Host.run(100);
				return;
			}
		}
		// Reached only when no menu item has the title.
		throw new AssertionError("no context menu item " + title);
	}

	static View rowView(Activity list, int position) {
		ListView hosts = list.findViewById(R.id.hosts_list);
		// populateItems lays out the list's children under Robolectric. Without it, getChildAt
		// would find no rows.
		shadowOf(hosts).populateItems();
		// Children exist only for rows on screen, so the position is shifted by the first visible
		// one. A position that is off screen gives null.
		return hosts.getChildAt(position - hosts.getFirstVisiblePosition());
	}

	/**
	 * Returns the first row with that name, scanning the adapter items in order.
	 */
	static int positionOf(Activity list, String name) {
		ListView hosts = list.findViewById(R.id.hosts_list);
		for (int i = 0; i < hosts.getCount(); i++) {
			if (name.equals(((ConnectionItemSettings) hosts.getItemAtPosition(i)).getName())) {
				return i;
			}
		}
		// Fails the test when no row has the name.
		throw new AssertionError("no row " + name);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static ConnectionItemSettings byId(List<ConnectionItemSettings> rows, String id) {
		for (ConnectionItemSettings row : rows) {
			if (row.getId().equals(id)) {
				return row;
			}
		}
		// No row has that id.
		return null;
	}
}
