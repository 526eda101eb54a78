/*
 * Tests the JGSS Debug category switches, catching standard output with printed, which the Krb5
 * debug test also imports. A trace should appear only while its category is on, and OPTS_ALL and
 * OPTS_OFF switch every category at once.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.BitSet;

import org.junit.Test;

public class DebugTest {

	/**
	 * Returns what the action prints on standard output.
	 */
	public static String printed(Runnable action) {
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush makes each print reach the buffer before it is read. The finally block puts
		// the old stream back even when the action throws, so later output still goes to the
		// console.
		System.setOut(new PrintStream(out, true));
		try {
			action.run();
		} finally {
			System.setOut(saved);
		}
		return out.toString();
	}

	@Test
	public void tracesOnlyTheCategoriesThatAreOn() {
		BitSet categories = new BitSet();
		categories.set(Debug.OPTS_CAT_CONTEXT);
		final Debug debug = new Debug(categories);

		assertTrue(debug.on());
		assertTrue(debug.on(Debug.OPTS_CAT_CONTEXT));
		assertFalse(debug.on(Debug.OPTS_CAT_MIC));
		assertTrue(printed(() -> debug.out(Debug.OPTS_CAT_CONTEXT, "context trace")).contains("context trace"));
		assertEquals("", printed(() -> debug.out(Debug.OPTS_CAT_MIC, "mic trace")));
		// A byte array is traced as hex pairs separated by spaces: 0x41, 0x42 prints as 41 42.
		assertTrue(printed(() -> debug.out(Debug.OPTS_CAT_CONTEXT, new byte[] { 0x41, 0x42 })).contains("41 42"));

		debug.set(Debug.OPTS_CAT_MIC);
		assertTrue(printed(() -> debug.out(Debug.OPTS_CAT_MIC, "mic trace")).contains("mic trace"));
		debug.unset(Debug.OPTS_CAT_MIC);
		assertFalse(debug.on(Debug.OPTS_CAT_MIC));

		debug.set(Debug.OPTS_ALL);
		assertTrue(debug.on(Debug.OPTS_CAT_QOP));
		debug.unset(Debug.OPTS_ALL);
		assertFalse(debug.on());
		debug.set(Debug.OPTS_CAT_WRAP);
		// OPTS_OFF turns everything off, including the WRAP category set on the line before.
		debug.set(Debug.OPTS_OFF);
		assertFalse(debug.on());
	}

	@Test
	public void theDefaultIsTheApplicationCategory() {
		// With no categories given, the application category is on and the context category is
		// off.
		Debug debug = new Debug();
		assertTrue(debug.on(Debug.OPTS_CAT_APPLICATION));
		assertFalse(debug.on(Debug.OPTS_CAT_CONTEXT));
	}
}
