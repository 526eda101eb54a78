package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

/**
 * The message texts of the security classes. No message bundle ships, so a key reads as
 * itself.
 */
public class PropertyResource {

	private static final PropertyResource general = new PropertyResource();

	private PropertyResource() {
	}

	/**
	 * Returns the resource of the general messages.
	 */
	public static PropertyResource getGeneralInstance() {
		return general;
	}

	/**
	 * Returns the text of the key.
	 */
	public String getString(String key) {
		return key;
	}

	/**
	 * Returns the text of the key with the arguments put in its {0}, {1} ... places.
	 */
	public String getFormattedString(String key, Object[] args) {
		return MessageFormat.format(getString(key), args);
	}
}
