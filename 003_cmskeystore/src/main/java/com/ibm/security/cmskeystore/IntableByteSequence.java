package com.ibm.security.cmskeystore;

import com.ibm.security.sequence.bytes.ArrayByteSequence;
import com.ibm.security.sequence.bytes.ByteSequence;

/**
 * A 4-byte big-endian integer field.
 */
class IntableByteSequence extends ArrayByteSequence {
    IntableByteSequence(ByteSequence sequence) {
        super(sequence);
    }

    /**
     * Returns the value of the four bytes, most significant first.
     *
     * @return The integer value.
     */
    int toInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (get(i) & 0xff);
        }
        return value;
    }
}
