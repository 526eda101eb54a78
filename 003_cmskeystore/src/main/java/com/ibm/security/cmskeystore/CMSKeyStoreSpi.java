/*
 * Implements a KeyStoreSpi whose entries live in an insertion-ordered map from alias to Entry,
 * where a null protected key marks a certificate entry. Keys are held only as
 * EncryptedPrivateKeyInfo bytes: engineSetKeyEntry encrypts them with a password, and engineGetKey
 * decrypts them with whatever algorithm the info names. engineLoad parses a KeyDatabase and
 * rebuilds each key entry's chain by following issuer record ids. engineStore turns the entries,
 * plus any extra chain certificates, into numbered records of one common length and writes them
 * after a header. The static settings are shared by every instance and are read at load and store
 * time.
 */
package com.ibm.security.cmskeystore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * The IBMCMSKS KeyStore: entries held in memory, loaded from and stored to a CMS key database
 * file (a FileHeader and one fixed-length Record an entry).
 */
public final class CMSKeyStoreSpi extends KeyStoreSpi {
    /**
     * The settings below are set by CMSProvider's options and are shared by every instance.
     * version: the version number written to a stored file (3 with the option v3).
     */
    static int version = 4;
    static boolean tracing = false;
    /**
     * Opened afresh in append mode for each traced message, so the file keeps growing across runs
     * and instances.
     */
    static String traceFileName = null;
    /**
     * Whether an empty key store starts with the JVM's trusted CA certificates.
     */
    static boolean populate = true;

    /**
     * Floor for the fixed record length written in the header; engineStore raises it to fit the
     * longest record plus its hashes, so even a small store gets records of at least this size.
     */
    private static final int MINIMUM_RECORD_LENGTH = 5000;
    /**
     * Five hashes, each a Buffer of a 20-byte SHA-1.
     */
    private static final int HASHES_LENGTH = 5 * (4 + 20);
    /**
     * Used only for keys set from a Key object; keys given already encrypted keep the algorithm
     * their EncryptedPrivateKeyInfo names.
     */
    private static final String KEY_PROTECTION = "PBEWithSHA1AndDESede";
    /**
     * Passed to PBEParameterSpec with a fresh salt; both end up in the info's encoded parameters,
     * so decryption never reads this constant.
     */
    private static final int KEY_PROTECTION_ITERATIONS = 2048;

    /**
     * One entry: a certificate entry holds one certificate and no key; a key entry holds the
     * private key's EncryptedPrivateKeyInfo and its certificate chain.
     */
    private static final class Entry {
        /**
         * Set when the Entry is built, so a loaded entry's creation date is the time of the load.
         */
        final Date date = new Date();
        /**
         * Never empty: a key entry's chain is checked to be non-empty, and a certificate entry
         * gets a one-element array. chain[0] is the entry's own certificate and is read without a
         * length check.
         */
        final Certificate[] chain;
        /**
         * DER of an EncryptedPrivateKeyInfo for a key entry, null for a certificate entry; this
         * null is the only thing that tells the two kinds apart.
         */
        final byte[] protectedKey;

        Entry(Certificate[] chain, byte[] protectedKey) {
            this.chain = chain;
            this.protectedKey = protectedKey;
        }
    }

    /**
     * Insertion order fixes both the engineAliases order and the record ids that engineStore
     * assigns; a put on an existing alias replaces the entry but keeps its first position.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();

    /**
     * Writes the message while tracing is on: to the trace file when one was named, else to
     * standard error.
     */
    static synchronized void trace(String message) {
        if (!tracing) {
            return;
        }
        if (traceFileName != null) {
            // With append set to true, FileWriter adds to the file; try-with-resources closes the
            // writer before the return.
            try (PrintWriter out = new PrintWriter(new FileWriter(traceFileName, true))) {
                out.println(message);
                return;
            } catch (IOException e) {
                // The message still goes to standard error below.
            }
        }
        System.err.println(message);
    }

