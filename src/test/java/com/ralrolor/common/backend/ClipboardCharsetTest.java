/*
 * Checks LangCharsetMap.getCharsetByLanguageAndOS for a few language codes against the WIN and MAC
 * constants, comparing each result with Charset.forName.
 */
package com.ralrolor.common.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralrolor.common.backend.ClipboardControllerImpl.LangCharsetMap;

import org.junit.Test;

import java.nio.charset.Charset;

/** The rule that picks the clipboard charset from the phone's language and the remote OS. */
public class ClipboardCharsetTest {

	@Test
	public void charsetFollowsLanguageAndRemoteOs() {
		assertEquals(Charset.forName("windows-1251"), LangCharsetMap.getCharsetByLanguageAndOS("ru", ClipboardControllerImpl.WIN));
		assertEquals(Charset.forName("x-MacCyrillic"), LangCharsetMap.getCharsetByLanguageAndOS("ru", ClipboardControllerImpl.MAC));
		assertEquals(Charset.forName("x-MacRoman"), LangCharsetMap.getCharsetByLanguageAndOS("en", ClipboardControllerImpl.MAC));
		// A language with no charset mapped for that OS gives null, here "zh" on Windows.
		assertNull(LangCharsetMap.getCharsetByLanguageAndOS("zh", ClipboardControllerImpl.WIN));
	}
}
