package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * This is the concrete implementation class for GSSManager.
 */
public class GSSManagerImpl extends GSSManager
{
    private MechRegistry registry = null;

    /*
     * ObjectIdentifiers representing the OID for each built-in mechanism.
     */


    public static Oid MECH_TYPE_KRB5;
    public static Oid MECH_TYPE_KRB5_RFC1510;
    public static Oid MECH_TYPE_SPKM1;
    public static Oid MECH_TYPE_SPKM2;
    public static Oid MECH_TYPE_SPNEGO;

    public GSSManagerImpl(GSSCaller caller) throws GSSException
    {
	registry = new MechRegistry(caller);
    }

    public GSSManagerImpl() throws GSSException
    {
	registry = new MechRegistry(GSSCaller.CALLER_UNKNOWN);
    }

    /**
     * Get an OID identifiers for all available mech's
     */
    public Oid [] getMechs()
    {
	return registry.getMechs();
    }

    /**
     * Get an OID identifiers for all available mech's
     * which support the given name type.
     * @param nameType Oid for the name type.
     * @return an array of Oid containing all the mech which
     * support the given name type.
     * @see GSSContext
     */
    public Oid [] getMechsForName(Oid nameType)
    {
		if (nameType != null && nameType.equals(GSSNameImpl.legacyHostbasedOid)) {
			nameType = GSSName.NT_HOSTBASED_SERVICE;
		}
	    return registry.getMechsForName(nameType);
    }

    public Oid [] getNamesForMech(Oid mech) throws GSSException
    {
	return registry.getNamesForMech(mech);
    }

    /**
     * Factory method for name representation.
     * @param nameStr The name to be imported in string form.
     * @param nameType Oid for the name type.
     * @return GSSName a name
     */
    public GSSName createName(String nameStr, Oid nameType)
	throws GSSException
    {
	return new GSSNameImpl(this, nameStr, nameType);
    }

    /**
     * Factory method for name representation.
     * @param name the name to be imported in byte array form.
     * @param nameType Oid for the name type.
     * @return GSSName a create name.
     */
    public GSSName createName(byte [] name, Oid nameType)
	throws GSSException
    {
	return new GSSNameImpl(this, name, nameType);
    }

    /**
     * Factory method for name representation.
     * @param nameStr The name to be imported in string form.
     * @param nameType Oid for the name type.
     * @param mech The mech for which to create the name.
     * @return GSSName a name
     */
    public GSSName createName(String nameStr,
			      Oid nameType,
			      Oid mech)
	throws GSSException
    {
	return new GSSNameImpl(this, nameStr, nameType, mech);
    }

    /**
     * Factory method for name representation.
     * @param name the name to be imported in byte array form.
     * @param nameType Oid for the name type.
     * @param mech The mech for which to create the name.
     * @return GSSName a create name.
     */
    public GSSName createName(byte [] name,
			      Oid nameType,
			      Oid mech)
	throws GSSException
    {
	return new GSSNameImpl(this, name, nameType, mech);
    }

    /**
     * Factory method for getting a default credential.
     * @param usage Credential usage required: ACCEPT, INITIATE, or BOTH
     * @return GSSCredential a credential
     */
    public GSSCredential createCredential(int usage)
	throws GSSException
    {
	return new GSSCredentialImpl(this, usage);
    }

    /**
     * Factory method for credential representation.
     * @param name The principal name for which this credential
     * is desired
     * @param lifetime The duration for which the credential will be valid
     * @param mech The mechanism for which this credential is desired
     * @param usage The intended usage of the credential.
     * @return new credential
     */
    public GSSCredential createCredential(GSSName name,
					  int lifetime,
					  Oid mech,
					  int usage)
	throws GSSException
    {
	return new GSSCredentialImpl(this, name, lifetime, mech, usage);
    }

    /**
     * Factory method for credential representation.
     * @param name The principal name for which this credential
     * is desired
     * @param lifetime The duration for which the credential will be valid
     * @param mechs Mechanisms  to be used with this credential
     * @param usage The intended usage of the credential.
     * @return new credential
     */
    public GSSCredential createCredential(GSSName name,
					  int lifetime,
					  Oid [] mechs,
					  int usage)
	throws GSSException
    {
	return new GSSCredentialImpl(this, name, lifetime, mechs, usage);
    }

