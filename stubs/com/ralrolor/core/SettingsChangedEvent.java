/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.core;

import java.util.EventObject;

public class SettingsChangedEvent extends EventObject {
	public SettingsChangedEvent(Object source) {
		super(source);
	}
}
