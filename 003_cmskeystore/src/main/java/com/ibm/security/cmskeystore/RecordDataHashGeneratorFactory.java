package com.ibm.security.cmskeystore;

/**
 * This class defines a generator of RecordDataHashGenerator instances.
 */
final class RecordDataHashGeneratorFactory {
    private RecordDataHashGeneratorFactory()
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    static RecordDataHashGenerator newRecordDataHashGenerator() {
        return new RecordDataHashGenerator();
    }
}
