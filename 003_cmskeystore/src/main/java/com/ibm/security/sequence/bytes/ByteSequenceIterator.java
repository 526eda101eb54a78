package com.ibm.security.sequence.bytes;

/**
 * Iterates over the bytes of a ByteSequence in order.
 */
public interface ByteSequenceIterator {
    /**
     * Returns true if another byte can be read.
     *
     * @return true if another byte can be read.
     */
    boolean hasNextByte();

    /**
     * Returns the next byte.
     *
     * @return The next byte.
     * @throws java.util.NoSuchElementException If no byte is left.
     */
    byte getNextByte();
}
