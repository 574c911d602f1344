/*
 * A value object that names a deep shortcut by package, id and user. Its equality is null-safe, so
 * keys can serve in hash maps and sets. fromShortcutInfo rebuilds a key from an item's launch
 * intent.
 */
package com.ralsalia.simplelauncher.shortcuts;

import android.content.ComponentName;
import android.content.Intent;

import com.ralsalia.simplelauncher.compat.UserProfile;
import com.ralsalia.simplelauncher.data.ItemInfo;
import com.ralsalia.simplelauncher.data.ShortcutInfo;

/**
 * Identifies a deep shortcut: its package, its id and its user.
 */
public class ShortcutKey {
    public final String packageName;
    public final String id;
    public final UserProfile user;

    public ShortcutKey(String packageName, UserProfile user, String id) {
        this.packageName = packageName;
        this.user = user;
        this.id = id;
    }

    public static ShortcutKey fromShortcutInfo(ItemInfo info) {
        Intent intent = info.getIntent();
        ComponentName component = intent.getComponent();
        // The package comes from the intent's component when it has one, and otherwise from the
        // intent's package. The id is the shortcut-id extra, which is null when absent.
        String packageName = component != null ? component.getPackageName() : intent.getPackage();
        return new ShortcutKey(packageName, info.user,
                intent.getStringExtra(ShortcutInfo.EXTRA_SHORTCUT_ID));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ShortcutKey)) {
            return false;
        }
        ShortcutKey other = (ShortcutKey) o;
        // Every field is compared through equal, so two keys whose ids are both null still match
        // when package and user agree.
        return equal(packageName, other.packageName) && equal(id, other.id)
                && equal(user, other.user);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields used by equals, with null counting as 0, so equal keys
        // always hash equal.
        int result = packageName != null ? packageName.hashCode() : 0;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        return 31 * result + (user != null ? user.hashCode() : 0);
    }
}
