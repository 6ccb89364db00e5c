/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.rfb;

import com.ralrolor.core.IChangeSettingsListener;

public interface ClipboardController extends IChangeSettingsListener {
	/** Receives the bytes of a ServerCutText message. */
	void updateSystemClipboard(byte[] bytes);

	String getClipboardText();

	String getRenewedClipboardText();

	void setEnabled(boolean enabled);
}