    /**
     * Factory method for context representation.
     * @param peer The entity with which a context will be established.
     * @param mech The mechanism to be used with this context.
     * @param myCred The credential the context initiator wishes to
     * use to initiate the context.
     * @param lifetime The requested lifetime for the context.
     * @return a created context
     */
    public GSSContext createContext(GSSName peer,
				    Oid mech,
				    GSSCredential myCred,
				    int lifetime)
	throws GSSException
    {
	return new GSSContextImpl(this, peer, mech, myCred, lifetime);
    }

    /**
     * Factory method for creating a context to be used by the
     * context acceptor.
     * @param myCred The credential the context acceptor will
     * use to accept a context.
     * @return GSSContext a context
     */
    public GSSContext createContext(GSSCredential myCred)
	throws GSSException
    {
	return new GSSContextImpl(this, myCred);
    }

    /**
     * Factory method for creating a previously saved context.
     * @param interProcessToken The previously exported context
     * @return GSSContext a saved context
     */
    public GSSContext createContext(byte [] interProcessToken)
	throws GSSException
    {
	return new GSSContextImpl(this, interProcessToken);
    }

    /**
     * Registers the provider for the given mechanism ahead of the
     * existing providers.
     */
    public void addProviderAtFront(Provider p, Oid oid)
	throws GSSException
    {
	registry.addProviderAtFront(p, oid);
    }

    public void addProviderAtEnd(Provider p, Oid oid)
	throws GSSException
    {
	registry.addProviderAtEnd(p, oid);
    }

    /*
     * Reads the setting with a privileged action.
     * If unspecified, true is returned.
     */
    public static boolean useSubjectCredsOnly()
    {
	String value = AccessController.doPrivileged(new SubjectCredsOnlyAction());
	if (value == null) {
	    return true;
	}
	return Boolean.parseBoolean(value);
    }

    /*
     * Return the Oid for Kerberos v5 Mech.
     * @return Oid for Kerberos v5 mech.
     */
    final static Oid getKrb5Mech()
    {
	return MECH_TYPE_KRB5;
    }

    /*
     * Returns the mechanism factory for a given mechanism type.
     * @return MechanismFactory for the mech.
     */
    MechanismFactory getMechanismFactory(Oid mechOid)
    {
	return registry.getMechanismFactory(mechOid);
    }

    /*
     * Used to instantiate a GSSNameSpi object for a specified
     * GSS mechanism.
     */
    GSSNameSpi createNameElement(String appNameStr,
				  Oid appNameType,
				  Oid mechOid)
	throws GSSException
    {
	MechanismFactory mechFactory = getMechanismFactory(mechOid);

	if (mechFactory == null) {
	    I18NException.throwGSSException(
			GSSException.BAD_MECH, 0, strings[2], new String[] { mechOid.toString() });
	}

	return mechFactory.getNameElement(appNameStr, appNameType);
    }

    /*
     * Used to instantiate a GSSNameSpi object for a specified
     * GSS mechanism.
     */
    GSSNameSpi createNameElementFromBytes(byte [] appNameBytes,
					  Oid appNameType,
					  Oid mechOid)
	throws GSSException
    {
	MechanismFactory mechFactory = getMechanismFactory(mechOid);

	if (mechFactory == null) {
	    I18NException.throwGSSException(
			GSSException.BAD_MECH, 0, strings[2], new String[] { mechOid.toString() });
	}

	return mechFactory.getNameElement(appNameBytes, appNameType);
    }


    /*
     * Used to instantiate a GSSCredentialSpi object for a specified
     * GSS mechanism.
     */
    public GSSCredentialSpi
			createMechCredential(GSSNameSpi appName,
						  int initLifetime,
				     int acceptLifetime,
				     int appUsage,
					 Oid mechOid)
	throws GSSException
    {
	MechanismFactory mechFactory = getMechanismFactory(mechOid);

	if (mechFactory == null) {
	    I18NException.throwGSSException(
			GSSException.BAD_MECH, 0, strings[0], new String[] { mechOid.toString() });
	}

			return
					mechFactory.getCredentialElement(appName,initLifetime,
									  acceptLifetime,appUsage);

    }

    /*
     * Used to instantiate a GSSContextSpi object for a specified
     * GSS mechanism.
     */
    public GSSContextSpi createMechContext(GSSNameSpi peer,
					   GSSCredentialSpi myInitiatorCred,
					   int lifetime,
					   Oid mechOid)
	throws GSSException
    {
	MechanismFactory mechFactory = getMechanismFactory(mechOid);

	if (mechFactory == null) {
	    I18NException.throwGSSException(
			GSSException.BAD_MECH, 0, strings[1], new String[] { mechOid.toString() });
	}

	return mechFactory.getMechanismContext(peer, myInitiatorCred, lifetime);
    }

