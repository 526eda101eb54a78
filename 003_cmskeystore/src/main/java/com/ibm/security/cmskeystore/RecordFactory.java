package com.ibm.security.cmskeystore;

import com.ibm.security.sequence.bytes.ByteSequence;
import com.ibm.security.sequence.bytes.ByteSequenceFactory;
import com.ibm.security.sequence.bytes.ByteSequenceIterator;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;

/**
 * This class defines a generator of Record instances.
 * 
 */
final class RecordFactory {
    /**
     * Throwing here stops instantiation even through reflection; only the static factory methods
     * are meant to be used.
     */
    private RecordFactory()
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Generates and returns a new Record instance from the given input stream.
     * 
     * <p>
     * If ( <code>in</code> == <code>null</code> ) then throw new NullPointerException
     * </p>
     * 
     * @param in The InputStream from which the Record will be extracted.
     * @return newRecord If the end of the stream is reached while reading the Record, null is returned.
     * @throws NullPointerException If the given input stream is null.
     * @throws IllegalArgumentException If the Record does not fit the given length.
     * @throws BadRecordFlagException If RecordFlag is Invalid OR is intended to be RawRecord.
     * @throws IOException If an I/O error occurs.
     */
    public static Record newRecord(InputStream in) throws NullPointerException, IllegalArgumentException,
            BadRecordFlagException, IOException {
        // A fixed length of 0 means no fixed size. No padding is read, and the record is not
        // checked against a length limit.
        return newRecord(in, 0);
    }

    /**
     * <p>
     * Generates and returns a new RawRecord instance from the given input stream.
     * </p>
     * 
     * <p>
     * The result RawRecord instance will be checked for the following error: <UL>
     * <LI>if (<code>fixedRecordLength</code> <= 0) then throw new IllegalArgumentException</LI>
     * <LI>if (<code>in</code> == <code>null</code>) then throw new NullPointerException</LI>
     * </p>
     * <p>
     * The given {@link java.io.InputStream InputStream} is left open following the invocation of
     * {@link #newRawRecord(InputStream,int) newRawRecord(InputStream,int)}.
     * </p>
     * 
     * @preconditions <code>in</code> is not null. fixedRecordLength is positive.
     * @postconditions <code>in</code> has been read and a new Record instance has been allocated and initialized.
     * @param in The InputStream from which the Record will be extracted.
     * @param fixedRecordLength the total size of the Record, the value of FixedRecordLength in the KeyDatabase header.
     * @return The new Record instance.
     * @throws NullPointerException If the given input stream is <code>null</code>.
     * @throws IllegalArgumentException If the record length value is not positive.
     * @throws IOException If an I/O error occurs.
     */
    public static Record newRawRecord(InputStream in, int fixedRecordLength) throws IllegalArgumentException,
            IOException {
        // No input stream.
        if (in == null) {
            throw new NullPointerException();

        }
        // Invalid record length.
        else if (fixedRecordLength <= 0) {
            // Unlike newRecord, zero is rejected here, because a raw record is defined only by its
            // byte count.
            throw new IllegalArgumentException();
            // Initialize the Record.
        } else {
            // Reads fixedRecordLength bytes as one opaque block. The record flag is not examined,
            // so no BadRecordFlagException can arise on this path.
            return new RawRecordImpl(ByteSequenceInputStreamFactory.newByteSequenceInputStream().getByteSequence(in,
                    fixedRecordLength));
        }
    }

