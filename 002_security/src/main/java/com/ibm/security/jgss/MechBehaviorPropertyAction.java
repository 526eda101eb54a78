package com.ibm.security.jgss;

import sun.security.action.GetPropertyAction;

/**
 * Reads the system property com.ibm.security.jgss.spnego.behavior, the SPNEGO mechanism
 * behavior; empty when it is unset, never null.
 */
class MechBehaviorPropertyAction extends GetPropertyAction {
	MechBehaviorPropertyAction() {
		super("com.ibm.security.jgss.spnego.behavior", "");
	}
}
