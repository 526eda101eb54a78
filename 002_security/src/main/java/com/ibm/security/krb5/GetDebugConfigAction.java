package com.ibm.security.krb5;

import sun.security.action.GetPropertyAction;

/**
 * Reads the system property com.ibm.security.krb5.debug: the flags that Krb5Debug traces.
 */
class GetDebugConfigAction extends GetPropertyAction {
	GetDebugConfigAction() {
		super("com.ibm.security.krb5.debug");
	}
}
