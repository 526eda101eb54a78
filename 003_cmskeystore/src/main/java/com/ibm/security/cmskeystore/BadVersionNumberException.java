package com.ibm.security.cmskeystore;

import java.io.IOException;

/**
 * Thrown when the version number of a key database is not one that is read.
 */
public class BadVersionNumberException extends IOException {
    private static final long serialVersionUID = 1L;

    public BadVersionNumberException() {
        super();
    }

    public BadVersionNumberException(String message) {
        super(message);
    }
}