    /**
     * <p>
     * Generates and returns a new Record instance from the given input stream.
     * </p>
     * <p>
     * The result Record instance will be checked for the following error: <UL>
     * <LI>if (<code>fixedRecordLength</code> < 0) then throw new IllegalArgumentException</LI>
     * <LI>if (<code>in</code> == <code>null</code>) then throw new NullPointerException</LI>
     * <LI>if (RecordFlag is Invalid OR is intended to be RawRecord) then throw new BadRecordFlagException</LI>
     * </p>
     * <p>
     * The given {@link java.io.InputStream InputStream} is left open following the invocation of
     * {@link #newRecord(java.io.InputStream,int) newRecord(InputStream,int)}.
     * </p>
     * 
     * @preconditions <code>in</code> is not null. fixedRecordLength is not negative.
     * @postconditions <code>in</code> has been read and a new Record instance has been allocated and initialized.
     * @param in The InputStream from which the Record will be extracted.
     * @param fixedRecordLength the total size of the Record, the value of FixedRecordLength in the KeyDatabase
     *        header, or 0 for no fixed size.
     * @return The new Record instance, or null if the end of the stream is reached.
     * @throws NullPointerException If the given input stream is null.
     * @throws IllegalArgumentException If the value of argument <code>fixedRecordLength</code> is negative
     *         or smaller than the Record read.
     * @throws BadRecordFlagException If RecordFlag is Invalid OR indicated as RawRecord.
     * @throws IOException If an I/O error occurs.
     */
    public static Record newRecord(InputStream in, int fixedRecordLength) throws NullPointerException,
            IllegalArgumentException, BadRecordFlagException, IOException {
        // No input stream.
        if (in == null) {
            throw new NullPointerException();
            // Invalid record length.
        } else if (fixedRecordLength < 0) {
            throw new IllegalArgumentException();
            // Valid input parameters.
            // Initialize the Record.
        } else {
            // One reader serves all the fixed-size fields of this record.
            ByteSequenceInputStream bsis = ByteSequenceInputStreamFactory.newByteSequenceInputStream();

            // Byte Buffer
            ByteSequence s = bsis.getByteSequence(in, 4); // RecordFlag.

            // End of File reached.
            if (s == null) {
                return null;
            }

            // The four flag bytes are read as an integer. A null flag means the value is not one
            // for a regular record, and raw record flags count as such.
            RecordFlag recordFlag = RecordFlag.recordFlagFromByteSequence(IntableByteSequenceFactory
                    .newIntableByteSequence(s));

            // Not a regular Record.
            if (recordFlag == null) {
                throw new BadRecordFlagException();
            }

            // Field order in the stream is fixed: flag, record id, encoding, label, issuer record
            // id, then padding. Reordering these reads misaligns every later field.
            s = bsis.getByteSequence(in, 4); // RecordId.

            // End of File reached.
            if (s == null) {
                // Returning null leaves the stream past the bytes already consumed, so the partly
                // read record cannot be re-read from the same stream.
                return null;
            }

            IntableByteSequence recordId = IntableByteSequenceFactory.newIntableByteSequence(s);

            // No size is passed for the encoding or the label. BufferFactory decides how many
            // bytes each takes, so their lengths vary from record to record.
            RecordEncoding encoding = RecordEncodingFactory.newRecordEncoding(BufferFactory.newBuffer(in)); // Encoding.

            // End of File reached.
            if (encoding == null) {
                return null;
            }
            
            Buffer label = BufferFactory.newBuffer(in); // Label.

            // End of File reached.
            if (label == null) {
                return null;
            }

            s = bsis.getByteSequence(in, 4); // Issuer Record Id.

            // End of File reached.
            if (s == null) {
                return null;
            }

            IntableByteSequence issuerRecordId = IntableByteSequenceFactory.newIntableByteSequence(s); // Issuer Record Id.

            /* Calculate Hash values for the certificate in terms of fields like
            * Signature,SubjectPublicKeyInfo,IssuerAndSerialNumber,SubjectName etc.
            */
            Buffer gen_signatureHash;
            Buffer gen_unsignedCertHash;
            Buffer gen_subjectNameHash;
            Buffer gen_subjectPublicKeyInfoHash;
            Buffer gen_issuerAndSerialNumberHash;
            try {
                // The five hashes are derived from the decoded certificate, not read from the
                // stream. They consume no input bytes but do become part of the record's byte
                // sequence.
                RecordDataHashGenerator hashGen =  RecordDataHashGeneratorFactory.newRecordDataHashGenerator();
                // Any failure while hashing, including a certificate that is not X.509, surfaces
                // as an IOException carrying only the original message.
                X509Certificate certificate = (X509Certificate)encoding.getCertificate();
                gen_signatureHash = hashGen.generateCertificateSignatureHash(certificate);
                gen_unsignedCertHash = hashGen.generateTBSCertificateHash(certificate);
                gen_subjectNameHash = hashGen.generateSubjectNameHash(certificate);
                gen_subjectPublicKeyInfoHash = hashGen.generateSubjectPublicKeyInfoHash(certificate);
                gen_issuerAndSerialNumberHash = hashGen.generateIssuerAndSerialNumberHash(certificate);
            } catch(Exception e) {
                throw new IOException(e.getMessage());
            }
	    
            // Counts only the bytes consumed from the stream. Example: flag 4, id 4, encoding 300,
            // label 20 and issuer id 4 give 332.
            int fixedLength = recordFlag.length() + recordId.length() + encoding.length() + label.length() +
                          issuerRecordId.length();

            // With a fixed record length of 5000 and the 332 bytes above, len is 4668 bytes of
            // padding. A fixed length of 0 always gives len 0.
            int len = (fixedRecordLength == 0) ? (0) : (fixedRecordLength - fixedLength);

            // Record too long.
            if (len < 0 ) {
                  // Fields longer than the fixed length are rejected only after their bytes have
                  // already been consumed from the stream.
                  throw new IllegalArgumentException
                 ("Invalid parameter 'length' value: " + fixedRecordLength + "for newRecord");
            } else if (len > 0) {
                // Skips the padding so the stream ends at the start of the next record; the bytes
                // read are discarded.
                if (bsis.getByteSequence(in,len) == null) { // Reserved data to pad until the end of the Record.
                    return null; // End of File reached.
                }
            }

            // The hashes take the place of part of the padding. If each of the five hashes were 20
            // bytes, hashLen would be 100, and 4668 - 100 = 4568 zero bytes would be appended, so
            // the record again totals 5000 bytes.
            int hashLen = gen_signatureHash.length() + gen_unsignedCertHash.length() + 
                               gen_subjectNameHash.length() + gen_subjectPublicKeyInfoHash.length() +
                               gen_issuerAndSerialNumberHash.length();
            // Create Record Instance.
            return new RecordImpl(recordFlag, recordId, encoding, label, issuerRecordId,
                                  gen_signatureHash, gen_unsignedCertHash, gen_subjectNameHash,
                                  gen_subjectPublicKeyInfoHash, gen_issuerAndSerialNumberHash, (len - hashLen));
        }
    }

