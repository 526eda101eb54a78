package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * Utility class for category-based debug tracing to standard output.
 * The categories are taken from the debug property when an instance is
 * created, or are passed in as a <code>BitSet</code>.
 */
public class Debug {


	/**
	 * Turns on <b>all</b> categories of debug.
	 * That is, if <code>OPTS_ALL</code> is set, then all other settings are
	 * overridden.
	 */
	public final static int OPTS_ALL = 1;

	/**
	 * Turns off <b>all</b> categories of debug when set.
	 */
	public final static int OPTS_OFF = 2;

	/**
	 * For tracing in applications and application-layer libraries
	 */
	public final static int OPTS_CAT_APPLICATION = 3;

	/**
	 * For tracing support for context handling
	 */
	public final static int OPTS_CAT_CONTEXT = 4;

	/**
	 * For tracing credential handling
	 */
	public final static int OPTS_CAT_CREDENTIAL = 5;

	/**
	 * For tracing operations involving conversion of data
	 * from internal structures to external serialized forms
	 */
	public final static int OPTS_CAT_MARSHAL = 6;

	/**
	 * For tracing support for message integrity codes
	 */
	public final static int OPTS_CAT_MIC = 7;

	/**
	 * For tracing provider loading and mechanism registration
	 */
	public final static int OPTS_CAT_PROVIDER = 8;

	/**
	 * For tracing support for confidentiality
	 */
	public final static int OPTS_CAT_WRAP = 9;

	/**
	 * For tracing operations involving conversion of data
	 * from external serialized forms to internal structures
	 */
	public final static int OPTS_CAT_UNMARSHAL = 10;

	/**
	 * For tracing support for quality of protection
	 */
	public final static int OPTS_CAT_QOP = 11;

	/**
	 * The number of categories available for debugging
	 */
	private final int size = 12;

	/**
	 * The currently selected categories
	 */
	private BitSet options;

	/**
	 * Encoder for hex dumps of byte data
	 */
	private HexDumpEncoder encoder;


	/**
	 * The constructor reads the categories from the debug property
	 */
	public Debug() {

			options = new BitSet(size);
			encoder = new HexDumpEncoder();

			try {
					parseOptions();

			}
			catch (Exception e) {
				System.out.println(strings[0] +
												e.toString());
				options = new BitSet(size);
			}


	}

	/**
	 * The constructor for setting the initial set of debug
	 * categories
	 *
	 * @param opts the initial set of debug categories to be used in
	 *	the object.  If <code>null</code>, the categories are read from
	 * the debug property
	 */
	public Debug(final BitSet opts) {
			encoder = new HexDumpEncoder();


			try {
					if (opts != null) {
						options = opts;
					} else {
						options = new BitSet(size);
						parseOptions();
					}
			}
			catch (Exception e) {
				System.out.println(strings[0] +
												e.toString());
				options = new BitSet(size);
			}


	}


	/**
	 * Tracepoint
	 *
	 * @param category the category to be traced
	 * @param t the debugging data
	 */
	public void out(final int category,  String t) {
		String name = Thread.currentThread().getName();

		// don't add a name within the braces twice
		 	if (category != OPTS_ALL &&
				category != OPTS_OFF) {
    		try { 

    			if (on(category))
    			{
    				System.out.println(categoryNames[category]
    				                                       + " "
    				                                       +
    				                                       	(// if name already inside the text, skip it
	    				                                       	t.indexOf(name) >= 0 ? 
    				                                       			"" :
    				                                       				name)
    				                                       				    + " " + t);
			  		System.out.flush();
    			}
    		}
			catch (Exception e2) {
				System.out.println(strings[26] +
						e2.toString());
					options = new BitSet(size);
			}
	 	}
	}


	/**
	 * Tracepoint
	 *
	 * @param category the category to be traced
	 * @param b the debugging data
	 */
	public void out(final int category, final byte[] b) {
				String name = Thread.currentThread().getName();


	 	if (category != OPTS_ALL &&
				category != OPTS_OFF) {
			try { 

				if (!on(category)) return;

				if (b != null) {
					final String s = encoder.encodeBuffer(b);
			System.out.println(categoryNames[category] + " " + name + " " + s);
			System.out.flush();
				}
				else  {
					System.out.println(categoryNames[category] + strings[2]);
			System.out.flush();
				}
			} catch (Throwable e2) {

				options = new BitSet(size);
			}
	 	}

	}
		
