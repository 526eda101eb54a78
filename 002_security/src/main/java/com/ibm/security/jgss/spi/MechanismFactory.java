package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Makes the names, credentials and contexts of one mechanism. A provider registers it under
 * GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX followed by the mechanism's OID; it is made with
 * a constructor taking the GSSCaller, or else with no arguments.
 */
public interface MechanismFactory {

	/**
	 * Returns the name types that the mechanism reads.
	 */
	Oid[] getNameTypes() throws GSSException;

	GSSNameSpi getNameElement(String nameStr, Oid nameType) throws GSSException;

	GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException;

	/**
	 * Returns a credential for the name, or the default credential when name is null.
	 */
	GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime, int acceptLifetime,
			int usage) throws GSSException;

	/**
	 * Returns an initiator's context with the peer.
	 */
	GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi myInitiatorCred, int lifetime)
			throws GSSException;

	/**
	 * Returns an acceptor's context.
	 */
	GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred) throws GSSException;

	/**
	 * Returns an acceptor's context for the given GSSContext.
	 */
	GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred, GSSContext gssContext)
			throws GSSException;

	/**
	 * Returns the context that an export made.
	 */
	GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException;
}
