/*
 * Builds an RFB client cut-text message: one message-type byte, three zero padding bytes, a 32-bit
 * length, then the encoded text.
 */
package com.ralrolor.common.backend;

import com.ralrolor.exceptions.TransportException;
import com.ralrolor.rfb.client.ClientMessageType;
import com.ralrolor.rfb.client.ClientToServerMessage;
import com.ralrolor.transport.Transport;
import com.ralrolor.utils.Strings;

import java.nio.charset.Charset;

public class AndroidClientCutTextMessage implements ClientToServerMessage {
    private final byte[] bytes;

    /**
     * The text is encoded once, here, so the length sent is a byte count, not a character count.
     * Six Cyrillic letters in windows-1251 give 6 bytes, while a wider encoding gives more. A null
     * charset falls back to the platform default encoding.
     */
    public AndroidClientCutTextMessage(String text, Charset charset) {
        if (charset != null)
            bytes = Strings.getBytesWithCharset(text, charset);
        else
            bytes = text.getBytes();
    }

    @Override
    public void send(Transport transport) throws TransportException {
        transport.writeByte(ClientMessageType.CLIENT_CUT_TEXT.id).zero(3)
                .writeInt32(bytes.length).write(bytes).flush();
    }

    @Override
    public String toString() {
        // Only the byte length is printed, so logging this message does not expose clipboard
        // contents.
        return "AndroidClientCutTextMessage: [length: " + bytes.length + ", text: ...]";
    }
}
