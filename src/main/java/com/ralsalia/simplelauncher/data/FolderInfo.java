package com.ralsalia.simplelauncher.data;

import com.ralsalia.simplelauncher.LauncherAppState;

import java.util.ArrayList;

/**
 * A folder item and the shortcuts in it, in rank order.
 */
public class FolderInfo extends ItemInfo {
    public final ArrayList<ShortcutInfo> contents = new ArrayList<>();
    private final ArrayList<FolderListener> listeners = new ArrayList<>();

    public FolderInfo() {
        itemType = 2;
    }

    public int getItemCount() {
        return contents.size();
    }

    public void add(ShortcutInfo item, boolean animate) {
        item.container = id;
        item.rank = contents.size();
        contents.add(item);
        LauncherAppState.getInstance().getModel().addItem(item);
        for (FolderListener listener : new ArrayList<>(listeners)) {
            listener.onAdd(item, animate);
        }
    }

    public void remove(ShortcutInfo item) {
        if (contents.remove(item)) {
            for (FolderListener listener : new ArrayList<>(listeners)) {
                listener.onRemove(item);
            }
        }
    }

    public void addListener(FolderListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(FolderListener listener) {
        listeners.remove(listener);
    }

    public interface FolderListener {
        void onAdd(ShortcutInfo item, boolean animate);

        void onRemove(ShortcutInfo item);
    }
}
