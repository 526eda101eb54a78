package com.ibm.security.cmskeystore;

import com.ibm.security.sequence.bytes.ArrayByteSequence;
import com.ibm.security.sequence.bytes.ByteSequence;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads fixed-size fields from a stream as ByteSequences.
 */
final class ByteSequenceInputStream {
    ByteSequenceInputStream() {
    }

    /**
     * Reads exactly length bytes.
     *
     * @return The bytes read, or null if the stream ends first.
     * @throws IOException If an I/O error occurs.
     */
    ByteSequence getByteSequence(InputStream in, int length)
            throws IOException {
        byte[] bytes = in.readNBytes(length);
        return (bytes.length < length) ? null : new ArrayByteSequence(bytes);
    }
}
