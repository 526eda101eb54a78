/*
 * Offers offset-based raw access to packed objects. getUnsafe is the entry point, and fieldOffset
 * turns a PackedField into a long offset. The get and put families then read or write, at that
 * offset, a value of each primitive kind, an object, or a nested packed object or array. Because
 * getUnsafe returns null, any instance call on its result throws NullPointerException.
 */
package com.ibm.jvm.packed.reflect;

import com.ibm.jvm.packed.PackedObject;

/**
 * Stub API: every member does nothing and returns a default value.
 */

@SuppressWarnings("unused")
public final class PackedUnsafe
{
	/**
	 * The private constructor leaves getUnsafe as the only public way to obtain an instance.
	 */
	private PackedUnsafe() {
	}

	public static PackedUnsafe getUnsafe() throws SecurityException {
		return null;
	}

	/**
	 * Returns zero for any field, so every field maps to the same offset.
	 */
	public long fieldOffset(PackedField packedField) {
		return 0;
	}

	public boolean getBoolean(PackedObject packedObject, long offset) {
		return false;
	}

	public byte getByte(PackedObject packedObject, long offset) {
		return 0;
	}

	public char getChar(PackedObject packedObject, long offset) {
		return 0;
	}

	public short getShort(PackedObject packedObject, long offset) {
		return 0;
	}

	public int getInt(PackedObject packedObject, long offset) {
		return 0;
	}

	public long getLong(PackedObject packedObject, long offset) {
		return 0;
	}

	public float getFloat(PackedObject packedObject, long offset) {
		return 0;
	}

	public double getDouble(PackedObject packedObject, long offset) {
		return 0;
	}

	public Object getObject(PackedObject packedObject, long offset) {
		return null;
	}

	/**
	 * nestedObjectClass is ignored, as are the class and arrayLength in getNestedPackedArray
	 * below; the result is null for any class or length.
	 */
	public PackedObject getNestedPackedObject(PackedObject packedObject, long offset, Class<? extends PackedObject> nestedObjectClass) {
		return null;
	}

	public PackedObject getNestedPackedArray(PackedObject packedObject, long offset, Class<? extends PackedObject> nestedArrayClass, int arrayLength) {
		return null;
	}

	/**
	 * The puts store nothing at the offset, so a get at the same offset returns the default value,
	 * not the value put.
	 */
	public void putBoolean(PackedObject packedObject, long offset, boolean value) {
	}

	public void putByte(PackedObject packedObject, long offset, byte value) {
	}

	public void putChar(PackedObject packedObject, long offset, char value) {
	}

	public void putShort(PackedObject packedObject, long offset, short value) {
	}

	public void putInt(PackedObject packedObject, long offset, int value) {
	}

	public void putLong(PackedObject packedObject, long offset, long value) {
	}

	public void putFloat(PackedObject packedObject, long offset, float value) {
	}

	public void putDouble(PackedObject packedObject, long offset, double value) {
	}

	public void putObject(PackedObject packedObject, long offset, Object value) {
	}

	public void putNestedPackedObject(PackedObject packedObject, long offset, PackedObject nestedPackedObject) {
	}

	public void putNestedPackedArray(PackedObject packedObject, long offset, PackedObject nestedPackedArray) {
	}

}
