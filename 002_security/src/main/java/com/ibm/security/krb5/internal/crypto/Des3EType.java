/*
 * Implements the des3-cbc-sha1-kd Kerberos encryption type: it derives per-usage keys, encrypts
 * and decrypts with them, and turns passwords into keys. Encryption derives an encryption key and
 * an integrity key from the base key and the key usage. It encrypts confounder, data and zero
 * padding, then appends an HMAC of that plaintext. Decryption splits off the trailing 20-byte
 * HMAC, decrypts the rest, checks the HMAC and keeps the plaintext without its confounder in an
 * instance field, so decryptedData is only meaningful after a successful decrypt on the same
 * instance. Derived keys come from chained block encryptions of an n-folded constant, expanded
 * from 21 to 24 bytes by makeKey.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.CharsetSelector;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements the des3-cbc-sha1-kd encryption type.
 */
public final class Des3EType extends EType {
    /**
     * There is a number of key usage constants defined in KRB 5 that are used
     * for key derivation.  Their values are listed below.
     */
    public static final int KD_AS_REQ_PA_ENC_TS = 0x01;
    public static final int KD_KDC_REP_TICKET = 0x02;
    public static final int KD_AS_REP_ENCPART = 0x03;
    public static final int KD_TGS_REQ_AD_SESSKEY = 0x4;
    public static final int KD_TGS_REQ_AD_SUBKEY = 0x05;
    public static final int KD_TGS_REQ_AUTH_CKSUM = 0x06;
    public static final int KD_TGS_REQ_AUTH = 0x07;
    public static final int KD_TGS_REP_ENCPART_SESSKEY = 0x08;
    public static final int KD_TGS_REP_ENCPART_SUBKEY = 0x09;
    public static final int KD_AP_REQ_AUTH_CKSUM = 0x0a;
    public static final int KD_AP_REQ_AUTH = 0x0b;
    public static final int KD_AP_REP_ENCPART = 0x0c;
    public static final int KD_KRB_PRIV_ENCPART = 0x0d;
    public static final int KD_KRB_CRED_ENCPART = 0x0e;
    public static final int KD_KRB_SAFE_CKSUM = 0x0f;
    public static final int KD_APP_DATA_ENCRYPT = 0x10;
    public static final int KD_APP_DATA_CKSUM = 0x11;
    public static final int KD_KRB_ERROR_CKSUM = 0x12;
    public static final int KD_AD_KDCISSUED_CKSUM = 0x13;
    public static final int KD_AD_MTE = 0x14;
    public static final int KD_AD_ITE = 0x15;

    public static final int KD_GSS_DES_WRAP = 0x16;
    public static final int KD_GSS_DES_MIC = 0x17;
    public static final int KD_GSS_DES_SEQ = 0x18;

    /**
     * Fifth byte of the key-derivation constant that follows the 4-byte big-endian usage; encrypt
     * and decrypt use KD_ENCRYPTION for the cipher key and KD_INTEGRITY for the HMAC key.
     */
    public static final byte KD_CHECKSUM = (byte) 0x99;
    public static final byte KD_ENCRYPTION = (byte) 0xaa;
    public static final byte KD_INTEGRITY = (byte) 0x55;

    public static final int KEY_SIZE = 24;
    /**
     * 21 bytes is three groups of 7, which makeKey spreads into the three 8-byte groups of a
     * 24-byte KEY_SIZE key.
     */
    public static final int NFOLD_SIZE = 21;
    public static final int BLOCK_SIZE = 8;
    public static final int SHA1_DIGEST_SIZE = 20;

