package com.ibm.security.cmskeystore;

import com.ibm.security.sequence.Sequence;
import com.ibm.security.sequence.SequenceFactory;
import com.ibm.security.sequence.bytes.ByteSequence;
import com.ibm.security.sequence.bytes.ByteSequenceIterator;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * This class defines a generator of KeyDatabase instances.
 *
 */
final class KeyDatabaseFactory {
    /**
     * Throwing here stops instantiation even through reflection; the class offers only static
     * methods.
     */
    private KeyDatabaseFactory()
    		throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * <p>Generates and returns a new KeyDatabase instance from the given input stream.
     *  The new KeyDatabase will be loaded with Records, which can be RawRecord type,
     *  dependent on <code>isRawRecord</code> value.
     * </p>
     * <p>If (<code>in</code> == <code>null</code>) then
     * throw new NullPointerException
     * </p>
     * <p>The given
     * {@link java.io.InputStream InputStream} is left open
     * following the invocation of
     * {@link #newKeyDatabase(java.io.InputStream,boolean) newKeyDatabase(InputStream,boolean)}.
     * </p>
     *
     * @param   in The InputStream from which the FileHeader will be extracted.
     * @param   isRawRecord Specifies whether the records should be RawRecord type.
     * @return  newKeyDatabase If anything goes wrong when creating the FileHeader or Records,
     *                         null is returned.
     * @throws  NullPointerException If null InputStream is given.
     * @throws  BadMagicNumberException If the MagicNumber fails to be extracted.
     * @throws  BadVersionNumberException If the VersionNumber fails to be extracted.
     * @throws  BadFileTypeException If the RecordsAllocated value fails to be extracted.
     * @throws  IOException
     */
    public static KeyDatabase newKeyDatabase(InputStream in, boolean isRawRecord)
    throws NullPointerException, BadMagicNumberException, BadVersionNumberException,
	BadFileTypeException, BadRecordFlagException, IOException {

	// Checked before anything is read, so a null stream never reaches the header parser.
	if (in == null) {
	    throw new NullPointerException();
	}

	// Create FileHeader from the input stream.
	FileHeader header = FileHeaderFactory.newFileHeader(in);

	// A header that could not be built ends the load with null, and no records are read.
	if (header == null) {
	    return null;
	}

	// Create the linked list to contain the file records.
	List<Record> records = new LinkedList<Record>();

	// Create Records from the input stream.
	int numberRecords = header.getRecordsAllocated().toInt();

	// Reads exactly as many records as the header's RecordsAllocated value. A value of zero or
	// less yields a database with no records.
	for (int i = 0; i< numberRecords; i++){
	    Record record;

	    // Raw records keep each block of fixedRecordLength bytes undecoded; decodeRawRecords can
	    // parse them later.
	    if (isRawRecord) {
		record = RecordFactory.newRawRecord(in, header.getFixedRecordLength().toInt());
	    } else {
		record = RecordFactory.newRecord(in, header.getFixedRecordLength().toInt());
	    }

	    // A record cut short by the end of the stream discards everything read so far, so callers
	    // get either a full database or null.
	    if (record == null) {
		return null;
	    }

	    records.add(record);
	}

	// Return initialized KeyDatabase.
	return new KeyDatabaseImpl(header, SequenceFactory.newSequence(records));
    }

    /**
     * <p>Generates and returns a new KeyDatabase instance from the given inputStream.
     *  The new keyDatabase will be loaded with the new Records.
     * </p>
     * <p>If (<code>in</code> == <code>null</code>
     * then new NullPointerException</p>
     * <p>The given
     * {@link java.io.InputStream InputStream} is left open
     * following the invocation of
     * {@link #newKeyDatabase(java.io.InputStream) newKeyDatabase(InputStream)}.
     * </p>
     *
     * @param   in The InputStream from which the FileHeader will be extracted.
     * @return  newKeyDatabase If anything goes wrong when creating the FileHeader or Records,
     *                        null is returned.
     * @throws  NullPointerException If null InputStream is given.
     * @throws  BadMagicNumberException If the MagicNumber fails to be extracted.
     * @throws  BadVersionNumberException If the VersionNumber fails to be extracted.
     * @throws  BadFileTypeException If the RecordsAllocated value fails to be extracted.
     * @throws  IOException
     */
    public static KeyDatabase newKeyDatabase(InputStream in)
    throws NullPointerException, BadMagicNumberException, BadVersionNumberException,
	BadFileTypeException, BadRecordFlagException, IOException {

	// Defaults to parsed records, so a record flag that is not one for a regular record raises
	// BadRecordFlagException here.
	return newKeyDatabase(in, false);
    }

    /**
     * This class implements the KeyDatabase interface.
     *
     */
    private static final class KeyDatabaseImpl
    		implements KeyDatabase {
        /**
         * Header bytes followed by every record's bytes in list order. All byte-level methods
         * below read from this.
         */
        private final ByteSequence sequence;
        private final FileHeader header;
        /**
         * Not final because decodeRawRecords replaces the record sequence.
         */
        private Sequence<Record> records;
        
        /**
         * Constructs an instance of this type from a given FileHeader and a sequence of Records.
         * 
         * @preconditions header is not null
         * @postconditions a KeyDatabase is initialized with the given header and record sequence
         * @param header The header of this KeyDatabase.
         * @param records The sequence of Records of this KeyDatabase.
         */
        KeyDatabaseImpl(FileHeader header, Sequence<Record> records) {
            this.header = header;
            this.records = records;
            // The header comes first and records are appended in the order given, matching the
            // order they were read from the stream.
            ByteSequence s = header;
            for (Record record : records) {
                s = s.append(record);
            }
            sequence = s;
        }
        
        /**
         * Decode all the RawRecords into regular Records and store the new Records in this
         * KeyDatabase.
         *
         * @throws BadRecordFlagException If expected Record but RawRecord data found.
         * @throws NullPointerException If a record input stream is <code>null</code>.
         * @throws IllegalArgumentException If the fixed record length is negative
         *         or too small for a record.
         * @throws IndexOutOfBoundsException If index is outside the appropriate range
         * @throws IOException If an I/O error occurs.
         */

        public void decodeRawRecords()
               throws BadRecordFlagException, NullPointerException, IllegalArgumentException,
               IndexOutOfBoundsException, IOException {

            //read the records in to a new linked list
            List<Record> newRecordsList = new LinkedList<Record>();

            // Each raw record is parsed again from its own bytes with the header's fixed record
            // length, so padding beyond the fields is consumed inside that record's stream.
            for (int i=0; i < records.length(); i++) {
                Record record =  RecordFactory.newRecord(records.get(i).getInputStream(),
                    (header.getFixedRecordLength()).toInt());
                // A raw block too short to hold a full record is reported as a corrupt file rather
                // than returned as null.
                if (record == null) {
                    throw new IOException("Wrong format or corrupt key store file.");
                }
                newRecordsList.add(record);
            }

            // Records are replaced only after every one has parsed, so an exception leaves the raw
            // records in place.
            records = SequenceFactory.newSequence(newRecordsList);
        }

        /**
         * Returns the FileHeader part of this KeyDatabase.
         * 
         * @return The FileHeader part of this KeyDatabase.
         */
        public FileHeader getHeader() {
            return header;
        }

        /**
         * Returns the Records sequence part of this KeyDatabase.
         * 
         * @return The Records sequence part of this KeyDatabase.
         */
        public Sequence<Record> getRecords() {
            return records;
        }
        
        /**
         * This method should be handled as by sequence as it is the return of
         * {@link com.ibm.security.sequence.Sequence} type.
         */
        public byte get(int index)
        throws IndexOutOfBoundsException {
            // Invalid index.
            if (index < 0 || index >= sequence.length()) {
                // Checked here so an out-of-range index raises IndexOutOfBoundsException from this
                // class whatever the underlying sequence does.
                throw new IndexOutOfBoundsException();
            }
            
            return sequence.get(index);
        }

        /**
         * This method should be handled as by sequence as it is the return of
         * {@link com.ibm.security.sequence.Sequence} type.
         */
        public int length() {
            return sequence.length();
        }

        /**
         * This method should be handled as by sequence as it is the return of
         * {@link com.ibm.security.sequence.Sequence} type.
         */
        public ByteSequence append(ByteSequence sequence)
        throws NullPointerException {
            // sequence is null.
            if (sequence == null) {
                throw new NullPointerException();
            } else if (sequence.length() == 0) {
                // Appending an empty sequence returns this database itself. Otherwise the result
                // is the underlying sequence's append, not a KeyDatabase.
                return this;
            }
            
            return this.sequence.append(sequence);
        }

        /**
         * This method should be handled as by sequence as it is the return of
         * {@link com.ibm.security.sequence.Sequence} type.
         */
        public ByteSequence getSubSequence(int fromPosition, int toPosition)
        throws IndexOutOfBoundsException {
            // Invalid fromPosition.
            // Invalid toPosition.
            // fromPosition > toPosition.
            if (fromPosition < 0 || toPosition > sequence.length() ||     
                fromPosition > toPosition) {
                // toPosition may equal length(), and equal positions are accepted, which gives an
                // empty range.
                throw new IndexOutOfBoundsException();
            }
            return sequence.getSubSequence(fromPosition, toPosition);
        }

        /**
         * This method should be handled as by sequence as it is the return of
         * {@link com.ibm.security.sequence.Sequence} type.
         */
        public int indexOf(byte b) {
            return sequence.indexOf(b);
        }

        /**
         * This method should be handled as by sequence as it is the return of
         * {@link com.ibm.security.sequence.Sequence} type.
         */
        public int indexOf(int position, byte b)
        throws IndexOutOfBoundsException {
            // Invalid position.
            if (position < 0 || position > sequence.length()) {
                // position may equal length(), one past the last byte.
                throw new IndexOutOfBoundsException(String.valueOf(position));
            }
            
            return sequence.indexOf(position, b);
        }

        /**
         * This method should be handled as by sequence as it is the return of
         * {@link com.ibm.security.sequence.Sequence} type.
         */
		public int lastIndexOf(byte b) {
            return sequence.lastIndexOf(b);
        }

        /**
         * This method should be handled as by sequence as it is the return of
         * {@link com.ibm.security.sequence.Sequence} type.
         */
		public int lastIndexOf(int position, byte b)
        throws IndexOutOfBoundsException {
            // Invalid position.
			if (position < 0 || position > sequence.length()) {
				throw new IndexOutOfBoundsException(String.valueOf(position));
            }
            
            return sequence.lastIndexOf(position, b);
        }

        /**
         * This method should be handled as by sequence as it is the return of
         * {@link com.ibm.security.sequence.Sequence} type.
         */
		public boolean isEmpty() {
            return sequence.isEmpty();
        }

        /**
         * This method should be handled as by sequence as it is the return of
         * {@link com.ibm.security.sequence.Sequence} type.
         */
		public InputStream getInputStream() {
            return sequence.getInputStream();
        }

        /**
         * This method should be handled as by sequence as it is the return of
         * {@link com.ibm.security.sequence.Sequence} type.
         */
		public ByteSequenceIterator getIterator() {
            return sequence.getIterator();
        }

        /**
         * This method should be handled as by sequence as it is the return of
         * {@link com.ibm.security.sequence.Sequence} type.
         */
		public ByteSequenceIterator getIterator(int start)
        throws IndexOutOfBoundsException {
            // Invalid start position.
			if (start < 0
                || start > sequence.length()) {
				// Same range as indexOf: start may equal length().
				throw new IndexOutOfBoundsException(String.valueOf(start));
            }
            
            return sequence.getIterator(start);
        }
        
        // String representations.
        
        /**
         * Returns a String whose contents represent this KeyDatabase object as binary.
         * 
         * @return A String whose contents represent this KeyDatabase object as binary.
         */
        public String toBinaryString() {
            return sequence.toBinaryString();
        }
        
        /**
         * Returns a String whose contents represent this KeyDatabase object as octal.
         * 
         * @return A String whose contents represent this KeyDatabase object as octal.
         */
        public String toOctalString() {
            return sequence.toOctalString();
        }
        
        /**
         * Returns a String whose contents represent this KeyDatabase object as hexadecimal.
         * 
         * @return A String whose contents represent this KeyDatabase object as hexadecimal.
         */
        public String toHexString() {
            return sequence.toHexString();
        }

        /**
         * Returns a String whose contents represent this KeyDatabase object.
         * 
         * @return A String whose contents represent this KeyDatabase object.
         */
        @Override
        public String toString() {
            return sequence.toString();
        }

        /**
         * This method should be handled as by sequence as it is the return of
         * {@link com.ibm.security.sequence.Sequence} type.
         */
		@Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }  else if (o != null && o instanceof ByteSequence) {
                final ByteSequence s = (ByteSequence)o;
                ByteSequenceIterator it1 = getIterator();
                ByteSequenceIterator it2 = s.getIterator();
                while (it1.hasNextByte() && it2.hasNextByte()) {
                    final byte e1 = it1.getNextByte();
                    final byte e2 = it2.getNextByte();
                    if (e1 != e2) {
                        return false;
                    }
                }
                return !it1.hasNextByte() && !it2.hasNextByte();
            }

            return false;
        }
        
        /**
         * This method should be handled as by sequence as it is the return of
         * {@link com.ibm.security.sequence.Sequence} type.
         */
		@Override
        public int hashCode() {
            return sequence.hashCode();
        }
    }
}
