/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.rfb.protocol;

import com.ralrolor.core.IChangeSettingsListener;
import com.ralrolor.core.SettingsChangedEvent;
import com.ralrolor.rfb.encoding.EncodingType;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Session settings; fireListeners() tells the listeners (not serialized) after a change.
 */
public class ProtocolSettings implements Serializable {
	private int colorDepth = 24;
	/** 0-9; negative turns JPEG off. */
	private int jpegQuality = 6;
	private boolean allowCopyRect = true;
	private boolean allowClipboardTransfer = true;
	private EncodingType preferredEncoding = EncodingType.TIGHT;
	private transient List<IChangeSettingsListener> listeners;

	public static ProtocolSettings getDefaultSettings() {
		return new ProtocolSettings();
	}

	public void addListener(IChangeSettingsListener listener) {
		if (listeners == null) {
			listeners = new CopyOnWriteArrayList<>();
		}
		listeners.add(listener);
	}

	public void fireListeners() {
		if (listeners != null) {
			for (IChangeSettingsListener listener : listeners) {
				listener.settingsChanged(new SettingsChangedEvent(this));
			}
		}
	}

	public int getColorDepth() {
		return colorDepth;
	}

	public void setColorDepth(int colorDepth) {
		this.colorDepth = colorDepth;
	}

	public int getJpegQuality() {
		return jpegQuality;
	}

	public void setJpegQuality(int jpegQuality) {
		this.jpegQuality = jpegQuality;
	}

	public boolean isAllowCopyRect() {
		return allowCopyRect;
	}

	public void setAllowCopyRect(boolean allowCopyRect) {
		this.allowCopyRect = allowCopyRect;
	}

	public boolean isAllowClipboardTransfer() {
		return allowClipboardTransfer;
	}

	public void setAllowClipboardTransfer(boolean allowClipboardTransfer) {
		this.allowClipboardTransfer = allowClipboardTransfer;
	}

	public EncodingType getPreferredEncoding() {
		return preferredEncoding;
	}

	public void setPreferredEncoding(EncodingType preferredEncoding) {
		this.preferredEncoding = preferredEncoding;
	}
}
