/*
 * Extends the item row with a shortcut's intent description and its three icon columns. toValues
 * puts the base columns first and then these four, and any of them may be null.
 */
package com.ralsalia.simplelauncher.dao;

import android.content.ContentValues;

import com.ralsalia.simplelauncher.data.ShortcutInfo;
import com.ralsalia.simplelauncher.model.LauncherContracts.Favorites;

public class ShortcutDAO extends ItemDAO {
    public String intentDescription;
    public byte[] iconBytes;
    public String iconPackage;
    public String iconResource;

    public ShortcutDAO(ShortcutInfo info) {
        super(info);
    }

    @Override
    public ContentValues toValues() {
        ContentValues values = super.toValues();
        values.put(Favorites.INTENT, intentDescription);
        values.put(Favorites.ICON, iconBytes);
        values.put(Favorites.ICON_PACKAGE, iconPackage);
        values.put(Favorites.ICON_RESOURCE, iconResource);
        return values;
    }
}