	/**
	 * Prints the data for the category; the label is not printed
	 * @param category the category to trace
 	 * @param b the data to print
	 * @param label the label, ignored
 	 */
	void outLabeled(final int category, final byte[] b, final String label) {
		out(category, b);
	}


	/**
	 *	Returns <code>true</code> if debugging output is
	 * turned on for at least one category, <code>false</code>
	 * otherwise
	 *
	 * @return <code>true</code> if debugging output is
	 * turned on for at least one category, <code>false</code>
	 * otherwise
	 */
	public boolean on() {
		return (options.get(OPTS_ALL) ||
								options.get(OPTS_CAT_APPLICATION) ||
								options.get(OPTS_CAT_CONTEXT) ||
								options.get(OPTS_CAT_CREDENTIAL) ||
								options.get(OPTS_CAT_MARSHAL) ||
								options.get(OPTS_CAT_MIC) ||
								options.get(OPTS_CAT_PROVIDER) ||
								options.get(OPTS_CAT_WRAP) ||
								options.get(OPTS_CAT_UNMARSHAL) ||
								options.get(OPTS_CAT_QOP));
	}


	/**
	 * Returns <code>true</code> if debugging output is
	 * turned on for the given category, <code>false</code>
	 * otherwise
	 *
	 * @return <code>true</code> if debugging output is
	 * turned on for the given category or for all categories,
	 * <code>false</code> otherwise
	 */
	public boolean on(final int category) {
			return (options.get(category) || options.get(OPTS_ALL));
	}

	/**
	 * Turns on the given category.  If called with
	 * <code>OPTS_OFF</code>, all categories are turned off instead.
	 *
	 *	@param category category to be turned on
	 */
	public void set(final int category) {
		// specially handle turning all off
		if (category == OPTS_OFF) {
			options = new BitSet(size);
		}
		else options.set(category);
	}

	/**
	 * Turns off the given category.  If called with
	 * <code>OPTS_ALL</code>, all categories are turned off;
	 * <code>OPTS_OFF</code> is ignored.
	 *
	 *	@param category category to be turned off
	 */
	public void unset(final int category) {
		// specially handle turning all off
		if (category == OPTS_OFF) {
			// accomplish an unset by doing nothing
			;
		}
		else if (category == OPTS_ALL) {
			options = new BitSet(size);
		} else options.clear(category);
	}



	/**
		* Sets the debugging categories from the tokens of the
		* debug property.
		*/
	private void parseOptions() {

			if (debugProperty == null) {
					options.set(OPTS_CAT_APPLICATION);
					return ;
			}

			String s = null;

			final StringTokenizer t = new StringTokenizer(debugProperty,
																									strings[7]);

			while (t.hasMoreTokens()) {
					s = t.nextToken();

					if (s.equalsIgnoreCase(strings[12])) {
						this.options = new BitSet(size);
						return;
					}

					else if (s.equalsIgnoreCase(strings[25])) {
						this.options.set(OPTS_ALL);
						break;
					}

					else if (s.equalsIgnoreCase(strings[8]) ||
							s.equalsIgnoreCase(strings[16])) {
						this.options.set(OPTS_CAT_APPLICATION);
					}

					else if (s.equalsIgnoreCase(strings[3]) ||
							s.equalsIgnoreCase(strings[13])) {
						this.options.set(OPTS_CAT_CONTEXT);
					}

					else if (
							s.equalsIgnoreCase(strings[18])) {
						this.options.set(OPTS_CAT_WRAP);
					}

					else if (
							s.equalsIgnoreCase(strings[23])) {
						this.options.set(OPTS_CAT_MIC);
					}

					else if (
							s.equalsIgnoreCase(strings[6]) ||
							s.equalsIgnoreCase(strings[20])) {
						this.options.set(OPTS_CAT_MARSHAL);
					}

					else if (
							s.equalsIgnoreCase(strings[15]) ||
							s.equalsIgnoreCase(strings[14])) {
						this.options.set(OPTS_CAT_UNMARSHAL);
					}

					else if (
							s.equalsIgnoreCase(strings[5]) ||
							s.equalsIgnoreCase(strings[10]) ||
							s.equalsIgnoreCase(strings[9]) ||
							s.equalsIgnoreCase(strings[24])) {
						this.options.set(OPTS_CAT_PROVIDER);
					}

					else if (
							s.equalsIgnoreCase(strings[22]) ||
							s.equalsIgnoreCase(strings[19]) ||
							s.equalsIgnoreCase(strings[17]) ||
							s.equalsIgnoreCase(strings[4])) {
						this.options.set(OPTS_CAT_CREDENTIAL);
					}

					else if (
							s.equalsIgnoreCase(strings[11])) {
						this.options.set(OPTS_CAT_QOP);
					}

					else if (s.equalsIgnoreCase(strings[21])) {
						// print the prefix and terminate
						System.out.println(Debug.debugPrefix);
						System.out.flush();

						System.exit(1);
						break;
					}
			}

			if (this.options.isEmpty()) {
				this.options.set(OPTS_CAT_APPLICATION);
			}


	}


