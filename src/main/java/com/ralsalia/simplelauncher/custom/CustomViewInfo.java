/*
 * An ItemInfo for a view backed by a custom layout; its DAO carries the base item fields plus the
 * layout string.
 */
package com.ralsalia.simplelauncher.custom;

import android.content.Context;

import com.ralsalia.simplelauncher.dao.CustomViewDAO;
import com.ralsalia.simplelauncher.dao.ItemDAO;
import com.ralsalia.simplelauncher.data.ItemInfo;

public class CustomViewInfo extends ItemInfo {
    public String layout = null;
    public int layoutId = 0;
    private boolean unremovable = false;

    public CustomViewInfo() {
        itemType = 3;
    }

    public boolean isUnremovable() {
        return unremovable;
    }

    public void setUnremovable(boolean unremovable) {
        this.unremovable = unremovable;
    }

    @Override
    public ItemDAO createDAO(Context context) {
        CustomViewDAO itemDao = new CustomViewDAO(this);
        onCreateDAO(itemDao, context);
        return itemDao;
    }

    /**
     * This is a private overload, not an override. The base class fills its fields first, then
     * only layout is copied; layoutId and unremovable are not written to the DAO here.
     */
    private void onCreateDAO(CustomViewDAO dao, Context context) {
        super.onCreateDAO(dao, context);
        dao.layout = layout;
    }

}
