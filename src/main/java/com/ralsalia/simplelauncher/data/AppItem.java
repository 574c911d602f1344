/*
 * Snapshot of one resolved launcher activity. The constructor reads the label, builds the
 * component from the activity's package and class name, and fetches the icon from the given
 * IconCache once; after that every value is final. The user is always the current process's user,
 * whatever profile the ResolveInfo belongs to.
 */
package com.ralsalia.simplelauncher.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import com.ralsalia.simplelauncher.IconCache;
import com.ralsalia.simplelauncher.compat.UserProfile;

/**
 * One launcher activity as the app lists show it: label, icon, component and user.
 */
public class AppItem {
    private final String itemName;
    private final Bitmap itemIcon;
    private final ComponentName itemIntentComponent;
    private final UserProfile user;
    private final ResolveInfo launcherInfo;

    public AppItem(Context context, ResolveInfo info, IconCache iconCache) {
        launcherInfo = info;
        user = UserProfile.myUser();
        // The component must exist before the icon lookup below, which is keyed by it.
        itemIntentComponent = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        itemName = info.loadLabel(context.getPackageManager()).toString();
        // The icon is looked up by component, user and the ResolveInfo itself.
        itemIcon = iconCache.getIcon(itemIntentComponent, user, info);
    }

    public String getItemName() {
        return itemName;
    }

    public Bitmap getItemIcon() {
        return itemIcon;
    }

    public ComponentName getItemIntentComponent() {
        return itemIntentComponent;
    }

    public UserProfile getUser() {
        return user;
    }

    public ResolveInfo getLauncherInfo() {
        return launcherInfo;
    }
}
