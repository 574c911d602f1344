package com.ralsalia.simplelauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import com.ralsalia.simplelauncher.compat.AppActivityInfo;
import com.ralsalia.simplelauncher.compat.AppInfoProvider;
import com.ralsalia.simplelauncher.compat.AppsLoadCallback;
import com.ralsalia.simplelauncher.data.ShortcutInfo;
import com.ralsalia.simplelauncher.permissions.BitmapUtils;

import java.util.HashMap;

/**
 * Activity icons per user, drawn at the device profile's icon size and kept in memory.
 */
public class IconCache {
    protected final Context context;
    protected final int density;
    private final int iconSize;
    private final PackageManager packageManager;
    private final HashMap<Pair<ComponentName, AppsLoadCallback>, Bitmap> icons = new HashMap<>();
    private final HashMap<AppsLoadCallback, Bitmap> defaultIcons = new HashMap<>();

    public IconCache(Context context, DeviceProfile profile) {
        this.context = context;
        density = profile.iconDpi;
        iconSize = profile.iconBitmapSize;
        packageManager = context.getPackageManager();
    }

    protected Bitmap processIcon(Bitmap icon, ComponentName name) {
        return icon;
    }

    public synchronized void loadIcon(ShortcutInfo info, Intent intent, AppsLoadCallback user,
                                      boolean useLowRes) {
        if (user == null) {
            user = AppsLoadCallback.myUser();
        }
        ComponentName component = intent == null ? null : intent.getComponent();
        Bitmap icon = component == null ? getDefaultIcon(user) : getIcon(component, user, null);
        info.setIcon(icon);
        info.usingFallbackIcon = isDefaultIcon(icon, user);
        info.usingLowResIcon = false;
    }

    public synchronized boolean isDefaultIcon(Bitmap icon, AppsLoadCallback user) {
        return icon != null && icon == defaultIcons.get(user == null ? AppsLoadCallback.myUser() : user);
    }

    public synchronized Bitmap getIcon(ComponentName component, AppsLoadCallback user,
                                       ResolveInfo launcherInfo) {
        if (user == null) {
            user = AppsLoadCallback.myUser();
        }
        Pair<ComponentName, AppsLoadCallback> key = Pair.create(component, user);
        Bitmap icon = icons.get(key);
        if (icon == null) {
            Drawable drawable = loadDrawable(component, user, launcherInfo);
            if (drawable == null) {
                return getDefaultIcon(user);
            }
            icon = processIcon(BitmapUtils.createIconBitmap(drawable, iconSize, iconSize), component);
            icons.put(key, icon);
        }
        return icon;
    }

    private Drawable loadDrawable(ComponentName component, AppsLoadCallback user,
                                  ResolveInfo launcherInfo) {
        if (launcherInfo != null) {
            return launcherInfo.loadIcon(packageManager);
        }
        if (user.equals(AppsLoadCallback.myUser())) {
            try {
                return packageManager.getActivityIcon(component);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        for (AppActivityInfo info : AppInfoProvider.getInstance(context)
                .getActivityList(component.getPackageName(), user)) {
            if (component.equals(info.getComponentName())) {
                return info.getBadgedIcon(density);
            }
        }
        return null;
    }

    private Bitmap getDefaultIcon(AppsLoadCallback user) {
        Bitmap icon = defaultIcons.get(user);
        if (icon == null) {
            Drawable drawable = packageManager.getDefaultActivityIcon();
            if (!user.equals(AppsLoadCallback.myUser())) {
                drawable = packageManager.getUserBadgedIcon(drawable, user.getUser());
            }
            icon = processIcon(BitmapUtils.createIconBitmap(drawable, iconSize, iconSize), null);
            defaultIcons.put(user, icon);
        }
        return icon;
    }
}
