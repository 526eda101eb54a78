/*
 * Tests a CMS key store provider end to end. Stores are built through KeyStore.getInstance with a
 * CMSProvider configured by an option string, written to bytes, and read back by a provider with
 * populate turned off. A PKCS12 resource supplies the key, chain and CA certificate used as input.
 * Further tests cover the version byte, tracing to a file, digest algorithms, rejection of
 * corrupted headers, and equality between databases, records and byte sequences.
 */
package com.ibm.security.cmskeystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import com.ibm.security.sequence.bytes.ArrayByteSequence;

import org.junit.After;
import org.junit.Test;

public class CMSKeyStoreTest {
    private static final char[] KEY_PASSWORD = "keypass".toCharArray();

    /**
     * CMSKeyStoreSpi keeps these settings in static fields shared by every provider instance, so
     * without this reset a setting left by one test would carry into the next.
     */
    @After
    public void resetProviderSettings() {
        CMSKeyStoreSpi.version = 4;
        CMSKeyStoreSpi.tracing = false;
        CMSKeyStoreSpi.traceFileName = null;
        CMSKeyStoreSpi.populate = true;
    }

    /**
     * chain.p12 holds "leaf", a key entry whose chain is [Test Leaf, Test CA], and "ca".
     */
    private static KeyStore source() throws Exception {
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        try (InputStream in = CMSKeyStoreTest.class.getResourceAsStream("chain.p12")) {
            p12.load(in, "changeit".toCharArray());
        }
        return p12;
    }

    /**
     * The options string goes straight to the CMSProvider constructor, and load(null, null)
     * initialises an empty store before any entry is set.
     */
    private static KeyStore newStore(String options) throws Exception {
        KeyStore ks = KeyStore.getInstance("IBMCMSKS", new CMSProvider(options));
        ks.load(null, null);
        return ks;
    }

