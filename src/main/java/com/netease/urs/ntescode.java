package com.netease.urs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes the login cookie values. The text "K|pdt|kv[0]|...|kv[19]" (K is 's' for the login
 * cookie, 'p' for the persistent one) is written as URL-safe Base64 without padding, so that the
 * value is legal in a Set-Cookie header.
 */
public class ntescode {

	//the encoded value, set by create_cookie and create_persistent_cookie
	public byte[] cookie;

	public void create_cookie(byte[][] kv, int pdt) {
		cookie = encode("s", kv, pdt);
	}

	public void create_persistent_cookie(byte[][] kv, int pdt) {
		cookie = encode("p", kv, pdt);
	}

	private static byte[] encode(String kind, byte[][] kv, int pdt) {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		text.writeBytes((kind + "|" + pdt).getBytes(StandardCharsets.US_ASCII));
		for (int i = 0; i < kv.length; i++) {
			text.write('|');
			text.writeBytes(kv[i]);
		}
		return Base64.getUrlEncoder().withoutPadding().encode(text.toByteArray());
	}
}
