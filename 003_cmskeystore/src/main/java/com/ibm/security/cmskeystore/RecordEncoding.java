package com.ibm.security.cmskeystore;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * The encoding field of a record: a Buffer whose data starts with a certificate's DER. A key
 * entry's data goes on with its encrypted private key.
 */
final class RecordEncoding extends Buffer {
    RecordEncoding(Buffer buffer) {
        super(buffer);
    }

    /**
     * Returns the X.509 certificate at the start of the data.
     *
     * @throws CertificateException If the data does not start with a certificate.
     */
    Certificate getCertificate()
            throws CertificateException {
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(getData()));
    }
}
