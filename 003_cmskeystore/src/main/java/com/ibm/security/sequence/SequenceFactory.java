package com.ibm.security.sequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This class defines a generator of Sequence instances.
 */
public final class SequenceFactory {
    private SequenceFactory()
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns a new Sequence holding the elements of the given list in list order. Later changes
     * to the list do not reach the sequence.
     *
     * @param list The elements of the new sequence.
     * @return The new Sequence.
     * @throws NullPointerException If list is <code>null</code>.
     */
    public static <T> Sequence<T> newSequence(List<T> list)
            throws NullPointerException {
        final List<T> elements = Collections.unmodifiableList(new ArrayList<T>(list));

        return new Sequence<T>() {
            public int length() {
                return elements.size();
            }

            public T get(int index) throws IndexOutOfBoundsException {
                return elements.get(index);
            }

            public Iterator<T> iterator() {
                return elements.iterator();
            }
        };
    }
}
