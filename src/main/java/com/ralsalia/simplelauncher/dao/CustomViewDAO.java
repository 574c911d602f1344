/*
 * Adds the layout column to the row ItemDAO builds, so a custom view's row carries every base
 * column plus its layout string.
 */
package com.ralsalia.simplelauncher.dao;

import android.content.ContentValues;

import com.ralsalia.simplelauncher.custom.CustomViewInfo;
import com.ralsalia.simplelauncher.model.LauncherContracts.Favorites;

public class CustomViewDAO extends ItemDAO {
    public String layout;

    public CustomViewDAO(CustomViewInfo info) {
        super(info);
    }

    @Override
    public ContentValues toValues() {
        ContentValues values = super.toValues();
        values.put(Favorites.LAYOUT, layout);
        return values;
    }
}