    /**
     * An 8-byte constant, so deriveKey uses it as is instead of n-folding it.
     */
    private static final byte[] KERBEROS = {'k', 'e', 'r', 'b', 'e', 'r', 'o', 's'};
    /**
     * Used whenever a caller passes a null ivec.
     */
    private static final byte[] ZERO_IV = {
            0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Plaintext left by the last successful decrypt on this instance; overwritten by each later
     * one.
     */
    private byte[] decrypted = null;
    /**
     * Prefix for the debug lines written by this class.
     */
    private static String DES3;
    static {
        DES3 = xorToString(xorChars(""));
    }
    public  int eType() {
        return 16;
    }

    /**
     * Returns the result of the last decrypt call; the argument plays no part.
     */
    public final byte[] decryptedData(byte[] ibuf) {
        return decrypted;
    }

    
    public int confounderSize() {
        return Des3EType.BLOCK_SIZE;
    }

    
    public int minimumPadSize() {
        return 0;
    }

    public int blockSize() {

        return Des3EType.BLOCK_SIZE;
    }

    public byte[] calculateChecksum(byte[] iv, int keyUsage)
            throws KrbCryptoException {

        return null;
    }

    public int checksumSize() {

        return -1;
    }

    public int checksumType() {

        return -1;
    }

    public int keyType() {

        return 16;
    }

    public int keySize() {

        return Des3EType.KEY_SIZE;
    }

    public final byte[] encrypt(byte[] ibuf, byte[] key, byte[] ivec)
            throws KrbCryptoException {
        // Only the overloads that take a key usage do any work; these four report unsupported
        // through I18NException.
        I18NException.throwUnsupportedOperationException(stringTable[4]);
        return null;
    }

    public final void decrypt(byte[] ibuf, byte[] key, byte[] ivec)
            throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(stringTable[4]);
    }

