package com.ibm.security.cmskeystore;

import java.io.IOException;

/**
 * Thrown when a record flag is not one of a regular record.
 */
public class BadRecordFlagException extends IOException {
    private static final long serialVersionUID = 1L;

    public BadRecordFlagException() {
        super();
    }

    public BadRecordFlagException(String message) {
        super(message);
    }
}
