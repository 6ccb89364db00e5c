/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.utils;

import java.nio.charset.Charset;

public class Strings {
	public static byte[] getBytesWithCharset(String s, Charset charset) {
		return s.getBytes(charset);
	}
}
