package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import javax.security.auth.kerberos.KeyTab;

/**
 * Kerberos helpers of the JGSS mechanism, handed on to the JDK's own.
 */
public class Krb5Util {

	private Krb5Util() {
	}

	/**
	 * Returns the keys of the principal in the keytab.
	 */
	public static EncryptionKey[] keysFromJavaxKeyTab(KeyTab keyTab, PrincipalName principal) {
		return EncryptionKey.wrap(sun.security.jgss.krb5.Krb5Util.keysFromJavaxKeyTab(keyTab, principal.getJdkName()));
	}
}
