/*
 * Wraps a LauncherActivityInfo and passes each query straight through, converting its UserHandle
 * into a UserProfile. IconCache uses getBadgedIcon to draw icons for activities of users other
 * than the current one.
 */
package com.ralsalia.simplelauncher.compat;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.graphics.drawable.Drawable;

/**
 * A launchable activity of one user, as LauncherApps reports it.
 */
public class AppActivityInfo {
    private final LauncherActivityInfo info;

    AppActivityInfo(LauncherActivityInfo info) {
        this.info = info;
    }

    public UserProfile getUser() {
        return UserProfile.fromUser(info.getUser());
    }

    public CharSequence getLabel() {
        return info.getLabel();
    }

    public ComponentName getComponentName() {
        return info.getComponentName();
    }

    public long getFirstInstallTime() {
        return info.getFirstInstallTime();
    }

    public ApplicationInfo getApplicationInfo() {
        return info.getApplicationInfo();
    }

    /**
     * The density is a dpi value such as DeviceProfile.iconDpi. The drawable carries the profile
     * badge when the activity belongs to another profile.
     */
    public Drawable getBadgedIcon(int density) {
        return info.getBadgedIcon(density);
    }
}
