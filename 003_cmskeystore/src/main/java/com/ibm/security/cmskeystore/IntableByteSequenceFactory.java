package com.ibm.security.cmskeystore;

import com.ibm.security.sequence.bytes.ByteSequence;

/**
 * This class defines a generator of IntableByteSequence instances.
 */
final class IntableByteSequenceFactory {
    private IntableByteSequenceFactory()
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the given four bytes as an IntableByteSequence, or null for a null sequence.
     *
     * @throws IllegalArgumentException If the sequence is not four bytes long.
     */
    static IntableByteSequence newIntableByteSequence(ByteSequence s)
            throws IllegalArgumentException {
        if (s == null) {
            return null;
        } else if (s.length() != 4) {
            throw new IllegalArgumentException();
        }
        return new IntableByteSequence(s);
    }
}
