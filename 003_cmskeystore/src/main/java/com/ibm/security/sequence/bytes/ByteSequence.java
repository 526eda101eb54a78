package com.ibm.security.sequence.bytes;

import java.io.InputStream;

/**
 * An ordered, read-only sequence of bytes.
 */
public interface ByteSequence {
    byte get(int index) throws IndexOutOfBoundsException;

    int length();

    /**
     * Returns a sequence holding the bytes of this sequence followed by those of the given one.
     */
    ByteSequence append(ByteSequence sequence) throws NullPointerException;

    /**
     * Returns the bytes from fromPosition (inclusive) to toPosition (exclusive).
     */
    ByteSequence getSubSequence(int fromPosition, int toPosition) throws IndexOutOfBoundsException;

    /**
     * Returns the index of the first b, or -1.
     */
    int indexOf(byte b);

    /**
     * Returns the index of the first b at or after position, or -1.
     */
    int indexOf(int position, byte b) throws IndexOutOfBoundsException;

    /**
     * Returns the index of the last b, or -1.
     */
    int lastIndexOf(byte b);

    /**
     * Returns the index of the last b before position, or -1.
     */
    int lastIndexOf(int position, byte b) throws IndexOutOfBoundsException;

    boolean isEmpty();

    /**
     * Returns a new stream that reads the bytes of this sequence.
     */
    InputStream getInputStream();

    ByteSequenceIterator getIterator();

    /**
     * Returns an iterator that starts at the given position.
     */
    ByteSequenceIterator getIterator(int start) throws IndexOutOfBoundsException;

    String toBinaryString();

    String toOctalString();

    String toHexString();
}
