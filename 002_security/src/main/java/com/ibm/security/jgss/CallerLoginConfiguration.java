package com.ibm.security.jgss;

import java.util.HashMap;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.ietf.jgss.Oid;

/**
 * The JAAS configuration that GSSUtil.login uses when a caller needs credentials: every entry
 * runs the Kerberos login module.
 */
class CallerLoginConfiguration extends Configuration {
	/**
	 * The entry is the same for every caller and mechanism, and has no options.
	 */
	CallerLoginConfiguration(GSSCaller caller, Oid mech) {
	}

	public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
		return new AppConfigurationEntry[] {
			new AppConfigurationEntry("com.ibm.security.auth.module.Krb5LoginModule",
					AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap<String, Object>())
		};
	}
}