    public final byte[] encrypt(byte[] ibuf, byte[] key) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(stringTable[4]);
        return null;
    }

    public final void decrypt(byte[] ibuf, byte[] key)
            throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(stringTable[4]);
    }

    public final void decrypt(byte[] data, byte[] key, int keyUsage)
            throws KrbApErrException, KrbCryptoException {
        decrypt(data, key, null, keyUsage);
    }

    /**
     * Input is ciphertext followed by a 20-byte HMAC; for example 52 bytes gives 32 ciphertext
     * bytes, 32 plaintext bytes and, after the 8-byte confounder is dropped, 24 bytes stored in
     * decrypted. Any zero padding added by encrypt is not removed here.
     */
    public final void decrypt(byte[] data, byte[] key, byte[] ivec, int usage)
            throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(stringTable[10] + 
                    Thread.currentThread().getName()
                    + stringTable[12]);
            debug.out(Krb5Debug.CRYPTO, DES3 + stringTable[15] + usage);
        }
        checkInputs(data, key, ivec, usage);
        // The input must hold at least the HMAC, which is checked before any key is derived.
        if (data.length < Des3EType.SHA1_DIGEST_SIZE)
            I18NException.throwIllegalArgumentException(stringTable[14]);
        byte[] iv = ivec != null ? ivec : Des3EType.ZERO_IV;
        byte[] encryptionKey = null;
        byte[] integrityKey = null;
        try {
            // Holds usage as 4 big-endian bytes plus one type byte, e.g. usage 11 with
            // KD_ENCRYPTION gives 00 00 00 0B AA; only byte 4 changes between the two derivations.
            byte[] usageConstant = new byte[5];
            intToBytesMSBF(usage, usageConstant);
            int count = data.length - Des3EType.SHA1_DIGEST_SIZE;
            byte[] message = new byte[count];
            System.arraycopy(data, 0, message, 0, count);
            usageConstant[4] = Des3EType.KD_ENCRYPTION;
            encryptionKey = deriveKey(key, usageConstant);
            byte[] out = des3encrypt(message, iv, encryptionKey, Cipher.DECRYPT_MODE);
            byte[] hmac = new byte[Des3EType.SHA1_DIGEST_SIZE];
            System.arraycopy(data, count, hmac, 0, Des3EType.SHA1_DIGEST_SIZE);
            usageConstant[4] = Des3EType.KD_INTEGRITY;
            integrityKey = deriveKey(key, usageConstant);
            // The HMAC covers the decrypted plaintext including confounder and padding, matching
            // what encrypt authenticates.
            byte[] nhmac = hmacSha1(out, integrityKey);
            // MessageDigest.isEqual compares the whole arrays rather than stopping at the first
            // differing byte.
            if (!MessageDigest.isEqual(nhmac, hmac)) {
                if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                    Krb5Debug debug = new Krb5Debug(stringTable[10] + 
                            Thread.currentThread().getName()
                            + stringTable[12]);
                    debug.out(Krb5Debug.CRYPTO, DES3 + stringTable[13]);
                    debug.out(Krb5Debug.CRYPTO, DES3 + stringTable[9] + (new HexDumpEncoder())
                            .encodeBuffer(hmac));
                }
                throw new KrbApErrException(31);
            }
            // Reached only after the HMAC matched; plaintext shorter than a confounder block is
            // rejected.
            if (out.length < Des3EType.BLOCK_SIZE) {
                throw new KrbApErrException(31, stringTable[16], null);
            } else {
                // strip the confounder block
                message = new byte[out.length - Des3EType.BLOCK_SIZE];
                System.arraycopy(out, Des3EType.BLOCK_SIZE, message, 0, message.length);
            }
            // Stored only on success; on any exception the field keeps its previous value.
            decrypted = message;
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(stringTable[10] + 
                        Thread.currentThread().getName()
                        + stringTable[12]);
                debug.out(Krb5Debug.CRYPTO, DES3 + stringTable[11]);
                debug.out(Krb5Debug.CRYPTO, decrypted);
            }
        } catch (KrbCryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            // Derived keys are zeroed on every exit path, including exceptions; the caller's base
            // key is not touched.
            if (encryptionKey != null)
                Arrays.fill(encryptionKey, (byte) 0);
            if (integrityKey != null) Arrays.fill(integrityKey, (byte) 0);
        }
    }

    public final byte[] encrypt(byte[] ibuf, byte[] key, int keyUsage)
            throws KrbCryptoException {
        return encrypt(ibuf, key, null, keyUsage);
    }

    /**
     * Output is E(confounder | data | zero pad) followed by HMAC(confounder | data | zero pad);
     * for 13 input bytes pad is 3, the plaintext is 8+13+3 = 24 bytes and the result is 24+20 = 44
     * bytes.
     */
    public final byte[] encrypt(byte[] ibuf, byte[] key, byte[] ivec, int usage)
            throws KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(stringTable[10] + 
                    Thread.currentThread().getName()
                    + stringTable[12]);
            debug.out(Krb5Debug.CRYPTO, DES3 + stringTable[25] + usage);
        }
        checkInputs(ibuf, key, ivec, usage);
        byte[] iv = ivec != null ? ivec : Des3EType.ZERO_IV;
        byte[] encryptionKey = null;
        byte[] integrityKey = null;
        try {
            byte[] usageConstant = new byte[5];
            intToBytesMSBF(usage, usageConstant);
            usageConstant[4] = Des3EType.KD_ENCRYPTION;
            // Both keys come from the same usage; only the trailing type byte differs, so order of
            // derivation does not matter.
            encryptionKey = deriveKey(key, usageConstant);
            usageConstant[4] = Des3EType.KD_INTEGRITY;
            integrityKey = deriveKey(key, usageConstant);
            int pad = 0;
            // Padding depends only on the data length because the confounder already fills one
            // whole block; a length that is a multiple of 8 gets no padding.
            int mod = ibuf.length % Des3EType.BLOCK_SIZE;
            if (mod != 0) pad = Des3EType.BLOCK_SIZE - mod;
            // confounder, then the data, then zero padding up to the block size
            byte[] confounder = RandomBytes.generate(Des3EType.BLOCK_SIZE);
            byte[] input = new byte[confounder.length + ibuf.length + pad];
            System.arraycopy(confounder, 0, input, 0, confounder.length);
            System.arraycopy(ibuf, 0, input, confounder.length, ibuf.length);
            if (pad != 0) {
                Arrays.fill(input, confounder.length + ibuf.length, input.length,
                        (byte) 0);
            }
            byte[] output = des3encrypt(input, iv, encryptionKey, Cipher.ENCRYPT_MODE);
            // Computed over the plaintext, not the ciphertext, and appended after it.
            byte[] hmacValue = hmacSha1(input, integrityKey);
            byte[] result = new byte[output.length + hmacValue.length];
            System.arraycopy(output, 0, result, 0, output.length);
            System.arraycopy(hmacValue, 0, result, output.length, hmacValue.length);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(stringTable[10] + 
                        Thread.currentThread().getName()
                        + stringTable[12]);
                debug.out(Krb5Debug.CRYPTO, DES3 + stringTable[24]);
                debug.out(Krb5Debug.CRYPTO, result);
            }
            return result;
        } catch (KrbCryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            if (encryptionKey != null) Arrays.fill(encryptionKey, (byte) 0);
            if (integrityKey != null) Arrays.fill(integrityKey, (byte) 0);
        }
    }

    /**
     * Requires non-null data, a non-null 24-byte key and either a null ivec or an 8-byte one; each
     * failure goes to I18NException with its own message and, for lengths, the expected and actual
     * values.
     */
    private void checkInputs(byte[] data, byte[] key, byte[] ivec, int usage) {
        if (data == null) {
            I18NException.throwIllegalArgumentException(stringTable[7]);
        }
        if (key == null) {
            I18NException.throwIllegalArgumentException(stringTable[8]);
        }
        if (key.length != Des3EType.KEY_SIZE)
            I18NException.throwIllegalArgumentException(stringTable[6], new Integer[]{
                    Integer.valueOf(Des3EType.KEY_SIZE), Integer.valueOf(key.length)});
        if (ivec != null && ivec.length != Des3EType.BLOCK_SIZE)
            I18NException.throwIllegalArgumentException(stringTable[5], new Integer[]{
                    Integer.valueOf(Des3EType.BLOCK_SIZE), Integer.valueOf(ivec.length)});
    }

    /**
     * Runs one doFinal of the cipher transformation named by stringTable[21] over data, with a
     * null ivec replaced by ZERO_IV; mode selects encryption or decryption, and any failure
     * becomes a KrbCryptoException.
     */
    public final static byte[] des3encrypt(byte[] data, byte[] ivec, byte[] key, int mode)
            throws KrbCryptoException {
        try {
            Cipher cipher = Cipher.getInstance(stringTable[21]);
            SecretKeySpec keySpec = new SecretKeySpec(key, stringTable[23]);
            byte[] iv = ivec != null ? ivec : Des3EType.ZERO_IV;
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(mode, keySpec, ivSpec, new SecureRandom());
            byte[] output = cipher.doFinal(data);

            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(stringTable[10] + 
                        Thread.currentThread().getName()
                        + stringTable[12]);
                debug.out(Krb5Debug.CRYPTO, DES3 + stringTable[22]);
                debug.out(Krb5Debug.CRYPTO, output);
            }
            return output;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Computes a MAC with the algorithm named by stringTable[17] and rejects any result that is
     * not exactly 20 bytes, so callers can rely on that size when splitting and comparing.
     */
    static final byte[] hmacSha1(byte[] input, byte[] key) throws KrbCryptoException {
        byte[] ret = null;
        try {
            Mac m = Mac.getInstance(stringTable[17]);
            m.init(new SecretKeySpec(key, stringTable[20]));
            m.update(input);
            ret = m.doFinal();
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        if (ret.length != Des3EType.SHA1_DIGEST_SIZE)
            throw new KrbCryptoException(stringTable[19],
                    new Integer[]{Integer.valueOf(ret.length),
                            Integer.valueOf(Des3EType.SHA1_DIGEST_SIZE)});
        else {
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(stringTable[10] +
                        Thread.currentThread().getName()
                        + stringTable[12]);
                debug.out(Krb5Debug.CRYPTO, DES3 + stringTable[18]);
                debug.out(Krb5Debug.CRYPTO, ret);
            }
            return ret;
        }
    }

    /**
     * Writes val big-endian into buf[0..3] only; buf needs at least 4 bytes and anything after
     * them is left for the caller, as encrypt and decrypt do with byte 4.
     */
    static final void intToBytesMSBF(int val, byte[] buf) {
        buf[0] = (byte) (val >>> 24);
        buf[1] = (byte) (val >>> 16);
        buf[2] = (byte) (val >>> 8);
        buf[3] = (byte) val;
    }

    /**
     * Same encoding into a fresh 4-byte array, e.g. 0x0102 gives 00 00 01 02.
     */
    private static final byte[] intToBytesMSBF(int val) {
        byte[] buf = new byte[4];
        buf[0] = (byte) (val >>> 24);
        buf[1] = (byte) (val >>> 16);
        buf[2] = (byte) (val >>> 8);
        buf[3] = (byte) val;
        return buf;
    }

      /**
       * N-folds the string to 21 bytes, expands them to a 24-byte key with makeKey, then derives
       * the final key from it with the KERBEROS constant.
       */
      public final static byte[] stringToKey(String str)
            throws KrbCryptoException {
        if (str == null)
            I18NException.throwIllegalArgumentException(stringTable[3]);
        NFold nfold = new NFold(str);
        byte[] inBuf = nfold.fold(Des3EType.NFOLD_SIZE);
        return deriveKey(makeKey(inBuf), KERBEROS);
    }

    /**
     * The salt is appended to the password before folding; a null salt gives the same key as
     * stringToKey(str).
     */
    public final static byte[] stringToKey(String str, String salt)
            throws KrbCryptoException {
        if (salt != null) {
            return stringToKey(str + salt);
        } else
            return stringToKey(str);
    }

    /**
     * Turns the constant string into bytes using the charset named by stringTable[0], or
     * stringTable[1] when CharsetSelector asks for the alternate one; if that encoding throws, the
     * platform default charset is used.
     */
    public final static byte[] deriveKey(byte[] basekey, String constStr)
            throws KrbCryptoException {
        byte[] cnst = null;
        if (constStr == null) {
            I18NException.throwIllegalArgumentException(stringTable[2]);
        }
        try {
            if (!CharsetSelector.useAlternateCharset()) {
                cnst = constStr.getBytes(stringTable[0]);
            } else
                cnst = constStr.getBytes(stringTable[1]);
        } catch (Exception e) {
            cnst = constStr.getBytes();
        }
        return deriveKey(basekey, cnst);
    }

    /**
     * The 4-byte big-endian form is not 8 bytes long, so it is always n-folded to a block.
     */
    public final static byte[] deriveKey(byte[] basekey, int constInt)
            throws KrbCryptoException {
        return deriveKey(basekey, intToBytesMSBF(constInt));
    }

    /**
     * A constant of exactly one block is copied as the first input block; any other length is
     * n-folded to 8 bytes. The block is encrypted repeatedly, each output becoming the next input,
     * and the outputs are concatenated to 21 bytes, which makeKey turns into the 24-byte result.
     */
    public final static byte[] deriveKey(byte[] basekey, byte[] cnst)
            throws KrbCryptoException {
        byte[] inBuf = null;
        byte[] inBuf1 = null;

        if (basekey == null) {
            I18NException.throwIllegalArgumentException(stringTable[8]);
        }
        if (cnst == null) {
            I18NException.throwIllegalArgumentException(stringTable[2]);
        }
        if (basekey.length != Des3EType.KEY_SIZE)
            I18NException.throwIllegalArgumentException(stringTable[6], new Integer[]{
                    Integer.valueOf(Des3EType.KEY_SIZE), Integer.valueOf(basekey.length)});
        inBuf = new byte[Des3EType.NFOLD_SIZE];
        if (cnst.length == Des3EType.BLOCK_SIZE) {
            inBuf1 = new byte[Des3EType.BLOCK_SIZE];
            System.arraycopy(cnst, 0, inBuf1, 0, Des3EType.BLOCK_SIZE);
        } else {
            NFold nfold = new NFold(cnst);
            inBuf1 = nfold.fold(Des3EType.BLOCK_SIZE);
        }
        // chain block encryptions until NFOLD_SIZE bytes have been produced
        byte[] o = null;
        // With 21 output bytes and 8-byte blocks the loop runs three times: i = 0 and 8 copy full
        // blocks and feed them back, i = 16 copies the last 5 bytes and stops.
        for (int i = 0; i < Des3EType.NFOLD_SIZE; i += Des3EType.BLOCK_SIZE) {
            // A null ivec means ZERO_IV, so each step encrypts a single block under the base key.
            o = des3encrypt(inBuf1, null, basekey, Cipher.ENCRYPT_MODE);
            if (Des3EType.NFOLD_SIZE - i <= Des3EType.BLOCK_SIZE) {

                System.arraycopy(o, 0, inBuf, i, Des3EType.NFOLD_SIZE - i);
                break;
            } else {
                System.arraycopy(o, 0, inBuf, i, Des3EType.BLOCK_SIZE);
                System.arraycopy(o, 0, inBuf1, 0, Des3EType.BLOCK_SIZE);
            }
        }
        // The working block and last cipher output are cleared once inBuf holds the 21 bytes.
        Arrays.fill(inBuf1, (byte) 0);
        Arrays.fill(o, (byte) 0);
        byte[] ret = makeKey(inBuf);
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(stringTable[10] + 
                    Thread.currentThread().getName()
                    + stringTable[12]);
            debug.out(Krb5Debug.CRYPTO, DES3 + stringTable[26]);
            debug.out(Krb5Debug.CRYPTO, ret);
        }
        return ret;
    }

    /**
     * Expands 21 bytes to 24: each group of 7 input bytes becomes 8 key bytes, the eighth built
     * from the low bit of each of the seven before it. Anything other than a non-null 21-byte
     * array is reported through I18NException.
     */
    private static final byte[] makeKey(byte[] inBuf) {
        if (inBuf == null) {
            I18NException.throwIllegalArgumentException(stringTable[27]);
        }
        if (inBuf.length != Des3EType.NFOLD_SIZE)
            I18NException.throwIllegalArgumentException(stringTable[28], new Integer[]{
                    Integer.valueOf(inBuf.length), Integer.valueOf(Des3EType.NFOLD_SIZE)});
        byte[] ret = new byte[Des3EType.KEY_SIZE];
        // spread each 7 input bytes over 8 key bytes; the eighth collects the low bits
        for (int i = 0; i < Des3EType.KEY_SIZE / 8; i++) {
            System.arraycopy(inBuf, i * 7, ret, i * 8, 7);
            // The low bit of byte j (0 to 6) of the group lands in bit j+1 of the eighth byte; its
            // bit 0 stays clear here.
            ret[i * 8 + 7] =
                    (byte) ((ret[i * 8] & 0x01 & 0xff) << 1
                            | (ret[i * 8 + 1] & 0x01 & 0xff) << 2
                            | (ret[i * 8 + 2] & 0x01 & 0xff) << 3
                            | (ret[i * 8 + 3] & 0x01 & 0xff) << 4
                            | (ret[i * 8 + 4] & 0x01 & 0xff) << 5
                            | (ret[i * 8 + 5] & 0x01 & 0xff) << 6
                            | (ret[i * 8 + 6] & 0x01 & 0xff) << 7
                            );

            // Each finished 8-byte group, starting at offset 8*i, goes through
            // DesKeyParity.setParity.
            DesKeyParity.setParity(ret, 8 * i);
        }
        return ret;
    }

    /**
     * Message keys, algorithm names and debug text used throughout this class, each built at class
     * load by xorToString.
     */
    private static final String[] stringTable = {
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),};

    /**
     * A one-character string has that character XORed with 0x3b before xorToString applies its own
     * mask; longer strings pass through unchanged.
     */
    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        // a single character gets an extra mask
        if (chars.length == 1) {
            chars[0] ^= 0x3b;
        }
        return chars;
    }

    /**
     * XORs each character with a mask picked by its index mod 5 (88, 24, 46, 95, 59), so index 7
     * uses 46. The array is changed in place, and the resulting String is interned.
     */
    private static String xorToString(char[] chars) {
        int index = 0;
        while (index < chars.length) {
            char c = chars[index];
            switch (index % 5) {
            case 0:
                c ^= 88;
                break;
            case 1:
                c ^= 24;
                break;
            case 2:
                c ^= 46;
                break;
            case 3:
                c ^= 95;
                break;
            default:
                c ^= 59;
            }

            chars[index] = c;
            index = index + 1;
        }
        return new String(chars).intern();
    }

}
