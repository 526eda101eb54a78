package com.ibm.security.sequence.bytes;

import java.util.Arrays;

/**
 * This class defines a generator of ByteSequence instances.
 */
public final class ByteSequenceFactory {
    private ByteSequenceFactory()
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns a sequence of count bytes, each of the given value.
     *
     * @param b The value of every byte.
     * @param count The number of bytes.
     * @return The new ByteSequence.
     * @throws NegativeArraySizeException If count is negative.
     */
    public static ByteSequence newConstantByteSequence(byte b, int count) {
        byte[] bytes = new byte[count];
        Arrays.fill(bytes, b);
        return new ArrayByteSequence(bytes);
    }
}
