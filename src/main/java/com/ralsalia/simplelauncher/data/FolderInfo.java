/*
 * A folder item of type 2. Its add method gives an appended shortcut this folder's id as container
 * and the current count as rank, so ranks follow insertion order, and then has the model store it.
 */
package com.ralsalia.simplelauncher.data;

import com.ralsalia.simplelauncher.LauncherAppState;

import java.util.ArrayList;

/**
 * A folder item and the shortcuts in it, in rank order.
 */
public class FolderInfo extends ItemInfo {
    public final ArrayList<ShortcutInfo> contents = new ArrayList<>();

    public FolderInfo() {
        itemType = 2;
    }

    public int getItemCount() {
        return contents.size();
    }

    public void add(ShortcutInfo item, boolean animate) {
        // The folder's id must already be set, or the item is stored with container -1.
        item.container = id;
        item.rank = contents.size();
        contents.add(item);
        LauncherAppState.getInstance().getModel().addItem(item);
    }

    public void remove(ShortcutInfo item) {
        contents.remove(item);
    }
}
