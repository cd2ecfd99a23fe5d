package com.melvatro.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 for data: URLs and HTTP basic authentication.
 */
public class Base64 {

	/**
	 * Decodes Base64 text; characters outside the Base64 alphabet, such as line breaks, are
	 * skipped. Malformed input gives null and is logged at LOG_WARN.
	 */
	public static byte[] decode(String s, int debugLevel) {
		if (s == null) {
			return null;
		}
		try {
			return java.util.Base64.getMimeDecoder().decode(s.getBytes(StandardCharsets.ISO_8859_1));
		} catch (IllegalArgumentException e) {
			Base.printLog(Base.LOG_WARN, debugLevel, "BASE64", "invalid Base64 data: " + e.getMessage());
			return null;
		}
	}

	public static String encodeBytes(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}
}
