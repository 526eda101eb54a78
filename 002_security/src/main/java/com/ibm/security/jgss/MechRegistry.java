package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.MechanismFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import java.security.Provider;
import java.security.Security;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The mechanisms of a GSSManagerImpl. A provider offers a mechanism by an entry named
 * GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX followed by the mechanism's OID, whose value is
 * the name of a MechanismFactory class. The providers added at the front come first, the
 * installed providers next, then the providers added at the end. Each mechanism's factory is
 * made once.
 */
class MechRegistry {

	/**
	 * A provider, and the one mechanism it was added for, or null for all of its mechanisms.
	 */
	private static final class Entry {
		final Provider provider;
		final Oid mech;

		Entry(Provider provider, Oid mech) {
			this.provider = provider;
			this.mech = mech;
		}

		/**
		 * Returns the mechanisms that this entry offers, in the provider's order.
		 */
		List<Oid> mechs() {
			List<Oid> mechs = new ArrayList<Oid>();
			for (Object key : provider.keySet()) {
				String name = String.valueOf(key);
				if (name.startsWith(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX)) {
					try {
						Oid oid = new Oid(name.substring(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX_LEN));
						if (mech == null || mech.equals(oid)) {
							mechs.add(oid);
						}
					} catch (GSSException e) {
						// not a mechanism entry
					}
				}
			}
			return mechs;
		}
	}

	private final GSSCaller caller;
	private final List<Entry> front = new ArrayList<Entry>();
	private final List<Entry> end = new ArrayList<Entry>();
	private final Map<Oid, MechanismFactory> factories = new HashMap<Oid, MechanismFactory>();

	MechRegistry(GSSCaller caller) {
		this.caller = caller;
	}

	private synchronized List<Entry> entries() {
		List<Entry> entries = new ArrayList<Entry>(front);
		for (Provider p : Security.getProviders()) {
			entries.add(new Entry(p, null));
		}
		entries.addAll(end);
		return entries;
	}

	synchronized void addProviderAtFront(Provider p, Oid mech) throws GSSException {
		front.add(0, added(p, mech));
	}

	synchronized void addProviderAtEnd(Provider p, Oid mech) throws GSSException {
		end.add(added(p, mech));
	}

	/**
	 * Checks that the provider offers the mechanism, and forgets the factories made so far,
	 * since the new provider may now come first.
	 */
	private Entry added(Provider p, Oid mech) throws GSSException {
		Entry entry = new Entry(p, mech);
		if (entry.mechs().isEmpty()) {
			throw new GSSException(GSSException.BAD_MECH, 0, p.getName() + " offers no mechanism " + mech);
		}
		factories.clear();
		return entry;
	}

	Oid[] getMechs() {
		Set<Oid> mechs = new LinkedHashSet<Oid>();
		for (Entry entry : entries()) {
			mechs.addAll(entry.mechs());
		}
		return mechs.toArray(new Oid[0]);
	}

	/**
	 * Returns the mechanisms whose factories read the name type.
	 */
	Oid[] getMechsForName(Oid nameType) {
		List<Oid> mechs = new ArrayList<Oid>();
		for (Oid mech : getMechs()) {
			try {
				MechanismFactory factory = getMechanismFactory(mech);
				if (factory != null && Arrays.asList(factory.getNameTypes()).contains(nameType)) {
					mechs.add(mech);
				}
			} catch (GSSException e) {
				// a mechanism that cannot answer does not read the name type
			}
		}
		return mechs.toArray(new Oid[0]);
	}

	Oid[] getNamesForMech(Oid mech) throws GSSException {
		MechanismFactory factory = getMechanismFactory(mech);
		if (factory == null) {
			throw new GSSException(GSSException.BAD_MECH, 0, String.valueOf(mech));
		}
		return factory.getNameTypes();
	}

	/**
	 * Returns the factory of the first provider that offers the mechanism, or null when none
	 * does or its factory cannot be made.
	 */
	synchronized MechanismFactory getMechanismFactory(Oid mech) {
		MechanismFactory factory = factories.get(mech);
		if (factory != null || mech == null) {
			return factory;
		}
		for (Entry entry : entries()) {
			String className = entry.provider.getProperty(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + mech);
			if (className != null && (entry.mech == null || entry.mech.equals(mech))) {
				factory = newFactory(entry.provider, className);
				if (factory != null) {
					factories.put(mech, factory);
				}
				return factory;
			}
		}
		return null;
	}

	private MechanismFactory newFactory(Provider p, String className) {
		try {
			Class<?> c = Class.forName(className, true, p.getClass().getClassLoader());
			try {
				return (MechanismFactory) c.getConstructor(GSSCaller.class).newInstance(caller);
			} catch (NoSuchMethodException e) {
				return (MechanismFactory) c.getConstructor().newInstance();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
