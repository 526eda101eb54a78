package com.ibm.security.sequence.bytes;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A ByteSequence held in a byte array. The array is copied in and never changed, so a sequence
 * and the sequences made from it share nothing that can change.
 */
public class ArrayByteSequence
        implements ByteSequence {
    private final byte[] bytes;

    /**
     * Constructs a sequence holding a copy of the given bytes.
     *
     * @param bytes The bytes of the sequence.
     * @throws NullPointerException If bytes is <code>null</code>.
     */
    public ArrayByteSequence(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    /**
     * Constructs a sequence holding the bytes of the given sequence.
     *
     * @param sequence The sequence to copy.
     * @throws NullPointerException If sequence is <code>null</code>.
     */
    public ArrayByteSequence(ByteSequence sequence) {
        bytes = new byte[sequence.length()];
        ByteSequenceIterator it = sequence.getIterator();
        for (int i = 0; it.hasNextByte(); i++) {
            bytes[i] = it.getNextByte();
        }
    }

    /**
     * Returns a copy of the bytes of this sequence.
     *
     * @return A copy of the bytes of this sequence.
     */
    public byte[] toByteArray() {
        return bytes.clone();
    }

    public byte get(int index) throws IndexOutOfBoundsException {
        return bytes[index];
    }

    public int length() {
        return bytes.length;
    }

    public ByteSequence append(ByteSequence sequence) throws NullPointerException {
        byte[] joined = Arrays.copyOf(bytes, bytes.length + sequence.length());
        ByteSequenceIterator it = sequence.getIterator();
        for (int i = bytes.length; it.hasNextByte(); i++) {
            joined[i] = it.getNextByte();
        }
        return new ArrayByteSequence(joined);
    }

    public ByteSequence getSubSequence(int fromPosition, int toPosition) throws IndexOutOfBoundsException {
        if (fromPosition < 0 || toPosition > bytes.length || fromPosition > toPosition) {
            throw new IndexOutOfBoundsException();
        }
        return new ArrayByteSequence(Arrays.copyOfRange(bytes, fromPosition, toPosition));
    }

    public int indexOf(byte b) {
        return indexOf(0, b);
    }

    public int indexOf(int position, byte b) throws IndexOutOfBoundsException {
        checkPosition(position);
        for (int i = position; i < bytes.length; i++) {
            if (bytes[i] == b) {
                return i;
            }
        }
        return -1;
    }

    public int lastIndexOf(byte b) {
        return lastIndexOf(bytes.length, b);
    }

    public int lastIndexOf(int position, byte b) throws IndexOutOfBoundsException {
        checkPosition(position);
        for (int i = position - 1; i >= 0; i--) {
            if (bytes[i] == b) {
                return i;
            }
        }
        return -1;
    }

    public boolean isEmpty() {
        return bytes.length == 0;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(bytes);
    }

    public ByteSequenceIterator getIterator() {
        return getIterator(0);
    }

    public ByteSequenceIterator getIterator(final int start) throws IndexOutOfBoundsException {
        checkPosition(start);
        return new ByteSequenceIterator() {
            private int next = start;

            public boolean hasNextByte() {
                return next < bytes.length;
            }

            public byte getNextByte() {
                if (next >= bytes.length) {
                    throw new NoSuchElementException();
                }
                return bytes[next++];
            }
        };
    }

    public String toBinaryString() {
        return toString(2, 8);
    }

    public String toOctalString() {
        return toString(8, 3);
    }

    public String toHexString() {
        return toString(16, 2);
    }

    @Override
    public String toString() {
        return toHexString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteSequence && Arrays.equals(bytes, new ArrayByteSequence((ByteSequence) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    /**
     * Position may be one past the last byte.
     */
    private void checkPosition(int position) {
        if (position < 0 || position > bytes.length) {
            throw new IndexOutOfBoundsException(String.valueOf(position));
        }
    }

    /**
     * Writes every byte as an unsigned number in the given radix, padded to width digits.
     */
    private String toString(int radix, int width) {
        StringBuilder sb = new StringBuilder(bytes.length * width);
        for (byte b : bytes) {
            String digits = Integer.toString(b & 0xff, radix);
            for (int i = digits.length(); i < width; i++) {
                sb.append('0');
            }
            sb.append(digits);
        }
        return sb.toString();
    }
}
