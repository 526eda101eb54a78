package com.ibm.security.cmskeystore;

import com.ibm.security.sequence.bytes.ArrayByteSequence;
import com.ibm.security.sequence.bytes.ByteSequence;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * This class defines a generator of Buffer instances.
 */
final class BufferFactory {
    private BufferFactory()
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Reads a Buffer from the stream: its length, then its data.
     *
     * @return The new Buffer, or null if the stream ends first.
     * @throws IOException If the length is negative or an I/O error occurs.
     */
    static Buffer newBuffer(InputStream in)
            throws IOException {
        ByteSequenceInputStream bsis = ByteSequenceInputStreamFactory.newByteSequenceInputStream();
        IntableByteSequence length = IntableByteSequenceFactory.newIntableByteSequence(bsis.getByteSequence(in, 4));
        if (length == null) {
            return null;
        } else if (length.toInt() < 0) {
            throw new IOException("Wrong format or corrupt key store file.");
        }
        ByteSequence data = bsis.getByteSequence(in, length.toInt());
        return (data == null) ? null : new Buffer(length.append(data));
    }

    /**
     * Returns a Buffer holding the given data.
     */
    static Buffer newBuffer(byte[] data) {
        return new Buffer(new ArrayByteSequence(
                ByteBuffer.allocate(4 + data.length).putInt(data.length).put(data).array()));
    }
}
