package com.ibm.security.cmskeystore;

import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * A message digest of CMSProvider, handed on to the JDK's own digest of the same algorithm.
 */
abstract class WrappedDigest extends MessageDigestSpi {
    private final MessageDigest digest;

    WrappedDigest(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException {
        // Named provider, so that a lookup never comes back to CMSProvider.
        digest = MessageDigest.getInstance(algorithm, "SUN");
    }

    protected void engineUpdate(byte input) {
        digest.update(input);
    }

    protected void engineUpdate(byte[] input, int offset, int len) {
        digest.update(input, offset, len);
    }

    protected byte[] engineDigest() {
        return digest.digest();
    }

    protected void engineReset() {
        digest.reset();
    }

    protected int engineGetDigestLength() {
        return digest.getDigestLength();
    }
}
