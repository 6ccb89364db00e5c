/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.core;

public interface IChangeSettingsListener {
	void settingsChanged(SettingsChangedEvent event);
}
