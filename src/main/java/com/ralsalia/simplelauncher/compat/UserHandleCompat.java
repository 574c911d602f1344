/*
 * A UserProfile subtype whose only factory wraps the current process's own user handle, so
 * equality and hashing still come from UserProfile.
 */
package com.ralsalia.simplelauncher.compat;

import android.os.Process;
import android.os.UserHandle;

public class UserHandleCompat extends UserProfile {

    UserHandleCompat(UserHandle user) {
        super(user);
    }

    public static UserHandleCompat myUserHandle() {
        return new UserHandleCompat(Process.myUserHandle());
    }
}
