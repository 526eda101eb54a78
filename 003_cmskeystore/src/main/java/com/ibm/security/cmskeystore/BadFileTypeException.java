package com.ibm.security.cmskeystore;

import java.io.IOException;

/**
 * Thrown when the file type of a key database is not a key database.
 */
public class BadFileTypeException extends IOException {
    private static final long serialVersionUID = 1L;

    public BadFileTypeException() {
        super();
    }

    public BadFileTypeException(String message) {
        super(message);
    }
}
