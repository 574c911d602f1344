/*
 * One instance per application context wraps UserManager and PackageManager. Users are turned into
 * serial numbers that can be stored with items, and stored serials are turned back into users.
 * Labels for other profiles are badged by the system.
 */
package com.ralsalia.simplelauncher.compat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.UserHandle;
import android.os.UserManager;

/**
 * Maps users to the serial numbers stored with items and badges labels for other profiles.
 */
public class UserCache {
    private static UserCache instance;

    private final Context context;
    private final UserManager userManager;
    private final PackageManager packageManager;

    private UserCache(Context context) {
        this.context = context;
        userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        packageManager = context.getPackageManager();
    }

    public static synchronized UserCache getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context builds a fresh instance in place of the old one.
        if (instance == null || instance.context != appContext) {
            instance = new UserCache(appContext);
        }
        return instance;
    }

    public long getSerialNumberForUser(UserProfile user) {
        // The serial number comes from UserManager, so it is a long that can be saved and later
        // resolved with getUserForSerialNumber.
        return userManager.getSerialNumberForUser(user.getUser());
    }

    public UserHandleCompat getUserForSerialNumber(long serialNumber) {
        UserHandle user = userManager.getUserForSerialNumber(serialNumber);
        // Null when no current user has this serial number, for example after the profile is
        // removed.
        return user == null ? null : new UserHandleCompat(user);
    }

    public CharSequence getUserBadgedLabel(CharSequence label, UserProfile user) {
        // A null label or a null user returns the label unchanged. Otherwise the package manager
        // adds the profile's wording to the label.
        if (label == null || user == null) {
            return label;
        }
        return packageManager.getUserBadgedLabel(label, user.getUser());
    }
}
