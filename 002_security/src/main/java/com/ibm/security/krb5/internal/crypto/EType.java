package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * A Kerberos encryption type (RFC 3961): its numbers and sizes, and encryption and decryption
 * with a key, an optional initial vector and a key usage.
 */
public abstract class EType {

	public abstract int eType();

	/**
	 * Returns the plaintext that the last decrypt made.
	 */
	public abstract byte[] decryptedData(byte[] data);

	public abstract int confounderSize();

	public abstract int minimumPadSize();

	public abstract int blockSize();

	public abstract byte[] calculateChecksum(byte[] data, int keyUsage) throws KrbCryptoException;

	public abstract int checksumSize();

	public abstract int checksumType();

	public abstract int keyType();

	public abstract int keySize();

	public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException;

	public abstract void decrypt(byte[] data, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException;

	public abstract byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException;

	public abstract void decrypt(byte[] data, byte[] key) throws KrbApErrException, KrbCryptoException;

	public abstract byte[] encrypt(byte[] data, byte[] key, int keyUsage) throws KrbCryptoException;

	public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int keyUsage) throws KrbCryptoException;

	public abstract void decrypt(byte[] data, byte[] key, int keyUsage) throws KrbApErrException, KrbCryptoException;

	public abstract void decrypt(byte[] data, byte[] key, byte[] ivec, int keyUsage)
			throws KrbApErrException, KrbCryptoException;
}
