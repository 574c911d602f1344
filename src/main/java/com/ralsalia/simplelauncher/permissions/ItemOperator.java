package com.ralsalia.simplelauncher.permissions;

import android.view.View;

import com.ralsalia.simplelauncher.data.ItemInfo;

/**
 * Called for each item view while mapping over a container; returning true stops the walk.
 */
public interface ItemOperator {
    boolean evaluate(ItemInfo item, View view);
}
