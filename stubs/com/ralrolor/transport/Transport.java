/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.transport;

import com.ralrolor.exceptions.ClosedConnectionException;
import com.ralrolor.exceptions.TransportException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Big-endian reads from the socket; writes are collected and sent by flush().
 */
public class Transport {
	private final Socket socket;
	private final BufferedInputStream buffered;
	private final DataInputStream in;
	private final OutputStream out;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private BaudrateMeter baudrateMeter;

	public Transport(Socket socket) throws IOException {
		this.socket = socket;
		buffered = new BufferedInputStream(socket.getInputStream(), 65536);
		in = new DataInputStream(buffered);
		out = socket.getOutputStream();
	}

	public void setBaudrateMeter(BaudrateMeter baudrateMeter) {
		this.baudrateMeter = baudrateMeter;
	}

	public int readUInt8() throws TransportException {
		return readBytes(1)[0] & 0xff;
	}

	public int readUInt16() throws TransportException {
		byte[] b = readBytes(2);
		return (b[0] & 0xff) << 8 | b[1] & 0xff;
	}

	public int readInt32() throws TransportException {
		byte[] b = readBytes(4);
		return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | b[3] & 0xff;
	}

	public byte[] readBytes(int length) throws TransportException {
		byte[] b = new byte[length];
		readBytes(b, 0, length);
		return b;
	}

	public void readBytes(byte[] b, int offset, int length) throws TransportException {
		try {
			in.readFully(b, offset, length);
		} catch (EOFException e) {
			throw new ClosedConnectionException("Connection closed by the server");
		} catch (IOException e) {
			throw new TransportException(e);
		}
		if (baudrateMeter != null) {
			baudrateMeter.count(length);
		}
	}

	public void skip(int length) throws TransportException {
		readBytes(length);
	}

	/**
	 * Waits up to timeout ms for the next byte without taking it; false when none came.
	 */
	public boolean waitForData(int timeout) throws TransportException {
		try {
			socket.setSoTimeout(timeout);
			buffered.mark(1);
			if (buffered.read() < 0) {
				throw new ClosedConnectionException("Connection closed by the server");
			}
			buffered.reset();
			return true;
		} catch (SocketTimeoutException e) {
			return false;
		} catch (IOException e) {
			throw new TransportException(e);
		} finally {
			try {
				socket.setSoTimeout(0);
			} catch (IOException ignored) {
			}
		}
	}

	public Transport writeByte(int b) {
		pending.write(b);
		return this;
	}

	public Transport writeInt16(int v) {
		return writeByte(v >> 8).writeByte(v);
	}

	public Transport writeInt32(int v) {
		return writeInt16(v >> 16).writeInt16(v);
	}

	public Transport zero(int count) {
		return write(new byte[count]);
	}

	public Transport write(byte[] b) {
		pending.write(b, 0, b.length);
		return this;
	}

	public void flush() throws TransportException {
		try {
			pending.writeTo(out);
			out.flush();
		} catch (IOException e) {
			throw new TransportException(e);
		} finally {
			pending.reset();
		}
	}
}