    /**
     * This class implements a RawRecord instance.
     */
    private static final class RawRecordImpl
    		implements Record {

        /**
         * Not final because expand replaces it with a longer sequence.
         */
        private ByteSequence rawRecordSequence;

        /**
         * Constructs a RawRecord instance from a given byte sequence.
         * 
         * @postconditions a RawRecord instance is initialized with the given raw record sequence
         * @param rawSequence The raw record sequence.
         */
        RawRecordImpl(ByteSequence rawSequence) {
            rawRecordSequence = rawSequence;
        }

        public RecordFlag getRecordFlag() {
            // A raw record carries undecoded bytes only, so every field accessor returns null.
            // Parsing its bytes with newRecord yields the fields.
            return null;
        }

        public IntableByteSequence getRecordId() {
            return null;
        }

        public RecordEncoding getEncoding() {
            return null;
        }

        public Buffer getLabel() {
            return null;
        }
        
        public IntableByteSequence getIssuerRecordId() {
            return null;
        }

        public Buffer getSignatureHash() {
            return null;
        }

        public Buffer getUnsignedCertHash() {
            return null;
        }

        public Buffer getSubjectNameHash() {
            return null;
        }

        public Buffer getSubjectPublicKeyInfoHash() {
            return null;
        }

        public Buffer getIssuerAndSerialNumberHash() {
            return null;
        }

        /**
         * This method should be handled as by sequence as it is the return of
         * {@link com.ibm.security.sequence.Sequence} type.
         */
		public int length() {
            // A null sequence counts as length 0 here; the other methods call it directly.
            return rawRecordSequence == null ? 0 : rawRecordSequence.length();
        }

        /**
         * This method should be handled as by sequence as it is the return of
         * {@link com.ibm.security.sequence.Sequence} type.
         */
		public ByteSequence append(ByteSequence sequence)
        throws NullPointerException {
            return this.rawRecordSequence.append(sequence);
        }
        
        /**
         * This method should be handled as by sequence as it is the return of
         * {@link com.ibm.security.sequence.Sequence} type.
         */
		public ByteSequence getSubSequence(int fromPosition, int toPosition)
        throws IndexOutOfBoundsException {
            return rawRecordSequence.getSubSequence(fromPosition,toPosition);
        }

        /**
         * This method should be handled as by sequence as it is the return of
         * {@link com.ibm.security.sequence.Sequence} type.
         */
		public int indexOf(byte b) {
            return rawRecordSequence.indexOf(b);
        }

        /**
         * This method should be handled as by sequence as it is the return of
         * {@link com.ibm.security.sequence.Sequence} type.
         */
		public int indexOf(int position, byte b)
        throws IndexOutOfBoundsException {
            return rawRecordSequence.indexOf(position, b);
        }

        /**
         * This method should be handled as by sequence as it is the return of
         * {@link com.ibm.security.sequence.Sequence} type.
         */
		public int lastIndexOf(byte b) {
            return rawRecordSequence.lastIndexOf(b);
        }

        /**
         * This method should be handled as by sequence as it is the return of
         * {@link com.ibm.security.sequence.Sequence} type.
         */
		public int lastIndexOf(int position, byte b)
        throws IndexOutOfBoundsException {
            return rawRecordSequence.lastIndexOf(position, b);
        }

        /**
         * This method should be handled as by sequence as it is the return of
         * {@link com.ibm.security.sequence.Sequence} type.
         */
		public boolean isEmpty() {
            return rawRecordSequence.isEmpty();
        }
        
        /**
         * This method should be handled as by sequence as it is the return of
         * {@link com.ibm.security.sequence.Sequence} type.
         */
		public InputStream getInputStream() {
            return rawRecordSequence.getInputStream();
        }
        
        /**
         * This method should be handled as by sequence as it is the return of
         * {@link com.ibm.security.sequence.Sequence} type.
         */
		public ByteSequenceIterator getIterator() {
            return rawRecordSequence.getIterator();
        }

        /**
         * This method should be handled as by sequence as it is the return of
         * {@link com.ibm.security.sequence.Sequence} type.
         */
		public ByteSequenceIterator getIterator(int start)
        throws IndexOutOfBoundsException {
            return rawRecordSequence.getIterator(start);
        }

        /**
         * Returns a String whose contents represent this RawRecord instance in binary form.
         * 
         * @return A String whose contents represent this RawRecord instance in binary form.
         */
        public String toBinaryString() {
            return rawRecordSequence.toBinaryString();
        }
        
        /**
         * Returns a String whose contents represent this RawRecord instance in octal form.
         * 
         * @return A String whose contents represent this RawRecord instance in octal form.
         */
        public String toOctalString() {
            return rawRecordSequence.toOctalString();
        }
        
        /**
         * Returns a String whose contents represent this RawRecord instance in hexadecimal form.
         * 
         * @return A String whose contents represent this RawRecord instance in hexadecimal form.
         */
        public String toHexString() {
            return rawRecordSequence.toHexString();
        }

        /**
         * This method should be handled as by sequence as it is the return of
         * {@link com.ibm.security.sequence.Sequence} type.
         */		
        public ByteSequence expand(int spaceToAdd) {
            // Appends spaceToAdd zero bytes and keeps the result, so later calls on this record
            // see the longer sequence. Zero or a negative value leaves it unchanged.
            ByteSequence s = rawRecordSequence;
           
            if (spaceToAdd > 0) {
                s = s.append(ByteSequenceFactory.newConstantByteSequence((byte) 0, spaceToAdd));
            }
            
            return rawRecordSequence = s;
        }

        public byte get(int index) throws IndexOutOfBoundsException {

            return rawRecordSequence.get(index);
        }
        
    }

