/*
 * HashMap from each key to a list of values. addValue appends to the key's list and creates that
 * list on first use.
 */
package com.ralsalia.simplelauncher.permissions;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ListValueMap<K, V> extends HashMap<K, ArrayList<V>> {

    @Override
    @NonNull
    public Object clone() {
        return copy();
    }

    public ListValueMap() {
    }

    private ListValueMap(int capacity) {
        super(capacity);
    }

    public void addValue(K key, V value) {
        ArrayList<V> list = get(key);
        if (list == null) {
            list = new ArrayList<>();
            list.add(value);
            put(key, list);
        } else {
            list.add(value);
        }
    }

    @NonNull
    public ListValueMap<K, V> copy() {
        super.clone();
        // Each key gets a new ArrayList holding the same elements, so adding to a list in the copy
        // leaves this map unchanged. The elements themselves are shared, and clone returns this
        // same copy.
        ListValueMap<K, V> copy = new ListValueMap<>(this.size());
        for (Map.Entry<K, ArrayList<V>> entry : this.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<V>(entry.getValue()));
        }
        return copy;
    }
}
