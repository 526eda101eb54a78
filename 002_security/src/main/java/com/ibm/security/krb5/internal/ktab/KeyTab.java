package com.ibm.security.krb5.internal.ktab;

import com.ibm.security.krb5.PrincipalName;

import java.io.File;

/**
 * A keytab file, handed on to the JDK's own.
 */
public class KeyTab {
	private final sun.security.krb5.internal.ktab.KeyTab keyTab;

	private KeyTab(sun.security.krb5.internal.ktab.KeyTab keyTab) {
		this.keyTab = keyTab;
	}

	public static KeyTab getInstance(File file) {
		return new KeyTab(sun.security.krb5.internal.ktab.KeyTab.getInstance(file));
	}

	/**
	 * The default keytab.
	 */
	public static KeyTab getInstance() {
		return new KeyTab(sun.security.krb5.internal.ktab.KeyTab.getInstance());
	}

	/**
	 * Returns the keytab name as a file path (without a FILE: prefix).
	 */
	public static String normalize(String name) {
		return sun.security.krb5.internal.ktab.KeyTab.normalize(name);
	}

	/**
	 * Returns the first entry of the service, or the first entry when service is null; null
	 * when there is none.
	 */
	public KeyTabEntry getEntry(PrincipalName service) {
		for (sun.security.krb5.internal.ktab.KeyTabEntry entry : keyTab.getEntries()) {
			KeyTabEntry e = new KeyTabEntry(entry);
			if (service == null || service.equals(e.getService())) {
				return e;
			}
		}
		return null;
	}

	public String toString() {
		return keyTab.tabName();
	}
}
