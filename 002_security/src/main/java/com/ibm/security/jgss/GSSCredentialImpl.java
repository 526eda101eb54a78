/*
 * Holds one credential element per mechanism in insertion order and forwards queries to the
 * element of the mechanism asked for. Construction acquires an element for each given mechanism,
 * or for every mechanism the manager lists when none are given, and fails with NO_CRED if none
 * results; add rejects a mechanism already present with DUPLICATE_ELEMENT. Whole-credential
 * queries combine the elements: getName uses the first mechanism, getUsage ORs their roles, and
 * getRemainingLifetime takes the minimum over the roles each element serves.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.util.LinkedHashMap;
import java.util.Map;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A credential made of one element for each of its mechanisms; each call is handed on to the
 * elements.
 */
public class GSSCredentialImpl implements GSSCredential {

	private final GSSManagerImpl manager;
	/**
	 * LinkedHashMap keeps the order in which mechanisms were added, so getMechs()[0], used by
	 * getName(), is the first one added.
	 */
	private final Map<Oid, GSSCredentialSpi> elements = new LinkedHashMap<Oid, GSSCredentialSpi>();

	/**
	 * The default credential, for every mechanism of the manager.
	 */
	GSSCredentialImpl(GSSManagerImpl manager, int usage) throws GSSException {
		this(manager, null, DEFAULT_LIFETIME, (Oid[]) null, usage);
	}

	GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid mech, int usage)
			throws GSSException {
		this(manager, name, lifetime, (mech == null) ? null : new Oid[] { mech }, usage);
	}

	/**
	 * A credential for the name (the default principal when null) and the mechanisms (every
	 * mechanism of the manager when null).
	 */
	GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid[] mechs, int usage)
			throws GSSException {
		this.manager = manager;
		for (Oid mech : (mechs == null) ? manager.getMechs() : mechs) {
			// The same lifetime is requested for both initiating and accepting.
			add(name, lifetime, lifetime, mech, usage);
		}
		// Only reachable when the mechanism list is empty, since add either stores an element or
		// throws.
		if (elements.isEmpty()) {
			throw new GSSException(GSSException.NO_CRED);
		}
	}

	GSSCredentialImpl(GSSManagerImpl manager, GSSCredentialSpi element) {
		this.manager = manager;
		elements.put(element.getMechanism(), element);
	}

	/**
	 * Returns the element of the mechanism.
	 */
	GSSCredentialSpi getElement(Oid mech) throws GSSException {
		GSSCredentialSpi element = elements.get(mech);
		if (element == null) {
			throw new GSSException(GSSException.NO_CRED, 0, String.valueOf(mech));
		}
		return element;
	}

	public void dispose() throws GSSException {
		for (GSSCredentialSpi element : elements.values()) {
			element.dispose();
		}
		// Cleared so that later calls find no elements, and getMechs then throws NO_CRED.
		elements.clear();
	}

	public GSSName getName() throws GSSException {
		return getName(getMechs()[0]);
	}

	public GSSName getName(Oid mech) throws GSSException {
		return manager.createName(getElement(mech).getName());
	}

	public int getRemainingLifetime() throws GSSException {
		// Starts at INDEFINITE_LIFETIME (Integer.MAX_VALUE in the GSS API) so that any element's
		// lifetime lowers it; e.g. an initiate-and-accept element with 3600 and 600 seconds gives
		// 600.
		int lifetime = INDEFINITE_LIFETIME;
		for (Oid mech : getMechs()) {
			int usage = getUsage(mech);
			if (usage != ACCEPT_ONLY) {
				lifetime = Math.min(lifetime, getRemainingInitLifetime(mech));
			}
			if (usage != INITIATE_ONLY) {
				lifetime = Math.min(lifetime, getRemainingAcceptLifetime(mech));
			}
		}
		return lifetime;
	}

	public int getRemainingInitLifetime(Oid mech) throws GSSException {
		return getElement(mech).getInitLifetime();
	}

	public int getRemainingAcceptLifetime(Oid mech) throws GSSException {
		return getElement(mech).getAcceptLifetime();
	}

	public int getUsage() throws GSSException {
		boolean initiate = false;
		boolean accept = false;
		for (GSSCredentialSpi element : elements.values()) {
			initiate |= element.isInitiatorCredential();
			accept |= element.isAcceptorCredential();
		}
		return usage(initiate, accept);
	}

	public int getUsage(Oid mech) throws GSSException {
		GSSCredentialSpi element = getElement(mech);
		return usage(element.isInitiatorCredential(), element.isAcceptorCredential());
	}

	private static int usage(boolean initiate, boolean accept) {
		// Any combination without the initiate flag is reported as ACCEPT_ONLY.
		return initiate ? (accept ? INITIATE_AND_ACCEPT : INITIATE_ONLY) : ACCEPT_ONLY;
	}

	public Oid[] getMechs() throws GSSException {
		if (elements.isEmpty()) {
			throw new GSSException(GSSException.NO_CRED);
		}
		return elements.keySet().toArray(new Oid[0]);
	}

	public void add(GSSName name, int initLifetime, int acceptLifetime, Oid mech, int usage)
			throws GSSException {
		// Checked before acquiring, so a duplicate never creates a new element.
		if (elements.containsKey(mech)) {
			throw new GSSException(GSSException.DUPLICATE_ELEMENT, 0, String.valueOf(mech));
		}
		// A null name stays null, which the factory takes as a request for its default credential.
		GSSNameSpi nameElement = (name == null) ? null : ((GSSNameImpl) name.canonicalize(mech)).getMechName(mech);
		elements.put(mech, manager.createMechCredential(nameElement, initLifetime, acceptLifetime, usage, mech));
	}
}
