package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random bytes for confounders.
 */
public final class RandomBytes {
	private static final SecureRandom random = new SecureRandom();

	private RandomBytes() {
	}

	/**
	 * Returns count random bytes.
	 */
	public static byte[] generate(int count) {
		byte[] bytes = new byte[count];
		random.nextBytes(bytes);
		return bytes;
	}
}
