/*
 * Models a reflective handle on a field of a packed class. It extends AccessibleObject and
 * implements Member so that it fits where the standard reflection types are expected. The static
 * lookups by class and name are the only public way to obtain one; typed get and set methods then
 * read or write the field on a given PackedObject. Because every lookup returns null, calling an
 * instance method on a lookup result throws NullPointerException.
 */
package com.ibm.jvm.packed.reflect;

import com.ibm.jvm.packed.PackedObject;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Member;
import java.lang.reflect.Type;

/**
 * Stub API: every member does nothing and returns a default value.
 */

@SuppressWarnings("unused")
public final class PackedField
	extends AccessibleObject
	implements Member
{
	/**
	 * The only constructor is private, so instances can come only from within this class, and the
	 * static lookups create none.
	 */
	private PackedField() {
	}

	/**
	 * NoSuchFieldException is checked and must be handled by callers, yet an unknown name returns
	 * null instead of throwing it. Callers must therefore also test the result for null.
	 */
	public static PackedField getDeclaredField(Class<? extends PackedObject> declaringClass, String packedFieldName)
			throws NoSuchFieldException, SecurityException, IllegalArgumentException {
		return null;
	}

	/**
	 * Returns null rather than an empty array, so iterating the result in an enhanced for loop
	 * throws NullPointerException.
	 */
	public static PackedField[] getDeclaredFields(Class<? extends PackedObject> declaringClass)
			throws NullPointerException, SecurityException {
		return null;
	}

	public static PackedField getField(Class<? extends PackedObject> lookupClass, String fieldName)
			throws NoSuchFieldException, SecurityException, IllegalArgumentException {
		return null;
	}

	public static PackedField[] getFields(Class<? extends PackedObject> lookupClass)
			throws NullPointerException, SecurityException {
		return null;
	}

	/**
	 * This method and the Member overrides below return null, zero or false, so they give no
	 * usable description of the field.
	 */
	public String toGenericString() {
		return null;
	}

	@Override
	public Class<?> getDeclaringClass() {
		return null;
	}

	@Override
	public int getModifiers() {
		// Zero has no modifier bits set, so java.lang.reflect.Modifier tests such as isStatic or
		// isPublic report false for this value.
		return 0;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public boolean isSynthetic() {
		return false;
	}

	public boolean isNestedPacked() {
		return false;
	}

	public boolean isEnumConstant() {
		return false;
	}

	public Class<?> getType() {
		return null;
	}

	public Type getGenericType() {
		return null;
	}

	@Override
	public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
		// Returns null for any annotation class, and getDeclaredAnnotations below returns null
		// rather than an empty array.
		return null;
	}

	@Override
	public Annotation[] getDeclaredAnnotations() {
		return null;
	}

	/**
	 * Declared to throw IllegalArgumentException, which the body never does; zero is returned
	 * whatever field this is.
	 */
	public int getNestedArrayLength()
			throws IllegalArgumentException {
		return 0;
	}

	/**
	 * The typed getters take the target object but never read it, so a null packedObject returns
	 * the default value rather than throwing.
	 */
	public boolean getBoolean(PackedObject packedObject)
			throws IllegalArgumentException, IllegalAccessException {
		return false;
	}

	public byte getByte(PackedObject packedObject)
			throws IllegalArgumentException, IllegalAccessException {
		return 0;
	}

	public char getChar(PackedObject packedObject)
			throws IllegalArgumentException, IllegalAccessException {
		return 0;
	}

	public short getShort(PackedObject packedObject)
			throws IllegalArgumentException, IllegalAccessException {
		return 0;
	}

	public int getInt(PackedObject packedObject)
			throws IllegalArgumentException, IllegalAccessException {
		return 0;
	}

	public long getLong(PackedObject packedObject)
			throws IllegalArgumentException, IllegalAccessException {
		return 0;
	}

	public float getFloat(PackedObject packedObject)
			throws IllegalArgumentException, IllegalAccessException {
		return 0;
	}

	public double getDouble(PackedObject packedObject)
			throws IllegalArgumentException, IllegalAccessException {
		return 0;
	}

	public Object getObject(PackedObject packedObject)
			throws IllegalArgumentException, IllegalAccessException {
		return null;
	}

	/**
	 * The setters leave packedObject unchanged, so a following getter still returns the default
	 * value.
	 */
	public void setBoolean(PackedObject packedObject, boolean value)
			throws IllegalArgumentException, IllegalAccessException {
	}

	public void setByte(PackedObject packedObject, byte value)
			throws IllegalArgumentException, IllegalAccessException {
	}

	public void setChar(PackedObject packedObject, char value)
			throws IllegalArgumentException, IllegalAccessException {
	}

	public void setShort(PackedObject packedObject, short value)
			throws IllegalArgumentException, IllegalAccessException {
	}

	public void setInt(PackedObject packedObject, int value)
			throws IllegalArgumentException, IllegalAccessException {
	}

	public void setLong(PackedObject packedObject, long value)
			throws IllegalArgumentException, IllegalAccessException {
	}

	public void setFloat(PackedObject packedObject, float value)
			throws IllegalArgumentException, IllegalAccessException {
	}

	public void setDouble(PackedObject packedObject, double value)
			throws IllegalArgumentException, IllegalAccessException {
	}

	public void setObject(PackedObject packedObject, Object value)
			throws IllegalArgumentException, IllegalAccessException {
	}

	/**
	 * The nested object is not copied into packedObject; both arguments are left as they were.
	 */
	public void setNestedPackedObject(PackedObject packedObject, PackedObject nestedPackedObject)
			throws IllegalAccessException, IllegalArgumentException {
	}
}
