/*
 * Holds an item's placement and identity. A value of -1 marks an unset id, container, screen or
 * cell, and the default span is 1x1. createDAO builds an ItemDAO in a fixed order: it constructs
 * the DAO, then lets onCreateDAO copy every field, so a subclass can override onCreateDAO to add
 * columns. getIntent returns null here, which makes getTargetComponent null too unless a subclass
 * supplies an intent.
 */
package com.ralsalia.simplelauncher.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ralsalia.simplelauncher.compat.UserProfile;
import com.ralsalia.simplelauncher.compat.UserCache;
import com.ralsalia.simplelauncher.dao.ItemDAO;

/**
 * An item of the workspace or of a folder, as one row of the item table.
 */
public class ItemInfo {
    public long id = -1;
    public int itemType;
    public long container = -1;
    public long screenId = -1;
    public int cellX = -1;
    public int cellY = -1;
    public int spanX = 1;
    public int spanY = 1;
    public int rank = 0;
    public CharSequence title;
    public CharSequence contentDescription;
    public UserProfile user;

    /**
     * New items belong to the current process's user.
     */
    public ItemInfo() {
        user = UserProfile.myUser();
    }

    /**
     * Copies each field. Title, description and user are shared references, not copies.
     */
    public ItemInfo(ItemInfo info) {
        id = info.id;
        itemType = info.itemType;
        container = info.container;
        screenId = info.screenId;
        cellX = info.cellX;
        cellY = info.cellY;
        spanX = info.spanX;
        spanY = info.spanY;
        rank = info.rank;
        title = info.title;
        contentDescription = info.contentDescription;
        user = info.user;
    }

    public Intent getIntent() {
        return null;
    }

    public ComponentName getTargetComponent() {
        Intent intent = getIntent();
        // A null intent gives a null component.
        return intent == null ? null : intent.getComponent();
    }

    public boolean isDisabled() {
        return false;
    }

    /**
     * The DAO is handed back only after onCreateDAO has filled it.
     */
    public ItemDAO createDAO(Context context) {
        ItemDAO dao = new ItemDAO(this);
        onCreateDAO(dao, context);
        return dao;
    }

    protected void onCreateDAO(ItemDAO dao, Context context) {
        dao.id = id;
        dao.itemType = itemType;
        dao.container = container;
        dao.screenId = screenId;
        dao.cellX = cellX;
        dao.cellY = cellY;
        dao.spanX = spanX;
        dao.spanY = spanY;
        dao.rank = rank;
        // The title is flattened to a plain String, so any styling spans are dropped.
        dao.title = title != null ? title.toString() : null;
        // A null user is stored under the current user's serial number instead.
        dao.profileId = UserCache.getInstance(context).getSerialNumberForUser(
                user != null ? user : UserProfile.myUser());
    }

    /**
     * Used by toString after the class name and title.
     */
    public String dumpSimpleProperties() {
        return "id=" + id + " type=" + itemType + " container=" + container + " screen=" + screenId
                + " cell(" + cellX + "," + cellY + ") span(" + spanX + "," + spanY + ") rank=" + rank
                + " user=" + user;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(title=" + title + " " + dumpSimpleProperties() + ")";
    }
}
