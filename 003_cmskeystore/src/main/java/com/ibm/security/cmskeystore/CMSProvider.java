package com.ibm.security.cmskeystore;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;

/**
 * Supplies the supported JCE providers for CMSKeyStoreSpi.
 */
public final class CMSProvider extends Provider {
	
	/**
	 * Provider is Serializable, so this value must stay fixed for earlier serialized instances to
	 * keep deserializing.
	 */
	private static final long serialVersionUID = 3978993149995988272L;
	
	public CMSProvider() {
		// The version passed to Provider comes from getBuildNumber, so the build string "000054"
		// is reported as 54.0.
		super("IBMCMSProvider", getBuildNumber(), "Java 2 Implementation of CMS Key Databases");
        
        /* invoke commons part with no command-line parameters */
        commonPart( null );
	}
        
        /* this alternative constructor passes command-line parameters (may be null) */
        public CMSProvider( final String args ) {
            
                super("IBMCMSProvider", getBuildNumber(), "Java 2 Implementation of CMS Key Databases");
                
                /* invoke private common part with command-line parameters */
                commonPart( args );        
        }
        
        // private method passing
        // possibly any trace-level parameters on the command-line
        private void commonPart( final String args ) {
                        
            // Runs with this class's own permissions rather than the caller's, so looking up
            // IBMJCE and changing provider entries does not depend on who constructs this
            // provider.
            AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {

                    /* test for any parameter settings passed to the cmsprovider */
                    if( args != null ) {

                        /* parse any passed runtime parameters and set local version variable accordingly 
                         * NOTE: contradicting specifications will not raise an alert possibly causing 
                         * unpredictable behaviour
                         */
                        String[] tokens = args.split( "\\s+" );
                        // Tokens are matched case-insensitively and unknown tokens are skipped
                        // without error. The settings are static, so they affect every
                        // CMSKeyStoreSpi in the JVM.
                        for( int i = 0; i < tokens.length; i++ ) {

                            final String arg = tokens[ i ];
                                if( arg.equalsIgnoreCase( "v3" ) )
                                        CMSKeyStoreSpi.version = 3;
                                else if( arg.equalsIgnoreCase( "-trace" ) ) {
                                        CMSKeyStoreSpi.tracing = true;
                                        // take the next argument to be tracefile name
                                        if( i + 1 < tokens.length ) {
                                            // Consumes the file name so it is not read as an
                                            // option. A trailing -trace enables tracing but leaves
                                            // traceFileName unchanged.
                                            CMSKeyStoreSpi.traceFileName = tokens[ ++i ];
                                        }
                                        CMSKeyStoreSpi.trace("CMSProvider start trace");
                                        CMSKeyStoreSpi.trace("-----------------------");                            
                                } else if( arg.equalsIgnoreCase( "-nopopulate" ) ) {
                                    // no prepopulation of keys
                                    CMSKeyStoreSpi.populate = false;
                                }

                        } // args parameter loop

                    } // args parameter not null

			// IBMCMSKS is the registered type; CMSKS and CMS are aliases for it.
			CMSProvider.this.put("KeyStore.IBMCMSKS",
					"com.ibm.security.cmskeystore.CMSKeyStoreSpi");
			CMSProvider.this.put("Alg.Alias.KeyStore.CMSKS", "IBMCMSKS");
			CMSProvider.this.put("Alg.Alias.KeyStore.CMS", "IBMCMSKS");
			CMSProvider.this.put("MessageDigest.MD5",
							"com.ibm.security.cmskeystore.WrappedMD5");
			CMSProvider.this.put("MessageDigest.SHA1",
							"com.ibm.security.cmskeystore.WrappedSHA1");
			
			// When IBMJCE is not installed, these cipher and key factory entries are skipped
			// silently. The object identifier entries let lookups by OID reach the same classes.
			Provider jceProvider = Security.getProvider("IBMJCE");			
			if (jceProvider != null) {
				jceProvider.put("Cipher.PBEWithSHAAnd3KeyTripleDESDeprecated",
								"com.ibm.security.cmskeystore.PBEWithSHAAnd3KeyTripleDESDeprecatedCipher");
				jceProvider.put("Alg.Alias.Cipher.1.2.840.113549.1.12.5.1.3",
								"PBEWithSHAAnd3KeyTripleDESDeprecated");
				jceProvider.put("SecretKeyFactory.PBEWithSHAAnd3KeyTripleDESDeprecated",
								"com.ibm.security.cmskeystore.NonPrintableAsciiPBEKeyFactory");
				jceProvider.put("SecretKeyFactory.1.2.840.113549.1.12.5.1.3",
								"com.ibm.security.cmskeystore.NonPrintableAsciiPBEKeyFactory");				
			}

			return null;
		}
            });
	}	

    private static double getBuildNumber() {
		String injectedBuildNumber = "000054";
		double buildNumber = 0.0;
		try {
			// A build string that is not numeric falls back to 0.0 instead of failing
			// construction.
			buildNumber = Double.parseDouble(injectedBuildNumber);
		} catch (Exception e) {
			buildNumber = 0.0;
		}
		return buildNumber;
	}
}
