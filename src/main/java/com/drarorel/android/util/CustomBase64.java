package com.drarorel.android.util;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Base64 of the journal QR payload (the "id" parameter when m=1): the RFC 4648 alphabet with
 * '+' and '/', '=' padding optional, text in UTF-8. Line breaks and blanks are skipped.
 */
public class CustomBase64 {
	private static final String ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/**
	 * Returns null for null, for a character outside the alphabet, or for a length that no
	 * encoding gives (one character left over).
	 */
	public static String decodeToString(String s) {
		if (s == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int bits = 0;
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '=') {
				break;
			}
			if (c == ' ' || c == '\r' || c == '\n' || c == '\t') {
				continue;
			}
			int v = ALPHABET.indexOf(c);
			if (v < 0) {
				return null;
			}
			bits = (bits << 6) | v;
			count++;
			if (count == 4) {
				out.write((bits >> 16) & 0xff);
				out.write((bits >> 8) & 0xff);
				out.write(bits & 0xff);
				bits = 0;
				count = 0;
			}
		}
		if (count == 1) {
			return null;
		} else if (count == 2) {
			out.write((bits >> 4) & 0xff);
		} else if (count == 3) {
			out.write((bits >> 10) & 0xff);
			out.write((bits >> 2) & 0xff);
		}
		try {
			return new String(out.toByteArray(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
