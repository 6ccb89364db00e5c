/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.rfb.client;

import com.ralrolor.exceptions.TransportException;
import com.ralrolor.transport.Transport;

public class PointerEventMessage implements ClientToServerMessage {
	private final byte buttonMask;
	private final short x, y;

	public PointerEventMessage(byte buttonMask, short x, short y) {
		this.buttonMask = buttonMask;
		this.x = x;
		this.y = y;
	}

	@Override
	public void send(Transport transport) throws TransportException {
		transport.writeByte(ClientMessageType.POINTER_EVENT.id).writeByte(buttonMask)
				.writeInt16(x).writeInt16(y).flush();
	}
}
