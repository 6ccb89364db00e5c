/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.rfb;

public interface IRfbSessionListener {
	/** Called when the session ends by itself, with a message naming the cause. */
	void rfbSessionStopped(String reason);
}
