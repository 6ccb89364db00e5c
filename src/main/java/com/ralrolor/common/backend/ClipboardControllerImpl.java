/*
 * Moves clipboard text between the Android clipboard and the remote server through the protocol.
 * The charset for both directions comes from LangCharsetMap, using the given language and a remote
 * OS fixed at construction from protocol.isMac(). Incoming server text reaches the local clipboard
 * only while enabled is true, and enabled stays false until setEnabled or settingsChanged sets it.
 * Outgoing text is sent by sendClipboardToServer whatever the flag holds, once from the
 * constructor and again whenever callers pass new text.
 */
package com.ralrolor.common.backend;

import android.text.ClipboardManager;

import com.ralrolor.common.utils.DataDelegate;
import com.ralrolor.core.SettingsChangedEvent;
import com.ralrolor.rfb.ClipboardController;
import com.ralrolor.rfb.protocol.Protocol;
import com.ralrolor.rfb.protocol.ProtocolSettings;

import java.nio.charset.Charset;

public class ClipboardControllerImpl implements ClipboardController {
    private final Protocol protocol;
    private ClipboardManager clipboard;
    private final String language;
    /**
     * Last text written to the local clipboard from the server; null until the first enabled
     * update.
     */
    private String clipboardText = null;

    /**
     * Always either MAC or WIN, so the lookup in LangCharsetMap takes one of its two branches.
     */
    private final String remoteOS;
    public final static String WIN = "win";
    public final static String MAC = "mac";

    private int copyPasteCount=0;
    private boolean enabled;
    public ClipboardControllerImpl(Protocol protocol, ClipboardManager clipboardManager, String language) {
        this.protocol = protocol;
        this.clipboard = clipboardManager;
        this.language = language;
        this.remoteOS = protocol.isMac() ? MAC : WIN;
        // lastView must be non-null here. The current local clipboard is pushed to the server at
        // construction only when the last view is "desktop".
        if (DataDelegate.lastView.equals("desktop")) {
            sendClipboardToServer(clipboardManager.getText());
        }
    }

    @Override
    public String getClipboardText() {
        return clipboardText;
    }

    @Override
    public String getRenewedClipboardText() {
        return null;
    }

    @Override
    public void settingsChanged(SettingsChangedEvent event) {
        // The event source must be a ProtocolSettings, or this cast throws ClassCastException.
        setEnabled(((ProtocolSettings) event.getSource()).isAllowClipboardTransfer());
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void updateSystemClipboard(byte[] bytes) {
        if (enabled) {
            Charset charset = LangCharsetMap.getCharsetByLanguageAndOS(language, remoteOS);
            // A null charset means no language matched, so the platform default decoding is used,
            // mirroring the encoding fallback in AndroidClientCutTextMessage.
            clipboardText = charset != null ? new String(bytes, charset) : new String(bytes);
            clipboard.setText(clipboardText);
        }
    }

    public void sendClipboardToServer(CharSequence text) {
        // A null clipboard is skipped, but empty text is still sent as a zero-length message.
        if (text != null) {
            protocol.sendMessage(new AndroidClientCutTextMessage(text.toString(),
                    LangCharsetMap.getCharsetByLanguageAndOS(language, remoteOS)));
        }
    }

    /**
     * Maps a language fragment to the charset for each remote OS. Entries are tried in declaration
     * order and the first one whose code occurs anywhere in the language string wins.
     */
    enum LangCharsetMap {
        RUSSIAN("ru", Charset.forName("windows-1251"), Charset.forName("x-MacCyrillic")),
        GERMAN("ge", Charset.forName("ISO-8859-1"), Charset.forName("x-MacRoman")),
        ITALIAN("it", Charset.forName("ISO-8859-1"), Charset.forName("x-MacRoman")),
        ENGLISH("en", Charset.forName("ISO-8859-1"), Charset.forName("x-MacRoman")),
        DEFAULT("default", Charset.defaultCharset(), Charset.defaultCharset());

        private String language;
        private Charset charsetForWindows;
        private Charset charsetForMac;

        private LangCharsetMap(String language, Charset charsetForWindows, Charset charsetForMac) {
            this.language = language;
            this.charsetForWindows = charsetForWindows;
            this.charsetForMac = charsetForMac;
        }

        public String getLanguage() {
            return language;
        }

        public Charset getCharsetForWindows() {
            return charsetForWindows;
        }

        public Charset getCharsetForMac() {
            return charsetForMac;
        }

        /**
         * language must be non-null. With "ru_RU" and MAC, RUSSIAN matches first and x-MacCyrillic
         * is returned. With "fr_FR" no code is contained, not even "default", so the loop ends and
         * null is returned.
         */
        public static Charset getCharsetByLanguageAndOS(String language, String remoteOS) {
            for (LangCharsetMap map : LangCharsetMap.values()) {
                if (language.contains(map.getLanguage())) {
                    // Found:
                    if (remoteOS.equals(MAC))
                        return map.getCharsetForMac();
                    else if (remoteOS.equals(WIN))
                        return map.getCharsetForWindows();
                }
            }
            return null; // use default
        }
    }
}
