/*
 * Tests Krb5Debug's flags, which the static on methods read. A flag set through one instance is
 * therefore seen everywhere, so the After method clears every flag to keep tests apart. Output is
 * caught with DebugTest.printed.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.ibm.security.jgss.DebugTest.printed;

import org.junit.After;
import org.junit.Test;

public class Krb5DebugTest {
	private final Krb5Debug debug = new Krb5Debug("[test]");

	@After
	public void turnAllOff() {
		debug.unset(Krb5Debug.ALL);
	}

	@Test
	public void tracesOnlyWhileItsFlagIsSet() {
		// Every flag starts off, which the After method keeps true between tests.
		assertFalse(Krb5Debug.on());
		assertEquals("", printed(() -> debug.out(Krb5Debug.CRYPTO, "crypto trace")));

		debug.set(Krb5Debug.CRYPTO);
		assertTrue(Krb5Debug.on());
		assertTrue(Krb5Debug.on(Krb5Debug.CRYPTO));
		assertFalse(Krb5Debug.on(Krb5Debug.KTAB));
		String line = printed(() -> debug.out(Krb5Debug.CRYPTO, "crypto trace"));
		// Each line carries the instance's prefix. Bytes are traced as upper-case hex, so 0x4b
		// prints as 4B.
		assertTrue(line, line.contains("[test]") && line.contains("crypto trace"));
		assertTrue(printed(() -> debug.out(Krb5Debug.CRYPTO, new byte[] { 0x4b })).contains("4B"));
		assertEquals("", printed(() -> debug.out(Krb5Debug.KTAB, "keytab trace")));

		debug.unset(Krb5Debug.CRYPTO);
		assertFalse(Krb5Debug.on(Krb5Debug.CRYPTO));
		assertEquals("", printed(() -> debug.out(Krb5Debug.CRYPTO, "crypto trace")));
	}

	@Test
	public void allAndOffSwitchEveryFlag() {
		debug.set(Krb5Debug.ALL);
		assertTrue(Krb5Debug.on(Krb5Debug.TGS));
		debug.set(Krb5Debug.OFF);
		assertFalse(Krb5Debug.on());
		// A flag past LAST does not take effect, so on still reports false for it.
		debug.set(Krb5Debug.LAST + 1);
		assertFalse(Krb5Debug.on(Krb5Debug.LAST + 1));
		assertNotNull(debug.toString());
	}
}
