package com.ibm.misc;

/**
 * Hex dump of byte data for the debug traces, handed on to the JDK's own encoder.
 */
public class HexDumpEncoder {

	/**
	 * Returns the hex dump of the given bytes.
	 */
	public String encodeBuffer(byte[] buf) {
		return new sun.security.util.HexDumpEncoder().encodeBuffer(buf);
	}
}
