/*
 * Each test writes the rippledb file by hand with an old schema and one row, marks it with the old
 * version, then launches the app. Launching opens the database and brings it up to version 12.
 * listed() then checks that the list shows exactly that row and that the file on disk now reports
 * version 12. The row it returns lets each test check that the row's values survived.
 */
package com.ralrolor.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import com.ralrolor.common.backend.storage.ConnectionItemSettings;
import com.ralrolor.common.utils.DataDelegate;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** A version 10 or 11 rippledb is upgraded to 12 on start; its rows are kept and listed. */
public class DatabaseUpgradeTest extends AppTest {

	/**
	 * The version 10 schema. In it the port is a text column and there are no SSH or cursor
	 * columns.
	 */
	private static final String V10 = "create table connections (_id integer primary key autoincrement, "
			+ "name text not null, host text key not null, port text not null, password text, mode integer, "
			+ "description text not null, encoder integer, allow_jpeg integer, copy_rect integer, "
			+ "last_touched_date text, bpp integer not null default 16);";
	/**
	 * The columns version 11 added. They are spliced in just before bpp, so bpp stays the last
	 * column.
	 */
	private static final String V11_COLUMNS = "cursor_position_x real, cursor_position_y real, matrix_0 real, "
			+ "matrix_1 real, matrix_2 real, matrix_3 real, matrix_4 real, matrix_5 real, matrix_6 real, "
			+ "matrix_7 real, matrix_8 real, resolution_width integer, resolution_height integer, ssh_host text, "
			+ "ssh_port int default 0, ssh_username text, ssh_password text, ssh_fingerprint text, ssh_usage int default 0";

	@Test
	public void version10IsUpgraded() {
		DataDelegate.toDefault();
		// The port is stored as the text '5902' and must come back as the int 5902.
		old(10, V10, "insert into connections (name, host, port, password, mode, description, encoder, copy_rect, bpp) "
				+ "values ('old ten', 'ten.example', '5902', 'pw', 0, 'ten.example (port 5902)', 7, 1, 24)");
		ConnectionItemSettings row = listed("old ten", "ten.example (port 5902)");
		assertEquals("ten.example", row.getHost());
		assertEquals(5902, row.getPort());
		assertEquals("pw", row.getPassword());
		assertEquals(7, row.getEncoder());
	}

	@Test
	public void version11IsUpgraded() {
		DataDelegate.toDefault();
		// Builds the version 11 schema by putting V11_COLUMNS ahead of the bpp definition in V10.
		old(11, V10.replace("bpp integer", V11_COLUMNS + ", bpp integer"),
				"insert into connections (name, host, port, mode, description, ssh_usage, ssh_host, ssh_port, ssh_username) "
				+ "values ('old eleven', 'localhost', '5900', 0, 'localhost', 1, 'gw.example', 2222, 'me')");
		ConnectionItemSettings row = listed("old eleven", "localhost");
		// An ssh_usage value of 1 is read back as SSH in use.
		assertEquals(true, row.isUseSsh());
		assertEquals("gw.example", row.getSshHostName());
		assertEquals(2222, row.getSshPortNumber());
		assertEquals("me", row.getSshUserName());
	}

	/** Writes rippledb at the given version with the given schema and row, as that version of the app left it. */
	private static void old(int version, String schema, String insert) {
		Context app = RuntimeEnvironment.getApplication();
		File file = app.getDatabasePath("rippledb");
		// The databases folder may not exist yet in a fresh test environment, so it is created
		// before the file is opened.
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL(schema);
		db.execSQL(insert);
		// Sets SQLite's user_version to the old number, the version the upgrade starts from.
		db.setVersion(version);
		db.close();
	}

	/** Starts the app, checks the only row in the list and the database version, returns the row. */
	private static ConnectionItemSettings listed(String name, String description) {
		LoginActivity list = Host.launch(new Intent(Intent.ACTION_MAIN));
		ListView hosts = list.findViewById(R.id.hosts_list);
		// Exactly one row, so the upgrade kept the seeded row and added none.
		assertEquals(1, hosts.getCount());
		View row = ConnectionListTest.rowView(list, 0);
		assertEquals(name, ConnectionListTest.text(row, R.id.item_name));
		assertEquals(description, ConnectionListTest.text(row, R.id.item_description));
		// A separate read-only connection reads the version the app left in the file.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(list.getDatabasePath("rippledb").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(12, db.getVersion());
		db.close();
		// The adapter's item is returned, so the field checks read what the list loaded from the
		// upgraded table.
		return (ConnectionItemSettings) hosts.getItemAtPosition(0);
	}
}
