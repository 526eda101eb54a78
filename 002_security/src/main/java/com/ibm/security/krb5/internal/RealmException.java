package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A principal or realm name that is not valid.
 */
public class RealmException extends KrbException {
	private static final long serialVersionUID = 1L;

	public RealmException(Throwable cause) {
		super(cause);
	}
}
