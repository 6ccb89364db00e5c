package com.ralrolor.common;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.ralrolor.common.backend.connection.ImageQuality;
import com.ralrolor.common.backend.storage.ConnectionItemSettings;
import com.ralrolor.common.backend.storage.ConnectionsDBAdapter;
import com.ralrolor.common.utils.DataDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * Base of the app's tests: each starts with the app's static state as a new process has it and
 * ends with the app closed (Host.close). Rows are seeded and read through the app's own adapter.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

	@Before
	public void resetAppState() {
		DataDelegate.toDefault();
		DataDelegate.desktopIsShown = false;
		DataDelegate.shouldDeleteConnection = false;
		DataDelegate.dispatcherConnectionId = null;
		LoginActivity.message = "";
	}

	@After
	public void closeApp() {
		Host.close();
	}

	/** Starts the launcher and taps the first saved connection, as a user opens it. */
	static LoginActivity openFirstRow() {
		LoginActivity login = Host.launch(new Intent(Intent.ACTION_MAIN));
		ListView list = login.findViewById(R.id.hosts_list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return login;
	}

	/** Waits for the remote screen of the session just opened and lets it settle. */
	static DesktopActivity awaitDesktop() {
		assertTrue("session up", Host.until(() -> DataDelegate.desktopIsShown, 10000));
		Host.run(800);
		return Host.top(DesktopActivity.class);
	}

	static ConnectionsDBAdapter db() {
		return new ConnectionsDBAdapter(RuntimeEnvironment.getApplication()).open();
	}

	/** Saves a plain row (auto quality) and returns its id. */
	static String save(String name, String host, int port) {
		ConnectionItemSettings row = new ConnectionItemSettings();
		row.setName(name);
		row.setHost(host);
		row.setPort(port);
		row.setImageQuality(ImageQuality.AUTO_QUALITY);
		return save(row);
	}

	/** Saves the row and returns its id. */
	static String save(ConnectionItemSettings row) {
		ConnectionsDBAdapter db = db();
		String id = db.saveConnection(row);
		db.close();
		return id;
	}

	static ConnectionItemSettings row(String id) {
		ConnectionsDBAdapter db = db();
		ConnectionItemSettings row = db.getConnectionItemSettings(id);
		db.close();
		return row;
	}

	static List<ConnectionItemSettings> rows() {
		ConnectionsDBAdapter db = db();
		List<ConnectionItemSettings> rows = db.selectAllRows();
		db.close();
		return rows;
	}
}
