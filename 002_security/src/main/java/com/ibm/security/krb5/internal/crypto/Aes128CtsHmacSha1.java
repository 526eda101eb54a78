/*
 * Implements a Kerberos encryption type (number 17) over a 16-byte key and 16-byte block. encrypt
 * puts a 16-byte confounder before the plaintext, runs the cipher over the result, and appends a
 * 12-byte truncated HMAC of the unencrypted buffer; decrypt splits off that MAC, decrypts,
 * recomputes the HMAC, compares the two and strips the confounder. Both directions use two subkeys
 * derived from the base key through deriveKey, from a 5-byte constant: the big-endian usage number
 * followed by ENCRYPTION_USAGE or INTEGRITY_USAGE. Password keys come from the local pbkdf2
 * routine, then deriveKey with the bytes of KERBEROS. decrypt stores its plaintext in an instance
 * field that decryptedData returns, so the read must follow a successful decrypt on the same
 * instance.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.CharsetSelector;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The two- and three-argument encrypt/decrypt variants take no key usage and are routed to
 * I18NException.throwUnsupportedOperationException, so callers must use the overloads that take a
 * key usage.
 */
public final class Aes128CtsHmacSha1 extends EType {

	// encryption type
	@Override
	public int eType() {return 17;}
	
	/**
	 * The argument is ignored; the result is whatever the last successful decrypt on this instance
	 * stored, or null if none has.
	 */
	@Override
	public final byte[] decryptedData (byte[] ciphertext) {return decryptedBytes;}
	
	public static final int CODE_1 = 0x00000001;
	public static final int CODE_2 = 0x00000002;
	public static final int CODE_3 = 0x00000003;
	public static final int CODE_4 = 0x00000004;
	public static final int CODE_5 = 0x00000005;
	public static final int CODE_6 = 0x00000006;
	public static final int CODE_7 = 0x00000007;
	public static final int CODE_8 = 0x00000008;
	public static final int CODE_9 = 0x00000009;
	public static final int CODE_10 = 0x0000000A;
	public static final int CODE_11 = 0x0000000B;
	public static final int CODE_12 = 0x0000000C;
	public static final int CODE_13 = 0x0000000D;
	public static final int CODE_14 = 0x0000000E;
	public static final int CODE_15 = 0x0000000F;
	public static final int CODE_16 = 0x00000010;
	public static final int CODE_17 = 0x00000011;
	public static final int CODE_18 = 0x00000012;
	public static final int CODE_19 = 0x00000013;
	public static final int CODE_20 = 0x00000014;
	public static final int CODE_21 = 0x00000015;
	public static final int CODE_22 = 0x00000016;
	public static final int CODE_23 = 0x00000017;
	public static final int CODE_24 = 0x00000018;
	
	// key usage values
	public static final byte CHECKSUM_USAGE = (byte)0x99;
	/**
	 * Written to byte 4 of the usage constant to derive the subkey that drives the cipher in
	 * encrypt and decrypt.
	 */
	public static final byte ENCRYPTION_USAGE = (byte)0xAA;
	/**
	 * Byte 4 value for the HMAC subkey; changing either constant changes every derived subkey, so
	 * existing ciphertext would no longer verify.
	 */
	public static final byte INTEGRITY_USAGE = (byte)0x55;

	// sizes
	public static final int KEY_SIZE = 16;
	public static final int MAC_LENGTH = 12;
	/**
	 * Count of leading HMAC bytes kept; encrypt appends this many and decrypt treats the last this
	 * many input bytes as the received MAC.
	 */
	public static final int TRUNCATED_MAC_SIZE = 12;
	/**
	 * Count used by deriveKeyNoSalt and deriveKeyWithSalt, and by deriveKeyPbkdf2 when the
	 * requested count is at or above MAX_ITERATIONS.
	 */
	public static final int PBKDF2_ITERATIONS = 4096;
	/**
	 * deriveKeyPbkdf2 keeps any requested count below this; e.g. 2000 stays 2000, while 1000000 or
	 * 2000000 becomes 4096.
	 */
	public static final int MAX_ITERATIONS = 1000000;
	public static final int BLOCK_SIZE = 16;
	/**
	 * Required length of a caller-supplied IV; validateArgs rejects other lengths, while null
	 * passes and is replaced by ZERO_IV.
	 */
	public static final int IV_SIZE = 16;
	
