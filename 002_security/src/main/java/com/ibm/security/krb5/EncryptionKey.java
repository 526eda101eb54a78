package com.ibm.security.krb5;

/**
 * A Kerberos key, handed on to the JDK's own.
 */
public class EncryptionKey {
	final sun.security.krb5.EncryptionKey key;

	EncryptionKey(sun.security.krb5.EncryptionKey key) {
		this.key = key;
	}

	/**
	 * The key of the encryption type made from the password and salt (RFC 3961 string-to-key).
	 */
	public EncryptionKey(String password, String salt, int etype) throws KrbException {
		try {
			key = sun.security.krb5.EncryptionKey.acquireSecretKey(password.toCharArray(), salt, etype, null);
		} catch (sun.security.krb5.KrbException e) {
			throw new KrbException(e);
		}
	}

	/**
	 * The key of the first default encryption type made from the password and salt.
	 */
	public EncryptionKey(String password, String salt) throws KrbException {
		try {
			key = sun.security.krb5.EncryptionKey.acquireSecretKeys(password.toCharArray(), salt)[0];
		} catch (sun.security.krb5.KrbException e) {
			throw new KrbException(e);
		}
	}

	/**
	 * Wraps the JDK's keys.
	 */
	public static EncryptionKey[] wrap(sun.security.krb5.EncryptionKey[] keys) {
		if (keys == null) {
			return null;
		}
		EncryptionKey[] wrapped = new EncryptionKey[keys.length];
		for (int i = 0; i < keys.length; i++) {
			wrapped[i] = new EncryptionKey(keys[i]);
		}
		return wrapped;
	}

	public byte[] getBytes() {
		return key.getBytes();
	}

	public int getEType() {
		return key.getEType();
	}

	public Integer getKeyVersionNumber() {
		return key.getKeyVersionNumber();
	}
}
