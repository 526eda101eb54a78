package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A credential of one mechanism: the element of a GSSCredentialImpl for that mechanism.
 */
public interface GSSCredentialSpi {

	Oid getMechanism();

	/**
	 * Returns the name of the credential's principal.
	 */
	GSSNameSpi getName() throws GSSException;

	/**
	 * Returns the remaining lifetime in seconds for initiating contexts.
	 */
	int getInitLifetime() throws GSSException;

	/**
	 * Returns the remaining lifetime in seconds for accepting contexts.
	 */
	int getAcceptLifetime() throws GSSException;

	boolean isInitiatorCredential() throws GSSException;

	boolean isAcceptorCredential() throws GSSException;

	/**
	 * Releases the credential's secrets.
	 */
	void dispose() throws GSSException;
}
