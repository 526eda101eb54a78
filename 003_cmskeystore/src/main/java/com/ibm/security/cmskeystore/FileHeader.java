package com.ibm.security.cmskeystore;

import com.ibm.security.sequence.bytes.ArrayByteSequence;
import com.ibm.security.sequence.bytes.ByteSequence;

import java.nio.charset.StandardCharsets;

/**
 * The header of a key database: magic number, version number, file type, records allocated and
 * fixed record length, each four bytes.
 */
final class FileHeader extends ArrayByteSequence {
    static final byte[] MAGIC_NUMBER = "CMSK".getBytes(StandardCharsets.US_ASCII);
    static final int KEY_DATABASE_FILE_TYPE = 1;
    static final int LENGTH = 20;

    FileHeader(ByteSequence sequence) {
        super(sequence);
    }

    IntableByteSequence getVersionNumber() {
        return field(4);
    }

    IntableByteSequence getFileType() {
        return field(8);
    }

    IntableByteSequence getRecordsAllocated() {
        return field(12);
    }

    IntableByteSequence getFixedRecordLength() {
        return field(16);
    }

    private IntableByteSequence field(int offset) {
        return IntableByteSequenceFactory.newIntableByteSequence(getSubSequence(offset, offset + 4));
    }
}
