/*
 * Provides category-gated debug output: a static BitSet of enabled categories is filled once, at
 * class load, from a configuration value read under a privileged action. Each instance checks that
 * shared set before printing text, hex dumps or exceptions with a per-category prefix and its own
 * instance prefix. Because the set is static, set and unset on any instance affect every instance.
 * When printing fails, the set is replaced by an empty one and the summary returned by toString is
 * rebuilt, which silences later output.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {
	/**
	 * Flag numbers are BitSet indexes and also indexes into prefixes. ALL and OFF are control
	 * values, and 3 through 13 name categories.
	 */
	public static final int ALL = 1;
	public static final int OFF = 2;
	public static final int CCACHE = 3;
	public static final int AS = 4;
	public static final int CONFIG = 5;
	public static final int EXCEPTION = 6;
	public static final int CRYPTO = 7;
	public static final int KTAB = 8;
	public static final int KDC = 9;
	public static final int RCACHE = 10;
	public static final int TGS = 11;
	public static final int TOOL = 12;
	public static final int UTIL = 13;
	public static final int LAST = 13;
	/**
	 * One more than LAST, so index 13 fits in the BitSet.
	 */
	private static final int FLAG_COUNT = 14;
	/**
	 * Keys for the two helpers at the end: toDecodedString cycles through xor5, xor3, xor2, xor1
	 * and xor4 by position, and toXorChars uses xor4 alone.
	 */
	private static final char xor1 = (char) 0x08;
	private static final char xor2 = (char) 0x7A;
	private static final char xor3 = (char) 0x72;
	private static final char xor4 = (char) 0x79;
	private static final char xor5 = (char) 0x1c;
	/**
	 * Shared by all instances and replaced with a new empty BitSet, rather than cleared, whenever
	 * everything is switched off.
	 */
	private static BitSet enabledFlags = new BitSet(FLAG_COUNT);
	private static String configValue = null;
	private static String helpText = null;
	/**
	 * Summary cached by refreshDebugString and returned by toString; it stays null if the static
	 * block fails before the refresh runs.
	 */
	private static String debugString = null;
	private static final String[] prefixes;
	private String prefix;

	private HexDumpEncoder hexEncoder = new HexDumpEncoder();
	/**
	 * Holds 38 entries, indexes 0 to 37. Static initializers run in textual order, so this table
	 * is filled before the static block and loadConfig read it.
	 */
	private static final String[] messages = {
		toDecodedString(toXorChars("")),
		toDecodedString(toXorChars("")), toDecodedString(toXorChars("")), toDecodedString(toXorChars("")),
		toDecodedString(toXorChars("")), toDecodedString(toXorChars("")), toDecodedString(toXorChars("")),
		toDecodedString(toXorChars("")), toDecodedString(toXorChars("")), toDecodedString(toXorChars("")),
		toDecodedString(toXorChars("")),
		toDecodedString(toXorChars("")), toDecodedString(toXorChars("")), toDecodedString(toXorChars("")), toDecodedString(toXorChars("")),
		toDecodedString(toXorChars("")),
		toDecodedString(toXorChars("")), toDecodedString(toXorChars("")), toDecodedString(toXorChars("")), toDecodedString(toXorChars("")),
		toDecodedString(toXorChars("")), toDecodedString(toXorChars("")), toDecodedString(toXorChars("")), toDecodedString(toXorChars("")),
		toDecodedString(toXorChars("")), toDecodedString(toXorChars("")), toDecodedString(toXorChars("")), toDecodedString(toXorChars("")),
		toDecodedString(toXorChars("")), toDecodedString(toXorChars("")), toDecodedString(toXorChars("")), toDecodedString(toXorChars("")),
		toDecodedString(toXorChars("")), toDecodedString(toXorChars("")), toDecodedString(toXorChars("")), toDecodedString(toXorChars("")),
		toDecodedString(toXorChars("")),
		toDecodedString(toXorChars(""))
	};
	static {     
		// Holds 14 entries, one for each flag index 0 to 13.
		prefixes = new String[] {
			toDecodedString(toXorChars("")),
			toDecodedString(toXorChars("")),
			toDecodedString(toXorChars("")),
			toDecodedString(toXorChars("")),
			toDecodedString(toXorChars("")),
			toDecodedString(toXorChars("")),
			toDecodedString(toXorChars("")),
			toDecodedString(toXorChars("")),
			toDecodedString(toXorChars("")),
			toDecodedString(toXorChars("")),
			toDecodedString(toXorChars("")),
			toDecodedString(toXorChars("")),
			toDecodedString(toXorChars("")),
			toDecodedString(toXorChars("")),			};
		// Order matters: the help text must exist before loadConfig, which may print it, and the
		// summary is built from the parsed flags.
		try {
			helpText = toDecodedString(toXorChars(""));       
			// doPrivileged runs the read with this class's own permissions rather than those of
			// the code that triggered class loading.
			configValue = AccessController.doPrivileged(new GetDebugConfigAction());      
			loadConfig();
			refreshDebugString();
		} catch (Exception e) {
			System.err.println(toDecodedString(toXorChars("")) + e.toString());
			// On any failure, only KDC output stays enabled, and the raw configuration is dropped.
			enabledFlags.set(KDC);
			configValue = null;
		}
	}

	public Krb5Debug() {
		this(null);
	}

	/**
	 * A null prefix becomes the empty string, so the prefix.indexOf calls in the output methods
	 * never see null.
	 */
	public Krb5Debug(String prefix) {
		if (prefix != null) {
			this.prefix = prefix;
		} else {
			this.prefix = "";
		}
	}

	/**
	 * ALL and OFF print nothing. Otherwise the line is: category prefix, instance prefix, a space,
	 * the thread name unless the instance prefix already contains it, a space, then msg. For
	 * example, with instance prefix "x main" and thread "main", the thread name is left out.
	 */
	public void out(int flag, String msg) {
		String str = "";
		String thread = Thread.currentThread().getName();
		if (flag == ALL || flag == OFF) {
		} else { try {
				// A flag above 13 passes on(flag) while ALL is set but then overflows prefixes.
				// The catch below handles this, and a negative flag makes BitSet.get throw.
				if (on(flag)) {
					if (prefix != null) {
						str = prefixes[flag] + prefix + " " + ((prefix.indexOf(thread) >= 0) ?  "" : thread) + " " + msg;
					} else {
						str = prefixes[flag] + " " + ((prefix.indexOf(thread) >= 0) ?  "" : thread) + " " + msg;
					}
					System.out.println(str);
					System.out.flush();
				}
			} catch (Exception e) {
				System.out.println(messages[15] + e.toString());
				// Any output failure disables logging for every instance, not just this one.
				enabledFlags = new BitSet(FLAG_COUNT);
				refreshDebugString();
			}
		}
	}

	public void out(int flag, byte[] data) {
		String str = "";
		String thread = Thread.currentThread().getName();
		if (flag == ALL || flag == OFF) {
		} else {try {
				if (on(flag)) {
					// Null data prints only the prefixes and a fixed message, with no thread name.
					if (data == null) {
						if (prefix != null) {
							str = prefixes[flag] + prefix + messages[36];
						} else {
							str = prefixes[flag] + messages[36];
						}
					} else {
						String hexstr = hexEncoder.encodeBuffer(data);

						if (prefix != null) {
							str = prefixes[flag] + prefix + " " + ((prefix.indexOf(thread) >= 0) ?  "" : thread) + " " + hexstr;
						} else {
							str = prefixes[flag] + " " + ((prefix.indexOf(thread) >= 0) ?  "" : thread) + " " + hexstr;
						}
					}
					System.out.println(str);
					System.out.flush();
				}
			} catch (Throwable t) {
				enabledFlags = new BitSet(FLAG_COUNT);
				refreshDebugString();
			}
		}
	}

	void outBytes(int type, byte[] data, String msg) {
		out(type, data);
	}

	/**
	 * The OFF bit is not checked, so the OFF bit that loadConfig sets for a missing configuration
	 * still reads as nothing enabled.
	 */
	public static boolean on() {
		return enabledFlags.get(ALL)
			|| enabledFlags.get(KDC) 
			|| enabledFlags.get(CCACHE) 
			|| enabledFlags.get(CONFIG)
			|| enabledFlags.get(EXCEPTION) 
			|| enabledFlags.get(CRYPTO) 
			|| enabledFlags.get(AS) 
			|| enabledFlags.get(TGS) 
			|| enabledFlags.get(KTAB) 
			|| enabledFlags.get(RCACHE) 
			|| enabledFlags.get(UTIL) 
			|| enabledFlags.get(TOOL);
	}

	/**
	 * ALL overrides the individual bits.
	 */
	public static boolean on(int flag) {
		return enabledFlags.get(flag) || enabledFlags.get(ALL);
	}

	/**
	 * ALL is accepted here, since isValidFlag covers 1 to 13. The cached summary is not rebuilt.
	 */
	public synchronized void set(int flag) {
		if (flag == OFF) {
			enabledFlags = new BitSet(FLAG_COUNT);
		} else if (isValidFlag(flag)) {
			enabledFlags.set(flag);
		}
	}

	private boolean isValidFlag(int flag) {
		return (flag >= ALL && flag <= LAST);
	}

	public void unset(int flag) {
		if (flag == OFF) {
		} else if (flag == ALL) {
			enabledFlags = new BitSet(FLAG_COUNT);
		} else if (isValidFlag(flag)) {
			enabledFlags.clear(flag);
		}
	}

	@Override
	public String toString() {
		return debugString;
	}

	/**
	 * Builds messages[10] followed by the ALL text, the nothing-enabled text, or one entry per
	 * enabled category in the fixed order below (KDC first, TOOL last).
	 */
	private static synchronized void refreshDebugString() {
		String str = messages[10];
		if (enabledFlags.get(ALL)) {
			debugString = str + messages[3];
		} else if (!on()) {
			debugString = str + messages[11];
		} else {StringBuffer buffer = new StringBuffer(str);

			if (enabledFlags.get(KDC)) {
				buffer.append(messages[5]);
			}if (enabledFlags.get(CONFIG)) {
				buffer.append(messages[7]);
			}if (enabledFlags.get(EXCEPTION)) {
				buffer.append(messages[1]);
			}if (enabledFlags.get(CCACHE)) {
				buffer.append(messages[14]);
			}if (enabledFlags.get(AS)) {
				buffer.append(messages[12]);
			}if (enabledFlags.get(TGS)) {
				buffer.append(messages[9]);
			}if (enabledFlags.get(CRYPTO)) {
				buffer.append(messages[13]);
			}if (enabledFlags.get(KTAB)) {
				buffer.append(messages[8]);
			}if (enabledFlags.get(RCACHE)) {
				buffer.append(messages[6]);
			}if (enabledFlags.get(UTIL)) {
				buffer.append(messages[4]);
			}if (enabledFlags.get(TOOL)) {
				buffer.append(messages[2]);
			}
			int index = buffer.length() - 1;
			// A trailing space is turned into a closing bracket. Otherwise the appended empty
			// string leaves the text unchanged.
			if (buffer.charAt(index) == ' ') {
				buffer.setCharAt(index, ']');
			} else {
				buffer.append("");
			}
			debugString = buffer.toString();
		}
	}

	public void out(int flag, Exception ex) {
		if (ex == null) {
			return;
		}try {
			// EXCEPTION prints even when its bit is off. Only ex.toString is printed, with no
			// prefix or stack trace.
			if (flag == EXCEPTION || on(flag)) {
			} else {
				return;
			}

			System.out.println(ex.toString());
			System.out.flush();
		} catch (Exception e) {
			System.out.println(messages[0] + e.toString());
			enabledFlags = new BitSet(FLAG_COUNT);
			refreshDebugString();
		}
	}

	public void exception(int flag, Exception ex) {
		if (ex == null) {
			return;
		} try {
			// The header line goes to System.out, while printStackTrace writes the trace to
			// System.err.
			if (flag == EXCEPTION || on(flag)) {
			} else {
				return;
			}

			String tmp;
			if (prefix != null) {
				tmp = prefixes[flag] + prefix;
			} else {
				tmp = prefixes[flag];
			}
			System.out.println(tmp);
			ex.printStackTrace();
			System.out.flush();
		} catch (Exception e) {
			System.out.println(messages[37] + e.toString());
			enabledFlags = new BitSet(FLAG_COUNT);
			refreshDebugString();
		}
	}

	/**
	 * Tokens are split on the characters of messages[28] and matched case-insensitively.
	 * Unrecognized tokens are ignored.
	 */
	private static void loadConfig() {
		if (configValue == null) {
			enabledFlags.set(OFF);
			return;
		}StringTokenizer tokenizer =  new StringTokenizer(configValue, messages[28]);
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (token.equalsIgnoreCase(messages[33])) {
				enabledFlags = new BitSet(FLAG_COUNT);
				// Returning here skips the KDC default, so everything stays off.
				return;
			}
			if (token.equalsIgnoreCase(messages[34])) {
				enabledFlags.set(ALL);
				// break stops the scan, so tokens after this one are not read.
				break;
			}
			if (token.equalsIgnoreCase(messages[18])) {
				enabledFlags.set(KDC);
			} else if (token.equalsIgnoreCase(messages[22])) {
				enabledFlags.set(CCACHE);
			} else if (token.equalsIgnoreCase(messages[35])) {
				enabledFlags.set(AS);
			} else if (token.equalsIgnoreCase(messages[31])) {
				enabledFlags.set(TGS);
			} else if (token.equalsIgnoreCase(messages[30])) {
				enabledFlags.set(CRYPTO);
			} else if (token.equalsIgnoreCase(messages[19]) 
					|| token.equalsIgnoreCase(messages[25])) {
						enabledFlags.set(CONFIG);
			} else if (token.equalsIgnoreCase(messages[16])) {
				enabledFlags.set(KTAB);
			} else if (token.equalsIgnoreCase(messages[21]) 
					|| token.equalsIgnoreCase(messages[32])) {
						enabledFlags.set(EXCEPTION);
			} else if (token.equalsIgnoreCase(messages[24])) {
				enabledFlags.set(RCACHE);
			} else if (token.equalsIgnoreCase(messages[29])) {
				enabledFlags.set(UTIL);
			} else if (token.equalsIgnoreCase(messages[20]) 
					|| token.equalsIgnoreCase(messages[17])) {
						enabledFlags.set(TOOL);
			} else if (token.equalsIgnoreCase(messages[26]) 
					|| token.equalsIgnoreCase(messages[23]) 
					|| token.equalsIgnoreCase("")
					|| token.equalsIgnoreCase(messages[27])) {
						System.out.println(helpText);
				System.out.flush();
				// Ends the whole process while the class is still loading.
				System.exit(0);
			}
		}

		// If the configuration has only unrecognized tokens, for example, KDC becomes the default.
		if (enabledFlags.isEmpty()) { 
			enabledFlags.set(KDC); 
		}
	}

	// First stage of the literal decoding: a single-character string gets its character flipped.
	private static char[] toXorChars(String message) {
		char[] chars = message.toCharArray();
		int length;
		// The body runs once: any length other than 1, including 0, returns the array untouched.
		do {
			length = chars.length;
			if (length != 1) {
				return chars;
			}
		} while (length == 0);

		chars[0] ^= xor4;
		return chars;
	}

	// Second stage: every character is flipped with a key chosen by its position modulo 5.
	private static String toDecodedString(char[] chars) {

		int i = 0;
		char res;

		// Works in place. Position i uses key xor5, xor3, xor2, xor1 or xor4 for i % 5 = 0 to 4;
		// for example, index 7 gives 7 % 5 = 2, so it uses xor2. The result is interned, so equal
		// results share one instance.
		while (i < chars.length) {
			res = (char) (chars[i] ^ (((i % 5) == 0) ? xor5 : (((i % 5) == 1) ? xor3 : (((i % 5) == 2) ? xor2 : (((i % 5) == 3) ? xor1 : xor4)))));
			chars[i++] = res;
		}
		return (new String(chars)).intern();
	}
}
