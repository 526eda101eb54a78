package com.ibm.security.cmskeystore;

import com.ibm.security.sequence.bytes.ArrayByteSequence;
import com.ibm.security.sequence.bytes.ByteSequence;

/**
 * A length-prefixed field: a 4-byte big-endian length, then that many bytes. Its bytes include
 * the length.
 */
class Buffer extends ArrayByteSequence {
    Buffer(ByteSequence sequence) {
        super(sequence);
    }

    /**
     * Returns the bytes after the length.
     */
    byte[] getData() {
        return ((ArrayByteSequence) getSubSequence(4, length())).toByteArray();
    }
}
