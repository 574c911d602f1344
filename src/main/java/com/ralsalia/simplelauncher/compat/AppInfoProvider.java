/*
 * Keeps one instance per application context and forwards app queries and launches to
 * LauncherApps. addCallback wraps an AppsCallbacks listener in a LauncherApps.Callback that
 * converts each UserHandle to a UserProfile, stores the pair and registers the wrapper.
 * removeCallback uses the stored pair to unregister that same wrapper. Suspend and unsuspend
 * events go to onPackagesUnavailable and onPackagesAvailable, while availability events go to the
 * ForUser variants together with their replacing flag.
 */
package com.ralsalia.simplelauncher.compat;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The apps of every user, and their install / remove / change events, through LauncherApps.
 */
public class AppInfoProvider {
    private static AppInfoProvider instance;

    private final Context context;
    private final LauncherApps launcherApps;
    /**
     * Maps each listener to its wrapper, because unregisterCallback needs the exact object that
     * was registered.
     */
    private final HashMap<AppsCallbacks, LauncherApps.Callback> callbacks = new HashMap<>();

    private AppInfoProvider(Context context) {
        this.context = context;
        launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
    }

    public static synchronized AppInfoProvider getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // When the application context differs, a new instance is built whose callback map starts
        // empty.
        if (instance == null || instance.context != appContext) {
            instance = new AppInfoProvider(appContext);
        }
        return instance;
    }

    public List<AppActivityInfo> getActivityList(String packageName, UserProfile user) {
        // Lists the launchable activities of the package for that user.
        List<LauncherActivityInfo> list = launcherApps.getActivityList(packageName, user.getUser());
        ArrayList<AppActivityInfo> result = new ArrayList<>();
        // A null list from LauncherApps gives an empty result, so callers never get null.
        if (list != null) {
            for (LauncherActivityInfo info : list) {
                result.add(new AppActivityInfo(info));
            }
        }
        return result;
    }

    public boolean isPackageFiltered(String packageName, UserHandleCompat user) {
        // True when LauncherApps reports the package as not enabled for that user. This method
        // takes a UserHandleCompat, not a UserProfile.
        return !launcherApps.isPackageEnabled(packageName, user.getUser());
    }

    public void startActivityForProfile(ComponentName component, UserHandleCompat user,
                                        Rect sourceBounds, Bundle opts) {
        // Launches the component's main activity as that user, and passes the bounds and options
        // through unchanged.
        launcherApps.startMainActivity(component, user.getUser(), sourceBounds, opts);
    }

    public synchronized void addCallback(final AppsCallbacks appsCallbacks) {
        LauncherApps.Callback callback = new LauncherApps.Callback() {
            @Override
            public void onPackageRemoved(String packageName, UserHandle user) {
                appsCallbacks.onPackageRemoved(packageName, UserProfile.fromUser(user));
            }

            @Override
            public void onPackageAdded(String packageName, UserHandle user) {
                appsCallbacks.onPackageAdded(packageName, UserProfile.fromUser(user));
            }

            @Override
            public void onPackageChanged(String packageName, UserHandle user) {
                appsCallbacks.onPackageChanged(packageName, UserProfile.fromUser(user));
            }

            @Override
            public void onPackagesAvailable(String[] packageNames, UserHandle user, boolean replacing) {
                appsCallbacks.onPackagesAvailableForUser(packageNames,
                        UserProfile.fromUser(user), replacing);
            }

            @Override
            public void onPackagesUnavailable(String[] packageNames, UserHandle user, boolean replacing) {
                appsCallbacks.onPackagesUnavailableForUser(packageNames,
                        UserProfile.fromUser(user), replacing);
            }

            @Override
            public void onPackagesSuspended(String[] packageNames, UserHandle user) {
                appsCallbacks.onPackagesUnavailable(packageNames, UserProfile.fromUser(user));
            }

            @Override
            public void onPackagesUnsuspended(String[] packageNames, UserHandle user) {
                appsCallbacks.onPackagesAvailable(packageNames, UserProfile.fromUser(user));
            }
        };
        // The map entry is written before registering, so removeCallback can find the wrapper as
        // soon as events start arriving.
        callbacks.put(appsCallbacks, callback);
        launcherApps.registerCallback(callback);
    }

    public synchronized void removeCallback(AppsCallbacks appsCallbacks) {
        LauncherApps.Callback callback = callbacks.remove(appsCallbacks);
        // A listener that was never added finds no wrapper, and nothing is unregistered.
        if (callback != null) {
            launcherApps.unregisterCallback(callback);
        }
    }

    public interface AppsCallbacks {
        void onPackageRemoved(String packageName, UserProfile user);

        void onPackageAdded(String packageName, UserProfile user);

        void onPackageChanged(String packageName, UserProfile user);

        /**
         * Called on unsuspend, with no replacing flag.
         */
        void onPackagesAvailable(String[] packageNames, UserProfile user);

        /**
         * Called on suspend, with no replacing flag.
         */
        void onPackagesUnavailable(String[] packageNames, UserProfile user);

        /**
         * The replacing value is passed on exactly as LauncherApps gave it.
         */
        void onPackagesAvailableForUser(String[] packageNames, UserProfile user, boolean replacing);

        void onPackagesUnavailableForUser(String[] packageNames, UserProfile user, boolean replacing);

        void onPackageUpdated(String packageName, UserHandle user);
    }
}
