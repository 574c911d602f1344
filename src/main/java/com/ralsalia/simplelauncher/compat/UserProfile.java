/*
 * Wraps an Android UserHandle so that equality, hashing and printing all delegate to the handle.
 * Two profiles are equal when their handles are equal, whatever their subclass, so a
 * UserHandleCompat equals a UserProfile holding the same handle. Instances come from fromUser,
 * which maps null to null, or from myUser and getDefault, which both wrap the current process's
 * user.
 */
package com.ralsalia.simplelauncher.compat;

import android.os.Process;
import android.os.UserHandle;

/**
 * The user (profile) an app or an item belongs to.
 */
public class UserProfile {
    private final UserHandle user;

    UserProfile(UserHandle user) {
        this.user = user;
    }

    public static UserProfile fromUser(UserHandle user) {
        return user == null ? null : new UserProfile(user);
    }

    public static UserProfile myUser() {
        return new UserProfile(Process.myUserHandle());
    }

    public static UserProfile getDefault() {
        return myUser();
    }

    public UserHandle getUser() {
        return user;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UserProfile && user.equals(((UserProfile) other).user);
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
