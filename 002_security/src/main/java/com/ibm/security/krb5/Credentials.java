package com.ibm.security.krb5;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

/**
 * A ticket and its session key, handed on to the JDK's own credentials; or only a client's
 * keys, before any ticket was asked for. Either may carry the service keys of the client.
 */
public class Credentials {
	private final sun.security.krb5.Credentials creds;
	private final PrincipalName client;
	private EncryptionKey[] serviceKeys;

	Credentials(sun.security.krb5.Credentials creds) {
		this.creds = creds;
		client = new PrincipalName(creds.getClient());
	}

	/**
	 * The keys of a client, with no ticket.
	 */
	public Credentials(PrincipalName client, EncryptionKey[] keys) {
		creds = null;
		this.client = client;
		serviceKeys = keys;
	}

	public Credentials(PrincipalName client, EncryptionKey key) {
		this(client, new EncryptionKey[] { key });
	}

	private static Credentials wrap(sun.security.krb5.Credentials creds) {
		return (creds == null) ? null : new Credentials(creds);
	}

	/**
	 * Returns the ticket-granting ticket of the principal (the cache's own principal when
	 * null) from the credential cache file, the default cache when cacheName is null; null when
	 * there is none.
	 */
	public static Credentials acquireTGTFromCache(PrincipalName princ, String cacheName)
			throws KrbException, IOException {
		try {
			return wrap(sun.security.krb5.Credentials.acquireTGTFromCache(
					(princ == null) ? null : princ.name, cacheName));
		} catch (sun.security.krb5.KrbException e) {
			throw new KrbException(e);
		}
	}

	/**
	 * The same, with the credential cache read from a stream.
	 */
	public static Credentials acquireTGTFromCache(PrincipalName princ, InputStream cache)
			throws KrbException, IOException {
		File file = File.createTempFile("krb5cc", null);
		try {
			Files.copy(cache, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return acquireTGTFromCache(princ, file.getPath());
		} finally {
			file.delete();
		}
	}

	/**
	 * Returns the default credentials of the system, or null.
	 */
	public static Credentials getDefaultNativeCreds() {
		return wrap(sun.security.krb5.Credentials.acquireDefaultCreds());
	}

	public EncryptionKey[] getServiceKeys() {
		return serviceKeys;
	}

	public void setServiceKeys(EncryptionKey[] keys) {
		serviceKeys = keys;
	}

	public PrincipalName getClient() {
		return client;
	}

	public PrincipalName getServer() {
		return new PrincipalName(creds.getServer());
	}

	public byte[] getEncoded() {
		return creds.getEncoded();
	}

	public EncryptionKey getSessionKey() {
		return new EncryptionKey(creds.getSessionKey());
	}

	public boolean[] getFlags() {
		return creds.getFlags();
	}

	public Date getAuthTime() {
		return creds.getAuthTime();
	}

	public Date getStartTime() {
		return creds.getStartTime();
	}

	public Date getEndTime() {
		return creds.getEndTime();
	}

	public Date getRenewTill() {
		return creds.getRenewTill();
	}

	public InetAddress[] getClientAddresses() {
		return creds.getClientAddresses();
	}

	public boolean isRenewable() {
		return creds.isRenewable();
	}

	/**
	 * Asks the KDC to renew the ticket.
	 */
	public Credentials renew() throws KrbException, IOException {
		try {
			return new Credentials(creds.renew());
		} catch (sun.security.krb5.KrbException e) {
			throw new KrbException(e);
		}
	}
}
