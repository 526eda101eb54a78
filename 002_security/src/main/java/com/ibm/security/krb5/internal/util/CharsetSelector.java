package com.ibm.security.krb5.internal.util;

/**
 * Chooses the character set in which Kerberos strings are encoded: the primary one unless the
 * system property com.ibm.security.krb5.useAlternateCharset is true.
 */
public class CharsetSelector {

	private CharsetSelector() {
	}

	public static boolean useAlternateCharset() {
		return Boolean.getBoolean("com.ibm.security.krb5.useAlternateCharset");
	}
}