	/**
	 * Returns a string representation of debugging categories enabled
	 */
	public String toString() {
		String ret = this.getClass().getName() + "";

		if (options.get(OPTS_ALL)) {
			final PropertyResource propres =
				PropertyResource.getGeneralInstance();
			ret += propres.getString(strings[27]) + "";
		} else if (!on()) {
			final PropertyResource propres =
				PropertyResource.getGeneralInstance();
			ret += propres.getString(strings[32]) + "";
		} else {
			if (options.get(OPTS_CAT_APPLICATION)) {
				ret += strings[16];
			}
			if (options.get(OPTS_CAT_CONTEXT)) {
				ret += strings[31];
			}
			if (options.get(OPTS_CAT_CREDENTIAL)) {
				ret += strings[30];
				}
			if (options.get(OPTS_CAT_MARSHAL)) {
				ret += strings[35];
				}
			if (options.get(OPTS_CAT_MIC)) {
				ret += strings[28];
				}
			if (options.get(OPTS_CAT_PROVIDER)) {
				ret += strings[33];
				}
			if (options.get(OPTS_CAT_WRAP)) {
				ret += strings[34];
				}
			if (options.get(OPTS_CAT_UNMARSHAL)) {
				ret += strings[29];
				}
			if (options.get(OPTS_CAT_QOP)) {
				ret += strings[36];
				}
			ret += "";
			}
					return ret;

	}



		private static final String strings[] = {
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
			decodeString(toXorChars("")) };

		/**
		 * Display names of the categories, indexed by category.
		 */
		private final static String categoryNames[] = {
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")), 
			decodeString(toXorChars("")) };

		/**
		 * The value of the debug property, or null
		 */
		private static String debugProperty;
		private static String debugPrefix;



		static {

				try {
						debugProperty = AccessController.doPrivileged(
								new DebugPropertyAction());
				}
				catch (Exception ee) {
						System.err.println(decodeString(toXorChars("")) +
														ee.toString());
						debugProperty = null;
				}

				Debug.debugPrefix = decodeString(toXorChars(""));

				// report the package version
				if (strings[25].equalsIgnoreCase(debugProperty))
						System.out.println(decodeString(toXorChars("")) 
																	+
																	getVersionOf(decodeString(toXorChars(""))));
		}



		private static String getVersionOf(String classname) {
				String ret = strings[1];
				try {
						Class clazz = Class.forName(classname);
						String pkgVersion =
								clazz.getPackage().
								getImplementationVersion();
						ret = pkgVersion.substring(pkgVersion.indexOf("") + 1);
				} catch (Exception ee) {;}

				return ret;
		}

		/**
		 * Unmasks the first character of a one-character string
		 */
		private static char[] toXorChars(String s) {
		char cxor[] = s.toCharArray();
		if (cxor.length == 1) {
			cxor[0] ^= 'Z';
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
					case 0: cxor[i] ^= 'A'; break;
					case 1: cxor[i] ^= 'd'; break;
					case 2: cxor[i] ^= 0x02; break;
					case 3: cxor[i] ^= 'N'; break;
					case 4: cxor[i] ^= 'Z'; break;
				}
		}
			return new String(cxor).intern();
	}

	}
