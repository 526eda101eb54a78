package com.ibm.security.cmskeystore;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * The MD5 message digest of CMSProvider: the JDK's MD5.
 */
public final class WrappedMD5 extends WrappedDigest {
    public WrappedMD5() throws NoSuchAlgorithmException, NoSuchProviderException {
        super("MD5");
    }
}
