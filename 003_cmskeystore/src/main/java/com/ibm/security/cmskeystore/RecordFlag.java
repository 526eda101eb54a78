package com.ibm.security.cmskeystore;

import com.ibm.security.sequence.bytes.ArrayByteSequence;

/**
 * The flag that starts a regular record: a certificate entry or a key entry.
 */
final class RecordFlag extends ArrayByteSequence {
    static final int CERTIFICATE_ENTRY = 1;
    static final int KEY_ENTRY = 2;

    private final int flag;

    private RecordFlag(IntableByteSequence s) {
        super(s);
        flag = s.toInt();
    }

    /**
     * Returns the flag that the four bytes hold, or null when they hold no regular record's flag.
     */
    static RecordFlag recordFlagFromByteSequence(IntableByteSequence s) {
        int flag = s.toInt();
        return (flag == CERTIFICATE_ENTRY || flag == KEY_ENTRY) ? new RecordFlag(s) : null;
    }

    boolean isKeyEntry() {
        return flag == KEY_ENTRY;
    }
}
