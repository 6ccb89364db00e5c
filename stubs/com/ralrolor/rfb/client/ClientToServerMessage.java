/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.rfb.client;

import com.ralrolor.exceptions.TransportException;
import com.ralrolor.transport.Transport;

public interface ClientToServerMessage {
	/** Writes the whole message and flushes it. */
	void send(Transport transport) throws TransportException;
}
