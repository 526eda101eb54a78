package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The n-fold operation of RFC 3961, 5.1: stretches or shrinks bytes to a given length.
 */
public final class NFold {
	private final byte[] in;

	public NFold(byte[] in) {
		this.in = in.clone();
	}

	/**
	 * The UTF-8 bytes of the string.
	 */
	public NFold(String in) {
		this.in = in.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Returns the n-fold of the bytes to outLength bytes: copies of the input, each rotated 13
	 * bits to the right of the one before, up to the least common multiple of the two lengths,
	 * added in outLength-byte blocks with ones'-complement addition.
	 */
	public byte[] fold(int outLength) {
		int inBits = in.length * 8;
		int lcm = in.length * outLength / gcd(in.length, outLength);
		int[] sum = new int[outLength];
		for (int i = 0; i < lcm; i++) {
			// byte i of the rotated copies: copy i / in.length is rotated 13 * (i / in.length) bits
			int rotation = (13 * (i / in.length)) % inBits;
			int bit = ((i % in.length) * 8 - rotation + inBits) % inBits;
			int value = 0;
			for (int b = 0; b < 8; b++) {
				int source = (bit + b) % inBits;
				value = (value << 1) | ((in[source / 8] >>> (7 - source % 8)) & 1);
			}
			sum[i % outLength] += value;
		}
		// carry from the last byte to the first, and around again, until no carry is left
		int carry;
		do {
			carry = 0;
			for (int i = outLength - 1; i >= 0; i--) {
				sum[i] += carry;
				carry = sum[i] >>> 8;
				sum[i] &= 0xff;
			}
			sum[outLength - 1] += carry;
		} while (carry != 0);
		byte[] out = new byte[outLength];
		for (int i = 0; i < outLength; i++) {
			out[i] = (byte) sum[i];
		}
		return out;
	}

	private static int gcd(int a, int b) {
		return (b == 0) ? a : gcd(b, a % b);
	}
}
