/*
 * Reads and writes the launcher provider's workspace-screen and item rows through a
 * ContentResolver. loadScreenIds and loadItems turn rows into screen ids and ItemInfo objects:
 * createItem chooses the subclass by item type, and loadIcon fills in shortcut icons. The write
 * methods insert, update and delete rows by id, and saveScreenOrder rewrites the screen table. No
 * rows are cached, so each load queries the provider again.
 */
package com.ralsalia.simplelauncher.store;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.ralsalia.simplelauncher.DeviceProfile;
import com.ralsalia.simplelauncher.IconCache;
import com.ralsalia.simplelauncher.LauncherAppState;
import com.ralsalia.simplelauncher.LauncherUtilities;
import com.ralsalia.simplelauncher.compat.UserProfile;
import com.ralsalia.simplelauncher.compat.UserCache;
import com.ralsalia.simplelauncher.custom.CustomViewInfo;
import com.ralsalia.simplelauncher.data.FolderInfo;
import com.ralsalia.simplelauncher.data.ItemInfo;
import com.ralsalia.simplelauncher.data.ShortcutInfo;
import com.ralsalia.simplelauncher.model.LauncherContracts.Favorites;
import com.ralsalia.simplelauncher.model.LauncherContracts.LauncherSettings;
import com.ralsalia.simplelauncher.model.LauncherContracts.WorkspaceScreens;
import com.ralsalia.simplelauncher.permissions.BitmapUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the launcher provider.
 */
public class ItemStore {
    private static final String TAG = "ItemStore";
    private static ItemStore instance;

    private final Context context;
    private final ContentResolver resolver;

    private ItemStore(Context context) {
        this.context = context;
        resolver = context.getContentResolver();
    }

