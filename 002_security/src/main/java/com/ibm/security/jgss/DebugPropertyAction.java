package com.ibm.security.jgss;

import sun.security.action.GetPropertyAction;

/**
 * Reads the system property com.ibm.security.jgss.debug: the categories that Debug traces.
 */
class DebugPropertyAction extends GetPropertyAction {
	DebugPropertyAction() {
		super("com.ibm.security.jgss.debug");
	}
}
