/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.rfb.client;

import com.ralrolor.exceptions.TransportException;
import com.ralrolor.transport.Transport;

public class KeyEventMessage implements ClientToServerMessage {
	private final int keysym;
	private final boolean down;

	public KeyEventMessage(int keysym, boolean down) {
		this.keysym = keysym;
		this.down = down;
	}

	@Override
	public void send(Transport transport) throws TransportException {
		transport.writeByte(ClientMessageType.KEY_EVENT.id).writeByte(down ? 1 : 0).zero(2)
				.writeInt32(keysym).flush();
	}
}