    public static synchronized ItemStore getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Only the application context is stored, and the singleton is replaced if that context
        // ever differs.
        if (instance == null || instance.context != appContext) {
            instance = new ItemStore(appContext);
        }
        return instance;
    }

    public ArrayList<Long> loadScreenIds() {
        ArrayList<Long> screenIds = new ArrayList<>();
        // Rows are sorted by rank, so a screen's index in the list is its order. A null cursor
        // yields an empty list.
        try (Cursor c = resolver.query(WorkspaceScreens.CONTENT_URI,
                new String[]{WorkspaceScreens._ID}, null, null, WorkspaceScreens.SCREEN_RANK)) {
            while (c != null && c.moveToNext()) {
                screenIds.add(c.getLong(0));
            }
        }
        return screenIds;
    }

    public ArrayList<ItemInfo> loadItems(IconCache iconCache) {
        ArrayList<ItemInfo> items = new ArrayList<>();
        UserCache userCache = UserCache.getInstance(context);
        try (Cursor c = resolver.query(LauncherSettings.CONTENT_URI, null, null, null,
                Favorites.CONTAINER + "," + Favorites.RANK)) {
            while (c != null && c.moveToNext()) {
                // Rows whose profile serial number maps to no user on this device are skipped
                // before any object is built.
                UserProfile user = userCache.getUserForSerialNumber(
                        c.getLong(c.getColumnIndexOrThrow(Favorites.PROFILE_ID)));
                if (user == null) {
                    continue;
                }
                // createItem gives null for an unknown type or an unreadable intent, and that row
                // is left out.
                ItemInfo info = createItem(c, iconCache);
                if (info == null) {
                    continue;
                }
                info.id = c.getLong(c.getColumnIndexOrThrow(Favorites._ID));
                info.container = c.getLong(c.getColumnIndexOrThrow(Favorites.CONTAINER));
                info.screenId = c.getLong(c.getColumnIndexOrThrow(Favorites.SCREEN));
                info.cellX = c.getInt(c.getColumnIndexOrThrow(Favorites.CELLX));
                info.cellY = c.getInt(c.getColumnIndexOrThrow(Favorites.CELLY));
                info.spanX = c.getInt(c.getColumnIndexOrThrow(Favorites.SPANX));
                info.spanY = c.getInt(c.getColumnIndexOrThrow(Favorites.SPANY));
                info.rank = c.getInt(c.getColumnIndexOrThrow(Favorites.RANK));
                info.title = c.getString(c.getColumnIndexOrThrow(Favorites.TITLE));
                info.user = user;
                // Only shortcut rows have their icon columns read here; folders and custom views
                // get no icon from the row.
                if (info instanceof ShortcutInfo) {
                    loadIcon((ShortcutInfo) info, c, iconCache);
                }
                items.add(info);
            }
        }
        return items;
    }

    private ItemInfo createItem(Cursor c, IconCache iconCache) {
        int itemType = c.getInt(c.getColumnIndexOrThrow(Favorites.ITEM_TYPE));
        switch (itemType) {
            // Types 0, 1, 5 and 6 all become a ShortcutInfo, which keeps the raw value in
            // itemType.
            case 0:
            case 1:
            case 5:
            case 6:
                ShortcutInfo shortcut = new ShortcutInfo();
                shortcut.itemType = itemType;
                String intentDescription = c.getString(c.getColumnIndexOrThrow(Favorites.INTENT));
                try {
                    // A null intent column still gives a shortcut, with a null intent. Only an
                    // intent string that cannot be parsed drops the row.
                    shortcut.intent = intentDescription == null ? null : Intent.parseUri(intentDescription, 0);
                } catch (URISyntaxException e) {
                    Log.e(TAG, "Skipping an item with an unreadable intent: " + intentDescription);
                    return null;
                }
                return shortcut;
            case 2:
                return new FolderInfo();
            case 3:
                CustomViewInfo customView = new CustomViewInfo();
                customView.layout = c.getString(c.getColumnIndexOrThrow(Favorites.LAYOUT));
                // layoutId stays 0 when the row has no layout name; otherwise it is looked up by
                // that name.
                customView.layoutId = customView.layout == null ? 0
                        : LauncherUtilities.getLayoutId(context, customView.layout);
                return customView;
            default:
                Log.e(TAG, "Skipping an item of unknown type " + itemType);
                return null;
        }
    }

    private void loadIcon(ShortcutInfo shortcut, Cursor c, IconCache iconCache) {
        byte[] data = c.getBlob(c.getColumnIndexOrThrow(Favorites.ICON));
        String iconPackage = c.getString(c.getColumnIndexOrThrow(Favorites.ICON_PACKAGE));
        String iconResource = c.getString(c.getColumnIndexOrThrow(Favorites.ICON_RESOURCE));
        // The resource is recorded whenever both names are present, even when the stored bitmap
        // decodes, so the shortcut keeps where its icon came from.
        if (iconPackage != null && iconResource != null) {
            Intent.ShortcutIconResource resource = new Intent.ShortcutIconResource();
            resource.packageName = iconPackage;
            resource.resourceName = iconResource;
            shortcut.iconResource = resource;
        }
        // The icon is taken from the stored bitmap first, then from the other package's resource,
        // and finally from the icon cache through updateIcon when both give nothing.
        Bitmap icon = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (icon == null && shortcut.iconResource != null) {
            icon = loadResourceIcon(iconPackage, iconResource);
        }
        if (icon != null) {
            shortcut.setIcon(icon);
        } else {
            shortcut.updateIcon(iconCache);
        }
    }

    private Bitmap loadResourceIcon(String packageName, String resourceName) {
        try {
            Resources res = context.getPackageManager().getResourcesForApplication(packageName);
            // With a null type and package, getIdentifier needs a fully qualified name of the form
            // package:type/name. It returns 0 when nothing matches.
            int id = res.getIdentifier(resourceName, null, null);
            if (id == 0) {
                return null;
            }
            DeviceProfile profile = LauncherAppState.getDeviceProfile();
            // The icon is drawn at the device profile's icon density into a square of
            // iconBitmapSize on each side.
            return BitmapUtils.createIconBitmap(res.getDrawableForDensity(id, profile.iconDpi, null),
                    profile.iconBitmapSize, profile.iconBitmapSize);
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            return null;
        }
    }

    public long getMaxId(Uri uri) {
        try (Cursor c = resolver.query(uri, new String[]{"MAX(_id)"}, null, null, null)) {
            // Returns -1 when there is no cursor or no result row.
            return c != null && c.moveToNext() ? c.getLong(0) : -1;
        }
    }

    public void addItem(long id, ContentValues values) {
        // The given id is written into the caller's ContentValues before the insert, which changes
        // that object.
        values.put(Favorites._ID, id);
        resolver.insert(LauncherSettings.CONTENT_URI, values);
    }

    public void updateItem(long id, ContentValues values) {
        resolver.update(ContentUris.withAppendedId(LauncherSettings.CONTENT_URI, id), values,
                null, null);
    }

    public void deleteItem(long id) {
        // Deletes the item's own row and then every row whose container is this id. Rows held by
        // those children are not followed.
        resolver.delete(ContentUris.withAppendedId(LauncherSettings.CONTENT_URI, id), null, null);
        resolver.delete(LauncherSettings.CONTENT_URI, Favorites.CONTAINER + "=?",
                new String[]{String.valueOf(id)});
    }

    public void saveScreenOrder(ArrayList<Long> screenIds) {
        // The whole table is cleared and then refilled, with each rank equal to its list index.
        // For example, [7, 3] stores screen 7 at rank 0 and screen 3 at rank 1, and an empty list
        // leaves the table empty.
        resolver.delete(WorkspaceScreens.CONTENT_URI, null, null);
        ContentValues[] values = new ContentValues[screenIds.size()];
        for (int i = 0; i < screenIds.size(); i++) {
            values[i] = new ContentValues();
            values[i].put(WorkspaceScreens._ID, screenIds.get(i));
            values[i].put(WorkspaceScreens.SCREEN_RANK, i);
        }
        resolver.bulkInsert(WorkspaceScreens.CONTENT_URI, values);
    }
}
