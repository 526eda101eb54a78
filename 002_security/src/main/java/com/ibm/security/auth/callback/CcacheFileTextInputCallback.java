package com.ibm.security.auth.callback;

import javax.security.auth.callback.TextInputCallback;

/**
 * Asks the user the credential cache to read.
 */
public class CcacheFileTextInputCallback extends TextInputCallback {
	private static final long serialVersionUID = 1L;

	public CcacheFileTextInputCallback(String prompt) {
		super(prompt);
	}
}
