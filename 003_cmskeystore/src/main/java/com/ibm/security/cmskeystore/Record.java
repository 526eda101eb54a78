package com.ibm.security.cmskeystore;

import com.ibm.security.sequence.bytes.ByteSequence;

/**
 * One record of a key database. Its bytes are the record's bytes in the file, padding included.
 * A raw record answers null from every field getter.
 */
interface Record extends ByteSequence {
    RecordFlag getRecordFlag();

    IntableByteSequence getRecordId();

    RecordEncoding getEncoding();

    Buffer getLabel();

    IntableByteSequence getIssuerRecordId();

    Buffer getSignatureHash();

    Buffer getUnsignedCertHash();

    Buffer getSubjectNameHash();

    Buffer getSubjectPublicKeyInfoHash();

    Buffer getIssuerAndSerialNumberHash();

    /**
     * Appends spaceToAdd zero bytes to this record and returns its new bytes.
     */
    ByteSequence expand(int spaceToAdd);
}
