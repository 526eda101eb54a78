/*
 * Provides static helpers over packed arrays, each taking or returning the PackedObject base type.
 * They cover creation on the heap or at a native address, length and element access, typed getters
 * and setters for each primitive kind, copying, filling, and string and equality forms. Every
 * factory, getter and copy gives back false, zero or null. Every setter and fill leaves its
 * arguments unchanged.
 */
package com.ibm.jvm.packed.reflect;

import com.ibm.jvm.packed.PackedObject;

/**
 * Stub API: every member does nothing and returns a default value.
 */

@SuppressWarnings("unused")
public final class PackedArray
{
	/**
	 * Private so that no instance can be created from outside the class; all access goes through
	 * the static methods.
	 */
	private PackedArray() {
	}

	/**
	 * Neither packedArrayClass nor elementCount is checked. A negative count returns null rather
	 * than throwing the declared NegativeArraySizeException.
	 */
	public static <T extends PackedObject> T newArray(Class<T> packedArrayClass, int elementCount)
			throws IllegalArgumentException, NegativeArraySizeException, NullPointerException {
		return null;
	}

	public static <T extends PackedObject> T newNativeArray(Class<T> packedArrayClass, int elementCount, long dataPtr)
			throws IllegalArgumentException, NegativeArraySizeException, NullPointerException, SecurityException {
		return null;
	}

	public static <T extends PackedObject> T newNativeArray(Class<T> packedArrayClass, int elementCount)
			throws IllegalArgumentException, NegativeArraySizeException, NullPointerException {
		return null;
	}

	/**
	 * Returns zero for every array, so a loop bounded by this value runs no iterations.
	 */
	public static int getLength(PackedObject packedArray) {
		return 0;
	}

	/**
	 * The index is not range-checked: any index, including a negative one, returns null.
	 */
	public static <T extends PackedObject> T at(PackedObject packedArray, int index) {
		return null;
	}

	public static Class<? extends PackedObject> getComponentType(Class<? extends PackedObject> packedArrayClass) {
		return null;
	}

	public static Class<? extends PackedObject> getPackedArrayClass(Class<? extends PackedObject> packedClass)
			throws ClassNotFoundException, IllegalArgumentException {
		return null;
	}

	/**
	 * Each typed getter ignores both arguments and gives its type's default value. Reading back a
	 * value passed to the matching setter therefore gives false or zero, not the value written.
	 */
	public static boolean getBoolean(PackedObject array, int index)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
		return false;
	}

	public static byte getByte(PackedObject array, int index)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
		return 0;
	}

	public static short getShort(PackedObject array, int index)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
		return 0;
	}

	public static char getChar(PackedObject array, int index)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
		return 0;
	}

	public static int getInt(PackedObject array, int index)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
		return 0;
	}

	public static long getLong(PackedObject array, int index)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
		return 0;
	}

	public static float getFloat(PackedObject array, int index)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
		return 0;
	}

	public static double getDouble(PackedObject array, int index)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
		return 0;
	}

	public static PackedObject getPackedObject(PackedObject array, int index)
			throws ArrayIndexOutOfBoundsException {
		return null;
	}

	/**
	 * The setters store nothing, which is why the getters above cannot return what was set.
	 */
	public static void setBoolean(PackedObject array, int index, boolean value)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
	}

	public static void setByte(PackedObject array, int index, byte value)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
	}

	public static void setShort(PackedObject array, int index, short value)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
	}

	public static void setChar(PackedObject array, int index, char value)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
	}

	public static void setInt(PackedObject array, int index, int value)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
	}

	public static void setLong(PackedObject array, int index, long value)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
	}

	public static void setFloat(PackedObject array, int index, float value)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
	}

	public static void setDouble(PackedObject array, int index, double value)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
	}

	public static void setNestedPackedObject(PackedObject array, int index, PackedObject value)
			throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
	}

	/**
	 * newLength is ignored. A length longer than the original still returns null rather than a
	 * padded copy.
	 */
	public static <T extends PackedObject> T copyOf(T original, int newLength) {
		return null;
	}

	public static <T extends PackedObject> T copyOfRange(T original, int from, int to) {
		return null;
	}

	public static void fill(PackedObject array, PackedObject value)
			throws ArrayStoreException, NullPointerException {
	}

	/**
	 * from and to are not compared, so from greater than to returns normally instead of raising
	 * the declared IllegalArgumentException.
	 */
	public static void fill(PackedObject array, int from, int to, PackedObject value)
			throws ArrayIndexOutOfBoundsException, ArrayStoreException, IllegalArgumentException, NullPointerException {
	}

	/**
	 * Returns null rather than a string, so concatenating the result into another string inserts
	 * the text "null".
	 */
	public static String toString(PackedObject packedArray) {
		return null;
	}

	/**
	 * Returns false even when both arguments are the same reference or both are null.
	 */
	public static boolean equals(PackedObject array1, PackedObject array2) {
		return false;
	}
}
