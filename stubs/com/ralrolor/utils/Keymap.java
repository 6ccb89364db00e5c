/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.utils;

public class Keymap {
	/** Latin-1 characters are their own X11 keysyms; other characters are 0x01000000 + code point. */
	public static int unicode2keysym(int c) {
		return c < 0x100 ? c : 0x01000000 + c;
	}
}
