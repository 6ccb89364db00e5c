/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.rfb.encoding;

public enum EncodingType {
	RAW_ENCODING(0),
	COPY_RECT(1),
	HEXTILE(5),
	TIGHT(7),
	ZRLE(16),
	RICH_CURSOR(-239),
	DESKTOP_SIZE(-223);

	/** Tight JPEG quality level 0; levels 0-9 are this id plus the level. */
	public static final int JPEG_QUALITY_LEVEL_0 = -32;

	private final int id;

	EncodingType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static EncodingType byId(int id) {
		for (EncodingType type : values()) {
			if (type.id == id) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unsupported encoding: " + id);
	}
}
