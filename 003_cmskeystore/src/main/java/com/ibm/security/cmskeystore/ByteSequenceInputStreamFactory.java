package com.ibm.security.cmskeystore;

/**
 * This class defines a generator of ByteSequenceInputStream instances.
 */
final class ByteSequenceInputStreamFactory {
    private ByteSequenceInputStreamFactory()
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    static ByteSequenceInputStream newByteSequenceInputStream() {
        return new ByteSequenceInputStream();
    }
}
