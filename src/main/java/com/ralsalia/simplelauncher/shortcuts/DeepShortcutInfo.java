/*
 * Wraps a platform ShortcutInfo and exposes its labels, enabled state and a launch intent.
 * makeIntent puts the shortcut id in an extra and sets the activity and package.
 * ShortcutKey.fromShortcutInfo reads these back to rebuild the key.
 */
package com.ralsalia.simplelauncher.shortcuts;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.os.Build;
import android.text.TextUtils;

/**
 * A shortcut an app publishes through LauncherApps.
 */
@TargetApi(Build.VERSION_CODES.N_MR1)
public class DeepShortcutInfo {
    public static final String INTENT_CATEGORY = "com.ralsalia.simplelauncher.DEEP_SHORTCUT";

    private final ShortcutInfo shortcutInfo;

    public DeepShortcutInfo(ShortcutInfo shortcutInfo) {
        this.shortcutInfo = shortcutInfo;
    }

    public Intent makeIntent() {
        // The intent carries this launcher's own category alongside ACTION_MAIN, and it starts a
        // new task or resets an existing one.
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(INTENT_CATEGORY)
                .setComponent(shortcutInfo.getActivity())
                .setPackage(shortcutInfo.getPackage())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .putExtra(com.ralsalia.simplelauncher.data.ShortcutInfo.EXTRA_SHORTCUT_ID,
                        shortcutInfo.getId());
    }

    public CharSequence getLabel() {
        CharSequence label = shortcutInfo.getLongLabel();
        // The long label is preferred, and the short label is used when the long one is null or
        // empty.
        return TextUtils.isEmpty(label) ? shortcutInfo.getShortLabel() : label;
    }

    public CharSequence getShortLabel() {
        return shortcutInfo.getShortLabel();
    }

    public boolean isEnabled() {
        return shortcutInfo.isEnabled();
    }

    public CharSequence getDisabledMessage() {
        return shortcutInfo.getDisabledMessage();
    }
}
