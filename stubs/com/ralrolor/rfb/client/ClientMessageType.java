/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.rfb.client;

public enum ClientMessageType {
	SET_PIXEL_FORMAT(0),
	SET_ENCODINGS(2),
	FRAMEBUFFER_UPDATE_REQUEST(3),
	KEY_EVENT(4),
	POINTER_EVENT(5),
	CLIENT_CUT_TEXT(6);

	public final int id;

	ClientMessageType(int id) {
		this.id = id;
	}
}
