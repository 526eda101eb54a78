/*
 * Static helpers that build a message from a PropertyResource key and throw the matching
 * exception; with the shown PropertyResource the message is the key itself, or the key used as a
 * MessageFormat pattern when arguments are given. None of the methods return normally.
 */
package com.ibm.security.jgss.i18n;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose messages are the PropertyResource texts of their keys.
 */
public final class I18NException {

	/**
	 * Only static helpers, so no instances are made.
	 */
	private I18NException() {
	}

	private static String text(String key, Object[] args) {
		PropertyResource resource = PropertyResource.getGeneralInstance();
		// Null args select the plain text; a non-null array, even an empty one, runs the key
		// through MessageFormat, e.g. the key bad {0} with args {"x"} gives bad x.
		return (args == null) ? resource.getString(key) : resource.getFormattedString(key, args);
	}

	public static void throwGSSException(int major, int minor, String key) throws GSSException {
		throwGSSException(major, minor, key, null);
	}

	public static void throwGSSException(int major, int minor, String key, Object[] args)
			throws GSSException {
		throw new GSSException(major, minor, text(key, args));
	}

	public static void throwLoginException(String key) throws LoginException {
		throwLoginException(key, null);
	}

	public static void throwLoginException(String key, Object[] args) throws LoginException {
		throw new LoginException(text(key, args));
	}

	public static void throwFailedLoginException(String key) throws FailedLoginException {
		throwFailedLoginException(key, null);
	}

	public static void throwFailedLoginException(String key, Object[] args)
			throws FailedLoginException {
		throw new FailedLoginException(text(key, args));
	}

	public static void throwIllegalArgumentException(String key) {
		throwIllegalArgumentException(key, null);
	}

	public static void throwIllegalArgumentException(String key, Object[] args) {
		throw new IllegalArgumentException(text(key, args));
	}

	public static void throwUnsupportedOperationException(String key) {
		throw new UnsupportedOperationException(text(key, null));
	}
}
