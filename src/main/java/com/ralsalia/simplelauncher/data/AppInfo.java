/*
 * Describes a launchable activity as an item of type 0 that holds the intent which starts it. The
 * static helpers build that intent for a component and a user, tagging it with the user's serial
 * number from UserCache. They also derive the download flags from the package's ApplicationInfo
 * flags.
 */
package com.ralsalia.simplelauncher.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.ralsalia.simplelauncher.compat.AppActivityInfo;
import com.ralsalia.simplelauncher.compat.UserProfile;
import com.ralsalia.simplelauncher.compat.UserCache;

/**
 * An installed launchable activity.
 */
public class AppInfo extends ItemInfo {
    public static final int DOWNLOADED_FLAG = 1;
    public static final int UPDATED_SYSTEM_APP_FLAG = 2;

    public Intent intent;
    public int flags = 0;
    public int isDisabled = 0;

    public AppInfo() {
        itemType = 0;
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    /**
     * Delegates to the component overload with the activity's ComponentName.
     */
    public static Intent makeLaunchIntent(Context context, AppActivityInfo info, UserProfile user) {
        return makeLaunchIntent(context, info.getComponentName(), user);
    }

    public static Intent makeLaunchIntent(Context context, ComponentName component, UserProfile user) {
        // The user travels as its UserCache serial number in the "profile" extra, not as a
        // UserHandle.
        long serialNumber = UserCache.getInstance(context).getSerialNumberForUser(user);
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(component)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .putExtra("profile", serialNumber);
    }

    /**
     * Example: a user-installed app lacks FLAG_SYSTEM and yields 1. An updated system app has both
     * system flags and yields 1 | 2 = 3. A plain system app yields 0.
     */
    public static int initFlags(AppActivityInfo info) {
        int appFlags = info.getApplicationInfo().flags;
        int flags = 0;
        if ((appFlags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            flags |= DOWNLOADED_FLAG;
        }
        if ((appFlags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
            flags |= DOWNLOADED_FLAG | UPDATED_SYSTEM_APP_FLAG;
        }
        return flags;
    }
}
