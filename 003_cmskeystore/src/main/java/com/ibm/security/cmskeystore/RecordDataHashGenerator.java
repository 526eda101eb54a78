/*
 * Computes SHA-1 digests over parts of an X.509 certificate and wraps each 20-byte digest in a
 * Buffer, one for each of the five hashes a record keeps. Each method takes one certificate and
 * works apart from the others.
 */
package com.ibm.security.cmskeystore;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Makes the five SHA-1 hashes that a record keeps of its certificate, each as a Buffer.
 */
final class RecordDataHashGenerator {
    RecordDataHashGenerator() {
    }

    Buffer generateCertificateSignatureHash(X509Certificate certificate)
            throws NoSuchAlgorithmException {
        return hash(certificate.getSignature());
    }

    Buffer generateTBSCertificateHash(X509Certificate certificate)
            throws NoSuchAlgorithmException, CertificateEncodingException {
        return hash(certificate.getTBSCertificate());
    }

    Buffer generateSubjectNameHash(X509Certificate certificate)
            throws NoSuchAlgorithmException {
        return hash(certificate.getSubjectX500Principal().getEncoded());
    }

    Buffer generateSubjectPublicKeyInfoHash(X509Certificate certificate)
            throws NoSuchAlgorithmException {
        return hash(certificate.getPublicKey().getEncoded());
    }

    Buffer generateIssuerAndSerialNumberHash(X509Certificate certificate)
            throws NoSuchAlgorithmException {
        // Issuer DER and then serial number bytes go into one digest, so the result is the hash of
        // their concatenation; toByteArray gives the serial in two's complement, with a leading
        // zero byte when the top bit is set.
        return hash(certificate.getIssuerX500Principal().getEncoded(), certificate.getSerialNumber().toByteArray());
    }

    private static Buffer hash(byte[]... parts)
            throws NoSuchAlgorithmException {
        // A new MessageDigest on each call means the generator keeps no digest state between
        // calls.
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        for (byte[] part : parts) {
            sha1.update(part);
        }
        return BufferFactory.newBuffer(sha1.digest());
    }
}
