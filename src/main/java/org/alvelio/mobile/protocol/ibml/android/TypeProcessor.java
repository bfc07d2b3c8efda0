package org.alvelio.mobile.protocol.ibml.android;

import java.nio.charset.StandardCharsets;

public class TypeProcessor {
	/**
	 * The first len bytes as UTF-8 text.
	 */
	public static String readUTF(byte[] bytes, int len) {
		return new String(bytes, 0, len, StandardCharsets.UTF_8);
	}
}
