package com.ibm.security.krb5;

/**
 * The options of a ticket request (RFC 4120, 5.4.1), handed on to the JDK's own.
 */
public class KDCOptions {
	final sun.security.krb5.internal.KDCOptions options = new sun.security.krb5.internal.KDCOptions();

	/**
	 * Sets or clears the option of the given bit, such as 1 forwardable or 8 renewable.
	 */
	public void set(int option, boolean value) {
		options.set(option, value);
	}
}
