/*
 * Reads VNC connection settings from a URI's host, port and query parameters. Each getter parses
 * its own parameter on its own, so callers can ask for any subset in any order. Absent values get
 * defaults: the host for names, 2 for security type and hash algorithm, the SSH port constant, and
 * true for saving. Values present but not integers throw UriParseException wrapping the
 * NumberFormatException.
 */
package com.ralrolor.common.backend;

import android.net.Uri;

import com.ralrolor.common.backend.connection.Connection;
import com.ralrolor.common.backend.connection.ImageQuality;
import com.ralrolor.common.utils.UriParseException;

public class VncUriScheme {
	public static final String CONNECTION_NAME_PARAM = "ConnectionName";
    public static final String VNC_USERNAME_PARAM = "VncUsername";
	public static final String VNC_PASSWORD_PARAM = "VncPassword";
	public static final String SECURITY_TYPE_PARAM = "SecurityType";

	public static final String SSH_HOST_PARAM = "SshHost";
	public static final String SSH_PORT_PARAM = "SshPort";
	public static final String SSH_USERNAME_PARAM = "SshUsername";
	public static final String SSH_PASSWORD_PARAM = "SshPassword";

	public static final String ID_HASH_ALGORITHM_PARAM = "IdHashAlgorithm";
	public static final String ID_HASH_PARAM = "IdHash";

	public static final String COLOR_MODEL_PARAM = "ColorModel";
	public static final String VIEW_ONLY_PARAM = "ViewOnly";
    public static final String SAVE_CONNECTION_PARAM = "SaveConnection";
    public static final String LAUNCH_KEY_PARAM = "LaunchKey";

	public static String getHost(Uri uri) {
		return uri.getHost();
	}

	public static int getPort(Uri uri) throws UriParseException {
		// Android's Uri returns -1 when the URI has no explicit port, so callers must handle that
		// value.
		return uri.getPort();
	}

	public static String getConnectionName(Uri uri) {
		String name = uri.getQueryParameter(CONNECTION_NAME_PARAM);
		// Without a ConnectionName parameter, the host is used as the display name.
		return name == null ? getHost(uri) : name;
	}

	public static String getVncUsername(Uri uri) {
		return uri.getQueryParameter(VNC_USERNAME_PARAM);
	}

	public static String getVncPassword(Uri uri) {
		return uri.getQueryParameter(VNC_PASSWORD_PARAM);
	}

	public static int getSecurityType(Uri uri) throws UriParseException {
		// Both branches below assign, so this initial value is never returned.
		int securityType = Integer.MIN_VALUE;
		String value = uri.getQueryParameter(SECURITY_TYPE_PARAM);
		if (value != null) {
			try {
				securityType = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				throw new UriParseException("Could not get Security Type: ", e );
			}
		} else {
			securityType = 2;
		}
		return securityType;
	}

	public static boolean useSSH(Uri uri) {
		String sshUser = uri.getQueryParameter(SSH_USERNAME_PARAM);
		// SSH is used only when a non-empty SshUsername is present. SshHost alone does not turn it
		// on.
		return (sshUser != null && !"".equals(sshUser));
	}

	public static String getSshHost(Uri uri) {
		String sshHost = uri.getQueryParameter(SSH_HOST_PARAM);
		// Falls back to the VNC host when SshHost is absent.
		return sshHost == null ? getHost(uri) : sshHost;
	}

	public static int getSshPort(Uri uri) throws UriParseException {
		int sshPort = Connection.DEFAULT_SSH_PORT;
		String value = uri.getQueryParameter(SSH_PORT_PARAM);
		if (value != null) {
			try {
				sshPort = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				throw new UriParseException("Could not get SSH Port parameter: ", e );
			}
		}
		return sshPort;
	}

	public static String getSshUsername(Uri uri) {
		return uri.getQueryParameter(SSH_USERNAME_PARAM);
	}

	public static String getSshPassword(Uri uri) {
		return uri.getQueryParameter(SSH_PASSWORD_PARAM);
	}

	public static int getIdHashAlgorithm(Uri uri) throws UriParseException {
        int algorithm = 2;
		String value = uri.getQueryParameter(ID_HASH_ALGORITHM_PARAM);
		if (value != null) {
			try {
				algorithm = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				throw new UriParseException("Could not get ID Hash Algorithm parameter: ", e );
			}
		}
		return algorithm;
	}

	public static String getIdHash(Uri uri) {
		return uri.getQueryParameter(ID_HASH_PARAM);
	}

	public static ImageQuality getImageQuality(Uri uri) throws UriParseException {
		String value = uri.getQueryParameter(COLOR_MODEL_PARAM);
		if (value != null) {
			try {
				// only validated; the quality is always automatic
				Integer.parseInt(value);
			} catch (NumberFormatException e) {
				throw new UriParseException("Could not get Color Model parameter: ", e );
			}
		}

		return ImageQuality.AUTO_QUALITY;
	}

	public static boolean isViewOnly(Uri uri) {
		String viewOnly = uri.getQueryParameter(VIEW_ONLY_PARAM);
		// Only the exact lowercase string "true" enables view-only; "TRUE" or "1" give false.
		return (viewOnly != null && "true".equals(viewOnly));
	}

    public static boolean isSaveConnection(Uri uri) {
        String savingConnection = uri.getQueryParameter(SAVE_CONNECTION_PARAM);
        // Saving is on by default: an absent parameter or "true" gives true, and any other value,
        // even "TRUE", gives false.
        return (savingConnection == null || "true".equals(savingConnection));
    }

    public static String getLaunchKey(Uri uri) {
        return uri.getQueryParameter(LAUNCH_KEY_PARAM);
    }
}
