package com.ibm.security.cmskeystore;

import java.io.IOException;

/**
 * Thrown when the file does not start with the magic number of a key database.
 */
public class BadMagicNumberException extends IOException {
    private static final long serialVersionUID = 1L;

    public BadMagicNumberException() {
        super();
    }

    public BadMagicNumberException(String message) {
        super(message);
    }
}
