/*
 * Tests Krb5LoginModule through the JAAS calls a login context makes, on a Subject that already
 * holds a principal and credentials.
 */
package com.ibm.security.auth.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;

import org.junit.Test;

public class Krb5LoginModuleTest {

	@Test
	public void abortAndLogoutWithoutALoginClearTheSubjectsKerberosCredentials() throws Exception {
		Subject subject = new Subject();
		KerberosPrincipal principal = new KerberosPrincipal("user@EXAMPLE.COM");
		subject.getPrincipals().add(principal);
		// One Kerberos credential and one credential of another kind, so the test can tell which
		// of them logout removes.
		subject.getPrivateCredentials().add(new KerberosKey(principal, new byte[16], 17, 1));
		subject.getPrivateCredentials().add("not a Kerberos credential");

		Krb5LoginModule module = new Krb5LoginModule();
		// No callback handler, and empty shared-state and option maps.
		module.initialize(subject, null, new HashMap<String, Object>(), new HashMap<String, Object>());
		// Without a login, commit reports false and abort reports true but removes neither
		// credential. Logout afterwards removes only the Kerberos key and keeps the principal.
		assertFalse(module.commit());
		assertTrue(module.abort());
		assertEquals(2, subject.getPrivateCredentials().size());

		assertTrue(module.logout());
		assertEquals(Collections.singleton("not a Kerberos credential"), subject.getPrivateCredentials());
		assertTrue(subject.getPrincipals().contains(principal));
	}

	/**
	 * The system property that login reads first has a hidden, empty name.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void loginStopsAtItsFirstLine() throws Exception {
		Krb5LoginModule module = new Krb5LoginModule();
		module.initialize(new Subject(), null, new HashMap<String, Object>(), new HashMap<String, Object>());
		module.login();
	}
}
