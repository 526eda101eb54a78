package com.ibm.security.krb5.internal.ktab;

import com.ibm.security.krb5.PrincipalName;

/**
 * One key of a keytab, handed on to the JDK's own entry.
 */
public class KeyTabEntry {
	private final sun.security.krb5.internal.ktab.KeyTabEntry entry;

	KeyTabEntry(sun.security.krb5.internal.ktab.KeyTabEntry entry) {
		this.entry = entry;
	}

	/**
	 * Returns the principal whose key this is.
	 */
	public PrincipalName getService() {
		return new PrincipalName(entry.getService());
	}
}
