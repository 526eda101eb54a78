package com.ibm.security.jgss;

import com.ibm.security.auth.callback.TextCallbackHandler;

import java.security.AccessController;
import java.security.Security;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

import sun.net.www.protocol.http.HttpCallerInfo;
import sun.net.www.protocol.http.spnego.NegotiateCallbackHandler;
import sun.security.action.GetPropertyAction;

public class GSSUtil
{

	private static final String loginProviderProperty = decodeString(xorChars(""));

	private static final String[] strings = { decodeString(xorChars("")), decodeString(xorChars("")),
			decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
			decodeString(xorChars("")) };

	private static Debug debug = new Debug();

	// Oid for krb5 mechanism
	public final static Oid GSS_KRB5_MECH_OID = createOid(decodeString(xorChars("")));
	public final static Oid GSS_KRB5_MECH_OID2 = createOid(decodeString(xorChars("")));

	// Oid for SPNEGO mechanism
	public final static Oid GSS_SPNEGO_MECH_OID = createOid(decodeString(xorChars("")));

	public static Oid createOid(String oidStr)
	{
		try
		{
			return new Oid(oidStr);
		}
		catch (GSSException gsse)
		{
			// this shouldn't happen with the given
			// set of oids.
			debug.out(Debug.OPTS_CAT_CONTEXT, strings[5] + oidStr);
			return null;
		}
	}

	/**
	 * Checks if the Mechanism Oid is for SPNEGO.
	 * 
	 * @param mechOid
	 *            is the Oid to be tested.
	 * @return true if the Oid is the SPNEGO mech; otherwise false.
	 */
	public static boolean isSpNegoMech(Oid mechOid)
	{
		return GSS_SPNEGO_MECH_OID.equals(mechOid);
	}

	/**
	 * Checks if the Mechanism Oid is for Kerberos V5.
	 * 
	 * @param mechOid
	 *            is the Oid to be tested.
	 * @return true if the Oid is the Kerberos V5 mech; otherwise false.
	 */
	public static boolean isKerberosMech(Oid mechOid)
	{
		return GSS_KRB5_MECH_OID.equals(mechOid) || GSS_KRB5_MECH_OID2.equals(mechOid);
	}

	/**
	 * Reads the configured SPNEGO mechanism behavior and checks whether it selects the
	 * RFC2478 behavior.
	 * 
	 * @return boolean true if the configured behavior matches the RFC2478 setting; else false.
	 */
	public static boolean is2478Behavior()
	{

		String behavior = AccessController.doPrivileged(new MechBehaviorPropertyAction());

		debug.out(Debug.OPTS_CAT_CONTEXT, strings[3] + behavior);

		return behavior.equalsIgnoreCase(strings[0]);
	}

	/**
	 * Performs a JAAS login using the GSSCaller and identifier.
	 * 
	 * @param caller
	 *            the GSSCaller doing the login.
	 * @param mech
	 *            the mechanism identifier; typically either the SPNEGO or KRB5 Oid
	 */
	public static Subject login(GSSCaller caller, Oid mech) throws LoginException
	{
		CallbackHandler handler = null;
		if (caller instanceof HttpCaller)
		{
			HttpCallerInfo info = ((HttpCaller) caller).info();
			handler = new NegotiateCallbackHandler(info);
		}
		else
		{
			// Without a configured login provider, fall back to a text callback handler
			String jaasProvider = Security.getProperty(loginProviderProperty);
			if (jaasProvider == null || jaasProvider.length() == 0)
			{
				handler = new TextCallbackHandler();
			}
		}
		LoginContext lc = new LoginContext("", null, handler,
				new CallerLoginConfiguration(caller, mech));

		lc.login();

		debug.out(Debug.OPTS_CAT_CONTEXT, strings[4]);

		return lc.getSubject();

	}

	/**
	 * Checks the value of "useSubjectCredsOnly" property for the GSSManagerImpl.
	 * 
	 * @return true if the property is set to true; otherwise returns false;
	 */
	public static boolean useSubjectCredsOnly()
	{
		return GSSManagerImpl.useSubjectCredsOnly();
	}

	/**
	 * Checks the value of "useSubjectCredsOnly" property for GSSCallers typically passed
	 * into GSSManagerImpl.createCredential().
	 * 
	 * @return true if the property is set to true and caller is null or not a HttpCaller.
	 */
	public static boolean useSubjectCredsOnly(GSSCaller caller)
	{
		if (caller instanceof HttpCaller)
		{
			return false;
		}
		return useSubjectCredsOnly();
	}

	/**
	 * Checks if the WinNT Account Representation should be used.
	 * 
	 * @return true unless the system property is set to the non-interop value.
	 */
	public static boolean useMSInterop()
	{
		String notUseMSInterop = AccessController.doPrivileged(new GetPropertyAction(strings[1], strings[0]));

		return !notUseMSInterop.equalsIgnoreCase(strings[2]);

	}

	// single-character strings get their first character masked
	private static char[] xorChars(String s)
	{
		char[] buf = s.toCharArray();
		if (buf.length == 1)
		{
			buf[0] ^= 96;
		}
		return buf;
	}

	// applies a repeating five-value XOR mask to every character
	private static String decodeString(char[] tmp)
	{
		int index = 0;
		while (index < tmp.length)
		{
			int key;
			switch (index % 5)
			{
			case 0:
				key = 58;
				break;
			case 1:
				key = 3;
				break;
			case 2:
				key = 102;
				break;
			case 3:
				key = 103;
				break;
			default:
				key = 96;
				break;
			}
			tmp[index] = (char) (tmp[index] ^ key);
			index++;
		}
		return new String(tmp).intern();
	}
}
