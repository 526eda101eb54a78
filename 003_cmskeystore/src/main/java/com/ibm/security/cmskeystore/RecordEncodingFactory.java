package com.ibm.security.cmskeystore;

/**
 * This class defines a generator of RecordEncoding instances.
 */
final class RecordEncodingFactory {
    private RecordEncodingFactory()
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the given Buffer as a RecordEncoding, or null for a null Buffer (the end of the
     * stream).
     */
    static RecordEncoding newRecordEncoding(Buffer buffer) {
        return (buffer == null) ? null : new RecordEncoding(buffer);
    }
}
