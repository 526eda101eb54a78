package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A name as one mechanism reads it: the element of a GSSNameImpl for that mechanism.
 */
public interface GSSNameSpi {

	/**
	 * Returns the mechanism of this element.
	 */
	Oid getMechanism();

	/**
	 * Returns the mechanism's export form of the name, without the token header.
	 */
	byte[] export() throws GSSException;

	/**
	 * Returns the name type of the string form of the name.
	 */
	Oid getStringNameType();

	boolean isAnonymousName();
}
