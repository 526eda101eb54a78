package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * The Kerberos configuration (krb5.conf), handed on to the JDK's own.
 */
public class Config {
	private final sun.security.krb5.Config config;

	private Config(sun.security.krb5.Config config) {
		this.config = config;
	}

	public static Config getInstance() throws KrbException {
		try {
			return new Config(sun.security.krb5.Config.getInstance());
		} catch (sun.security.krb5.KrbException e) {
			throw new KrbException(e);
		}
	}

	/**
	 * Reads the configuration again.
	 */
	public static void refresh() throws KrbException {
		try {
			sun.security.krb5.Config.refresh();
		} catch (sun.security.krb5.KrbException e) {
			throw new KrbException(e);
		}
	}

	/**
	 * Returns the encryption types of the setting, such as default_tkt_enctypes.
	 */
	public int[] defaultEtype(String setting) throws KrbException {
		try {
			return config.defaultEtype(setting);
		} catch (sun.security.krb5.KrbException e) {
			throw new KrbException(e);
		}
	}
}
