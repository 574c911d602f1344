/*
 * Adds a key-presence check, a typed clone and value iteration to LongSparseArray, so a for-each
 * loop walks the values in ascending key order.
 */
package com.ralsalia.simplelauncher.permissions;

import android.util.LongSparseArray;

import java.util.Iterator;

public class IterableLongSparseArray<E> extends LongSparseArray<E> implements Iterable<E> {

    public boolean hasKey(long key) {
        return indexOfKey(key) >= 0;
    }


    @Override
    public IterableLongSparseArray<E> clone() {
        return (IterableLongSparseArray<E>) super.clone();
    }

    @Override
    public Iterator<E> iterator() {
        return new ValueIterator();
    }

    /**
     * Walks the values by index through valueAt, so changing the array during a loop shifts the
     * positions. remove is unsupported.
     */
    class ValueIterator implements Iterator<E> {
        private int position = 0;

        @Override
        public boolean hasNext() {
            return position < size();
        }

        @Override
        public E next() {
            return valueAt(position++);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