    /**
     * Stores with a null password; the returned bytes are the whole database file that load and
     * the corruption tests parse.
     */
    private static byte[] store(KeyStore ks) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, null);
        return out.toByteArray();
    }

    /**
     * Uses the "CMS" type name with populate off, so the loaded store holds only the entries read
     * from the file.
     */
    private static KeyStore load(byte[] file) throws Exception {
        KeyStore ks = KeyStore.getInstance("CMS", new CMSProvider("-nopopulate"));
        ks.load(new ByteArrayInputStream(file), null);
        return ks;
    }

    /**
     * A database with one caCert entry and one key entry.
     */
    private static byte[] database() throws Exception {
        // The result holds exactly two entries, which corruptFilesAreRejected checks before
        // corrupting it.
        KeyStore p12 = source();
        KeyStore ks = newStore("-nopopulate");
        ks.setKeyEntry("leaf", p12.getKey("leaf", "changeit".toCharArray()), KEY_PASSWORD,
                p12.getCertificateChain("leaf"));
        ks.setCertificateEntry("ca", p12.getCertificate("ca"));
        return store(ks);
    }

    @Test
    public void keyAndCertificateEntriesSurviveStoreAndLoad() throws Exception {
        KeyStore p12 = source();
        KeyStore ks = load(database());

        // Aliases are compared as sets because the test does not rely on their enumeration order.
        assertEquals(new HashSet<String>(Arrays.asList("leaf", "ca")), new HashSet<String>(Collections.list(ks.aliases())));
        assertTrue(ks.isKeyEntry("leaf"));
        assertTrue(ks.isCertificateEntry("ca"));
        assertEquals(p12.getCertificate("ca"), ks.getCertificate("ca"));
        assertArrayEquals(p12.getCertificateChain("leaf"), ks.getCertificateChain("leaf"));
        Key key = ks.getKey("leaf", KEY_PASSWORD);
        assertArrayEquals(p12.getKey("leaf", "changeit".toCharArray()).getEncoded(), key.getEncoded());
        try {
            ks.getKey("leaf", "wrong".toCharArray());
            fail("a wrong password recovered the key");
        } catch (UnrecoverableKeyException expected) {
        }

        // After deleting the key entry, a second store and load round trip must leave only "ca".
        ks.deleteEntry("leaf");
        assertEquals(Collections.singletonList("ca"), Collections.list(load(store(ks)).aliases()));
    }

    @Test
    public void chainCertificatesMissingFromTheStoreAreKeptAsCertificateEntries() throws Exception {
        // Only the key entry is set; the CA certificate in its chain must come back as a
        // certificate entry whose alias is its subject name.
        KeyStore p12 = source();
        KeyStore ks = newStore("-nopopulate");
        Certificate[] chain = p12.getCertificateChain("leaf");
        ks.setKeyEntry("leaf", p12.getKey("leaf", "changeit".toCharArray()), KEY_PASSWORD, chain);

        KeyStore loaded = load(store(ks));
        assertArrayEquals(chain, loaded.getCertificateChain("leaf"));
        assertEquals("CN=Test CA", loaded.getCertificateAlias(chain[1]));
        assertTrue(loaded.isCertificateEntry("CN=Test CA"));
    }

    @Test
    public void populateStartsWithTheTrustedCertificatesUnlessTurnedOff() throws Exception {
        // Null options leave populate on; the upper-case "-NOPOPULATE" shows the option is matched
        // regardless of case.
        assertTrue(newStore(null).size() > 0);
        assertEquals(0, newStore("-NOPOPULATE").size());
    }

    @Test
    public void traceWritesToTheNamedFile() throws Exception {
        File file = File.createTempFile("cms", ".trc");
        file.deleteOnExit();
        // The token after "-trace" names the file, and storing an empty store writes a trace that
        // reports zero records.
        store(newStore("-nopopulate -trace " + file.getPath()));

        String trace = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(trace, trace.startsWith("CMSProvider start trace"));
        assertTrue(trace, trace.contains("stored 0 records"));
    }

    @Test
    public void versionIsFourUnlessV3IsGiven() throws Exception {
        // Byte 7 of the file holds the version: 4 by default, 3 when "v3" is given, and a version
        // 3 file loads back with no entries.
        assertEquals(4, store(newStore("-nopopulate"))[7]);
        byte[] v3 = store(newStore("v3 -nopopulate"));
        assertEquals(3, v3[7]);
        assertEquals(0, load(v3).size());
    }

    @Test
    public void digestsAreTheJdksOwn() throws Exception {
        byte[] data = "abc".getBytes(StandardCharsets.US_ASCII);
        CMSProvider provider = new CMSProvider();
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(data),
                MessageDigest.getInstance("MD5", provider).digest(data));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data),
                MessageDigest.getInstance("SHA1", provider).digest(data));
    }

    /**
     * The exact class is compared, so a subclass such as BadMagicNumberException does not satisfy
     * an expected IOException.class.
     */
    private static void assertLoadFails(Class<? extends IOException> expected, byte[] file) throws Exception {
        try {
            load(file);
            fail("loaded a corrupt file");
        } catch (IOException e) {
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void corruptFilesAreRejected() throws Exception {
        byte[] good = database();
        assertEquals(2, load(good).size());

        // Each corruption starts from a fresh clone so exactly one byte differs: offset 0 for the
        // magic number, 7 for the version, 11 for the file type and 23 for a record flag.
        byte[] bad = good.clone();
        bad[0] = 'X';
        assertLoadFails(BadMagicNumberException.class, bad);
        bad = good.clone();
        bad[7] = 5;
        assertLoadFails(BadVersionNumberException.class, bad);
        bad = good.clone();
        bad[11] = 2;
        assertLoadFails(BadFileTypeException.class, bad);
        bad = good.clone();
        bad[23] = 7;
        assertLoadFails(BadRecordFlagException.class, bad);
        // Truncating to 12 or to 100 bytes must fail with a plain IOException, not one of the
        // specific header exceptions.
        assertLoadFails(IOException.class, Arrays.copyOf(good, 12));
        assertLoadFails(IOException.class, Arrays.copyOf(good, 100));
    }

    @Test
    public void databasesAndRecordsEqualOnlySequencesOfTheirOwnLength() throws Exception {
        // equals must match the bytes and the length, so a copy one byte short or one byte longer
        // is unequal.
        byte[] good = database();
        KeyDatabase db = KeyDatabaseFactory.newKeyDatabase(new ByteArrayInputStream(good), false);
        assertTrue(db.equals(new ArrayByteSequence(good)));
        assertFalse(db.equals(new ArrayByteSequence(Arrays.copyOf(good, good.length - 1))));
        assertFalse(db.equals(new ArrayByteSequence(Arrays.copyOf(good, good.length + 1))));

        // The same rule holds for a record, checked against a sub-sequence one byte shorter and
        // against an append of one zero byte.
        Record record = db.getRecords().get(0);
        assertFalse(record.equals(record.getSubSequence(0, record.length() - 1)));
        assertFalse(record.equals(record.append(new ArrayByteSequence(new byte[1]))));
    }
}
