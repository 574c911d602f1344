/*
 * Turns activity icons into square bitmaps of the profile's icon size and keeps them per component
 * and user, with one fallback bitmap per user. getIcon checks the cache first. On a miss it loads
 * a drawable from a supplied ResolveInfo, from the package manager for the current user, or from
 * the LauncherApps activity list for other users, and uses the user's default icon when nothing is
 * found. loadIcon puts the result on a ShortcutInfo and marks whether the fallback was used. The
 * public methods lock the instance, which guards both maps.
 */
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
import com.ralsalia.simplelauncher.compat.UserProfile;
import com.ralsalia.simplelauncher.data.ShortcutInfo;
import com.ralsalia.simplelauncher.permissions.BitmapUtils;

import java.util.HashMap;

/**
 * Activity icons per user, drawn at the device profile's icon size and kept in memory.
 */
public class IconCache {
    protected final Context context;
    /**
     * The dpi passed to getBadgedIcon when drawing activities of other users.
     */
    protected final int density;
    private final int iconSize;
    private final PackageManager packageManager;
    /**
     * Keyed by (component, user). Lookups that fall back to the default icon are not stored here,
     * so they are loaded again on the next call.
     */
    private final HashMap<Pair<ComponentName, UserProfile>, Bitmap> icons = new HashMap<>();
    /**
     * isDefaultIcon compares against these bitmaps by reference.
     */
    private final HashMap<UserProfile, Bitmap> defaultIcons = new HashMap<>();

    public IconCache(Context context, DeviceProfile profile) {
        this.context = context;
        density = profile.iconDpi;
        iconSize = profile.iconBitmapSize;
        packageManager = context.getPackageManager();
    }

    /**
     * Applied to every bitmap before it is cached. The name is null for default icons. The version
     * here returns the bitmap unchanged.
     */
    protected Bitmap processIcon(Bitmap icon, ComponentName name) {
        return icon;
    }

    public synchronized void loadIcon(ShortcutInfo info, Intent intent, UserProfile user,
                                      boolean useLowRes) {
        if (user == null) {
            user = UserProfile.myUser();
        }
        // A null intent, or an intent with no explicit component, gets the user's default icon.
        ComponentName component = intent == null ? null : intent.getComponent();
        Bitmap icon = component == null ? getDefaultIcon(user) : getIcon(component, user, null);
        info.setIcon(icon);
        // This is also true when getIcon found no drawable, because that path returns the same
        // cached default bitmap.
        info.usingFallbackIcon = isDefaultIcon(icon, user);
        info.usingLowResIcon = false;
    }

    public synchronized boolean isDefaultIcon(Bitmap icon, UserProfile user) {
        // Reference comparison, so a different bitmap with the same pixels does not count as the
        // default.
        return icon != null && icon == defaultIcons.get(user == null ? UserProfile.myUser() : user);
    }

    public synchronized Bitmap getIcon(ComponentName component, UserProfile user,
                                       ResolveInfo launcherInfo) {
        if (user == null) {
            user = UserProfile.myUser();
        }
        Pair<ComponentName, UserProfile> key = Pair.create(component, user);
        Bitmap icon = icons.get(key);
        if (icon == null) {
            Drawable drawable = loadDrawable(component, user, launcherInfo);
            if (drawable == null) {
                // Returned without storing it under this key.
                return getDefaultIcon(user);
            }
            icon = processIcon(BitmapUtils.createIconBitmap(drawable, iconSize, iconSize), component);
            icons.put(key, icon);
        }
        return icon;
    }

    private Drawable loadDrawable(ComponentName component, UserProfile user,
                                  ResolveInfo launcherInfo) {
        if (launcherInfo != null) {
            return launcherInfo.loadIcon(packageManager);
        }
        // For the current user the package manager loads the icon directly, and a package that is
        // not found gives null, which leads to the default icon.
        if (user.equals(UserProfile.myUser())) {
            try {
                return packageManager.getActivityIcon(component);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        // For other users, the first activity in the package whose component matches exactly
        // supplies a badged icon at the profile's density.
        for (AppActivityInfo info : AppInfoProvider.getInstance(context)
                .getActivityList(component.getPackageName(), user)) {
            if (component.equals(info.getComponentName())) {
                return info.getBadgedIcon(density);
            }
        }
        return null;
    }

    private Bitmap getDefaultIcon(UserProfile user) {
        Bitmap icon = defaultIcons.get(user);
        if (icon == null) {
            Drawable drawable = packageManager.getDefaultActivityIcon();
            // Other profiles get the badged default icon, which is why there is one default bitmap
            // per user.
            if (!user.equals(UserProfile.myUser())) {
                drawable = packageManager.getUserBadgedIcon(drawable, user.getUser());
            }
            icon = processIcon(BitmapUtils.createIconBitmap(drawable, iconSize, iconSize), null);
            defaultIcons.put(user, icon);
        }
        return icon;
    }
}
