/*
 * Item holding a single integer index, fixed at construction and exposed read-only.
 */
package com.ralsalia.simplelauncher.easymode.model;

public class IndexedItem extends AbstractItem {

    private int index = 0;

    public IndexedItem(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
