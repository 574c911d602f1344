/*
 * Adds workspace shortcuts for apps that appear in a user profile other than the current one, and
 * prunes stored per-user package records. create returns an instance only on API 21 or later, for
 * a non-current user, and in a launcher mode that has a preferences file. Its public methods must
 * run on the main thread and each builds a fresh ShortcutSyncHandler, an inner class that records
 * packages in that file and forwards new apps, in timestamp order, to the LauncherPresenter sink.
 * Static cleanup methods delete keys for users no longer listed.
 */
package com.ralsalia.simplelauncher.managedprofile;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralsalia.simplelauncher.LauncherAppState;
import com.ralsalia.simplelauncher.LauncherUtilities;
import com.ralsalia.simplelauncher.compat.AppActivityInfo;
import com.ralsalia.simplelauncher.compat.UserProfile;
import com.ralsalia.simplelauncher.compat.UserCache;
import com.ralsalia.simplelauncher.data.ShortcutInfo;
import com.ralsalia.simplelauncher.launcher.Launcher;
import com.ralsalia.simplelauncher.launcher.LauncherPresenter;
import com.ralsalia.simplelauncher.permissions.Assertions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

// 为托管用户新安装的应用在工作区添加快捷方式
public class ManagedProfileHeuristic {

    private final Context context;
    private final UserProfile user;
    private final LauncherPresenter sink;
    private final String prefsName;  // 偏好名称

    // 创建实例，不满足条件时返回null
    public static ManagedProfileHeuristic create(Context context,
                                                 UserProfile user, Object launcherActivity) {
        // The check runs before the cast below, which needs a Launcher.
        Assertions.checkLauncherActivity(launcherActivity, "ManagedProfileHeuristic.get()");
        if (!LauncherUtilities.isApi21) return null;

        // 当前用户无需处理
        if (UserProfile.myUser().equals(user)) return null;

        // 没有对应的首选项名时不创建
        Launcher launcher = (Launcher) launcherActivity;
        String prefsName = getPrefsName(LauncherAppState.getLauncherMode(launcher));
        // getPrefsName returns null for every mode except MODE_EASY, so other modes get no
        // instance.
        if (prefsName == null) return null;

        // The sink is the launcher's callbacks cast to LauncherPresenter.
        return new ManagedProfileHeuristic(
            context, user, (LauncherPresenter) launcher.getPresenter(), prefsName);
    }

    /** 使用create */
    private ManagedProfileHeuristic(final Context context,
                                    final UserProfile user, LauncherPresenter sink, String prefsName) {
        this.context = context;
        this.user = user;
        this.sink = sink;
        this.prefsName = prefsName;
    }

    // 处理被移除的包
    public void removePackages(final String[] pkgs) {
        Assertions.checkMainThread();
        // A new handler per call reads the outer context and prefsName; each package is then
        // handled independently.
        ShortcutSyncHandler appHandler = new ShortcutSyncHandler();
        for (String pkg : pkgs) {
            appHandler.onPackageRemoved(pkg, user);
        }
    }

    // 处理新添加的包
    public void addPackages(final String[] pkgs) {
        Assertions.checkMainThread();
        ShortcutSyncHandler appHandler = new ShortcutSyncHandler();
        for (String pkg : pkgs) {
            appHandler.onPackageAdded(pkg, user);
        }
    }

    // 同步指定用户的应用信息
    public void syncUserApps(List<AppActivityInfo> apps) {
        Assertions.checkMainThread();
        // The whole list is reconciled at once, so all additions reach the sink as one batch.
        new ShortcutSyncHandler().processUserApps(apps, user);
    }

    /** 移除不在给定用户列表中的用户首选项 */
    public static void clearUserPrefs(List<UserProfile> users, Context context,
                                      Object launcher) {
        Assertions.checkLauncherActivity(launcher, "ManagedProfileHeuristic.get()");
        String prefsName = getPrefsName(LauncherAppState.getLauncherMode((Launcher)launcher));
        if (prefsName != null) {
            removeStalePrefs(users, context, prefsName);
        }
    }

    // 按给定的模式移除不在用户列表中的首选项
    public static void clearUserPrefsById(List<UserProfile> users,
                                          Context context, int launcherMode) {
        String prefsName = getPrefsName(launcherMode);
        if (prefsName != null) {
            removeStalePrefs(users, context, prefsName);
        }
    }

    // 清理首选项中相关用户的不需要的项
    private static void removeStalePrefs(List<UserProfile> users,
                                         Context context, String prefsName) {
        // Below API 21 no cleanup happens.
        if (!LauncherUtilities.isApi21) return;

        // 获取仍在使用的用户首选项
        UserCache userCache = UserCache.getInstance(context);
        HashSet<String> validPrefs = new HashSet<>();
        for (UserProfile user : users) {
            // Keys are rebuilt with the same format BaseUserAppsHandler writes; if the two formats
            // differ, every record would be deleted.
            addUserPrefsKey(userCache.getSerialNumberForUser(user), validPrefs);
        }

        // 并从存储的首选项中移除所有其他用户
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Every other key in the file is removed, including ones the handler never wrote. Example:
        // users with serials 0 and 10 keep only the keys ending in _0 and _10.
        for (String key : prefs.getAll().keySet()) {
            if (!validPrefs.contains(key)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    private static void addUserPrefsKey(long userSerial, HashSet<String> keys) {
        keys.add("installed_packages_for_user_" + userSerial);
    }

    // 只有模式1对应首选项名
    private static String getPrefsName(int launcherMode) {
        switch (launcherMode) {
            case LauncherAppState.MODE_EASY:
                return "com.ralsalia.simplelauncher.managedusers.prefs";
        }
        return null;
    }

    // 按照时间顺序为工作区准备快捷方式
    private class ShortcutSyncHandler extends BaseUserAppsHandler {
        private ShortcutSyncHandler() {
            super(context, prefsName);
        }

        // 将一整批应用程序的快捷方式添加到工作区
        @Override
        protected void addApps(List<TimedApp> packagesToAdd,
                               final UserProfile user, boolean userAppsExisted) {
            // userAppsExisted is ignored here, so apps are added even the first time a user is
            // recorded.
            ArrayList<ShortcutInfo> shortcuts = new ArrayList<>();
            for (int i = 0, size = packagesToAdd.size(); i < size; i++) {
                TimedApp app = packagesToAdd.get(i);
                // The loop keeps the order of packagesToAdd, so shortcuts reach the sink in the
                // timestamp order set by the caller.
                shortcuts.add(new ShortcutInfo(app.app, context));
            }
            if (!shortcuts.isEmpty()) {
                // The sink is called once per batch and not at all for an empty one.
                sink.addShortcuts(shortcuts);
            }
        }

        /**
         * Removals only update the stored set; no shortcuts are taken off the workspace.
         */
        @Override protected void removeApps(String packageName, UserProfile user) {}
    }
}
