package com.ibm.security.cmskeystore;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * The SHA1 message digest of CMSProvider: the JDK's SHA-1.
 */
public final class WrappedSHA1 extends WrappedDigest {
    public WrappedSHA1() throws NoSuchAlgorithmException, NoSuchProviderException {
        super("SHA-1");
    }
}
