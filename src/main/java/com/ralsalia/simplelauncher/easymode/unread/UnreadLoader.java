package com.ralsalia.simplelauncher.easymode.unread;

import com.ralsalia.simplelauncher.easymode.compat.SdkLevel;

/**
 * Notification dots exist from Android 8.0 on.
 */
public class UnreadLoader {

    public static boolean isBadgingSupported() {
        return SdkLevel.atLeastApi26;
    }
}