	// the "kerberos" constant of the final key derivation and the all-zero IV
	private static final byte[] KERBEROS    = new byte[] {'k','e','r','b','e','r','o','s'};
	/**
	 * Shared by all calls; the code here only reads it, both for null IV arguments and for the
	 * block encryption inside deriveKey, which always passes a null IV.
	 */
	private static final byte[] ZERO_IV     = new byte[] {0,0,0,0,0,0,0,0, 0,0,0,0,0,0,0,0};
	
	/**
	 * Static and reassigned on every deriveKeyPbkdf2 call from the CharsetSelector result; the
	 * static initializer gives it its starting value.
	 */
	private static Charset charset;
	
	/**
	 * Assigned by decrypt only after the HMAC comparison and the confounder length check pass; a
	 * decrypt that throws before then leaves the previous value.
	 */
	private byte[]	decryptedBytes = null;
	
	/**
	 * Prefix for every trace line; it calls decodeString directly, so it does not depend on the
	 * strings table, which is initialized later.
	 */
	private static String debugPrefix = decodeString(decodeChars(""));
	
	
	/**
	 * Size of the confounder: encrypt prepends BLOCK_SIZE bytes and decrypt strips
	 * confounderSize() bytes, so the two values must stay equal.
	 */
	@Override
	public int confounderSize()   {return BLOCK_SIZE;}
	@Override
	public int minimumPadSize()   {return 0;}
	@Override
	public int blockSize()        {return BLOCK_SIZE;}
	
	@Override
	public byte[] calculateChecksum (byte[] ciphertext, int key_usage) throws KrbCryptoException
	{
	    return null;
	}

	@Override
	public int checksumSize() {return -1;}
	@Override
	public int checksumType() {return -1;}

	@Override
	public int keyType()   {return 17;}
	@Override
	public int keySize()   {return KEY_SIZE;}


	@Override
	public final byte[] encrypt(byte[] plaintext, byte[] iv_p, byte[] key_p) throws KrbCryptoException {I18NException.throwUnsupportedOperationException(strings[0]); return null;}
	@Override
	public final void decrypt(byte[] plaintext, byte[] key_p, byte[] iv_p) throws KrbApErrException, KrbCryptoException {I18NException.throwUnsupportedOperationException(strings[0]);}
	
	@Override
	public final byte[] encrypt(byte[] plaintext, byte[] key) throws KrbCryptoException {I18NException.throwUnsupportedOperationException(strings[0]); return null;}
	@Override
	public final void decrypt(byte[] plaintext, byte[] key) throws KrbApErrException, KrbCryptoException {I18NException.throwUnsupportedOperationException(strings[0]);}


	/**
	 * A null IV is passed on, and the four-argument decrypt replaces it with ZERO_IV.
	 */
	@Override
	public final void decrypt(byte[] ciphertext, byte[] key, int key_usage) throws KrbApErrException, KrbCryptoException 
	{
		decrypt(ciphertext, key, null, key_usage);
	}

