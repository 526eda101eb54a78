package com.ibm.security.cmskeystore;

import com.ibm.security.sequence.Sequence;
import com.ibm.security.sequence.bytes.ByteSequence;

import java.io.IOException;

/**
 * A CMS key database: a FileHeader followed by its Records. Its bytes are the bytes of the file.
 */
interface KeyDatabase extends ByteSequence {
    FileHeader getHeader();

    Sequence<Record> getRecords();

    /**
     * Parses every raw record into a regular Record.
     */
    void decodeRawRecords()
            throws BadRecordFlagException, NullPointerException, IllegalArgumentException,
            IndexOutOfBoundsException, IOException;
}
