/*
 * Wraps the JDK's AS-request builder so callers can use this package's PrincipalName, KDCOptions
 * and KrbException. Each method passes the JDK object inside its argument on to the JDK builder,
 * and a JDK Kerberos exception comes back as a KrbException with the same message and cause. A
 * caller builds it from a password or a keytab, may set options and a target, and calls action
 * before reading getCreds; destroy is passed on to the JDK builder.
 */
package com.ibm.security.krb5;

import java.io.IOException;

import javax.security.auth.kerberos.KeyTab;

/**
 * Asks the KDC for a ticket (the AS exchange), handed on to the JDK's own.
 */
public class KrbAsReqBuilder {
	private final sun.security.krb5.KrbAsReqBuilder builder;

	public KrbAsReqBuilder(PrincipalName client, char[] password) throws KrbException {
		try {
			builder = new sun.security.krb5.KrbAsReqBuilder(client.name, password);
		} catch (sun.security.krb5.KrbException e) {
			throw new KrbException(e);
		}
	}

	public KrbAsReqBuilder(PrincipalName client, KeyTab keyTab) throws KrbException {
		try {
			builder = new sun.security.krb5.KrbAsReqBuilder(client.name, keyTab);
		} catch (sun.security.krb5.KrbException e) {
			throw new KrbException(e);
		}
	}

	public void setOptions(KDCOptions options) {
		builder.setOptions(options.options);
	}

	public void setTarget(PrincipalName server) {
		builder.setTarget(server.name);
	}

	/**
	 * Runs the exchange with the KDC.
	 */
	public KrbAsReqBuilder action() throws KrbException, IOException {
		try {
			builder.action();
			// Returns this, so getCreds can be chained straight onto action.
			return this;
		} catch (sun.security.krb5.KrbException e) {
			throw new KrbException(e);
		}
	}

	public Credentials getCreds() {
		return new Credentials(builder.getCreds());
	}

	public void destroy() {
		builder.destroy();
	}
}
