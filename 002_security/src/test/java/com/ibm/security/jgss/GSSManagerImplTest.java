/*
 * Tests GSSManagerImpl's provider lists and GSSUtil's OID parsing and subject-credentials rule.
 * Each small provider maps a test mechanism OID to a factory class name under
 * GSS_PROVIDER_PROPERTY_PREFIX. The two factory classes differ only in the name type they report,
 * so getNamesForMech shows which provider the manager chose for the mechanism. Each test makes its
 * own manager, and the test that sets a system property clears it in a finally block.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.net.URL;
import java.security.Provider;
import java.util.Arrays;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.Test;

import sun.net.www.protocol.http.HttpCallerInfo;

public class GSSManagerImplTest {

	/**
	 * A test mechanism OID that a new manager does not list until a test adds a provider for it.
	 */
	static final Oid MECH = GSSUtil.createOid("1.3.6.1.4.1.99999.1");

	/**
	 * A mechanism that reads user names; the second reads host-based service names.
	 */
	public static class UserNameFactory implements MechanismFactory {
		/**
		 * Subclasses override this to change the one name type that getNameTypes reports. The
		 * other methods return null.
		 */
		Oid nameType() {
			return GSSName.NT_USER_NAME;
		}

		public Oid[] getNameTypes() {
			return new Oid[] { nameType() };
		}

		public GSSNameSpi getNameElement(String nameStr, Oid nameType) {
			return null;
		}

		public GSSNameSpi getNameElement(byte[] name, Oid nameType) {
			return null;
		}

		public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime, int acceptLifetime, int usage) {
			return null;
		}

		public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi myInitiatorCred, int lifetime) {
			return null;
		}

		public GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred) {
			return null;
		}

		public GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred, GSSContext gssContext) {
			return null;
		}

		public GSSContextSpi getMechanismContext(byte[] exportedContext) {
			return null;
		}
	}

	public static class ServiceNameFactory extends UserNameFactory {
		Oid nameType() {
			return GSSName.NT_HOSTBASED_SERVICE;
		}
	}

	static Provider provider(String name, Class<?> factory) {
		// Anonymous subclass, because Provider's constructors are protected. Its single property
		// maps MECH to the factory's class name.
		Provider p = new Provider(name, "1.0", "test mechanisms") {
			private static final long serialVersionUID = 1L;
		};
		p.put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + MECH, factory.getName());
		return p;
	}

	@Test
	public void providersAddedAtTheFrontComeBeforeThoseAtTheEnd() throws Exception {
		GSSManagerImpl manager = new GSSManagerImpl();
		assertFalse(Arrays.asList(manager.getMechs()).contains(MECH));

		// A provider added at the end answers for MECH, so getNamesForMech gives the user name
		// type.
		manager.addProviderAtEnd(provider("End", UserNameFactory.class), MECH);
		assertTrue(Arrays.asList(manager.getMechs()).contains(MECH));
		assertArrayEquals(new Oid[] { GSSName.NT_USER_NAME }, manager.getNamesForMech(MECH));

		// A provider added at the front takes over: MECH moves to the head of getMechs, and the
		// host-based service name type replaces the user name type.
		manager.addProviderAtFront(provider("Front", ServiceNameFactory.class), MECH);
		assertEquals(MECH, manager.getMechs()[0]);
		assertArrayEquals(new Oid[] { GSSName.NT_HOSTBASED_SERVICE }, manager.getNamesForMech(MECH));
	}

	@Test
	public void aMechanismNobodyRegisteredIsABadMech() throws Exception {
		GSSManagerImpl manager = new GSSManagerImpl();
		try {
			// Asking about MECH with no provider registered fails with BAD_MECH. So does adding a
			// provider for an OID that the provider does not list: it lists only MECH, which ends
			// in .1, not the .2 OID.
			manager.getNamesForMech(MECH);
			fail("no provider offers the mechanism");
		} catch (GSSException e) {
			assertEquals(GSSException.BAD_MECH, e.getMajor());
		}
		try {
			manager.addProviderAtFront(provider("Other", UserNameFactory.class), GSSUtil.createOid("1.3.6.1.4.1.99999.2"));
			fail("the provider does not offer the mechanism");
		} catch (GSSException e) {
			assertEquals(GSSException.BAD_MECH, e.getMajor());
		}
	}

	/**
	 * getMechsForName reads GSSNameImpl's legacy host-based name type, and GSSNameImpl's
	 * static code stops at its hidden, empty charset name.
	 */
	@Test
	public void getMechsForNameStopsAtGSSNameImpl() throws Exception {
		GSSManagerImpl manager = new GSSManagerImpl();
		manager.addProviderAtEnd(provider("End", UserNameFactory.class), MECH);
		try {
			// Any LinkageError counts as the expected stop, and a normal return fails the test.
			manager.getMechsForName(GSSName.NT_USER_NAME);
			fail("GSSNameImpl loaded");
		} catch (LinkageError expected) {
		}
	}

	@Test
	public void createOidAnswersNullForABadOid() {
		// A well-formed dotted OID comes back unchanged from toString. Text that is not an OID
		// gives null instead of an exception.
		assertEquals("1.2.840.113554.1.2.2", GSSUtil.createOid("1.2.840.113554.1.2.2").toString());
		assertNull(GSSUtil.createOid("not an oid"));
	}

	@Test
	public void onlyAPlainCallerUsesSubjectCredentialsOnly() throws Exception {
		// An HTTP caller built for a localhost URL does not use subject credentials only. An
		// unknown caller does, unless javax.security.auth.useSubjectCredsOnly is set to false.
		HttpCaller http = new HttpCaller(new HttpCallerInfo(new URL("http://localhost/"), null));
		assertFalse(GSSUtil.useSubjectCredsOnly(http));
		assertTrue(GSSUtil.useSubjectCredsOnly(GSSCaller.CALLER_UNKNOWN));
		System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
		try {
			assertFalse(GSSUtil.useSubjectCredsOnly(GSSCaller.CALLER_UNKNOWN));
		} finally {
			// Cleared in finally so the property does not reach later tests in the same JVM.
			System.clearProperty("javax.security.auth.useSubjectCredsOnly");
		}
	}
}
