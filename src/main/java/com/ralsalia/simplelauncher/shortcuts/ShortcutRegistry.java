/*
 * Unpins deep shortcuts through the platform LauncherApps service. release queries the pinned
 * shortcuts for the key's package and user, then pins that list without the key's id. Because
 * pinShortcuts replaces the package's whole pinned set, only that one shortcut is dropped. One
 * instance is kept per application context.
 */
package com.ralsalia.simplelauncher.shortcuts;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The deep shortcuts this launcher has pinned, through LauncherApps.
 */
public class ShortcutRegistry {
    private static final String TAG = "ShortcutRegistry";
    private static ShortcutRegistry instance;

    private final Context context;
    private final LauncherApps launcherApps;

    private ShortcutRegistry(Context context) {
        this.context = context;
        launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
    }

    public static synchronized ShortcutRegistry getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The singleton is rebuilt when called with a different application context, so it never
        // holds an older one.
        if (instance == null || instance.context != appContext) {
            instance = new ShortcutRegistry(appContext);
        }
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    public void release(ShortcutKey key) {
        // The shortcut APIs exist only from API 25, and a key without a package cannot be queried,
        // so both cases return without any change.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 || key.packageName == null) {
            return;
        }
        try {
            LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery();
            query.setPackage(key.packageName);
            query.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED);
            List<ShortcutInfo> pinned = launcherApps.getShortcuts(query, key.user.getUser());
            List<String> pinnedIds = new ArrayList<>();
            if (pinned != null) {
                for (ShortcutInfo shortcut : pinned) {
                    // Every pinned id except the released one is kept, so a duplicate or unknown
                    // key.id simply leaves the list unchanged.
                    if (!shortcut.getId().equals(key.id)) {
                        pinnedIds.add(shortcut.getId());
                    }
                }
            }
            launcherApps.pinShortcuts(key.packageName, pinnedIds, key.user.getUser());
        } catch (SecurityException | IllegalStateException e) {
            Log.w(TAG, "Failed to unpin shortcut " + key.id, e);
        }
    }
}
