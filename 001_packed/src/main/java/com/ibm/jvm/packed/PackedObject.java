/*
 * Declares the abstract base type that the array, field and unsafe helpers in the reflect package
 * all take as their argument and return type. It groups factories, class and instance queries,
 * size queries, byte-array transfer, copying and casting. No method reads or writes any state, and
 * none calls another, so the order of calls has no effect. Results never depend on the arguments.
 */
package com.ibm.jvm.packed;

import java.nio.ByteBuffer;

/**
 * Stub API: every member does nothing and returns a default value.
 */

@SuppressWarnings("unused")
public abstract class PackedObject
{

	/**
	 * InstantiationException is checked, so every caller must catch or declare it even though this
	 * body never throws it. The null result means a caller that dereferences it gets a
	 * NullPointerException.
	 */
	public static final <T extends PackedObject> T newPackedObject(Class<T> packedClass)
			throws InstantiationException {
		return null;
	}

	/**
	 * The dataPtr argument is ignored, so any address, zero included, gives the same null result.
	 */
	public static final <T extends PackedObject> T newNativePackedObject(Class<T> packedClass, long dataPtr)
			throws InstantiationException {
		return null;
	}

	public static final <T extends PackedObject> T newNativePackedObject(Class<T> packedClass)
			throws InstantiationException {
		return null;
	}

	public final void freeNativePackedObject() {
	}

	public static final boolean isPackedClass(Class<?> clazz) {
		return false;
	}

	public final boolean isPackedArray() {
		return false;
	}

	public static final boolean isPackedArray(Class<?> clazz) {
		return false;
	}

	public final boolean isNativePacked() {
		return false;
	}

	public static final boolean isMixedPacked(Class<? extends PackedObject> packedClass) {
		return false;
	}

	public final boolean isMixedPacked() {
		return false;
	}

	/**
	 * Because this returns false, a caller that tests it before creating packed objects takes its
	 * non-packed path.
	 */
	public static final boolean isPackedSupportEnabled() {
		return false;
	}

	/**
	 * Returns zero for any object, so a buffer sized from this value has length zero.
	 */
	public final long getPackedDataSize() {
		return 0;
	}

	public static final long getPackedDataSize(Class<? extends PackedObject> packedClass) {
		return 0;
	}

	/**
	 * Returns zero whatever offset or length is given and leaves buf unchanged. A loop that
	 * advances its offset by the returned count therefore stays where it began.
	 */
	public final int writePackedDataToByteArray(long packedDataOffset, byte[] buf, int offset, int length) {
		return 0;
	}

	public final int readPackedDataFromByteArray(long packedDataOffset, byte[] buf, int offset, int length) {
		return 0;
	}

	/**
	 * The unchecked exceptions in the throws clause are never raised here. Nothing is checked, so
	 * even a null src or dest returns normally.
	 */
	public static final <T extends PackedObject> void arraycopy(T src, int srcPos, T dest, int destPos, int length)
			throws IndexOutOfBoundsException, IllegalArgumentException, NullPointerException {
	}

	public final void copyFrom(PackedObject srcObject) {
	}

	public final boolean isIdentical(Object obj) {
		return false;
	}

	public final <T extends PackedObject> T unsafeCast(Class<T> castArrayType, int castArrayLength)
			throws ClassCastException, IllegalArgumentException,
			NegativeArraySizeException, NullPointerException {
		return null;
	}

	public final <T extends PackedObject> T unsafeCast(int startIdx, Class<T> castArrayType, int castArrayLength)
			throws ArrayIndexOutOfBoundsException, ClassCastException, IllegalArgumentException,
			NegativeArraySizeException, NullPointerException {
		return null;
	}

	public final <T extends PackedObject> T unsafeCast(Class<T> castType)
			throws ClassCastException, IllegalArgumentException, NullPointerException {
		return null;
	}

	public final <T extends PackedObject> T unsafeCast(int startIdx, Class<T> castType)
			throws ArrayIndexOutOfBoundsException, ClassCastException, IllegalArgumentException, NullPointerException {
		return null;
	}

	public final ByteBuffer asByteBuffer() {
		return null;
	}
}
