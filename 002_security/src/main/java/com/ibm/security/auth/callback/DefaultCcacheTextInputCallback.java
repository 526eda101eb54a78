package com.ibm.security.auth.callback;

import javax.security.auth.callback.TextInputCallback;

/**
 * Asks the user whether the default credential cache is used.
 */
public class DefaultCcacheTextInputCallback extends TextInputCallback {
	private static final long serialVersionUID = 1L;

	public DefaultCcacheTextInputCallback(String prompt) {
		super(prompt);
	}
}