    public Key engineGetKey(String alias, char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException {
        // A missing alias and a certificate entry both answer null rather than throwing.
        Entry entry = entries.get(alias);
        if (entry == null || entry.protectedKey == null) {
            return null;
        }
        try {
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(entry.protectedKey);
            // The algorithm comes from the stored info, so a key set as encrypted bytes under
            // another PBE algorithm still decrypts if an installed provider knows that name.
            Cipher cipher = Cipher.getInstance(info.getAlgName());
            cipher.init(Cipher.DECRYPT_MODE,
                    SecretKeyFactory.getInstance(info.getAlgName()).generateSecret(new PBEKeySpec(password)),
                    info.getAlgParameters());
            // getKeySpec decrypts to a PKCS#8 key spec, and chain[0]'s public key algorithm picks
            // the KeyFactory; for example, an RSA certificate gives an RSA KeyFactory.
            return KeyFactory.getInstance(entry.chain[0].getPublicKey().getAlgorithm())
                    .generatePrivate(info.getKeySpec(cipher));
        } catch (IOException | GeneralSecurityException e) {
            // Any parse, decryption or key-factory failure, including one caused by a wrong
            // password, becomes this exception; initCause keeps the cause, because the class has
            // no cause constructor.
            UnrecoverableKeyException uke = new UnrecoverableKeyException("Cannot recover key: " + alias);
            uke.initCause(e);
            throw uke;
        }
    }

    public Certificate[] engineGetCertificateChain(String alias) {
        Entry entry = entries.get(alias);
        // Only key entries report a chain. The array is cloned so callers cannot reorder the
        // stored one, but the certificates in it are shared.
        return (entry == null || entry.protectedKey == null) ? null : entry.chain.clone();
    }

    public Certificate engineGetCertificate(String alias) {
        Entry entry = entries.get(alias);
        return (entry == null) ? null : entry.chain[0];
    }

    public Date engineGetCreationDate(String alias) {
        Entry entry = entries.get(alias);
        // Returns a copy, because Date is mutable.
        return (entry == null) ? null : new Date(entry.date.getTime());
    }

    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        // Secret and public keys are rejected before any encryption work is done.
        if (!(key instanceof PrivateKey)) {
            throw new KeyStoreException("Only private keys can be stored");
        }
        try {
            // A fresh random 8-byte salt on each call means the same key stored twice gives
            // different ciphertexts.
            byte[] salt = new byte[8];
            new SecureRandom().nextBytes(salt);
            Cipher cipher = Cipher.getInstance(KEY_PROTECTION);
            cipher.init(Cipher.ENCRYPT_MODE,
                    SecretKeyFactory.getInstance(KEY_PROTECTION).generateSecret(new PBEKeySpec(password)),
                    new PBEParameterSpec(salt, KEY_PROTECTION_ITERATIONS));
            byte[] encrypted = cipher.doFinal(key.getEncoded());
            // cipher.getParameters() carries the salt and iteration count into the info. The byte
            // overload then checks the chain, so a null chain fails only after the encryption.
            engineSetKeyEntry(alias, new EncryptedPrivateKeyInfo(cipher.getParameters(), encrypted).getEncoded(),
                    chain);
        } catch (IOException | GeneralSecurityException e) {
            throw new KeyStoreException(e);
        }
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
            throws KeyStoreException {
        // The chain is required because chain[0]'s public key later picks the KeyFactory, and
        // engineStore writes the key right after that certificate.
        if (chain == null || chain.length == 0) {
            throw new KeyStoreException("A private key needs its certificate chain");
        }
        try {
            // Parsed only to reject bytes that are not an EncryptedPrivateKeyInfo; the object is
            // dropped and the given bytes are kept.
            new EncryptedPrivateKeyInfo(key);
        } catch (IOException e) {
            throw new KeyStoreException("The key is not an EncryptedPrivateKeyInfo", e);
        }
        // Both arrays are cloned, so later changes by the caller do not reach the entry; an
        // existing entry of either kind under this alias is replaced.
        entries.put(alias, new Entry(chain.clone(), key.clone()));
    }

    public void engineSetCertificateEntry(String alias, Certificate cert)
            throws KeyStoreException {
        // A certificate may replace another certificate entry under the same alias, but never a
        // key entry.
        if (engineIsKeyEntry(alias)) {
            throw new KeyStoreException("Cannot overwrite the key entry " + alias);
        }
        entries.put(alias, new Entry(new Certificate[] { cert }, null));
    }

    public void engineDeleteEntry(String alias) {
        entries.remove(alias);
    }

    public Enumeration<String> engineAliases() {
        // Enumerates a snapshot, so deleting entries while enumerating does not disturb it.
        return Collections.enumeration(new ArrayList<String>(entries.keySet()));
    }

    public boolean engineContainsAlias(String alias) {
        return entries.containsKey(alias);
    }

    public int engineSize() {
        return entries.size();
    }

    public boolean engineIsKeyEntry(String alias) {
        Entry entry = entries.get(alias);
        return entry != null && entry.protectedKey != null;
    }

    public boolean engineIsCertificateEntry(String alias) {
        Entry entry = entries.get(alias);
        return entry != null && entry.protectedKey == null;
    }

    public String engineGetCertificateAlias(Certificate cert) {
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            // Only each entry's first certificate is compared, in insertion order, so the first
            // matching alias wins.
            if (e.getValue().chain[0].equals(cert)) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * Writes every entry as a record, in the order they were set. The certificates of a key
     * entry's chain beyond the first that the key store does not hold are written as
     * certificate entries too, under their subject names, and each record names the record of
     * its issuer.
     */
    public void engineStore(OutputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        // Parallel lists indexed by record position: label, certificate, and protected key or
        // null. A record's id is its index plus one.
        List<String> labels = new ArrayList<String>();
        List<Certificate> certs = new ArrayList<Certificate>();
        List<byte[]> keys = new ArrayList<byte[]>();
        // Maps a chain certificate to the one after it in its chain; putIfAbsent keeps the first
        // chain's answer when a certificate appears in several chains.
        Map<Certificate, Certificate> issuers = new HashMap<Certificate, Certificate>();
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            labels.add(e.getKey());
            certs.add(e.getValue().chain[0]);
            keys.add(e.getValue().protectedKey);
        }
        // Runs after every entry is listed, so a chain certificate that is also an entry is found
        // by contains and not added twice.
        for (Entry entry : entries.values()) {
            for (int i = 1; i < entry.chain.length; i++) {
                issuers.putIfAbsent(entry.chain[i - 1], entry.chain[i]);
                // Certificate.equals compares encodings. For example, key entry A with chain a,b,c
                // and certificate entry B holding b add only c, labelled with c's subject name.
                if (!certs.contains(entry.chain[i])) {
                    labels.add(((X509Certificate) entry.chain[i]).getSubjectX500Principal().getName());
                    certs.add(entry.chain[i]);
                    keys.add(null);
                }
            }
        }

        List<byte[]> fields = new ArrayList<byte[]>();
        // Starts at the floor and grows to fit the longest record; every record is then padded to
        // this single length.
        int fixedRecordLength = MINIMUM_RECORD_LENGTH;
        for (int i = 0; i < certs.size(); i++) {
            byte[] encoding = certs.get(i).getEncoded();
            if (keys.get(i) != null) {
                // A key entry's encoding is the certificate DER followed by the protected key;
                // engineLoad splits them again at the certificate's encoded length.
                encoding = Arrays.copyOf(encoding, encoding.length + keys.get(i).length);
                System.arraycopy(keys.get(i), 0, encoding, encoding.length - keys.get(i).length, keys.get(i).length);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Field order is flag, record id, encoding Buffer, label Buffer, issuer record id. Ids
            // start at 1, and an issuer index of -1 is written as 0.
            out.writeInt(keys.get(i) == null ? RecordFlag.CERTIFICATE_ENTRY : RecordFlag.KEY_ENTRY);
            out.writeInt(i + 1);
            out.write(BufferFactory.newBuffer(encoding).toByteArray());
            out.write(BufferFactory.newBuffer(labels.get(i).getBytes(StandardCharsets.UTF_8)).toByteArray());
            out.writeInt(issuerIndex(certs, i, issuers.get(certs.get(i))) + 1);
            fields.add(bytes.toByteArray());
            // Keeps room for the five hashes: a 6000-byte field set needs 6120, so the length
            // becomes 6120 unless some record is longer.
            fixedRecordLength = Math.max(fixedRecordLength, bytes.size() + HASHES_LENGTH);
        }

        DataOutputStream out = new DataOutputStream(stream);
        // Header fields follow FileHeader's layout: magic number, version, file type, record count
        // and fixed record length.
        out.write(FileHeader.MAGIC_NUMBER);
        out.writeInt(version);
        out.writeInt(FileHeader.KEY_DATABASE_FILE_TYPE);
        out.writeInt(certs.size());
        out.writeInt(fixedRecordLength);
        for (byte[] field : fields) {
            // RecordFactory reads the fields and zero padding, and puts the hashes into the padding.
            InputStream padded = new ByteArrayInputStream(Arrays.copyOf(field, fixedRecordLength));
            // The record's bytes, padding included, go to the output; if newRecord throws, the
            // header and the earlier records have already been written.
            RecordFactory.newRecord(padded, fixedRecordLength).getInputStream().transferTo(out);
        }
        // Flushed but not closed, so the caller still owns the stream.
        out.flush();
        trace("CMSKeyStoreSpi stored " + certs.size() + " records, version " + version);
    }

    /**
     * Returns the index of the certificate that issued certs[i]: the next one in a key entry's
     * chain when there is one, else another certificate whose subject is its issuer; -1 for none.
     */
    private static int issuerIndex(List<Certificate> certs, int i, Certificate issuer) {
        // The chain link found during the store pass wins; indexOf matches by equals and finds it,
        // because every chain certificate was added to certs.
        if (issuer != null) {
            return certs.indexOf(issuer);
        }
        X509Certificate cert = (X509Certificate) certs.get(i);
        // Falls back to the first other certificate whose subject equals this issuer; j != i skips
        // the certificate itself, so a self-signed certificate gets -1 unless another certificate
        // has the same subject.
        for (int j = 0; j < certs.size(); j++) {
            if (j != i && ((X509Certificate) certs.get(j)).getSubjectX500Principal()
                    .equals(cert.getIssuerX500Principal())) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Loads the key database from the stream; with no stream, starts empty, or with the JVM's
     * trusted CA certificates when populate is on.
     */
    public void engineLoad(InputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        // Current entries are dropped first, even if the load then fails, which leaves the store
        // empty or partly filled.
        entries.clear();
        if (stream == null) {
            if (populate) {
                populate();
            }
            trace("CMSKeyStoreSpi created a key store of " + entries.size() + " entries");
            return;
        }
        // A null result is treated as an unreadable file and reported as IOException.
        KeyDatabase database = KeyDatabaseFactory.newKeyDatabase(stream);
        if (database == null) {
            throw new IOException("Wrong format or corrupt key store file.");
        }
        // Records indexed by id so issuer ids can be followed directly; a duplicate id keeps the
        // later record.
        Map<Integer, Record> records = new HashMap<Integer, Record>();
        for (Record record : database.getRecords()) {
            records.put(record.getRecordId().toInt(), record);
        }
        for (Record record : database.getRecords()) {
            // Labels are decoded as UTF-8, the way engineStore writes them; a duplicate label
            // replaces the earlier entry.
            String alias = new String(record.getLabel().getData(), StandardCharsets.UTF_8);
            Certificate cert = record.getEncoding().getCertificate();
            if (!record.getRecordFlag().isKeyEntry()) {
                entries.put(alias, new Entry(new Certificate[] { cert }, null));
                continue;
            }
            List<Certificate> chain = new ArrayList<Certificate>();
            chain.add(cert);
            List<Integer> seen = new ArrayList<Integer>();
            seen.add(record.getRecordId().toInt());
            Record issuer = records.get(record.getIssuerRecordId().toInt());
            // seen stops a record that names itself or any cycle of issuers. An id with no record,
            // such as the 0 written for no issuer, also ends the chain; for example, ids 1→2→3→0
            // give a chain of three.
            while (issuer != null && !seen.contains(issuer.getRecordId().toInt())) {
                chain.add(issuer.getEncoding().getCertificate());
                seen.add(issuer.getRecordId().toInt());
                issuer = records.get(issuer.getIssuerRecordId().toInt());
            }
            // The key bytes are whatever follows the certificate's DER; for example, 900 bytes of
            // data with an 800-byte certificate leave 100 key bytes.
            byte[] data = record.getEncoding().getData();
            entries.put(alias, new Entry(chain.toArray(new Certificate[0]),
                    Arrays.copyOfRange(data, cert.getEncoded().length, data.length)));
        }
        trace("CMSKeyStoreSpi loaded " + entries.size() + " entries, version "
                + database.getHeader().getVersionNumber().toInt());
    }

    /**
     * Adds the trusted certificates of the JVM's cacerts file as certificate entries.
     */
    private void populate()
            throws IOException, NoSuchAlgorithmException, CertificateException {
        try {
            // KeyStore.getInstance(File, char[]) detects the file's type and loads it; a null
            // password is enough to read certificate entries.
            KeyStore cacerts = KeyStore.getInstance(
                    new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null);
            for (String alias : Collections.list(cacerts.aliases())) {
                // Only trusted-certificate entries are copied, under their cacerts aliases.
                if (cacerts.isCertificateEntry(alias)) {
                    entries.put(alias, new Entry(new Certificate[] { cacerts.getCertificate(alias) }, null));
                }
            }
        } catch (KeyStoreException e) {
            // Wrapped because engineLoad cannot throw KeyStoreException.
            throw new IOException(e);
        }
    }
}