    /**
     * This class implements a Record instance.
     */
    private static final class RecordImpl
    		implements Record {
        /**
         * The first five fields mirror the bytes read from the stream; the hash fields are derived
         * from the certificate.
         */
        private final RecordFlag recordFlag;
        private final IntableByteSequence recordId;
        private final RecordEncoding encoding;
        private final Buffer label;
        private final IntableByteSequence issuerRecordId;
        private Buffer signatureHash;
        private Buffer unsignedCertHash;
        private Buffer subjectNameHash;
        private Buffer subjectPublicKeyInfoHash;
        private Buffer issuerAndSerialNumberHash;
        private ByteSequence sequence;
        
        /**
         * Constructs a Record instance from a RecordFlag instance, an IntableByteSequence instance,
         * a RecordEncoding instance.
         * 
         * @preconditions recordFlag, recordId, encoding are not <code>null</code>.
         * @postconditions A Record instance is constructed from a RecordFlag instance, an IntableByteSequence instance,
         *                 a RecordEncoding instance.
         * @param recordFlag The Record flag for the Record instance.
         * @param recordId The record id of this Record.
         * @param encoding The encoded data of this Record.
         * @param label The user label of this Record.
         * @param issuerRecordId The record id of the issuer of this Record.
         * @param gen_signatureHash Specifies the Hash value of the Signature present in the Certificate of this Record.
         * @param gen_unsignedCertHash Specifies the Hash value of the TBSCert[TBSCertificate] part of the Certificate of this Record.
         * @param gen_subjectNameHash Specifies the Hash value of the SubjectName part of the Certificate of this Record.
         * @param gen_subjectPublicKeyInfoHash Specifies the Hash value of the SubjectPublicKeyInfo part of the Certificate of this Record.
         * @param gen_issuerAndSerialNumberHash Specifies the Hash value of the IssuerAndSerialNumber part of the Certificate of this Record.
         * @param length The number of zero padding bytes appended to the end of the Record.
         */
        RecordImpl(RecordFlag recordFlag, IntableByteSequence recordId, RecordEncoding encoding, Buffer label,
                   IntableByteSequence issuerRecordId, Buffer gen_signatureHash, Buffer gen_unsignedCertHash,
                   Buffer gen_subjectNameHash, Buffer gen_subjectPublicKeyInfoHash,
                   Buffer gen_issuerAndSerialNumberHash, int length) {
            this.recordFlag = recordFlag;
            this.recordId = recordId;
            this.encoding = encoding;
            this.label = label;
            this.issuerRecordId = issuerRecordId;
            this.signatureHash = gen_signatureHash;
            this.unsignedCertHash = gen_unsignedCertHash;
            this.subjectNameHash = gen_subjectNameHash;
            this.subjectPublicKeyInfoHash = gen_subjectPublicKeyInfoHash;
            this.issuerAndSerialNumberHash = gen_issuerAndSerialNumberHash;
            // Byte layout of the record: the stream fields in read order, then the five hashes in
            // this fixed order, then zero padding. Changing the order changes the bytes produced
            // for the record.
            sequence = recordFlag.append(recordId).
                       append(encoding).
                       append(label).
                       append(issuerRecordId).
                       append(gen_signatureHash).
                       append(gen_unsignedCertHash).
                       append(gen_subjectNameHash).
                       append(gen_subjectPublicKeyInfoHash).
                       append(gen_issuerAndSerialNumberHash);
 
            // Zero or negative padding adds nothing, so with no fixed size the record is just its
            // fields and hashes.
            if (length > 0) {
                sequence = sequence.append(ByteSequenceFactory.newConstantByteSequence((byte)0,length));
            }
        }

        public RecordFlag getRecordFlag() {
            return recordFlag;
        }

        public IntableByteSequence getRecordId() {

            return recordId;
        }

        public RecordEncoding getEncoding() {
            return encoding;
        }

        public Buffer getLabel() {
            return label;
        }
        
        public IntableByteSequence getIssuerRecordId() {
            return issuerRecordId;
        }

        public Buffer getSignatureHash() {
            return signatureHash;
        }

        public Buffer getUnsignedCertHash() {
            return unsignedCertHash;
        }

        public Buffer getSubjectNameHash() {
            return subjectNameHash;
        }

        public Buffer getSubjectPublicKeyInfoHash() {
            return subjectPublicKeyInfoHash;
        }

        public Buffer getIssuerAndSerialNumberHash() {
            return issuerAndSerialNumberHash;
        }
        
        /**
         * This method should be handled as by sequence as it is the return of
         * {@link com.ibm.security.sequence.Sequence} type.
         */
        public byte get(int index)
        throws IndexOutOfBoundsException {
            // Invalid index.
            if (index < 0 || index >= sequence.length()) {
                // Checked here so an out-of-range index always raises IndexOutOfBoundsException
                // from this class.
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
         * {@link com.ibm.security.sequence.Sequence} static type.
         */        
        public ByteSequence append(ByteSequence sequence)
        throws NullPointerException {
            // sequence is null.
            if (sequence == null) {
                throw new NullPointerException();
            } else if (sequence.length() == 0) {
                // Appending an empty sequence returns this record itself. Otherwise the result is
                // the underlying append, not a Record.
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
                // toPosition may equal length(), and equal positions give an empty range.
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
        public int indexOf(int start, byte b)
        throws IndexOutOfBoundsException {
            // Invalid position.
            if (start < 0 || start > sequence.length()) {
                // start may equal length(), one past the last byte.
                throw new IndexOutOfBoundsException(String.valueOf(start));
            }

            return sequence.indexOf(start, b);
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
        public int lastIndexOf(int start, byte b)
        throws IndexOutOfBoundsException {
            // Invalid position.
            if (start < 0 || start > sequence.length()) {
                throw new IndexOutOfBoundsException(String.valueOf(start));
            }
            
            return sequence.lastIndexOf(start, b);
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
            if (start < 0 || start > sequence.length()) {
                throw new IndexOutOfBoundsException(String.valueOf(start));
            }

            return sequence.getIterator(start);
        }

        // String representations.
        
        /**
         * Returns a String whose contents represent this Record instance as binary.
         * 
         * @return A String whose contents represent this Record instance as binary.
         */
        public String toBinaryString() {
            return sequence.toBinaryString();
        }
        
        /**
         * Returns a String whose contents represent this Record instance as octal.
         * 
         * @return A String whose contents represent this Record instance as octal.
         */
        public String toOctalString() {
            return sequence.toOctalString();
        }
        
        /**
         * Returns a String whose contents represent this Record instance as hexadecimal.
         * 
         * @return A String whose contents represent this Record instance as hexadecimal.
         */
        public String toHexString() {
            return sequence.toHexString();
        }
        
        /**
         * Returns a String whose contents represent this Record instance.
         * 
         * @return A String whose contents represent this Record instance.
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
                // Any ByteSequence may compare equal, not only another Record.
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
        
        /**
         * This method should be handled as by sequence as it is the return of
         * {@link com.ibm.security.sequence.Sequence} type.
         */
        public ByteSequence expand(int spaceToAdd) {
            ByteSequence s = sequence;
           
            // As in RawRecordImpl.expand, the zero bytes are appended and kept; a non-positive
            // amount changes nothing.
            if (spaceToAdd > 0) {
                s = s.append(ByteSequenceFactory.newConstantByteSequence((byte) 0, spaceToAdd));
            }

            return sequence = s;
        }
    }
}
