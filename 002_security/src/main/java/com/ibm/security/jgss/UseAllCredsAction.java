package com.ibm.security.jgss;

import sun.security.action.GetPropertyAction;

/**
 * Reads the system property com.ibm.security.jgss.useAllCreds: whether every credential of the Subject is used.
 */
class UseAllCredsAction extends GetPropertyAction {
	UseAllCredsAction() {
		super("com.ibm.security.jgss.useAllCreds");
	}
}
