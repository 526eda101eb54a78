/*
 * Fixed caller kinds kept as shared constants, each told apart only by its label; subclasses such
 * as HttpCaller carry extra data about the caller.
 */
package com.ibm.security.jgss;

/**
 * Who uses the GSS-API: passed to GSSManagerImpl and on to the mechanisms.
 */
public class GSSCaller {
	public static final GSSCaller CALLER_UNKNOWN = new GSSCaller("UNKNOWN");
	public static final GSSCaller CALLER_INITIATE = new GSSCaller("INITIATE");
	public static final GSSCaller CALLER_ACCEPT = new GSSCaller("ACCEPT");
	public static final GSSCaller CALLER_SSL_CLIENT = new GSSCaller("SSL_CLIENT");
	public static final GSSCaller CALLER_SSL_SERVER = new GSSCaller("SSL_SERVER");

	private final String name;

	GSSCaller(String name) {
		this.name = name;
	}

	/**
	 * The label shows only in the string form, e.g. GSSCaller{ACCEPT}.
	 */
	public String toString() {
		return "GSSCaller{" + name + "}";
	}
}
