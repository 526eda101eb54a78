package com.ibm.security.auth.callback;

import javax.security.auth.callback.TextInputCallback;

/**
 * Asks the user whether the default keytab is used.
 */
public class DefaultKeytabTextInputCallback extends TextInputCallback {
	private static final long serialVersionUID = 1L;

	public DefaultKeytabTextInputCallback(String prompt) {
		super(prompt);
	}
}
