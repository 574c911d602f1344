package com.ralsalia.simplelauncher.compat;

import android.os.Process;
import android.os.UserHandle;

/**
 * The user (profile) an app or an item belongs to.
 */
public class AppsLoadCallback {
    private final UserHandle user;

    AppsLoadCallback(UserHandle user) {
        this.user = user;
    }

    public static AppsLoadCallback fromUser(UserHandle user) {
        return user == null ? null : new AppsLoadCallback(user);
    }

    public static AppsLoadCallback myUser() {
        return new AppsLoadCallback(Process.myUserHandle());
    }

    public static AppsLoadCallback getDefault() {
        return myUser();
    }

    public UserHandle getUser() {
        return user;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AppsLoadCallback && user.equals(((AppsLoadCallback) other).user);
    }

    @Override
    public int hashCode() {
        return user.hashCode();
    }

    @Override
    public String toString() {
        return user.toString();
    }
}