	/**
	 * The input is cipher output followed by a 12-byte MAC. Example: a 40-byte input gives a
	 * 28-byte message and a 12-byte MAC; if the recomputed HMAC matches, the first 16 decrypted
	 * bytes are dropped as the confounder and the rest become decryptedBytes.
	 */
	@Override
	public final void decrypt(byte[] ciphertext, byte[] key, byte[] iv, int key_usage) throws KrbApErrException, KrbCryptoException
	{
		// Trace output is gated on the CRYPTO flag and logs the key usage, not key bytes.
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			Krb5Debug debug = new Krb5Debug(strings[4]+Thread.currentThread().getName()+strings[2]);
			debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[23] + key_usage);
		}

		// validate the incoming arguments 
		validateArgs(ciphertext, key, iv, key_usage);

		// the ciphertext must be at least as long as the checksum
		if (ciphertext.length < TRUNCATED_MAC_SIZE) {I18NException.throwIllegalArgumentException(strings[21]);}

		byte[] myHmac = null;
		byte[] data = null;

		byte[] trueIV = iv; 

		// handle possible null iv with all zeros
		if (trueIV == null) trueIV = ZERO_IV;

		// Declared outside the try so the finally block can zero whichever subkeys were derived,
		// whether derivation, decryption or the MAC check fails.
		byte[] usageConstant = null;
		byte[] encryptionKey = null;
		byte[] integrityKey = null;
		try 
		{
			// construct the key usage
			usageConstant = new byte[5]; // 4 bytes for integer plus the usage constant 
			// Example: usage 2 fills bytes 0-3 with 00 00 00 02; byte 4 is set separately for each
			// subkey below.
			encodeInt(key_usage, usageConstant); // first 4 bytes
			
			// The length check above keeps this non-negative; an input of exactly 12 bytes gives
			// an empty message.
			int lenMessage = ciphertext.length - TRUNCATED_MAC_SIZE;
			byte[] message = new byte[lenMessage];
			System.arraycopy(ciphertext, 0, message, 0, lenMessage);
			
			int lenMAC = TRUNCATED_MAC_SIZE;
			byte[] MAC = new byte[lenMAC];
			System.arraycopy(ciphertext, lenMessage, MAC, 0, lenMAC);
			
			// ----------------------------------------------------------------------
			// derive the encryption key
			// ----------------------------------------------------------------------
			usageConstant[4] = ENCRYPTION_USAGE; 	// fifth byte
			encryptionKey = deriveKey (key, usageConstant);

			// -----------------------------------------------------------------------------------------
			// decrypt the message
			// -----------------------------------------------------------------------------------------
			data = aesCtsCrypt (message, trueIV, encryptionKey, Cipher.DECRYPT_MODE);
			
			// -----------------------------------------------------------------------------------------
			// derive the checksum key
			// -----------------------------------------------------------------------------------------
			usageConstant[4] = INTEGRITY_USAGE; // fifth byte
			// Reuses usageConstant with only byte 4 changed, so both subkeys share the same usage
			// number.
			integrityKey = deriveKey (key, usageConstant);
			
			// -----------------------------------------------------------------------------------------
			// calculate the truncated HMAC of the decrypted data
			// -----------------------------------------------------------------------------------------
			myHmac = hmacTruncated (data, integrityKey);
			
			// compare the two hmacs
			if (!MessageDigest.isEqual(myHmac, MAC))
			{
				if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
					Krb5Debug debug = new Krb5Debug(strings[4]+Thread.currentThread().getName()+strings[2]);
					debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[20]);
					// On a mismatch only the received MAC is hex-dumped, not the computed one.
					HexDumpEncoder encoder = new HexDumpEncoder();
					String hexEncHmac = encoder.encodeBuffer(MAC);
					debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[19] + hexEncHmac);
				}
				// MessageDigest.isEqual compares the full arrays without stopping at the first
				// differing byte. The HMAC covers the decrypted confounder plus plaintext, so it
				// matches only when the key, usage and IV agree with those used to encrypt.
				throw new KrbApErrException(31);
			}
			
			// -----------------------------------------------------------------------------------------
			// construct the plaintext without the confounder
			// -----------------------------------------------------------------------------------------
			if (data.length < confounderSize()) 
			{
				// Decrypted data shorter than the 16-byte confounder is also rejected with code
				// 31.
				throw new KrbApErrException (31, strings[22],null);
			}
			// Exactly 16 decrypted bytes give an empty plaintext.
			byte[] decbuffer = new byte[data.length-confounderSize()];
			System.arraycopy(data, confounderSize(), decbuffer, 0, decbuffer.length);
			this.decryptedBytes = decbuffer;
	
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug debug = new Krb5Debug(strings[4]+Thread.currentThread().getName()+strings[2]);
				HexDumpEncoder encoder = new HexDumpEncoder();
				String hexDecData = encoder.encodeBuffer(decryptedBytes);
				debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[18] + hexDecData); 
			}
		}
		catch (KrbCryptoException kce) 
		{
			// A KrbCryptoException raised by the helpers is rethrown as is, so it is not wrapped a
			// second time by the handler below.
			throw kce;
		}
		catch (Exception e) 
		{
			// Other exceptions caught here are rethrown as a KrbCryptoException carrying only
			// their toString text.
			throw new KrbCryptoException (e.toString(), true);
		} 
		finally 
		{
            // The derived subkeys are wiped on success and failure alike.
            if (encryptionKey != null) Arrays.fill(encryptionKey, (byte)0);
            if (integrityKey != null) Arrays.fill(integrityKey, (byte)0);
		}
	}

	@Override
	public final byte[] encrypt(byte[] plaintext, byte[] key, int key_usage) throws KrbCryptoException {
		// A null IV is passed on and becomes ZERO_IV in the four-argument encrypt.
		return encrypt(plaintext, key, null, key_usage);
	}
	
	/**
	 * Example: a 5-byte plaintext becomes a 21-byte buffer with the confounder; if the cipher
	 * output is also 21 bytes, the result is 33 bytes including the 12-byte MAC.
	 */
	@Override
	public final byte[] encrypt(byte[] plaintext, byte[] key, byte[] iv, int key_usage) throws KrbCryptoException {
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			Krb5Debug debug = new Krb5Debug(strings[4]+Thread.currentThread().getName()+strings[2]);
			debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[3] + key_usage);
		}
		
		// validate the incoming arguments 
		validateArgs(plaintext, key, iv, key_usage);
		
		byte[] trueIV = iv; 

		// handle possible null iv with all zeros
		if (trueIV == null) trueIV = ZERO_IV;
		
		byte[] usageConstant = null;
		byte[] encryptionKey = null;
		byte[] integrityKey = null;
		byte[] aesData = null;
		byte[] aesdataHmac = null;
		try 
		{
			// construct the key usage
			usageConstant = new byte[5]; // 4 bytes for integer plus the usage constant 
			
			// -------------------------------------------------------------------------------
			// derive the encryption key
			// -------------------------------------------------------------------------------
			encodeInt(key_usage, usageConstant); // first 4 bytes
			usageConstant[4] = ENCRYPTION_USAGE; 	// fifth byte
			// Both subkeys are derived up front, before any data is touched, so a derivation
			// failure leaves nothing half built.
			encryptionKey = deriveKey (key, usageConstant);

			// derive the checksum key
			usageConstant[4] = INTEGRITY_USAGE; // fifth byte
			// Only byte 4 differs from the encryption constant.
			integrityKey = deriveKey (key, usageConstant);
			
			// -------------------------------------------------------------------------------
			// prepend the confounder to the plaintext.
			// -------------------------------------------------------------------------------
			byte[] confounder = RandomBytes.generate(BLOCK_SIZE);
			// The confounder comes from RandomBytes.generate and goes in front of the plaintext;
			// decrypt strips the same number of leading bytes after verifying.
			byte[] confounderData = new byte[confounder.length+plaintext.length];
			System.arraycopy(confounder, 0, confounderData, 0, confounder.length);
			System.arraycopy(plaintext, 0, confounderData, confounder.length, plaintext.length);
			
			// -------------------------------------------------------------------------------
			// encrypt the data and the confounder.
			// -------------------------------------------------------------------------------
			aesData = aesCtsCrypt (confounderData, 	   // initial message to encrypt 
								   trueIV,			   // initial vector 
								   encryptionKey,      	   // use the newly derived key for the encryption key 
								   Cipher.ENCRYPT_MODE); // mode is encrypt
			
			// -------------------------------------------------------------------------------
			// calculate, and append an HMAC to the end (truncated to 96 bits)
			// -------------------------------------------------------------------------------
			byte[] unEncryptedHMAC = hmacTruncated (confounderData, integrityKey);
			// construct the byte array to hold the user data and hmac 
			aesdataHmac = new byte[aesData.length+unEncryptedHMAC.length];
			// Cipher output first and the MAC last, matching the split decrypt performs.
			System.arraycopy(aesData, 0, aesdataHmac, 0, aesData.length);
			System.arraycopy(unEncryptedHMAC, 0, aesdataHmac, aesData.length, unEncryptedHMAC.length);
			
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug debug = new Krb5Debug(strings[4]+Thread.currentThread().getName()+strings[2]);
				HexDumpEncoder encoder = new HexDumpEncoder();
				String hexCipherText = encoder.encodeBuffer(aesdataHmac);
				debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[1] + hexCipherText);
			}
		}
		catch (KrbCryptoException kce) 
		{
			throw kce;
		}
		catch (Exception e) 
		{
			throw new KrbCryptoException (e.toString(), true);
		} 
		finally 
		{
            // As in decrypt, subkeys are zeroed on every exit path.
            if (encryptionKey != null) Arrays.fill(encryptionKey, (byte)0);
            if (integrityKey != null) Arrays.fill(integrityKey, (byte)0);
		}
		// Reached only when the try finished normally, so aesdataHmac holds the full result.
		return aesdataHmac;
	}

	private void validateArgs (byte[] data, byte[] key, byte[] iv, int key_usage) 
	{
		// check for null args
		if (data == null) 
		{
			I18NException.throwIllegalArgumentException(strings[14]);
		}
		if (key == null) 
		{
			I18NException.throwIllegalArgumentException(strings[12]);
		}

		// Messages receive the expected and actual lengths, e.g. 16 and 32 for a 32-byte key.
		if (key.length != KEY_SIZE) 
		{
			I18NException.throwIllegalArgumentException(strings[15], new Integer[] {new Integer(KEY_SIZE), new Integer(key.length)}); // wrong length
		}
		if (iv != null && iv.length != IV_SIZE) 
		{
			I18NException.throwIllegalArgumentException(strings[13], new Integer[] {new Integer(IV_SIZE), new Integer(iv.length)}); // wrong length
		}
	}

	/**
	 * Sends the whole input through one doFinal with the transformation named by strings[6], a
	 * null IV replaced by ZERO_IV and a fresh SecureRandom; any failure comes back as
	 * KrbCryptoException. deriveKey uses it to encrypt one 16-byte block.
	 */
	public static final byte[] aesCbcCrypt(byte[] data, byte[] iv_p, byte[] key, int mode) throws KrbCryptoException
	{
		try {
			byte[] iv = iv_p;
			Cipher cipher = Cipher.getInstance(strings[6]);
			SecretKeySpec keySpec = new SecretKeySpec(key, strings[6]);
			if (iv == null) iv = ZERO_IV;
			cipher.init (mode, keySpec, new IvParameterSpec(iv), new SecureRandom());
			byte encrypted[] = cipher.doFinal(data);
			
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug debug = new Krb5Debug(strings[4]+Thread.currentThread().getName()+strings[2]);
				HexDumpEncoder encoder = new HexDumpEncoder();
				String hexEncrypted = encoder.encodeBuffer(encrypted);
				debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[7] + hexEncrypted);
			}
			
			return encrypted;
		} catch (Exception e) {
			throw new KrbCryptoException (e.toString(), true);
		}
	}
	
	/**
	 * Same as aesCbcCrypt except that the transformation comes from strings[5], while the key spec
	 * still uses strings[6]; encrypt and decrypt pass whole messages through it.
	 */
	public static final byte[] aesCtsCrypt(byte[] data, byte[] iv_p, byte[] key, int mode) throws KrbCryptoException
	{
		try {
			byte[] iv = iv_p;
			Cipher cipher = Cipher.getInstance(strings[5]);
			SecretKeySpec keySpec = new SecretKeySpec(key, strings[6]);
			if (iv == null) iv = ZERO_IV;
			cipher.init (mode, keySpec, new IvParameterSpec(iv), new SecureRandom());
			byte encrypted[] = cipher.doFinal(data);
			
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug debug = new Krb5Debug(strings[4]+Thread.currentThread().getName()+strings[2]);
				HexDumpEncoder encoder = new HexDumpEncoder();
				String hexEncrypted = encoder.encodeBuffer(encrypted);
				debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[7] + hexEncrypted);
			}
			
			return encrypted;
		} catch (Exception e) {
			throw new KrbCryptoException (e.toString(), true);
		}
	}

	/**
	 * Computes a full MAC with the algorithm named by strings[9], keyed via strings[16], copies
	 * its first 12 bytes and wipes the full result. The copy sits outside the try, so a MAC
	 * shorter than 12 bytes would raise an unchecked index error rather than KrbCryptoException.
	 */
	static final byte[] hmacTruncated(byte[] msg, byte[] key) throws KrbCryptoException
	{
		byte[] hmac=null;

		try {
			Mac macInstance = Mac.getInstance(strings[9]);
			SecretKeySpec keySpec = new SecretKeySpec(key, strings[16]);
			macInstance.init(keySpec);
			
			macInstance.update(msg);
			hmac = macInstance.doFinal();
		} catch (Exception e) {
			throw new KrbCryptoException (e.toString(), true);
		}
		
		byte[] truncated = new byte[TRUNCATED_MAC_SIZE];
		System.arraycopy(hmac, 0, truncated, 0, TRUNCATED_MAC_SIZE);
		
		Arrays.fill(hmac, (byte)0);
		
		if (truncated.length != TRUNCATED_MAC_SIZE) 
		{
			throw new KrbCryptoException (strings[17], new Integer[] {new Integer(truncated.length), new Integer(TRUNCATED_MAC_SIZE)}); // impossible in theory
		}
		return truncated;
	}

	/**
	 * Writes only bytes 0-3 and leaves the rest alone; e.g. 0x0102A0FF becomes 01 02 A0 FF. The
	 * array needs at least 4 bytes.
	 */
	static final void encodeInt(int original, byte[] byteArray) 
	{
		// integer is being passed and encoded big-endian into the first 4 bytes of the byteArray passed in.
		byteArray[0] = (byte)(original >>>24);
		byteArray[1] = (byte)(original >>>16);
		byteArray[2] = (byte)(original >>>8);
		byteArray[3] = (byte)(original);
	}

	/**
	 * Serves deriveKeyFromInt; e.g. 5 gives 00 00 00 05.
	 */
	private static final byte[] intToBytes ( int bytes ) 
	{
		// same as encodeInt except as a return value
		byte[] byteArray = new byte[4]; // one int = 4 bytes

		byteArray[0] = (byte)(bytes >>>24);
		byteArray[1] = (byte)(bytes >>>16);
		byteArray[2] = (byte)(bytes >>>8);
		byteArray[3] = (byte)(bytes);

		// return value
		return byteArray;
	 }
	
	/**
	 * Encodes password and salt with the charset picked by CharsetSelector, runs pbkdf2 for a
	 * 128-bit result with the MAC named by strings[9], then feeds that 16-byte result to deriveKey
	 * with the 8 KERBEROS bytes as usage.
	 */
	public static final byte[] deriveKeyPbkdf2(String s, String salt, int iterations)throws KrbCryptoException
	{
		if (s == null) I18NException.throwIllegalArgumentException(strings[10]);
        int iter = PBKDF2_ITERATIONS;
        if (iterations < MAX_ITERATIONS)
        {
            iter = iterations;
        }

        if (CharsetSelector.useAlternateCharset())
        {
        	charset = Charset.forName(strings[11]);
        } 
        else 
        {
        	charset = Charset.forName(strings[8]);
        }
    	CharsetEncoder ce = charset.newEncoder();
    	
    	// replace malformed or unmappable characters
    	ce.onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
    	
    	byte[] saltBytes = null;
    	// A null salt stays null and is handed to pbkdf2 as is.
    	if (salt != null) saltBytes = salt.getBytes(charset);
		byte[] passBytes = s.getBytes(charset);	
        Mac mac;
        try 
        {
			mac = Mac.getInstance(strings[9]);
		} 
        catch (Exception e) 
		{
			throw new KrbCryptoException (e.toString(), true);
		}
		// Given in bits; pbkdf2 divides by 8, giving 16 bytes, which meets deriveKey's length
		// check on tempKey.
		int kLength = KEY_SIZE*8; // key length
		byte[] tempKey = pbkdf2(mac, passBytes, saltBytes, iter, kLength);
		return deriveKey (tempKey, KERBEROS );
	 }
	
	public static final byte[] deriveKeyNoSalt (String s) throws KrbCryptoException
	{
		return deriveKeyPbkdf2(s, null, PBKDF2_ITERATIONS);
	}
	
	public static final byte[] deriveKeyWithSalt (String s, String salt) throws KrbCryptoException
	{
		return deriveKeyPbkdf2(s, salt, PBKDF2_ITERATIONS);
	}
	
	/**
	 * Encodes n with the charset name chosen through CharsetSelector; if getBytes rejects that
	 * name, the platform default encoding is used instead. The bytes become the usage for
	 * deriveKey.
	 */
	public static final byte[] deriveKeyFromString(byte[] s, String n) throws KrbCryptoException
	{
		if (n == null) I18NException.throwIllegalArgumentException(strings[24]);

		// convert the string "n" to bytes
		// put the bytes into nBytes
	    byte[] nBytes = null;
	    try 
	    {
	    	if(CharsetSelector.useAlternateCharset()){
	    		nBytes = n.getBytes(strings[11]);
	    	} else {
	    		nBytes = n.getBytes(strings[25]);
	    	}
	    } 
	    catch (Exception e)
	    {
	    	nBytes = n.getBytes();
	    }
	     return deriveKey(s, nBytes);
	}
	
	/**
	 * The 4 big-endian bytes are not 16 long, so deriveKey folds them through NFold.
	 */
	public static final byte[] deriveKeyFromInt(byte[] s, int intDk) throws KrbCryptoException
	{
		// the length of s is checked in the deriveKey method.
		return deriveKey(s, intToBytes(intDk));
	}
	
	/**
	 * Builds a 16-byte starting block from usage, encrypts it once with s under a zero IV through
	 * aesCbcCrypt, and returns the first 16 bytes of the output. The 5-byte constants from encrypt
	 * and decrypt, and the 8 KERBEROS bytes, all take the NFold path.
	 */
	public static final byte[] deriveKey( byte[] s, byte[] usage ) throws KrbCryptoException
	{
		if (s == null) I18NException.throwIllegalArgumentException(strings[12]);
		if (usage == null) I18NException.throwIllegalArgumentException(strings[24]);

		if (s.length != KEY_SIZE) 
		{
			I18NException.throwIllegalArgumentException(strings[15], new Integer[] {new Integer(KEY_SIZE), new Integer(s.length)});
		}
		
		// turn on debug if necessary; key bytes are not written to the trace
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			Krb5Debug debug = new Krb5Debug(strings[4]+Thread.currentThread().getName()+strings[2]);
			HexDumpEncoder encoder = new HexDumpEncoder();
			// Only the base key length and the usage bytes are traced, not key material.
			debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[27] + s.length); 
			String hexBaseKey = encoder.encodeBuffer(usage);
			debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[28] + hexBaseKey);
		}
		
		byte[] saveInitialCipherState = null;
		byte[] initialCipherText = null;
		byte[] temp = new byte[KEY_SIZE];
		byte[] trueKey = null;
		
		// A 16-byte usage is copied unchanged, so a 16-byte name passed to deriveKeyFromString
		// skips NFold.
		if (usage.length == KEY_SIZE) {
			saveInitialCipherState = new byte[KEY_SIZE];
			System.arraycopy(usage, 0, saveInitialCipherState, 0, KEY_SIZE);
		} else {
			NFold nFolder = new NFold (usage);
			
			// get the n-folded usage equal to the underlying cipher block size
			// this value is used to start the CBC chain
			saveInitialCipherState = nFolder.fold(KEY_SIZE);
		}
		
		// With KEY_SIZE as both limit and step, a single pass runs: at start 0 the first branch
		// copies all 16 bytes into temp and breaks.
		for (int start = 0, lastBlockSize=0; start < KEY_SIZE; start += KEY_SIZE) {
			
			initialCipherText = aesCbcCrypt (saveInitialCipherState, null, s, Cipher.ENCRYPT_MODE);
			// put the initial cipherText into the array to output this
			if ((KEY_SIZE - start) <= KEY_SIZE) {
				// copy only the length applicable
				lastBlockSize = KEY_SIZE - start;
				System.arraycopy(initialCipherText, 0, temp, start, lastBlockSize);
				break;
			}
			else {
				lastBlockSize = KEY_SIZE; // complete block size
				System.arraycopy(initialCipherText, 0, temp, start, lastBlockSize);
				System.arraycopy(initialCipherText, 0, saveInitialCipherState, 0, KEY_SIZE);
			}
		}
		// done with this 
		Arrays.fill(saveInitialCipherState, (byte)0);
		saveInitialCipherState = null;
		
		// done with this
		Arrays.fill(initialCipherText, (byte)0);
		initialCipherText = null;
		
		// we need only first 16 octets of temp
		trueKey = new byte[KEY_SIZE];
		System.arraycopy(temp, 0, trueKey, 0, KEY_SIZE);
		
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			Krb5Debug debug = new Krb5Debug(strings[4]+Thread.currentThread().getName()+strings[2]);
			debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[29] + trueKey.length); 
		}
		
		return trueKey;
	}
	
	/**
	 * For each block index ii, U1 is the MAC of the salt followed by ii as 4 big-endian bytes,
	 * each later U is the MAC of the previous U, and every U is XORed into temp. Example: 16
	 * output bytes with a 20-byte MAC give blocks (16+19)/20 = 1, length 0 and rest 16, so only
	 * the first 16 bytes of block 1 are kept.
	 */
	private static byte[] pbkdf2 (Mac mac, byte[] passwdBytes, byte[] saltBytes, int iterations, int keysize){
		byte[] out = new byte[keysize / 8];
		try{
			int macLen = mac.getMacLength();
			int blocks = (out.length + macLen - 1) / macLen;
			int length = (blocks - 1) * macLen;
			int rest = out.length - length;
			byte[] uResult = new byte[macLen];
			byte[] temp = new byte[macLen];

			// The password bytes are the MAC key; each doFinal leaves the Mac ready for the next
			// message with that key, so it is not re-initialized between blocks or iterations.
			mac.init(new SecretKeySpec(passwdBytes, mac.getAlgorithm()));

			byte[] i = new byte[4];
			for (int ii = 1; ii <= blocks; ++ii){
				mac.update(saltBytes);
				i[3] = (byte) ii;
				i[2] = (byte) ((ii >> 8) & 0xff);
				i[1] = (byte) ((ii >> 16) & 0xff);
				i[0] = (byte) ((ii >> 24) & 0xff);
				mac.update(i);

				mac.doFinal(uResult, 0);
				// temp starts as U1; later values are XORed into it.
				System.arraycopy(uResult, 0, temp, 0, uResult.length);

				// An iteration count of 1 or less skips this loop, and the block is just U1.
				for (int ij = 2; ij <= iterations; ij++){
					mac.update(uResult);
					mac.doFinal(uResult, 0);
					for (int k = 0; k < uResult.length; k++){
						temp[k] ^= uResult[k];
					}
				}

				// The last block may be partial, so only rest bytes are copied.
				if (ii == blocks){
					System.arraycopy(temp, 0, out, (ii - 1) * macLen, rest);
				}
				else{
					System.arraycopy(temp, 0, out, (ii - 1) * macLen, macLen);
				}
			}
		}
		catch (GeneralSecurityException e){
			// The GeneralSecurityException becomes an unchecked RuntimeException with the text at
			// strings[26]; the original exception is not attached.
			throw new RuntimeException(strings[26]);
		}
		return out;
	}
    
    /**
     * Message and name table used by index across the class; each entry is built at class
     * initialization through decodeChars then decodeString, so call sites rely on the position of
     * each entry.
     */
    private static final String[] strings = new String[] {
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),	
    	decodeString(decodeChars("")),	
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars(""))
    };

    // the default charset needs the decoded strings
    static {
    	// Must follow the strings initializer, because static initializers run in source order and
    	// strings would still be null above it.
    	charset = Charset.forName(strings[8]);
    }
    
    /**
     * Returns the characters of s; only a one-character input is changed, by XOR with 75, while
     * empty and longer inputs come back as they are.
     */
    private static char[] decodeChars(String s) {
    char[] c = s.toCharArray();
    if(c.length >=2) {

    } else if(c.length == 0){

    } else {
    c[0] ^= 75;

    }
    return c;
}

/**
 * XORs each character in place with a key chosen by its position modulo 5: 24, 49, 103, 4, then
 * 75. Position 7, for example, uses the key for 7 % 5 = 2, which is 103.
 */
private static String decodeString(char[] ba) {
    int len = ba.length;
    int t = 0;

    // xor every character with a repeating 5-value key
    while (t < len)
    {
        char k;
        switch(t % 5) {
        default :
            k = 75;
            break;
        case 0 :
            k = 24;
            break;
        case 1 :
            k = 49;
            break;
        case 2 :
            k = 103;
            break;
        case 3 :
            k = (char) 4;
        }
        ba[t] = (char)(ba[t] ^ k);
        t++;
    }
    // Interning makes equal results share one String instance.
    return new String(ba).intern();
} 
}
