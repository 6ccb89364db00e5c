package com.ralrolor.common.utils;

import com.ralrolor.common.backend.ViewerMode;
import com.ralrolor.common.backend.connection.Connection;
import com.ralrolor.common.backend.connection.ImageQuality;

/**
 * Process-wide shared state held in static fields; it lasts as long as the process and is not
 * saved.
 */
public abstract class DataDelegate {
	public static final String CONNECTIONS_VIEW = "connections";
	public static final String DESKTOP_VIEW = "desktop";
	public static final String REMOTE_RIPPLE_TAG = "Remote Ripple";
	public static final String RAN_ONCE = "ran-once-flag";
	/** Display name of the connection being opened. */
	public static String name;
	/** Host of the connection being opened. */
	public static String host;
	/** VNC password of the connection being opened, or null. */
	public static String password;
	/** VNC port of the connection being opened. */
	public static int port;
	/** ViewerMode value of the connection being opened. */
	public static int mode;

	/**
	 * Resets the connection fields: empty name and host, port 5900, mode 0, no password.
	 */
	public static void toDefault() {
		DataDelegate.name = "";
		DataDelegate.host = "";
		DataDelegate.port = Connection.DEFAULT_PORT_NUMBER;
		DataDelegate.mode = ViewerMode.BASIC_MODE;
		DataDelegate.password = null;
	}

	static {
		// Runs once, when the class loads, so the fields have defaults before first use.
		DataDelegate.toDefault();
	}

	public static boolean premium;
	public static String price;
	public static String canBuyHere;
	public static int dpi;

	public static ImageQuality currentImageQuality = ImageQuality.AUTO_QUALITY;

	public static String lastView;

	/** Row id in the connections table of the connection being opened. */
	public static String currentConnectionID;

	public static long startTime = 0;

	public static boolean shouldDeleteConnection = false;

	/**
	 * Tells whether desktop is currently being shown.
	 */
	public static boolean desktopIsShown = false;

	public static int target_group;

	/**
	 * Local end of the SSH tunnel, which the RFB connection uses when SSH is on.
	 */
	public static int sshPort = -1;
	
	public static String hostSuffix;

	public static String dispatcherConnectionId;
}
