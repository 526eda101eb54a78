package com.ibm.security.jgss;

import sun.security.action.GetPropertyAction;

/**
 * Reads the system property javax.security.auth.useSubjectCredsOnly: whether only the credentials of the current Subject are used.
 */
class SubjectCredsOnlyAction extends GetPropertyAction {
	SubjectCredsOnlyAction() {
		super("javax.security.auth.useSubjectCredsOnly");
	}
}