    /*
     * Used to instantiate a GSSContextSpi object for a specified
     * GSS mechanism.
     */
    public GSSContextSpi createMechContext(GSSCredentialSpi myAcceptorCred,
					   Oid mechOid)
	throws GSSException
    {
	MechanismFactory mechFactory = getMechanismFactory(mechOid);

	if (mechFactory == null) {
	    I18NException.throwGSSException(
			GSSException.BAD_MECH, 0, strings[1], new String[] { mechOid.toString() });
	}

	return mechFactory.getMechanismContext(myAcceptorCred);
    }

    /*
     * Used to instantiate a GSSContextSpi object for a specified
     * GSS mechanism.
     */
    public GSSContextSpi createMechContext(GSSCredentialSpi myAcceptorCred,
					   Oid mechOid, GSSContext gssContext)
	throws GSSException
    {
	MechanismFactory mechFactory = getMechanismFactory(mechOid);

	if (mechFactory == null) {
	    I18NException.throwGSSException(
			GSSException.BAD_MECH, 0, strings[1], new String[] { mechOid.toString() });
	}

	return mechFactory.getMechanismContext(myAcceptorCred, gssContext);
    }


    /*
     * Used to instantiate a saved GSSContextSpi object for a specified
     * GSS mechanism.
     */
    public GSSContextSpi createMechContext(byte [] interProcessToken,
					   Oid mechOid)
	throws GSSException
    {
	MechanismFactory mechFactory = getMechanismFactory(mechOid);

	if (mechFactory == null) {
	    I18NException.throwGSSException(
			GSSException.BAD_MECH, 0, strings[1], new String[] { mechOid.toString() });
	}

	return mechFactory.getMechanismContext(interProcessToken);
    }

    /*
     * Used to instantiate a GSSName Implementation object from a
     * GSSNameSpi object.
     */
    public GSSNameImpl createName(GSSNameSpi nameElement)
	throws GSSException
    {
	return new GSSNameImpl(this, nameElement);
    }

    /*
     * Used to instantiate a GSSCredential Implementation object from a
     * GSSCredentialSpi object.
     */
    GSSCredentialImpl wrapCredential(GSSCredentialSpi gssCredElem)
	throws GSSException
    {
	return new GSSCredentialImpl(this, gssCredElem);
    }

    /*
     * Reads the setting with a privileged action; false when it is unset.
     */
    public static boolean useAllCreds()
    {
	String value = AccessController.doPrivileged(new UseAllCredsAction());

	return value != null && strings[3].equalsIgnoreCase(value);
    }

    final private static String strings[] = {

	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars("")),
	decodeString(toXorChars(""))
    };
	/**
	 * Unmasks the first character of a one-character string
	 */
	private static char[] toXorChars(String s) {
			char cxor[] = s.toCharArray();
		if (cxor.length == 1) {
			cxor[0] ^= '}';
		}
		return cxor;
	}

	/**
		* Decodes a masked string
		*/
	private static String decodeString(char chars[] ) {

		char cxor[] = chars;
		for (int i=0; i < cxor.length; i++) {
			switch (i % 5) {
				case 0: cxor[i] ^= 'u'; break;
				case 1: cxor[i] ^= 0x2e; break;
				case 2: cxor[i] ^= 0x11; break;
				case 3: cxor[i] ^= '\\'; break;
				case 4: cxor[i] ^= '}'; break;
			}
		}
		return new String(cxor).intern();
	}


    static {
	try {
	    MECH_TYPE_KRB5 = new Oid(strings[6]);
	    MECH_TYPE_KRB5_RFC1510 = new Oid(strings[7]);
	    MECH_TYPE_SPKM1 = new Oid(strings[5]);
	    MECH_TYPE_SPKM2 = new Oid(strings[8]);
	    MECH_TYPE_SPNEGO = new Oid(strings[4]);
	} catch (Exception e) {
	    Debug debug = new Debug();
	    debug.out(Debug.OPTS_CAT_CREDENTIAL,
								 decodeString(toXorChars("")) + e);
	}

    }

	// properties relating to provider registration are prefixed with this
	public final static String GSS_PROVIDER_PROPERTY_PREFIX = "";
	public final static int GSS_PROVIDER_PROPERTY_PREFIX_LEN =
		GSS_PROVIDER_PROPERTY_PREFIX.length();
}
