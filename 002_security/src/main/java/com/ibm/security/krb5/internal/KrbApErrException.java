package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A Kerberos protocol error (RFC 4120, 7.5.9), such as 31, integrity check failed.
 */
public class KrbApErrException extends KrbException {
	private static final long serialVersionUID = 1L;

	public KrbApErrException(int code) {
		super(new sun.security.krb5.internal.KrbApErrException(code));
	}

	public KrbApErrException(int code, String key, Object[] args) {
		super(KrbApErrException.class.getName(), key, args);
	}
}
