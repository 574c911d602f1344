/*
 * Keeps, per user, a SharedPreferences string set of package names under a key built from the
 * user's serial number, and reconciles it with launcher app events. processUserApps compares a
 * full app list with the stored set, while onPackageAdded and onPackageRemoved handle single
 * packages; each saves the new set and then hands changes to the abstract addApps and removeApps.
 * addApps also learns whether a set existed before, which is false the first time a user is seen.
 * The other AppsCallbacks events are ignored.
 */
package com.ralsalia.simplelauncher.managedprofile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.UserHandle;
import android.util.Log;

import com.ralsalia.simplelauncher.LauncherUtilities;
import com.ralsalia.simplelauncher.compat.AppActivityInfo;
import com.ralsalia.simplelauncher.compat.AppInfoProvider;
import com.ralsalia.simplelauncher.compat.UserProfile;
import com.ralsalia.simplelauncher.compat.UserCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// 记录每个用户已安装的包名，并在包新增或移除时通知子类
public abstract class BaseUserAppsHandler implements AppInfoProvider.AppsCallbacks {
    // 记录各用户已安装包名的首选项
    protected final SharedPreferences prefs;

    protected final UserCache userCache;

    protected final AppInfoProvider appsService;

    public BaseUserAppsHandler(Context context, String prefsName) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        userCache = UserCache.getInstance(context);
        appsService = AppInfoProvider.getInstance(context);
    }

    public void processUserApps(
        List<AppActivityInfo> apps, UserProfile user) {
        long userSerial = userCache.getSerialNumberForUser(user);
        // This key format is shared with ManagedProfileHeuristic.removeStalePrefs, which deletes
        // every key it does not rebuild the same way.
        String userPrefsKey = "installed_packages_for_user_" + userSerial;
        HashSet<String> installedPackages = new HashSet<>();
        boolean userAppsExisted = loadInstalledPackages(installedPackages, userPrefsKey);

        // Starts as every stored package; each one seen in apps is struck off, leaving the ones no
        // longer installed.
        HashSet<String> packagesToRemove = new HashSet<>(installedPackages);
        HashSet<String> existingPackages = new HashSet<>();
        ArrayList<TimedApp> packagesToAddTimed = new ArrayList<>();
        for (AppActivityInfo app : apps) {
            String packageName = app.getComponentName().getPackageName();
            existingPackages.add(packageName);
            packagesToRemove.remove(packageName);
            // installedPackages grows inside the loop, so a package listed by several activities
            // is queued once, with its first activity. Example: stored {a,b} and apps for a and c
            // give add [c], remove {b}, and saved {a,c}.
            if (!installedPackages.contains(packageName)) {
                installedPackages.add(packageName);
                packagesToAddTimed.add(new TimedApp(app, app.getFirstInstallTime()));
            }
        }
        // Nothing is written or reported when the list matches the stored set.
        if (!packagesToAddTimed.isEmpty() || !packagesToRemove.isEmpty()) {
            // 把当前已安装的包名写入prefs
            prefs.edit().putStringSet(userPrefsKey, existingPackages).apply();
            if (!packagesToAddTimed.isEmpty()) {
                // Sorting uses TimedApp's timestamp comparison; Collections.sort is stable, so
                // equal install times keep the order of apps.
                Collections.sort(packagesToAddTimed);
                StringBuilder packagesBuilder = new StringBuilder(
                    "processUserApps, call onLauncherAppsAdded for user " + user +
                        ", userAppsExisted: " + userAppsExisted + ", packages: ");
                for (TimedApp app : packagesToAddTimed) {
                    packagesBuilder.append(app.app.getComponentName().getPackageName() + ",");
                }
                Log.d("ManagedProfileHeuristic", packagesBuilder.toString());
                // 在单一方法中添加所有包
                addApps(packagesToAddTimed, user, userAppsExisted);
            }

            if (!packagesToRemove.isEmpty()) {
                for (String packageName : packagesToRemove) {
                    Log.d("ManagedProfileHeuristic",
                        "processUserApps, call onLauncherPackageRemoved for user " + user +
                            ", package: " + packageName);
                    // Each removed package gets its own call, unlike additions, which arrive as
                    // one batch.
                    removeApps(packageName, user);
                }
            }
        }
    }

    private boolean loadInstalledPackages(
        HashSet<String> installedPackages, String userPrefsKey) {
        Set<String> storedInstalledPackages =
            prefs.getStringSet(userPrefsKey, null);
        // A missing key means this user was never recorded, which callers pass on as
        // userAppsExisted = false; an existing empty set still counts as recorded.
        if (storedInstalledPackages == null) {
            // 首选项不存在
            return false;
        } else {
            installedPackages.addAll(storedInstalledPackages);
            return true;
        }
    }

    @Override
    public void onPackageRemoved(String packageName, UserProfile user) {
        long userSerial = userCache.getSerialNumberForUser(user);
        String userPrefsKey = "installed_packages_for_user_" + userSerial;
        HashSet<String> installedPackages = new HashSet<>();
        // The stored set is rewritten only when it exists and actually held the package, but
        // removeApps is called in every case.
        if (loadInstalledPackages(installedPackages, userPrefsKey)) {
            if (installedPackages.remove(packageName)) {
                prefs.edit().putStringSet(userPrefsKey, installedPackages).apply();
            }
        }
        Log.d("ManagedProfileHeuristic",
            "onPackageRemoved, user: " + user + ", package: " + packageName);
        removeApps(packageName, user);
    }

    protected abstract void removeApps(final String packageName, final UserProfile user);

    @Override
    public void onPackageAdded(String packageName, UserProfile user) {
        long userSerial = userCache.getSerialNumberForUser(user);
        String userPrefsKey = "installed_packages_for_user_" + userSerial;
        HashSet<String> installedPackages = new HashSet<>();
        boolean userAppsExisted = loadInstalledPackages(installedPackages, userPrefsKey);
        // Already recorded packages are skipped, so a repeated add is not reported twice.
        if (!installedPackages.contains(packageName)) {
            Log.d("ManagedProfileHeuristic",
                "onPackageAdded, user: " + user + ", package: " + packageName);
            // 获取该包在给定用户下的活动列表，使用第一个
            List<AppActivityInfo> activityList =
                appsService.getActivityList(packageName, user);
            // With no activities nothing is saved, so a later add of the same package is tried
            // again.
            if (!activityList.isEmpty()) {
                AppActivityInfo app = activityList.get(0);
                installedPackages.add(packageName);
                prefs.edit().putStringSet(userPrefsKey, installedPackages).apply();
                // The current time is used here, where processUserApps uses the first install
                // time.
                TimedApp timedApp = new TimedApp(app, System.currentTimeMillis());
                addApps(Arrays.asList(timedApp), user, userAppsExisted);
            }
        }
    }

    protected abstract void addApps(List<TimedApp> packagesToAdd, UserProfile user,
                                    boolean userAppsExisted);

    /**
     * These events neither change the stored sets nor call the subclass.
     */
    @Override public void onPackagesAvailable(
        String[] packages, UserProfile user) {}
    @Override public void onPackagesUnavailable(
        String[] packages, UserProfile user) {}
    @Override public void onPackagesAvailableForUser(
        String[] packages, UserProfile user, boolean replacing) {}
    @Override public void onPackagesUnavailableForUser(
        String[] packages, UserProfile user, boolean replacing) {}
    @Override public void onPackageChanged(String packageName, UserProfile user) {}
    @Override public void onPackageUpdated(String packageName, UserHandle user) {}

    // 应用信息和时间戳，按时间戳排序
    public static class TimedApp implements Comparable<TimedApp> {
        public final AppActivityInfo app;
        public final long timestamp;

        public TimedApp(AppActivityInfo app, long timestamp) {
            this.app = app;
            this.timestamp = timestamp;
        }

        /**
         * Ordering depends only on the timestamp, via LauncherUtilities.compareLongs; the app
         * itself is not compared.
         */
        public int compareTimestamp(TimedApp another) {
            return LauncherUtilities.compareLongs(timestamp, another.timestamp);
        }

        @Override
        public int compareTo(TimedApp another) {
            return compareTimestamp(another);
        }
    }
}
