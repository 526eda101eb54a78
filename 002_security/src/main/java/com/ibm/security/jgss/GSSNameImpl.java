package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.internal.util.CharsetSelector;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class GSSNameImpl implements GSSName
{

	// Properties and data attributes

	private String name = null;

	private Oid nameType = null;
	private Oid defaultMech = GSSManagerImpl.getKrb5Mech();
	private GSSNameSpi nameSpi = null;
	private GSSManagerImpl manager = null;
	private Hashtable mechNames = new Hashtable(4);
	static byte[] exportHeader = { 4, 1 };
	private static Charset charset;

	private Debug debug = new Debug();

	public static Oid NT_HOSTBASED_SERVICE_RFC2743;
	final static Oid legacyHostbasedOid;

	private final static String[] strings = { decodeString(xorChars("")), decodeString(xorChars("")),
			decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
			decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
			decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
			decodeString(xorChars("")) };

	static
	{
		charset = Charset.forName(strings[5]);
		try
		{
			NT_HOSTBASED_SERVICE_RFC2743 = new Oid(strings[10]);
		}
		catch (Exception e)
		{
			Debug debug = new Debug();
			debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(xorChars("")) + e);
		}
		Oid oid;
		try
		{
			oid = new Oid(strings[11]);
		}
		catch (Exception e)
		{
			oid = null;
		}
		legacyHostbasedOid = oid;
	}

	// Constructors

	// The constructors just copy the params to their respective members and
	// do some basic sanity checking.

	// This package private method creates a GSSNameImpl from a name string
	// and name type using default behavior
	GSSNameImpl(GSSManagerImpl mgr, String nameStr, Oid nt) throws GSSException
	{
		if (nameStr == null) I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[7]);
		if (legacyHostbasedOid.equals(nt))
		{
			nt = GSSName.NT_HOSTBASED_SERVICE;
		}
		nameType = nt;
		manager = mgr;
		name = nameStr;
	}

	// This package private method creates a GSSNameImpl from a name byte[]
	// and name type
	GSSNameImpl(GSSManagerImpl mgr, byte[] name, Oid nt) throws GSSException
	{
		if (name == null) I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[7]);
		if (legacyHostbasedOid.equals(nt))
		{
			nt = GSSName.NT_HOSTBASED_SERVICE;
		}
		nameType = nt;
		manager = mgr;
		if (nt != null && nt.equals(GSSName.NT_EXPORT_NAME))
		{
			GSSNameSpi tempName = parseExport(name);
			Oid mech = tempName.getMechanism();
			this.name = tempName.toString(); // create string name from the first
											 // mech name found
			mechNames.put(mech, tempName);
			nameSpi = tempName;
		}
		else
		{
			if (CharsetSelector.useAlternateCharset())
			{
				charset = Charset.forName(strings[6]);
			}
			else
			{
				charset = Charset.forName(strings[5]);
			}
			try
			{
				this.name = new String(name, charset);
			}
			catch (Exception e)
			{
				this.name = new String(name);
			}
		}
	}

	// This package private method creates a GSSNameImpl from a name string,
	// name type and mechanism
	GSSNameImpl(GSSManagerImpl mgr, String nameStr, Oid nt, Oid mech) throws GSSException
	{
		this(mgr, nameStr, nt);

		if (mech == null)
		{
			mech = defaultMech; // obtain default mechanism if none given
		}
		canonicalize(mech);
	}

	// This package private method creates a GSSNameImpl from a name byte[],
	// name type and mechanism
	GSSNameImpl(GSSManagerImpl mgr, byte[] name, Oid nt, Oid mech) throws GSSException
	{
		this(mgr, name, nt);
		if (mech == null)
		{
			mech = defaultMech; // obtain default mechanism if none given
		}
		canonicalize(mech);
	} // GSSNameImpl()

	/**
	 * Compares two GSSNames for equality by canonicalizing both to the default mechanism
	 * and comparing their mechanism names. Anonymous names are never equal.
	 * 
	 * @param another
	 *            The name to compare with.
	 * @return true if the two names refer to the same entity, false otherwise.
	 * @exception GSSException
	 *                if canonicalization fails.
	 */
	public boolean equals(GSSName another) throws GSSException
	{
		if (this == another) return true;

		// If either name is null, return false
		if (another == null) return false;

		// Anonymous names are never equal
		if (isAnonymous() || another.isAnonymous()) return false;

		// Canonicalize other GSSName for comparison.
		// Canonicalization may throw a GSSException
		GSSName mn = another.canonicalize(defaultMech);

		// Canonicalize a copy of this name, so that this name and its hash code stay as they are
		GSSNameSpi element = (GSSNameSpi) mechNames.get(defaultMech);
		GSSNameImpl me = new GSSNameImpl(manager, (element != null) ? element : createNameSpi(name, nameType, defaultMech));

		// Compare the names by their mechanism names

		if (mn instanceof GSSNameImpl)
		{
			return me.describe().equals(((GSSNameImpl) mn).describe());
		}
		return (me.hashCode() == mn.hashCode()) && me.toString().equals(mn.toString());
	}

	/**
	 * Compares this GSSName with another GSSName for equality. Anonymous names are never
	 * equal.
	 * 
	 * @param another
	 *            The object to compare with.
	 * @return true if the two names refer to the same entity, false otherwise.
	 */
	public boolean equals(Object another)
	{
		try
		{
			return equals((GSSName) another);
		}
		catch (Exception e)
		{
		}
		// a failed cast or canonicalization means not equal
		return false;
	}

	/**
	 * A hashcode made on the name of the GSSName implementation
	 * 
	 * @return an int for hash operations
	 */
	public int hashCode()
	{
		return describe().hashCode();
	}

	/**
	 * Collects the mechanism names, or the plain name if there are none, into a String
	 * 
	 * @return the description string
	 */
	private String describe()
	{
		String desc = "";
		int mechs = mechNames.size();
		// Generate decipherable names for the MNs
		if (mechs > 0)
		{
			desc += mechs + "";

			Vector itemv = new Vector(mechs);
			Enumeration mnsEnum = mechNames.elements();
			while (mnsEnum.hasMoreElements())
			{
				GSSNameSpi element = (GSSNameSpi) mnsEnum.nextElement();
				itemv.add(element.getMechanism() + "" + element.toString());

			}
			String[] tmps = new String[0];
			String[] itemt = (String[]) itemv.toArray(tmps);
			Arrays.sort(itemt);
			for (int i = 0; i < itemt.length; i++)
			{
				desc += "" + itemt[i];
			}
		}
		// if there are no MNs, then this must be the result of an
		// import name, possibly an anonymous name, or a name that has
		// not yet been used
		else if (nameType != null)
		{
			desc += "" + name;
		}
		else
		{
			desc += "" + name;
		}
		return desc;
	}

	/**
	 * Create a new GSSName from this name that is to be interpreted according to the given
	 * mechanism.
	 * 
	 * @param mech
	 *            The Oid of the mechanism in which to interpret the name.
	 * @return The new GSSName created
	 * @exception GSSException
	 *                if the mechanism is null or the name cannot be created.
	 */

	public GSSName canonicalize(Oid mech) throws GSSException
	{

		if (mech == null) I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[1]);

		GSSNameSpi mn = (GSSNameSpi) mechNames.get(mech);
		if (mn == null)
		{
			debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[0]);
			mn = createNameSpi(name, nameType, mech);
			mechNames.put(mech, mn);
			nameSpi = mn;
		}
		return new GSSNameImpl(manager, mn);
	}

	/**
	 * Exports this mechanism name as an exported name token.
	 * 
	 * @return the byte[] representation of the name
	 */
	public byte[] export() throws GSSException
	{
		byte[] encName = null;

		if (!isMN())
		{
			I18NException.throwGSSException(GSSException.NAME_NOT_MN, 0, strings[9]);
		}

		try
		{
			GSSNameSpi mn = (GSSNameSpi) mechNames.elements().nextElement();
			byte[] result = mn.getMechanism().getDER();
			byte[] mnEncoding = mn.export();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();

			// 2 byte tok id
			buf.write(exportHeader, 0, exportHeader.length);

			// 2 byte oid len
			buf.write((result.length >>> 8) & 0xFF);
			buf.write((result.length >>> 0) & 0xFF);

			// oid itself
			buf.write(result, 0, result.length);

			// 4 byte name len
			buf.write((mnEncoding.length >>> 24) & 0xFF);
			buf.write((mnEncoding.length >>> 16) & 0xFF);
			buf.write((mnEncoding.length >>> 8) & 0xFF);
			buf.write((mnEncoding.length >>> 0) & 0xFF);

			// name itself
			buf.write(mnEncoding, 0, mnEncoding.length);

			encName = buf.toByteArray();

		}
		catch (Exception e)
		{
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[8], new String[] { e.toString() });
		}
		return encName;
	}

	/**
	 * return a human readable version of the name
	 * 
	 * @return String human readable name
	 */
	public String toString()
	{

		// a mechanism element, once present, provides the name
		if (nameSpi != null)
		{
			return nameSpi.toString();
		}

		return name;
	}

	public Oid getStringNameType() throws GSSException
	{
		return (nameSpi != null) ? nameSpi.getStringNameType() : nameType;
	}

	/**
	 * @return boolean true if the name is anonymous.
	 */
	public boolean isAnonymous()
	{
		if (nameType != null)
		{
			return nameType.equals(NT_ANONYMOUS);
		}
		if (nameSpi != null)
		{
			return nameSpi.isAnonymousName();
		}
		return false;
	}

	/**
	 * @return boolean true if the name is a Mechanism Name.
	 */
	public boolean isMN()
	{
		return mechNames.size() == 1;
	}

	/**
	 * This methods finds a mechanism-specific element that is contained within this GSSName.
	 * 
	 * @param mech
	 *            The Oid of the mechanism.
	 * @return The GSSNameSpi, or null if none exists.
	 */
	public GSSNameSpi getMechName(Oid mech)
	{
		return (GSSNameSpi) mechNames.get(mech);
	}

	private GSSNameSpi parseExport(byte[] name) throws GSSException
	{
		int length;
		int index = 0;

		if (name.length < 2)
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[4], new Integer[] { new Integer(name.length) });

		// 2 byte header
		if (name[index] != exportHeader[index] || name[index + 1] != exportHeader[index + 1])
		{
			String gotHeader = "" + Integer.toHexString(name[index]) + "" + Integer.toHexString(name[index + 1]) + "";
			String expectedHeader = "" + Integer.toHexString(exportHeader[0]) + "" +
					Integer.toHexString(exportHeader[1]) + "";
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[2], new String[] { gotHeader, expectedHeader });
		}
		index += 2;

		// 2 byte oid header
		if (name.length < index + 2)
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[4], new Integer[] { new Integer(name.length) });
		length = ((name[index] & 0xFF) << 8) + ((name[index + 1] & 0xFF) << 0);
		index += 2;

		// DER-encoded OID
		if (name.length < index + length)
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[4], new Integer[] { new Integer(name.length) });
		byte[] oidBytes = new byte[length];
		System.arraycopy(name, index, oidBytes, 0, oidBytes.length);
		index += length;
		Oid oid = new Oid(oidBytes);
		if (oid == null) I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[3]);

		// 4 byte name header
		if (name.length < index + 4)
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[4], new Integer[] { new Integer(name.length) });
		length = ((name[index] & 0xFF) << 24) + ((name[index + 1] & 0xFF) << 16) + ((name[index + 2] & 0xFF) << 8)
				+ ((name[index + 3] & 0xFF) << 0);
		index += 4;

		// name itself
		if (length < 0 || name.length - index < length)
			I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[4], new Integer[] { new Integer(name.length) });
		byte[] nameBytes = new byte[length];
		System.arraycopy(name, index, nameBytes, 0, nameBytes.length);

		// return the imported name
		return importNameSpi(nameBytes, oid);
	}

	private GSSNameSpi importNameSpi(byte[] nameStr, Oid mech) throws GSSException
	{
		return manager.createNameElementFromBytes(nameStr, GSSName.NT_EXPORT_NAME, mech);
	}

	private GSSNameSpi createNameSpi(String name, Oid nt, Oid mech) throws GSSException
	{
		return manager.createNameElement(name, nt, mech);
	}

	// This constructor is used by canonicalize()
	GSSNameImpl(GSSManagerImpl mgr, GSSNameSpi mn)
	{
		manager = mgr;
		Oid mech = mn.getMechanism();
		mechNames.put(mech, mn);
		nameSpi = mn;
		nameType = mn.getStringNameType();
		name = mn.toString();
	}

	// single-character strings get their first character masked
	private static char[] xorChars(String s)
	{
		char[] buf = s.toCharArray();
		if (buf.length == 1)
		{
			buf[0] ^= 95;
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
				key = 90;
				break;
			case 1:
				key = 63;
				break;
			case 2:
				key = 34;
				break;
			case 3:
				key = 108;
				break;
			default:
				key = 95;
				break;
			}
			tmp[index] = (char) (tmp[index] ^ key);
			index++;
		}
		return new String(tmp).intern();
	}
}
