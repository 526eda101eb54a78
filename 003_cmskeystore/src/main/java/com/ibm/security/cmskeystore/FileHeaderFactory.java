package com.ibm.security.cmskeystore;

import com.ibm.security.sequence.bytes.ArrayByteSequence;
import com.ibm.security.sequence.bytes.ByteSequence;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class defines a generator of FileHeader instances.
 */
final class FileHeaderFactory {
    private FileHeaderFactory()
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Reads and checks a FileHeader.
     *
     * @return The new FileHeader, or null if the stream ends inside the header.
     * @throws BadMagicNumberException If the file does not start with the magic number.
     * @throws BadVersionNumberException If the version is neither 3 nor 4.
     * @throws BadFileTypeException If the file is not a key database.
     * @throws IOException If an I/O error occurs.
     */
    static FileHeader newFileHeader(InputStream in)
            throws BadMagicNumberException, BadVersionNumberException, BadFileTypeException, IOException {
        ByteSequence s = ByteSequenceInputStreamFactory.newByteSequenceInputStream().getByteSequence(in,
                FileHeader.LENGTH);
        if (s == null) {
            return null;
        }
        FileHeader header = new FileHeader(s);
        if (!header.getSubSequence(0, 4).equals(new ArrayByteSequence(FileHeader.MAGIC_NUMBER))) {
            throw new BadMagicNumberException();
        }
        int version = header.getVersionNumber().toInt();
        if (version != 3 && version != 4) {
            throw new BadVersionNumberException(String.valueOf(version));
        }
        if (header.getFileType().toInt() != FileHeader.KEY_DATABASE_FILE_TYPE) {
            throw new BadFileTypeException(String.valueOf(header.getFileType().toInt()));
        }
        return header;
    }
}
