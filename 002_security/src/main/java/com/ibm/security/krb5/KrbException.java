package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.PropertyResource;

/**
 * A Kerberos failure. Its message is the PropertyResource text of its key.
 */
public class KrbException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param className the class that failed
	 * @param key the key of the message
	 * @param args the arguments of the message, or null
	 */
	public KrbException(String className, String key, Object[] args) {
		super((args == null) ? PropertyResource.getGeneralInstance().getString(key)
				: PropertyResource.getGeneralInstance().getFormattedString(key, args));
	}

	/**
	 * @param className the class that failed
	 * @param key the key of the message
	 * @param delay not used: the message is made at once
	 */
	public KrbException(String className, String key, boolean delay) {
		this(className, key, null);
	}

	/**
	 * A failure of the JDK's Kerberos, which does the protocol work.
	 */
	public KrbException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
