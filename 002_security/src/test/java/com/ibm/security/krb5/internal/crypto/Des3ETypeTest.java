/*
 * Tests that Des3EType checks its arguments before any cipher runs, and that it refuses the
 * encrypt and decrypt overloads without a key usage. assertThrows passes only when the call throws
 * the expected type and rethrows any other exception, so an unexpected failure shows its own
 * trace.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.fail;

import org.junit.Test;

public class Des3ETypeTest {
	private final Des3EType des3 = new Des3EType();
	private final byte[] key = new byte[Des3EType.KEY_SIZE];
	private final byte[] data = new byte[32];

	private interface Call {
		void run() throws Exception;
	}

	private static void assertThrows(Class<? extends Exception> expected, Call call) throws Exception {
		try {
			call.run();
			fail("no " + expected.getSimpleName());
		} catch (Exception e) {
			if (!expected.isInstance(e)) {
				throw e;
			}
		}
	}

	@Test
	public void badArgumentsAreRejectedBeforeAnyCipherIsUsed() throws Exception {
		// Each case breaks one argument: null data or key, a 16-byte key in place of KEY_SIZE, a
		// 16-byte vector, an 8-byte decryption key, 19 bytes of data, a 5-byte constant for
		// deriveKey, and a null password.
		assertThrows(IllegalArgumentException.class, () -> des3.encrypt(null, key, 1));
		assertThrows(IllegalArgumentException.class, () -> des3.encrypt(data, null, 1));
		assertThrows(IllegalArgumentException.class, () -> des3.encrypt(data, new byte[16], 1));
		assertThrows(IllegalArgumentException.class, () -> des3.encrypt(data, key, new byte[16], 1));
		assertThrows(IllegalArgumentException.class, () -> des3.decrypt(data, new byte[8], 1));
		assertThrows(IllegalArgumentException.class, () -> des3.decrypt(new byte[19], key, 1));
		assertThrows(IllegalArgumentException.class, () -> Des3EType.deriveKey(new byte[8], new byte[5]));
		assertThrows(IllegalArgumentException.class, () -> Des3EType.stringToKey(null));
	}

	@Test
	public void theOverloadsWithoutAKeyUsageAreUnsupported() throws Exception {
		// These throw UnsupportedOperationException even with data and a key of valid sizes, so
		// callers have to pass a key usage.
		assertThrows(UnsupportedOperationException.class, () -> des3.encrypt(data, key));
		assertThrows(UnsupportedOperationException.class, () -> des3.encrypt(data, key, new byte[8]));
		assertThrows(UnsupportedOperationException.class, () -> des3.decrypt(data, key));
		assertThrows(UnsupportedOperationException.class, () -> des3.decrypt(data, key, new byte[8]));
	}
}
