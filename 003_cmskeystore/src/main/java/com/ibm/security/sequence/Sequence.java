package com.ibm.security.sequence;

/**
 * An ordered, read-only sequence of elements.
 *
 * @param <T> The type of the elements.
 */
public interface Sequence<T> extends Iterable<T> {
    /**
     * Returns the number of elements in this sequence.
     *
     * @return The number of elements in this sequence.
     */
    int length();

    /**
     * Returns the element at the given index.
     *
     * @param index The index of the element.
     * @return The element at the given index.
     * @throws IndexOutOfBoundsException If index is outside the sequence.
     */
    T get(int index) throws IndexOutOfBoundsException;
}
