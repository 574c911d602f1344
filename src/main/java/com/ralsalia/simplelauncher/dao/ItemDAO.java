/*
 * Holds one item row's columns as public fields and turns them into ContentValues keyed by the
 * Favorites column names. The constructor leaves every field at its Java default, and
 * ItemInfo.onCreateDAO fills them after construction. Subclasses extend toValues with their own
 * columns.
 */
package com.ralsalia.simplelauncher.dao;

import android.content.ContentValues;

import com.ralsalia.simplelauncher.data.ItemInfo;
import com.ralsalia.simplelauncher.model.LauncherContracts.Favorites;

/**
 * The columns of one item row.
 */
public class ItemDAO {
    public long id;
    public int itemType;
    public long container;
    public long screenId;
    public int cellX;
    public int cellY;
    public int spanX;
    public int spanY;
    public int rank;
    public String title;
    public long profileId;

    public ItemDAO(ItemInfo info) {
    }

    /**
     * Subclasses call this first and then add their own columns to the map it returns.
     */
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put(Favorites.ITEM_TYPE, itemType);
        values.put(Favorites.CONTAINER, container);
        values.put(Favorites.SCREEN, screenId);
        values.put(Favorites.CELLX, cellX);
        values.put(Favorites.CELLY, cellY);
        values.put(Favorites.SPANX, spanX);
        values.put(Favorites.SPANY, spanY);
        values.put(Favorites.RANK, rank);
        values.put(Favorites.TITLE, title);
        values.put(Favorites.PROFILE_ID, profileId);
        return values;
    }
}
