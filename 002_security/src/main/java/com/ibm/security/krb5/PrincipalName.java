package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;

/**
 * A Kerberos principal name, handed on to the JDK's own.
 */
public class PrincipalName {
	sun.security.krb5.PrincipalName name;

	/**
	 * Wraps the JDK's name.
	 */
	public PrincipalName(sun.security.krb5.PrincipalName name) {
		this.name = name;
	}

	/**
	 * A name such as user@REALM; the default realm when none is given.
	 */
	public PrincipalName(String name) throws RealmException {
		try {
			this.name = new sun.security.krb5.PrincipalName(name);
		} catch (sun.security.krb5.RealmException e) {
			throw new RealmException(e);
		}
	}

	/**
	 * A name of the given name type (RFC 4120, 6.2).
	 */
	public PrincipalName(String name, int nameType) throws RealmException {
		try {
			this.name = new sun.security.krb5.PrincipalName(name, nameType);
		} catch (sun.security.krb5.RealmException e) {
			throw new RealmException(e);
		}
	}

	public void setRealm(String realm) throws RealmException {
		try {
			name = new sun.security.krb5.PrincipalName(name.getNameType(), name.getNameStrings(),
					new sun.security.krb5.Realm(realm));
		} catch (sun.security.krb5.RealmException e) {
			throw new RealmException(e);
		}
	}

	/**
	 * Returns the JDK's name that this one hands on to.
	 */
	public sun.security.krb5.PrincipalName getJdkName() {
		return name;
	}

	public String getRealmString() {
		return name.getRealmString();
	}

	public String getName() {
		return name.getName();
	}

	/**
	 * Returns the default salt of the name's keys: its realm and its components.
	 */
	public String getSalt() {
		return name.getSalt();
	}

	public boolean equals(Object o) {
		return o instanceof PrincipalName && name.equals(((PrincipalName) o).name);
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name.toString();
	}
}
